/*
 * Represents a version as major, minor, update and build numbers plus a build date in epoch
 * millis. getRevision takes them from the running jar's manifest, falls back to a "/revision"
 * classpath stamp, and falls back again to all zeros. Comparisons use only the four numbers and
 * never the date.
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

@SuppressWarnings("rawtypes")
public class Revision implements Comparable
{
    private int major;
    private int minor;
    private int update;
    private int build;

    private long date;

    public static final String DELIM = ".";

    /**
     * SimpleDateFormat is not thread-safe, so parse synchronizes on this shared instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

    private Revision(int newMajor, int newMinor, int newUpdate, int newBuild, long newDate)
    {
        major = newMajor;
        minor = newMinor;
        update = newUpdate;
        build = newBuild;
        date = newDate;
    }

    public static Revision getRevision()
    {
        Class clazz = Revision.class;
        JarFile jar = null;
        Manifest manifest = null;
        boolean result = true;
        
        try
        {
            // Opening the code source as a jar fails when the class is not loaded from a jar, and
            // that failure lands in the fallback to the resource stamp.
            URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
            jar = new JarFile(new File(url.toURI()));
            manifest = jar.getManifest();
            Attributes attrs = manifest.getMainAttributes();
            
            // A missing Implementation-Title or Description attribute throws NullPointerException
            // here, which the outer catch also sends to the resource stamp.
            result = attrs.getValue("Implementation-Title").equals("lfs");
            if (!result)
                return Revision.getRevision("/revision");
            
            result = attrs.getValue("Description").contains("logFaces");
            if (!result)
                return Revision.getRevision("/revision");
            
            String version = attrs.getValue("Implementation-Version");
            // A blank version gives the all-zero revision straight away, without trying the
            // resource stamp.
            if (version == null || version.isBlank())
                return Revision.getUnknown();
            
            // Each field is parsed on its own, so a bad or missing part leaves only that field at
            // 0. Example: version "5.1" with no Build-Number gives 5.1.0.0.
            int major = 0, minor = 0, release = 0, build = 0;
            long date = 0L;
            String[] parts = version.split("\\.");
            try
            {
                major = Integer.parseInt(parts[0]);
            }
            catch (Exception e)
            {
            }
            
            try
            {
                minor = Integer.parseInt(parts[1]);
            }
            catch(Exception e)
            {
            }
                
            try
            {
                release = Integer.parseInt(parts[2]);
            }
            catch(Exception e)
            {
            }
                
            try
            {
                build = Integer.parseInt(attrs.getValue("Build-Number"));
            }
            catch(Exception e)
            {
            }
                
            try
            {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(attrs.getValue("Built-Date")).getTime();
            }
            catch(Exception e)
            {
            }
        
            return new Revision(major, minor, release, build, date);
        }
        catch(Exception e)
        {
            return Revision.getRevision("/revision");
        }
        finally
        {
            // jar is null when opening failed; the resulting exception is swallowed here.
            try{ jar.close(); }
            catch (Exception e) { }
        }
    }

    public static Revision getRevision(String revisionResource)
    {
        try
        {
            // read to string
            InputStream is = Revision.class.getResourceAsStream(revisionResource);
            Reader r = new InputStreamReader(is);
            StringWriter sw = new StringWriter();
            int chunk = -1;
            while ((chunk = r.read()) >= 0)
            {
                sw.write(chunk);
            }

            r.close();
            sw.close();
            return parse(sw.toString());
        }
        catch(Exception e)
        {
            return Revision.getUnknown();
        }
    }

    public static Revision getUnknown()
    {
        return new Revision(0, 0, 0, 0, 0L);
    }

    public static Revision parse(final String stamp)
    {
        try
        {
            if (stamp == null) throw new Exception("unvalid revision stamp (null)");
            String[] tokens = stamp.split("\\" + DELIM);
            int major = 0, minor = 0, release = 0, build = 0;
            long date = 0L;
            try
            {
                major = Integer.parseInt(tokens[0]);
            }
            catch(Exception e)
            {
            }
            
            try
            {
                minor = Integer.parseInt(tokens[1]);
            }
            catch(Exception e)
            {
            }
                
            try
            {
                release = Integer.parseInt(tokens[2]);
            }
            catch(Exception e)
            {
            }
                
            try
            {
                build = Integer.parseInt(tokens[3]);
            }
            catch(Exception e)
            {
            }
                
            try
            {
                synchronized (dateFormat)
                {
                    date = dateFormat.parse(tokens[4]).getTime();
                }
            }
            catch(Exception e)
            {
            }
        
            return new Revision(major, minor, release, build, date);
        }
        catch(Exception e)
        {
            return Revision.getUnknown();
        }
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    /**
     * The release value is kept in the update field.
     */
    public int getRelease()
    {
        return update;
    }

    public int getBuild()
    {
        return build;
    }

    public int compareTo(Revision r)
    {
        if (major > r.major)
            return 1;
        if (minor > r.minor && major == r.major)
            return 1;
        if (update > r.update && minor == r.minor && major == r.major)
            return 1;
        if (build > r.build && update == r.update && minor == r.minor && major == r.major)
            return 1;
        if (build == r.build && major == r.major && minor == r.minor && update == r.update)
            return 0;
        return -1;
    }

    public int compareMinorTo(Revision r)
    {
        if (major == r.major && minor == r.minor)
            return 0;

        return compareTo(r);
    }

    public int compareUpdateTo(Revision r)
    {
        if (major == r.major && minor == r.minor && update == r.update)
            return 0;

        return compareTo(r);
    }

    public int compareBuildTo(Revision r)
    {
        if (major == r.major && minor == r.minor && update == r.update && build == r.build)
            return 0;

        return compareTo(r);
    }

    public String toString()
    {
        return major + DELIM + minor + DELIM + update + DELIM + build;
    }

    public String toShortString()
    {
        return major + DELIM + minor + DELIM + update;
    }

    /**
     * Appends the build date in the same ddMMyy form that parse reads.
     */
    public String toFullString()
    {
        return toString() + DELIM + dateFormat.format(new Date(date));
    }

    public long getDate()
    {
        return date;
    }

    public String getDateString()
    {
        return MiscUtils.formatDate(date, "dd MMM YYYY");
    }

    public int compareTo(Object o)
    {
        return compareTo((Revision) o);
    }

}
