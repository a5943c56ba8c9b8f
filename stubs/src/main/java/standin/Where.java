// Stand-in for the PLM platform's where clauses: not part of the product.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Evaluates a where clause against the values of selects: ==, !=, ~= and ~~ (with * and ?),
 * &lt; &gt; &lt;= &gt;=, matchlist, &amp;&amp;, ||, !, parentheses, IF c THEN a ELSE b, escape, a number
 * (true unless 0) and a bare selectable as a boolean. A
 * comparison holds when one value of the select does; the right side is a quoted literal, a bare
 * word, or "last" (the last revision of the object's chain).
 */
public final class Where {
	private final List<String> tokens = new ArrayList<>();
	private final Function<String, List<String>> values;
	private final Function<String, String> keyword;
	private int at;

	private Where(String clause, Function<String, List<String>> values, Function<String, String> keyword) {
		this.values = values;
		this.keyword = keyword;
		tokenize(clause);
	}

	/** Does the clause hold, the selects read by values? keyword gives the value of a bare word such as last (null: the word itself). */
	public static boolean test(String clause, Function<String, List<String>> values, Function<String, String> keyword) {
		if (clause == null || clause.isBlank())
			return true;
		Where w = new Where(clause, values, keyword);
		boolean result = w.or();
		if (w.at < w.tokens.size())
			throw new IllegalArgumentException("Syntax error in where clause at '" + w.tokens.get(w.at) + "': " + clause);
		return result;
	}

	/** The clause on a business object. */
	public static boolean bus(String clause, Db.Obj o) {
		return test(clause, s -> Select.bus(o, s), w -> w.equals("last") ? Db.get().last(o).revision : null);
	}

	/** The clause on a connection. */
	public static boolean rel(String clause, Db.Conn c) {
		return test(clause, s -> Select.rel(c, s), w -> null);
	}

	private void tokenize(String s) {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"' || c == '\'') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; i < s.length() && s.charAt(i) != c; i++)
					b.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
				tokens.add(b.toString());
				i++;
			} else if ("()".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
			} else if (s.startsWith("&&", i) || s.startsWith("||", i) || s.startsWith("==", i) || s.startsWith("!=", i)
					|| s.startsWith("~=", i) || s.startsWith("~~", i) || s.startsWith("<=", i) || s.startsWith(">=", i)) {
				tokens.add(s.substring(i, i + 2));
				i += 2;
			} else if ("!<>".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
			} else {
				int start = i, depth = 0;
				while (i < s.length()) {
					char d = s.charAt(i);
					if (d == '[')
						depth++;
					else if (d == ']')
						depth--;
					else if (depth == 0 && (Character.isWhitespace(d) || "()!=<>~&|\"'".indexOf(d) >= 0))
						break;
					i++;
				}
				tokens.add(s.substring(start, i));
			}
		}
	}

	private String peek() {
		return at < tokens.size() ? tokens.get(at) : "";
	}

	private String next() {
		if (at >= tokens.size())
			throw new IllegalArgumentException("Where clause ends too early");
		return tokens.get(at++);
	}

	private boolean or() {
		boolean result = and();
		while (peek().equals("||")) {
			next();
			result = and() | result;
		}
		return result;
	}

	private boolean and() {
		boolean result = unary();
		while (peek().equals("&&")) {
			next();
			result = unary() & result;
		}
		return result;
	}

	private boolean unary() {
		String t = next();
		if (t.equals("!"))
			return !unary();
		if (t.equalsIgnoreCase("escape"))
			return unary();
		if (t.equalsIgnoreCase("IF")) {
			boolean condition = or();
			if (!next().equalsIgnoreCase("THEN"))
				throw new IllegalArgumentException("THEN expected in where clause");
			boolean then = unary();
			if (!next().equalsIgnoreCase("ELSE"))
				throw new IllegalArgumentException("ELSE expected in where clause");
			boolean otherwise = unary();
			return condition ? then : otherwise;
		}
		if (t.matches("-?\\d+(\\.\\d+)?") && !List.of("==", "!=", "<", ">", "<=", ">=").contains(peek()))
			return Double.parseDouble(t) != 0;
		if (t.equals("(")) {
			boolean result = or();
			if (!next().equals(")"))
				throw new IllegalArgumentException("')' expected in where clause");
			return result;
		}
		List<String> left = t.startsWith("\"") ? List.of(t.substring(1)) : values.apply(t);
		String op = peek();
		if (op.equals("matchlist")) {
			next();
			String list = literal(next()), separator = literal(next());
			List<String> items = Arrays.asList(list.split(Pattern.quote(separator)));
			return left != null && left.stream().anyMatch(items::contains);
		}
		if (!List.of("==", "!=", "~=", "~~", "<", ">", "<=", ">=").contains(op))
			return left != null && left.stream().anyMatch(v -> v.equalsIgnoreCase("true"));
		next();
		String right = literal(next());
		boolean any = left != null && left.stream().anyMatch(v -> compare(v, op, right));
		return op.equals("!=") ? left == null || left.stream().allMatch(v -> compare(v, op, right)) : any;
	}

	private String literal(String token) {
		if (token.startsWith("\""))
			return token.substring(1);
		String k = keyword.apply(token);
		return k != null ? k : token;
	}

	private static boolean compare(String value, String op, String right) {
		switch (op) {
		case "==": return value.equals(right);
		case "!=": return !value.equals(right);
		case "~=": return wildcard(value, right, false);
		case "~~": return wildcard(value, right, true);
		default:
			double v, r;
			try {
				v = Double.parseDouble(value);
				r = Double.parseDouble(right);
			} catch (NumberFormatException e) {
				v = value.compareTo(right);
				r = 0;
			}
			return op.equals("<") ? v < r : op.equals(">") ? v > r : op.equals("<=") ? v <= r : v >= r;
		}
	}

	/** A match of the whole value against a pattern with * and ?. */
	public static boolean wildcard(String value, String pattern, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(value).matches();
	}
}
