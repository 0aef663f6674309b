/*
 * Models a dotted version stamp major.minor.update.build with an optional ddMMyy build date, read
 * either from the classpath resource /revision or from a string. Parse failures return the
 * all-zero unknown revision instead of throwing, so callers get an instance rather than an
 * exception.
 */
package com.braterio.logfaces.server.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * 
 * Version class
 * 
 */
public class Revision implements Comparable {

    private int major;
    private int minor;
    private int update;
    private int build;
    private long date;
    
    public static final String DELIM = ".";
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

    private Revision(int major, int minor, int update, int build, long date) {
        this.major = major;
        this.minor = minor;
        this.update = update;
        this.build = build;
        this.date = date;
    }
    
    public static Revision getUnknown() {
    	return new Revision(0, 0, 0, 0, 0);
    }
    
    /**
     * A missing resource makes the reader construction fail, which lands in the catch and yields
     * the unknown revision.
     */
    public static Revision getRevision() {
        try {
            InputStream is = Revision.class.getResourceAsStream("/revision");
            Reader reader = new InputStreamReader(is);
            StringWriter writer = new StringWriter();
            int c = 0;
            while ((c = reader.read()) >= 0) {
                writer.write(c);
            }
            reader.close();
            writer.close();
            return parse(writer.toString());
        } catch (Exception e) {
            return getUnknown();
        }
    }
    
    public static Revision parse(String spec) {
        try {
            if(spec == null) throw new Exception("unvalid revision stamp (null)");
            // The delimiter is escaped because split takes a regex, where a bare dot would match
            // any character.
            String tokens[] = spec.split("\\" + DELIM); 
            if(tokens.length != 5 && tokens.length != 4) {
                throw new Exception("unvalid revision stamp");
            }
            int major = Integer.parseInt(tokens[0]);
            int minor = Integer.parseInt(tokens[1]);
            int update = Integer.parseInt(tokens[2]);
            int build = Integer.parseInt(tokens[3]);
            long date = 0;
            if(tokens.length == 5) {
                try {
                    date = dateFormat.parse(tokens[4]).getTime();
                }catch(Exception e) {}
            }
            return new Revision(major, minor, update, build, date);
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

    public int compareTo(Object o) {
        Revision r = (Revision) o;
        if (major > r.major) {
            return 1;
        } else if (minor > r.minor && major == r.major) {
            return 1;
        } else if (update > r.update && minor == r.minor && major == r.major) {
            return 1;
        } else if (build > r.build && update == r.update && minor == r.minor && major == r.major) {
            return 1;
        } else if (build == r.build && major == r.major && minor == r.minor && update == r.update) {
            return 0;
        }
        return -1;
    }

    @Override
    public String toString() {
        // The date is not part of the text form, so parsing this string back gives date 0.
        return major + DELIM + minor + DELIM + update + DELIM + build;
    }
    
    public String toShortString() {
        return major + DELIM + minor + DELIM + update;
    }

    public long getDate() {
        return date;
    }
}
