package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LogEvent;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Library of named regular expressions read from the patterns file, one "NAME regex" a line ('#'
 * starts a comment). An expression refers to them as %{NAME}, or as %{NAME:group} to make the
 * match a named group. Patterns registered under an id are compiled again when the library is
 * reloaded.
 */
public class PatternLibrary {

	private static final Logger log = LogManager.getLogger(PatternLibrary.class);
	private static final Map<String, PatternLibrary> libraries = Maps.newHashMap();

	/**
	 * Flags every expression is compiled with; '.' also matches line ends, so a message group can
	 * take the lines that follow a log line.
	 */
	int flags = Pattern.DOTALL;

	private final String fileName;
	private final Map<String, String> patterns = Maps.newTreeMap();
	private final Map<String, RegexPatternHolder> registered = Maps.newConcurrentMap();

	private PatternLibrary(String fileName) {
		this.fileName = fileName;
		load();
	}

	/**
	 * The library of the server's patterns file.
	 */
	public static PatternLibrary getInstance() {
		return getInstance(EnvironmentPaths.getPatternsFile());
	}

	/**
	 * The library of the given patterns file, read once and shared.
	 */
	public static synchronized PatternLibrary getInstance(String fileName) {
		PatternLibrary library = libraries.get(fileName);
		if (library == null) {
			library = new PatternLibrary(fileName);
			libraries.put(fileName, library);
		}
		return library;
	}

	public static PatternLibrary getDefault() {
		return getInstance();
	}

	public static PatternLibrary withPrefix(String fileName) {
		return getInstance(fileName);
	}

	/**
	 * Reads the patterns file again and recompiles the registered patterns with it.
	 */
	public synchronized void reload() {
		load();
		for (RegexPatternHolder holder : registered.values()) {
			try {
				holder.compilePattern();
			} catch (Exception e) {
				log.error(String.format("pattern '%s' no longer compiles: %s", holder.source, e.getMessage()));
			}
		}
	}

	private void load() {
		patterns.clear();
		File file = fileName != null ? new File(fileName) : null;
		if (file == null || !file.exists()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int idx = line.indexOf(' ');
				if (line.startsWith("#") || idx <= 0) {
					continue;
				}
				patterns.put(line.substring(0, idx).trim(), line.substring(idx).trim());
			}
		} catch (Exception e) {
			log.error(String.format("failed to read patterns from %s", fileName), e);
		}
	}

	/**
	 * Expands the %{NAME} and %{NAME:group} references. References to unknown names are left as
	 * they are.
	 */
	public synchronized String toRegex(String expression) {
		if (expression == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int from = 0;
		int begin;
		// expanded text may hold further references, each pass expands one level
		for (int pass = 0; pass < 20 && expression.contains("%{"); pass++) {
			out.setLength(0);
			from = 0;
			boolean expanded = false;
			while ((begin = expression.indexOf("%{", from)) >= 0) {
				int end = expression.indexOf('}', begin);
				if (end < 0) {
					break;
				}
				String token = expression.substring(begin + 2, end);
				String name = StringUtils.substringBefore(token, ":").trim();
				String group = token.contains(":") ? StringUtils.substringAfter(token, ":").trim() : null;
				String regex = patterns.get(name);
				out.append(expression, from, begin);
				if (regex == null) {
					out.append(expression, begin, end + 1);
				} else {
					out.append(group == null ? regex : String.format("(?<%s>%s)", group, regex));
					expanded = true;
				}
				from = end + 1;
			}
			out.append(expression.substring(from));
			expression = out.toString();
			if (!expanded) {
				break;
			}
		}
		return expression;
	}

	public Pattern compile(String expression) {
		if (StringUtils.isBlank(expression)) {
			return null;
		}
		return Pattern.compile(toRegex(expression), flags);
	}

	/**
	 * Throws with the reason when the expression does not compile.
	 */
	public void validate(String expression) {
		Pattern.compile(toRegex(expression), flags);
	}

	/**
	 * Registers the expression under the id; blank expressions register nothing.
	 */
	public void put(String id, String expression) {
		if (StringUtils.isBlank(expression)) {
			registered.remove(id);
			return;
		}
		registered.put(id, new RegexPatternHolder(this, expression));
	}

	public Pattern get(String id) {
		RegexPatternHolder holder = registered.get(id);
		return holder != null ? holder.pattern : null;
	}

	public void remove(String id) {
		registered.remove(id);
	}

	/**
	 * Names of the groups of the expression, in the order they appear.
	 */
	public List namedGroups(String expression) {
		Pattern pattern = compile(expression);
		return pattern != null ? Lists.newArrayList(pattern.groupNames()) : Lists.newArrayList();
	}

	/**
	 * Replaces each ${group} of the template with what the group matched in the message.
	 */
	public String render(String message, String template, Pattern pattern) {
		if (pattern == null || message == null || template == null || !template.contains("${")) {
			return template;
		}
		Matcher matcher = pattern.matcher(message);
		if (!matcher.find()) {
			return template;
		}
		for (String group : pattern.groupNames()) {
			String value = matcher.group(group);
			if (value != null) {
				template = StringUtils.replace(template, String.format("${%s}", group), value);
			}
		}
		return template;
	}

	/**
	 * Renders the template against the messages of the events in turn, so a variable takes its
	 * value from the first event whose message matches.
	 */
	public String replaceVariables(List events, String template, Pattern pattern) {
		if (events == null) {
			return template;
		}
		for (Object event : events) {
			if (template == null || !template.contains("${")) {
				break;
			}
			template = render(((LogEvent) event).getMessage(), template, pattern);
		}
		return template;
	}
}
