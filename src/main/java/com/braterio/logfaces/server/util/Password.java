package com.braterio.logfaces.server.util;

import java.util.Scanner;

import org.apache.commons.codec.binary.Hex;

public class Password {

	public static final String OBF_PREFIX = "OBF:";
	private String value;

	public Password(String p) {
		this.value = p;
		while (null != value && value.startsWith(OBF_PREFIX))
			value = deobfuscate(value);
	}
	
	public String toString() {
			return value;
	}

	public String masked() {
		// One star per character; the literal is doubled until it covers the value.
		if (null == value)
			return "";
		String stars = "*****************************************************";
		while (stars.length() < value.length())
			stars += stars;
		return stars.substring(0, value.length());
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (obj instanceof Password) {
			Password p = (Password)obj;
			return p.value == value ||  (null != value && value.equals(p.value));
		}
		else if (obj instanceof String) {
			return obj.equals(value);
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		return null == value ? super.hashCode() : value.hashCode();
	}

	public static String obfuscate(String s) {
		StringBuffer buf = new StringBuffer();
		byte[] b = null;
		try {
			b = s.getBytes("UTF8");
		} catch (Exception e) {
			return s;
		}
		
		// Only ASCII text, where the character count and the UTF-8 byte count agree, gets the
		// prefixed form; other text becomes plain hex with no prefix.
		if (s.length() != b.length) { // multi-byte string (non-ASCII characters)
			try {
				return new String(new Hex().encode(b));
			} catch (Exception e) {
				return s;
			}
		}
		
		synchronized (buf) {
			buf.append(OBF_PREFIX);
			for (int i = 0; i < b.length; i++) {
				byte b1 = b[i];
				byte b2 = b[b.length - (i + 1)];
				// Each byte is paired with its mirror byte from the end. For a single "a" (97), i1
				// is 321, i2 is 127 and i0 is 82303, which is "1ri7" in base 36.
				int i1 = 127 + b1 + b2;
				int i2 = 127 + b1 - b2;
				int i0 = i1 * 256 + i2;
				String x = Integer.toString(i0, 36);

				switch (x.length()) {
				case 1:
					buf.append('0');
				case 2:
					buf.append('0');
				case 3:
					buf.append('0');
				default:
					buf.append(x);
				}
			}
			return buf.toString();
		}
	}

	public static String deobfuscate(String s) {
		if (s.startsWith(OBF_PREFIX)) {
			s = s.substring(4);
			byte[] b = new byte[s.length() / 2];
			int l = 0;
			for (int i = 0; i < s.length(); i += 4) {
				String x = s.substring(i, i + 4);
				int i0 = Integer.parseInt(x, 36);
				int i1 = (i0 / 256);
				int i2 = (i0 % 256);
				// i1 + i2 equals 254 plus twice the byte, so this recovers it: 321 + 127 - 254 =
				// 194, and halved that is 97.
				b[l++] = (byte) ((i1 + i2 - 254) / 2);
			}

			// Uses only the l bytes actually filled, one per four-digit group, decoded with the
			// platform default charset.
			return new String(b, 0, l);
		}
		else {
			byte[] decoded;
			try {
				decoded = new Hex().decode(s.getBytes("UTF8"));
				return new String(decoded,"UTF8");
			} catch (Exception e) {
				return s;
			}
		}
	}
	
	public static boolean isObfuscated(String p) {
		return p == null ? false : p.startsWith(OBF_PREFIX);
	}

	/**
	 * Passwords kept in the configuration files (lfs.xml, environment.properties, hub and realm
	 * files) and handed between client and server are written in the form above.
	 */
	public static String encode(String s) {
		return obfuscate(s);
	}

	public static String decode(String s) {
		return deobfuscate(s);
	}

	public static String encrypt(String s) {
		return obfuscate(s);
	}

	public static String decrypt(String s) {
		return deobfuscate(s);
	}

	public static boolean isEncrypted(String p) {
		return isObfuscated(p);
	}

	public static void main(String[] args) {
		String pws = "";
		if (args.length == 0) {
			Scanner reader = new Scanner(System.in);
	        System.out.print("Enter password: ");
	        pws = reader.nextLine().trim();
	        reader.close();
		}
		else if (args.length >= 1)
			pws = args[0];
		
		if (pws.startsWith(Password.OBF_PREFIX)) {
			System.err.println(deobfuscate(pws));
			System.exit(0);			
		}

		Password p = new Password(pws);
		System.err.println(p.toString());
		System.err.println(obfuscate(p.toString()));
	}
}
