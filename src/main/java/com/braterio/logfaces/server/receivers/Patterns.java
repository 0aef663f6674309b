package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.core.Initializable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import com.google.code.regexp.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A {@link Patterns} instance knows about known logging event patterns,
 * provided as Grok expressions. Such Grok expressions are names that can
 * be used instead of real regular expressions:
 * 
 * <pre>
 * %{DATA:message}
 * </pre>
 * 
 * <p></p>
 * The patterns file contains a list of "known" expressions each
 * of the format
 * 
 * <pre>
 * LOGTIMESTAMP [CUSTOM_TIMESTAMP]\:\[\d{6}\]\[\d{6}\] 
 * CATALINADATE \w{3}\s+\w{3} \d{2}\s\d{4}
 * COLON :
 * </pre>
 *
 */
public class Patterns implements Initializable {

	private static Logger log = Logger.getLogger(Patterns.class);

	private static Patterns instance;
	
	private Map<String, String> patterns;
	private String fileName;
	private boolean initialized;

	public Patterns(String fileName) {
		
		patterns = new TreeMap<String, String>();
		this.fileName = fileName;
		
		// A load failure leaves the library empty; buildExpression then expands nothing.
		try {
			initialize();
		} catch (Exception e) {}
		
	}

	/**
	 * Makes the library of the given file the one getInstance returns.
	 */
	public static synchronized Patterns makeInstance(String fileName) {
		instance = new Patterns(fileName);
		return instance;
	}

	public static synchronized Patterns getInstance() {
		return instance;
	}

	@Override
	public void initialize() throws Exception {
		
		if (initialized) {
			return;
		}
		
		// load pattern library from file
		try {
			
			patterns.clear();
			
			InputStream is = new FileInputStream(new File(fileName));
			BufferedReader r = new BufferedReader(new InputStreamReader(is));			
			int idx;
			String line = null;
			
			try {
				while ((line = r.readLine()) != null) {
					
					// Comment lines, empty lines and lines without a space are ignored.
					if (line.startsWith("#") || line.isEmpty()) {
						continue;
					}
					
					idx = line.indexOf(" ");
					
					if (idx == -1) {
						continue;
					}
					
					// The name is the text before the first space and the rest is the regex, so a
					// regex may contain spaces: "COLON :" maps COLON to ":".
					String key = line.substring(0, idx);
					String value = line.substring(idx);
					// A later line with the same name replaces the earlier one.
					patterns.put(key.trim(), value.trim());

				}
			} finally {
				r.close();
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	@Override
	public void restart() throws Exception {
		
		terminate();
		initialize();
		
	}

	@Override
	public void terminate() {
	}
	
	
	/**
	 * @return The names of all available patterns
	 */
	public Collection<String> listPatterns() {
		return patterns.keySet();
	}

	/**
	 * Builds a "real" regular expression from a grok-based expression.
	 * <p>
	 * Format is %{X[:Y]} where X is the name of the pattern from
	 * the patterns file and Y is optional. If Y
	 * is given, the pattern will become a named group called Y.
	 * 
	 * @param exp
	 *        The grok based expression
	 * @return The real regex expression
	 */
	public String buildExpression(String exp) {
	
		// Substituted text may hold further references, which later passes expand. An unclosed
		// brace, more than one colon or an unknown name stops expansion and returns the partly
		// expanded text. %{COLON:sep} becomes (?<sep>:).
		while (exp.contains("%{")) {
		
			int begin = exp.indexOf("%{");
			
			if (begin == -1) {
				continue;
			}
			
			int end = exp.indexOf("}", begin);
			
			if (end == -1) {
				break;
			}
			
			String pattern = exp.substring(begin, end + 1);
			String token = exp.substring(begin + 2, end);
			String key = token;
			String name = null;
			
			if (token.contains(":")) {
				
				String[] parts = token.split(":");
				
				if (parts == null || parts.length != 2) {
					break;
				}
				
				key = parts[0].trim();
				name = parts[1].trim();
			}
			
			if (!patterns.containsKey(key)) {
				break;
			}

			String sub = patterns.get(key);
			
			if (name == null) {
				// Every occurrence of the same reference is replaced in one step.
				exp = StringUtils.replace(exp, pattern, sub);
				continue;				
			}

			exp = StringUtils.replace(exp, pattern, String.format("(?<%s>%s)", name, sub));
							
		}
		
		return exp;
		
	}

	/**
	 * The grok based expression compiled, with its named groups.
	 */
	public Pattern buildPattern(String exp) {
		return Pattern.compile(buildExpression(exp));
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
