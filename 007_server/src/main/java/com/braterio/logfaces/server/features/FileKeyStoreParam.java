package com.braterio.logfaces.server.features;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class FileKeyStoreParam extends Object implements KeyStoreParam {
   final LicenseHelper licenseHelper;


   FileKeyStoreParam (LicenseHelper __licenseHelper) {
      licenseHelper = __licenseHelper;
   }

   public InputStream getStream() throws IOException
     {
		// With lfs.home set to /opt/lfs on Unix this gives /opt/lfs/conf/ftp; the last segment
		// always uses a literal slash.
		String path = String.format("%s%s%s/ftp", System.getProperty("lfs.home"), File.separator, "conf");
		// A new stream is opened on every call and is not closed in this class.
		return (new FileInputStream(new File(path)));
     }


   public String getAlias()
     {
      return new ObfuscatedString(new long[] {7170291531820358342L, -7250440230225945923L, 4306340651228214429L}).toString();
     }


   public String getStorePwd()
     {
      return new ObfuscatedString(new long[] {3633940410360929165L, -8768471576165587521L}).toString();
     }


   public String getKeyPwd()
     {
      // Built from the same long array as getStorePwd, so the key password always equals the store
      // password.
      return new ObfuscatedString(new long[] {3633940410360929165L, -8768471576165587521L}).toString();
     }
}
