/*
 * Builds a version stamp of major, minor, update and build numbers plus a build date. It reads the
 * stamp first from the manifest of the jar that holds this class, then from a "/revision"
 * classpath resource, and falls back to all zeros. Any part that is missing or not a number stays
 * 0 instead of failing the whole stamp. Instances are ordered by the four numbers alone, and print
 * in the dotted form that parse reads back.
 */
package com.braterio.logfaces.server.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Revision implements Comparable<Revision> {

	private int major;
	private int minor;
	private int update;
	private int build;
	private long date;
	
	public static final String DELIM = ".";
	
	/**
	 * Shared with toFullString, so its output ends in the same six-digit date field that parse
	 * reads as the fifth part.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
	
	private Revision(int ma, int mi, int up, int bu, long dt) {
		major = ma;
		minor = mi;
		update = up;
		build = bu;
		date = dt;
	}

	/**
	 * Uses the manifest only when Implementation-Title is exactly "lfs" and Description contains
	 * "logFaces". A missing attribute throws NullPointerException, and that, like running outside
	 * a jar, ends in the resource fallback.
	 */
	public static Revision getRevision() {
		Class clazz = Revision.class;
		JarFile jar = null; Manifest manifest=null;
		try {
			URL url = clazz.getProtectionDomain().getCodeSource().getLocation();		  
			jar = new JarFile(new File(url.toURI()));
			manifest = jar.getManifest();
			Attributes attr = manifest.getMainAttributes();
			if (!attr.getValue("Implementation-Title").equals("lfs"))
				return getRevision("/revision");

            String description = attr.getValue("Description");
            if (!description.contains("logFaces"))
                return getRevision("/revision");
			
		} 
		catch (Exception ex) {
			return getRevision("/revision");
		}
		finally {
			// jar is still null if opening failed, so the close swallows that error too.
			try { jar.close(); } catch (Exception x) {}
		}
		
		String version = manifest.getMainAttributes().getValue("Implementation-Version");
		// A matching manifest with no version gives the all-zero revision, and the resource is not
		// consulted.
		if (version == null || version.isBlank())
			return getUnknown();
		
		try {
			int maj=0, min=0, upd=0, bld=0; long dat=0;			
			// Each part is parsed on its own: "5.2" gives 5.2.0, because reading v[2] throws and
			// the error is ignored.
			String[] v = version.split("\\" + DELIM);
			try { 
				maj = Integer.parseInt(v[0]); 
			} catch (Exception e) {}
			try { 
				min = Integer.parseInt(v[1]);
			} catch (Exception e) {}
			try { 
				upd = Integer.parseInt(v[2]); 
			} catch (Exception e) {}
			try {
				String b = manifest.getMainAttributes().getValue("Build-Number");
				bld = Integer.parseInt(b);
			}
			catch (Exception e) {}
			try {
				String d = manifest.getMainAttributes().getValue("Built-Date");
				// The trailing Z is quoted, so it is matched as a literal and the time is read in
				// the JVM's default zone.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dat = fmt.parse(d).getTime();
			}
			catch (Exception e) {}
			return new Revision(maj, min, upd, bld, dat);
		} catch (Exception e) {
			return getUnknown();
		}
	}
	
	public static Revision getRevision(String pathToLookIn) {
		try {
			// A missing resource yields a null stream, which makes the reader fail and returns the
			// unknown revision.
			InputStream is = (Revision.class.getResourceAsStream(pathToLookIn));
			Reader reader = new InputStreamReader(is);    
	        StringWriter writer = new StringWriter();    
	        int c;
	        while ((c=reader.read())>=0)
	        	writer.write(c);   
	        reader.close();
	        writer.close();

			return parse(writer.toString());
		} catch (Exception e) {
			return getUnknown();
		}		
	}
	
	public static Revision getUnknown() {
		return new Revision(0,0,0,0,0);
	}
	
	public static Revision parse(String s) {
		try {
			if (null == s)
				throw new Exception("unvalid revision stamp (null)");
			
			String[] v = s.split("\\" + DELIM);
			int maj=0, min=0, upd=0, bld=0; long dat=0;	
			try { maj = Integer.parseInt(v[0]); } catch (Exception e) {}
			try { min = Integer.parseInt(v[1]); } catch (Exception e) {}
			try { upd = Integer.parseInt(v[2]); } catch (Exception e) {}
			try { bld = Integer.parseInt(v[3]); } catch (Exception e) {}
			try { dat = dateFormat.parse(v[4]).getTime(); } catch (Exception e) {}
			return new Revision(maj, min, upd, bld, dat);
		} catch (Exception e) {
			return getUnknown();
		}
	}

	public synchronized int getMajor() {
		return major;
	}
	
	public synchronized int getMinor() {
		return minor;
	}
	
	public synchronized int getRelease() {
		return update;
	}
	
	public synchronized int getBuild() {
		return build;
	}
	
	public int compareTo(Revision obj) {
		Revision r = (Revision)obj;
		if (major > r.major)
			return 1;
		else if (minor > r.minor && major == r.major)
			return 1;
		else if (update > r.update && minor == r.minor && major == r.major)
			return 1;
		else if (build > r.build && update == r.update && minor == r.minor && major == r.major)
			return 1;			
		else if (build == r.build &&  major == r.major && minor == r.minor && update == r.update)
			return 0;
		else
			return -1;
	}

	public String toString() {
		return major+DELIM+minor+DELIM+update+DELIM+build;
	}
	
	public String toShortString() {
		return major+DELIM+minor+DELIM+update;
	}
	
	public String toFullString() {
		return toString() + DELIM + dateFormat.format(new Date(date));
	}
	
	public long getDate() {
		return date;
	}
	
	public String getDateString() {
		return Util.formatTimestampWithPattern(date, "dd MMM YYYY");
	}
}
