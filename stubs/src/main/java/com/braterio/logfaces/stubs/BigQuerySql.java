package com.braterio.logfaces.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for BigQuery's query engine, for the statements the server sends: SELECT [DISTINCT]
 * of columns, * or COUNT(*) from one table, with a WHERE of AND/OR/NOT, comparisons, [NOT] LIKE,
 * REGEXP_CONTAINS, IS [NOT] NULL, TIMESTAMP('text') and TIMESTAMP_MILLIS(n), ORDER BY and LIMIT; and DELETE FROM a
 * table WHERE a condition. It runs them on the rows held by {@link BigQueryTables}.
 */
public class BigQuerySql {

	/** the outcome of a statement: result fields (name, type) and rows, or deleted rows */
	public static class Result {
		public final JsonArray fields = new JsonArray();
		public final List<Object[]> rows = new ArrayList<>();
		public long affected;
		public String statementType = "SELECT";

		void field(String name, String type) {
			JsonObject f = new JsonObject();
			f.addProperty("name", name);
			f.addProperty("type", type);
			f.addProperty("mode", "NULLABLE");
			fields.add(f);
		}
	}

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:(`[^`]*`)|([rR]'[^']*')|('(?:[^'\\\\]|\\\\.|'')*')|(\"(?:[^\"\\\\]|\\\\.)*\")|(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<=|>=|<>|!=|[=<>(),*]))");

	private final BigQueryTables tables;
	private final String defaultDataset;
	private List<String> tokens;
	private int pos;
	private BigQueryTables.Table table;

	public BigQuerySql(BigQueryTables tables, String defaultDataset) {
		this.tables = tables;
		this.defaultDataset = defaultDataset;
	}

	public Result run(String sql) {
		tokens = tokenize(sql.trim().replaceAll(";\\s*$", ""));
		pos = 0;
		if (accept("DELETE")) {
			return delete();
		}
		expect("SELECT");
		return select();
	}

	private Result select() {
		boolean distinct = accept("DISTINCT");
		List<String> columns = new ArrayList<>();
		boolean count = false;
		do {
			if (accept("COUNT")) {
				expect("(");
				expect("*");
				expect(")");
				count = true;
			} else {
				columns.add(identifier(next()));
			}
		} while (accept(","));
		expect("FROM");
		table = table(next());
		Expr where = accept("WHERE") ? or() : null;
		String orderBy = null;
		boolean descending = false;
		if (accept("ORDER")) {
			expect("BY");
			// Only one ORDER BY key is read; a comma and a second key end in the trailing-token
			// syntax error, while BigQuery accepts a list of keys.
			orderBy = identifier(next());
			descending = accept("DESC");
			if (!descending) {
				accept("ASC");
			}
		}
		long limit = accept("LIMIT") ? Long.parseLong(next()) : -1;
		if (pos < tokens.size()) {
			throw new IllegalArgumentException("Syntax error: unexpected " + tokens.get(pos));
		}

		List<Object[]> matched = new ArrayList<>();
		for (Object[] row : table.snapshot()) {
			if (where == null || Boolean.TRUE.equals(where.eval(row))) {
				matched.add(row);
			}
		}

		Result result = new Result();
		if (count) {
			result.field("f0_", "INTEGER");
			result.rows.add(new Object[] { (long) matched.size() });
			return result;
		}
		if (orderBy != null) {
			int i = column(orderBy);
			Comparator<Object[]> cmp = (a, b) -> compareNullsFirst(a[i], b[i]);
			matched.sort(descending ? cmp.reversed() : cmp);
		}
		int[] selected;
		if (columns.size() == 1 && columns.get(0).equals("*")) {
			selected = new int[table.fields.size()];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = i;
			}
		} else {
			selected = new int[columns.size()];
			for (int i = 0; i < selected.length; i++) {
				selected[i] = column(columns.get(i));
			}
		}
		for (int i : selected) {
			result.field(table.fieldName(i), table.fieldType(i));
		}
		Map<List<Object>, Boolean> seen = new LinkedHashMap<>();
		for (Object[] row : matched) {
			if (limit >= 0 && result.rows.size() >= limit) {
				break;
			}
			Object[] out = new Object[selected.length];
			for (int i = 0; i < selected.length; i++) {
				out[i] = row[selected[i]];
			}
			if (distinct && seen.put(java.util.Arrays.asList(out), true) != null) {
				continue;
			}
			result.rows.add(out);
		}
		return result;
	}

	private Result delete() {
		accept("FROM");
		table = table(next());
		Expr where = accept("WHERE") ? or() : null;
		Result result = new Result();
		result.statementType = "DELETE";
		synchronized (table) {
			int before = table.rows.size();
			// A DELETE with no WHERE empties the table in this stub, while BigQuery rejects a
			// DELETE that has no WHERE clause.
			table.rows.removeIf(row -> where == null || Boolean.TRUE.equals(where.eval(row)));
			result.affected = before - table.rows.size();
		}
		return result;
	}

	private BigQueryTables.Table table(String ref) {
		String[] parts = identifier(ref).split("\\.");
		String dataset = parts.length >= 2 ? parts[parts.length - 2] : defaultDataset;
		BigQueryTables.Table t = tables.getTable(dataset, parts[parts.length - 1]);
		if (t == null) {
			throw new NoSuchElementException("Not found: Table " + dataset + "." + parts[parts.length - 1]);
		}
		return t;
	}

	private int column(String name) {
		int i = table.indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Unrecognized name: " + name);
		}
		return i;
	}

	// ---- conditions

	interface Expr {
		Object eval(Object[] row);
	}

	private Expr or() {
		Expr left = and();
		while (accept("OR")) {
			Expr l = left, r = and();
			left = row -> Boolean.TRUE.equals(l.eval(row)) || Boolean.TRUE.equals(r.eval(row));
		}
		return left;
	}

	private Expr and() {
		Expr left = not();
		while (accept("AND")) {
			Expr l = left, r = not();
			left = row -> Boolean.TRUE.equals(l.eval(row)) && Boolean.TRUE.equals(r.eval(row));
		}
		return left;
	}

	private Expr not() {
		if (accept("NOT")) {
			Expr e = not();
			// Because a comparison with NULL yields false here, NOT of it yields true and keeps
			// the row, while in BigQuery the NULL stays NULL under NOT and the row is dropped.
			return row -> !Boolean.TRUE.equals(e.eval(row));
		}
		return predicate();
	}

	private Expr predicate() {
		if (accept("(")) {
			Expr e = or();
			expect(")");
			return e;
		}
		if (accept("REGEXP_CONTAINS")) {
			expect("(");
			Expr value = operand();
			expect(",");
			Expr regex = operand();
			expect(")");
			return row -> {
				Object v = value.eval(row);
				// The pattern is compiled as a Java regex, while BigQuery reads it as RE2, so
				// constructs whose syntax differs between the two behave otherwise.
				return v != null && Pattern.compile(String.valueOf(regex.eval(row))).matcher(v.toString()).find();
			};
		}
		Expr left = operand();
		if (accept("IS")) {
			boolean negate = accept("NOT");
			expect("NULL");
			return row -> (left.eval(row) == null) != negate;
		}
		boolean negate = accept("NOT");
		if (accept("LIKE")) {
			Expr pattern = operand();
			return row -> {
				Object v = left.eval(row);
				return v != null && like(String.valueOf(pattern.eval(row))).matcher(v.toString()).matches() != negate;
			};
		}
		String op = next();
		Expr right = operand();
		return row -> {
			Object a = left.eval(row), b = right.eval(row);
			// A comparison with NULL is false in this stub; in BigQuery it is NULL.
			if (a == null || b == null) {
				return false;
			}
			int c = compare(a, b);
			switch (op) {
				case "=": return c == 0;
				case "<>":
				case "!=": return c != 0;
				case "<": return c < 0;
				case "<=": return c <= 0;
				case ">": return c > 0;
				case ">=": return c >= 0;
				default: throw new IllegalArgumentException("Syntax error: unexpected " + op);
			}
		};
	}

	private Expr operand() {
		String t = next();
		if (t.startsWith("r'") || t.startsWith("R'")) {
			String raw = t.substring(2, t.length() - 1);
			return row -> raw;
		}
		if (t.startsWith("'") || t.startsWith("\"")) {
			String s = unquote(t);
			return row -> s;
		}
		if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
			BigDecimal n = new BigDecimal(t);
			return row -> n;
		}
		String word = t.toUpperCase();
		if (word.equals("TIMESTAMP_MILLIS")) {
			expect("(");
			long millis = Long.parseLong(next());
			expect(")");
			BigDecimal micros = BigDecimal.valueOf(millis).multiply(BigDecimal.valueOf(1000));
			return row -> micros;
		}
		if (word.equals("TIMESTAMP")) {
			expect("(");
			BigDecimal micros = BigDecimal.valueOf(BigQueryTables.timestampMicros(unquote(next())));
			expect(")");
			return row -> micros;
		}
		if (word.equals("TRUE") || word.equals("FALSE")) {
			Boolean b = Boolean.valueOf(word.equals("TRUE"));
			return row -> b;
		}
		if (word.equals("NULL")) {
			return row -> null;
		}
		int i = column(identifier(t));
		return row -> row[i];
	}

	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		// A number against a string is compared numerically when the string parses and as text
		// otherwise, while BigQuery rejects comparing INT64 with STRING as having no matching
		// signature.
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.valueOf(a.toString()).compareTo(Boolean.valueOf(b.toString()));
		}
		return a.toString().compareTo(b.toString());
	}

	private static int compareNullsFirst(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return compare(a, b);
	}

	/** LIKE pattern to regex: % any run, _ one character, backslash escapes the next one */
	private static Pattern like(String pattern) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	// ---- tokens

	private static List<String> tokenize(String sql) {
		List<String> list = new ArrayList<>();
		Matcher m = TOKEN.matcher(sql);
		int at = 0;
		while (at < sql.length()) {
			if (!m.find(at) || m.start() != at) {
				if (sql.substring(at).isBlank()) {
					break;
				}
				throw new IllegalArgumentException("Syntax error at: " + sql.substring(at));
			}
			for (int g = 1; g <= m.groupCount(); g++) {
				if (m.group(g) != null) {
					list.add(m.group(g));
				}
			}
			at = m.end();
		}
		return list;
	}

	private static String unquote(String literal) {
		char q = literal.charAt(0);
		String body = literal.substring(1, literal.length() - 1);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '\\' && i + 1 < body.length()) {
				char e = body.charAt(++i);
				s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
			} else if (c == q && i + 1 < body.length() && body.charAt(i + 1) == q) {
				s.append(c);
				i++;
			} else {
				s.append(c);
			}
		}
		return s.toString();
	}

	private static String identifier(String token) {
		return token.startsWith("`") ? token.substring(1, token.length() - 1) : token;
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Syntax error: unexpected end of statement");
		}
		return tokens.get(pos++);
	}

	private boolean accept(String word) {
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word)) {
			throw new IllegalArgumentException("Syntax error: expected " + word
					+ (pos < tokens.size() ? " but got " + tokens.get(pos) : ""));
		}
	}

	/** a statement naming a table that does not exist */
	public static class NoSuchElementException extends RuntimeException {
		NoSuchElementException(String message) {
			super(message);
		}
	}
}
