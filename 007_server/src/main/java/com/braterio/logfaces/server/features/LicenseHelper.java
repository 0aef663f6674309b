/*
 * Wraps the license manager for install, verify and uninstall, building a fresh FtpLicenseParam
 * and LicenseManager for each call. Both verify paths then run checkMaintenanceCoverage, which
 * rejects unknown and personal types and any license whose maintenance end falls before the build
 * revision date. The remaining methods read values from the license's extra Properties.
 */
package com.braterio.logfaces.server.features;

import com.braterio.logfaces.server.util.Revision;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.ftp.LicenseManager;
import de.schlichtherle.license.ftp.LicenseParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class LicenseHelper {

	/**
	 * Shared with FtpLicenseParam, which checks this preference key and the property key below to
	 * decide trial eligibility.
	 */
	static final String preferenceKey = new ObfuscatedString(new long[] { -2855295881134299202L, 5870089394294564044L })
			.toString();
	static final String propertyKey = new ObfuscatedString(new long[] { 2596160902124965460L, 3662316576097267491L,
			1576269453075567814L, -7776683150697431168L }).toString();

	public LicenseContent installFromFile(String licenseFile) throws Exception {
		LicenseParam param = new FtpLicenseParam(this);
		LicenseManager manager = new LicenseManager(param);
		return manager.install(new File(licenseFile));
	}

	/**
	 * Runs the type check first, so a personal license fails even when the date check would pass.
	 * If getMaintPlanDate fails it returns epoch 0, which is below any non-zero revision date, so
	 * the method throws.
	 */
	public void checkMaintenanceCoverage(LicenseContent lc) throws Exception {
		LicenseType lt = LicenseType
				.fromName(((Properties) lc.getExtra()).getProperty("licenseType"));
		if (lt == LicenseType.unknown || lt == LicenseType.personal) {
			throw new Exception("invalid license");
		}

		Date issued = lc.getIssued();
		Revision rev = Revision.getRevision();
		// A revision date of 0 or a license without an issue date skips the date comparison, and
		// the license is accepted.
		if (rev.getDate() == 0 || issued == null) {
			return;
		}

		if (getMaintPlanDate(lc).getTime() < rev.getDate()) {
			String msg = String.format(
					"This license maintenance plan doesn't cover v%s. Please consider upgrading "
							+ "the maintenance plan or downgrade to previous version. Contact http://www.support.example for more details.",
					rev);
			throw new Exception(msg);
		}
	}

	public LicenseContent verifyInstalledLicense() throws Exception {
		LicenseParam param = new FtpLicenseParam(this);
		LicenseManager manager = new LicenseManager(param);
		LicenseContent content = manager.verify();
		checkMaintenanceCoverage(content);
		return content;
	}

	public LicenseContent verifyLicenseBytes(byte b[]) throws Exception {
		LicenseParam param = new FtpLicenseParam(this);
		LicenseManager manager = new LicenseManager(param);
		LicenseContent content = manager.verify(b);
		checkMaintenanceCoverage(content);
		return content;
	}

	// read license file from path and verify its content
	public LicenseContent readLicenseFile(String file) throws Exception {
		// The whole file is copied byte by byte into memory before verification.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(new File(file));
		int c;

		while ((c = in.read()) >= 0) {
			baos.write(c);
		}

		in.close();
		return verifyLicenseBytes(baos.toByteArray());
	}

	public void uninstallLicense() throws Exception {
		LicenseParam param = new FtpLicenseParam(this);
		LicenseManager manager = new LicenseManager(param);
		manager.uninstall();
	}

	public LicenseType getLicenseType(LicenseContent content) {
		if (content == null) {
			return LicenseType.unknown;
		}

		LicenseType lt = LicenseType
				.fromName(((Properties) content.getExtra()).getProperty("licenseType"));
		return lt;
	}

	public boolean isTrial(LicenseContent content) {
		return getLicenseType(content) == LicenseType.trial;
	}

	/**
	 * No nofClients entry means unlimited (Integer.MAX_VALUE). A non-numeric value such as "ten",
	 * or a null license, throws inside the try and yields 0. The next two methods follow the same
	 * rules.
	 */
	public int getNofClients(LicenseContent license) {
		try {
			String snof = ((Properties) license.getExtra()).getProperty("nofClients");
			if (snof == null) {
				return Integer.MAX_VALUE; // no restriction
			}

			return Integer.parseInt(snof);
		} catch (Exception ex) {
		}

		return 0;
	}

	public int getNofApplications(LicenseContent license) {
		try {
			String snof = ((Properties) license.getExtra()).getProperty("nofApplications");
			if (snof == null) {
				return Integer.MAX_VALUE; // no restriction
			}

			return Integer.parseInt(snof);
		} catch (Exception ex) {
		}

		return 0;
	}

	public int getInflow(LicenseContent license) {
		try {
			String snof = ((Properties) license.getExtra()).getProperty("inflow");
			if (snof == null) {
				return Integer.MAX_VALUE; // no restriction
			}

			return Integer.parseInt(snof);
		} catch (Exception ex) {
		}

		return 0;

	}

	/**
	 * A trial returns its notAfter. Otherwise maintPlanExp is parsed as ddMMyy, two digits each.
	 * If it is absent, maintPlan months, defaulting to 12, are added to the issue month; for
	 * example, issued in March with maintPlan 6 gives September. A month index past 11 rolls into
	 * the next year. Any failure, including a trial with no notAfter, yields epoch 0.
	 */
	public Date getMaintPlanDate(LicenseContent license) {
		Calendar c = Calendar.getInstance();

		try {
			if (isTrial(license)) {
				c.setTime(license.getNotAfter());
				return c.getTime();
			}

			Properties p = (Properties) license.getExtra();

			if (p.containsKey("maintPlanExp")) { // it's ddMMyy format
				String s = p.getProperty("maintPlanExp");
				SimpleDateFormat f = new SimpleDateFormat("ddMMyy");
				return f.parse(s);
			}

			int n = Integer.parseInt(p.getProperty("maintPlan", "12"));
			c.setTime(license.getIssued());
			c.set(Calendar.MONTH, c.get(Calendar.MONTH) + n);
			return c.getTime();
		} catch (Exception ex) {

		}

		return new Date(0);
	}

}
