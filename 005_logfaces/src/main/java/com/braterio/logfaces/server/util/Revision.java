package com.braterio.logfaces.server.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * Version container
 */
public class Revision implements Comparable<Revision> {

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
	
	public static Revision getUnknown(){
		return new Revision(0, 0, 0, 0, 0);
	}
	
	public static Revision getRevision(){
		try {
			// A missing resource gives null here, and the InputStreamReader constructor then
			// throws, which lands in the catch and yields the unknown revision.
			InputStream is = Revision.class.getResourceAsStream("/revision");
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			
			int ch;
			
			while ((ch = reader.read()) >= 0){
				writer.write(ch);
			}
			
			reader.close();
			writer.close();
			
			return parse(writer.toString());
			
		} catch (Exception e) {
			return getUnknown();
		}
	}
	
	public static Revision parse(String str){
		try {
			if (str == null){
				throw new Exception("unvalid revision stamp (null)");
			}
			
			// split takes a regex, so the dot is escaped; an unescaped dot would match every
			// character.
			String[] split = str.split("\\" + DELIM);
			
			if ((split.length != 5) && (split.length != 4)){
				throw new Exception("unvalid revision stamp");
			}
			
			int major = Integer.parseInt(split[0]);
			int minor = Integer.parseInt(split[1]);
			int update = Integer.parseInt(split[2]);
			int build = Integer.parseInt(split[3]);
			
			long date = 0;
			
			if (split.length == 5){
				try {
					// SimpleDateFormat is not thread-safe, so parses on the shared instance are
					// serialized; a date that fails to parse leaves date at 0.
					synchronized (dateFormat) {
						date = dateFormat.parse(split[4]).getTime();
					}
				} catch (Exception x) {
					// ignore
				}
			}
			
			return new Revision(major, minor, update, build, date);
			
		} catch (Exception e) {
			return getUnknown();
		}
	}
	
	public synchronized int getMajor(){
		return major;
	}
	
	public synchronized int getMinor(){
		return minor;
	}
	
	public synchronized int getRelease(){
		return update;
	}
	
	public synchronized int getBuild(){
		return build;
	}

	@Override
	public int compareTo(Revision o) {
		
		Revision other = (Revision) o;
		
		if (major > other.major){
			return 1;
		}
				
		if (minor > other.minor){
			if (major == other.major){
				return 1;
			}
		}
		
		if (update > other.update){
			if (minor == other.minor){
				if (major == other.major){
					return 1;					
				}
			}
		}

		
		if (build > other.build){
			if (update == other.update){
				if (minor == other.minor){
					if (major == other.major){
						return 1;					
					}
				}				
			}
		}

		
		if (build == other.build){
			if (major == other.major){
				if (minor == other.minor){
					if (update == other.update){
						return 0;
					}
				}
			}
		}
		
		return -1;	
	}
	
	/**
	 * The date is left out of both string forms.
	 */
	public String toString(){
		return major + DELIM + minor + DELIM + update + DELIM + build;
	}
	
	public String toShortString(){
		return major + DELIM + minor + DELIM + update;
	}

	public long getDate() {
		return date;
	}
}
