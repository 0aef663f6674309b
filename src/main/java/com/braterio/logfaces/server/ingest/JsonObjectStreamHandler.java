package com.braterio.logfaces.server.ingest;

import com.braterio.logfaces.server.core.FragmentParser;

/**
 * Implementation for concatenated JSON messages
 *
 */
public class JsonObjectStreamHandler extends DelimitedStreamHandler {
	
	private static final int[] NO_MATCH2 = { -1, -1 };
	private static final char CLOSE_BRACE = '}';
	private static final char OPEN_BRACE = '{';
	private static final char ESCAPE = '\\';
	private static final char QUOTE = '"';
	
	public JsonObjectStreamHandler() {
		super(new JsonFragmentParser(), String.valueOf(CLOSE_BRACE));
	}

	public JsonObjectStreamHandler(FragmentParser fp) {
		super(fp, String.valueOf(CLOSE_BRACE));
	}

	/**
	 * Find the first JSON object
	 * 
	 * @param src source string to search
	 * @param start index to start search
	 * @return array of two integers, fist is the position of opening brace,
	 * and the second is position of the closing brace
	 */
	@Override
	protected int[] findFrame(String src, int start) {
		start = src.indexOf(OPEN_BRACE, start);
		if (start == -1) { return NO_MATCH2; }

		int deep = 0;
		int index = start;
		boolean quoted  = false;
		boolean escaped = false;
		char[] buff = src.toCharArray();
		do {
			if (index >= buff.length) {
				return NO_MATCH2;
			}
			char ch = buff[index];
			if (escaped) {
				escaped = false;
			} else {
				switch(ch) {
				case ESCAPE:
					escaped = true;
					break;
				case QUOTE:
					quoted = !quoted;
					break;
				case OPEN_BRACE:
					if (!quoted) {
						deep++;
					}
					break;
				case CLOSE_BRACE:
					if (!quoted) {
						deep--;
					}
					break;
				default:
					break;
				}
				if (deep == 0) {					
					return new int[] { start, index };
				}
			}
			index++;
		} while (true);		
	}

}
