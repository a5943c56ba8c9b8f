// Stand-in for the PLM platform's MQL: not part of the product.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * Runs the MQL command shapes that the connector sends, over the database. $n in a command stands
 * for the n-th argument, as one word whether quoted or not. Output has no trailing newline.
 */
public final class Mql {
	private static final Pattern ARG = Pattern.compile("'?\\$(\\d+)'?");
	private final List<String> words = new ArrayList<>();
	/** Which words came from arguments (never keywords). */
	private final Set<Integer> given = new java.util.HashSet<>();
	/** The arguments of a word $a,$b,...: a list of values. */
	private final Map<Integer, List<String>> lists = new java.util.HashMap<>();
	private int at;

	private Mql(String command, String[] args) {
		Matcher m = Pattern.compile("'[^']*'|\"[^\"]*\"|[^\\s;]+").matcher(command);
		while (m.find()) {
			String w = m.group();
			Matcher arg = ARG.matcher(w);
			if (w.matches("\\$\\d+(,\\$\\d+)+")) {
				List<String> values = new ArrayList<>();
				for (String a : w.split(","))
					values.add(args[Integer.parseInt(a.substring(1)) - 1]);
				given.add(words.size());
				lists.put(words.size(), values);
				words.add(String.join(",", values));
			} else if (arg.matches()) {
				given.add(words.size());
				words.add(args[Integer.parseInt(arg.group(1)) - 1]);
			} else {
				words.add(w.length() > 1 && (w.startsWith("'") || w.startsWith("\"")) ? w.substring(1, w.length() - 1) : w);
			}
		}
	}

	public static String run(Context context, String command, String... args) {
		return new Mql(command, args).run(context);
	}

	private boolean more() {
		return at < words.size();
	}

	private String next() {
		if (!more())
			throw new IllegalArgumentException("Command ends too early");
		return words.get(at++);
	}

	/** Is the next word that keyword (not an argument)? Takes it if so. */
	private boolean take(String... keyword) {
		if (more() && !given.contains(at))
			for (String k : keyword)
				if (words.get(at).equalsIgnoreCase(k)) {
					at++;
					return true;
				}
		return false;
	}

	private String run(Context context) {
		String verb = next().toLowerCase(), kind = more() ? next().toLowerCase() : "";
		Db db = Db.get();
		switch (verb + " " + kind) {
		case "print bus": case "print businessobject": {
			Db.Obj o = db.object(next());
			return print(List.of("businessobject", o.type, o.name, o.revision), s -> Select.bus(o, s), s -> Select.pathElements(o, s));
		}
		case "print connection": {
			Db.Conn c = db.conn(next());
			return print(List.of("connection", c.id), s -> Select.rel(c, s));
		}
		case "print rel": case "print relationship": {
			String name = next();
			Db.Relationship r = db.relationships.get(name);
			if (r == null)
				r = db.relationships.get(db.conn(name).type);
			Db.Relationship rel = r;
			return print(List.of("relationship", r.name), s -> relationship(rel, s));
		}
		case "print interface": {
			Db.Interface i = db.interfaces.get(next());
			if (i == null)
				throw new IllegalArgumentException("No interface " + words.get(at - 1));
			return print(List.of("interface", i.name), s -> iface(i, s));
		}
		case "list interface": {
			String pattern = next();
			String where = take("where") ? next() : null;
			List<String> lines = new ArrayList<>();
			int start = at;
			for (Db.Interface i : db.interfaces.values())
				if (Select.matches(pattern, i.name) && Where.test(where, s -> iface(i, s), w -> null)) {
					at = start;
					lines.add(print(List.of("interface", i.name), s -> iface(i, s)));
				}
			return String.join("\n", lines);
		}
		case "temp query": {
			take("bus", "businessobject");
			String type = next(), name = next(), revision = next();
			int limit = Integer.MAX_VALUE;
			// Only limit is accepted before where or select. Any other word throws, including
			// query options the platform supports, such as vault, owner or expandtype.
			while (more() && !take("where") && !words.get(at).equalsIgnoreCase("select")) {
				if (take("limit"))
					limit = Integer.parseInt(next());
				else
					throw new IllegalArgumentException("Unknown option " + next());
			}
			String where = words.get(at - 1).equalsIgnoreCase("where") ? next() : null;
			List<String> records = new ArrayList<>();
			int start = at;
			for (Db.Obj o : new ArrayList<>(db.objects()))
				if (records.size() < limit && db.lineage(o.type).stream().anyMatch(t -> Select.matches(type, t)) && Select.matches(name, o.name)
						&& Select.matches(revision, o.revision) && Where.bus(where, o)) {
					at = start;
					records.add(print(List.of("businessobject", o.type, o.name, o.revision), s -> Select.bus(o, s)));
				}
			return String.join("\n", records);
		}
		case "expand bus": case "expand businessobject":
			return expand(db.object(next()));
		case "modify bus": case "mod bus": case "modify businessobject":
			modify(db.object(next()));
			return "";
		case "connect bus": case "connect businessobject": {
			Db.Obj from = db.object(next());
			take("relationship", "rel");
			String type = next();
			take("to");
			db.connect(type, from, db.object(next()));
			return "";
		}
		case "disconnect connection":
			db.disconnect(db.conn(next()));
			return "";
		case "mod connection": case "modify connection": {
			db.setAttribute(db.conn(next()), next(), next());
			return "";
		}
		case "exec program": case "execute program": {
			String program = next();
			List<String> args = new ArrayList<>();
			while (more())
				args.add(next());
			return ConfigFilters.program(program, args);
		}
		case "del bus": case "delete bus": case "delete businessobject":
			db.delete(db.object(next()));
			return "";
		default:
			throw new IllegalArgumentException("Unknown command: " + String.join(" ", words));
		}
	}

	/** modify bus ID: modified DATE | add interface I | remove interface I | ATTRIBUTE VALUE[,VALUE...] */
	private void modify(Db.Obj o) {
		Db db = Db.get();
		while (more()) {
			if (take("modified"))
				o.modified = next();
			else if (take("add")) {
				take("interface");
				String i = next();
				if (!db.interfaces.containsKey(i))
					throw new IllegalArgumentException("No interface " + i);
				if (o.interfaces.contains(i))
					throw new IllegalArgumentException("Business object already has interface " + i);
				o.interfaces.add(i);
			} else if (take("remove")) {
				take("interface");
				Db.Interface i = db.interfaces.get(next());
				if (i == null || !o.interfaces.remove(i.name))
					throw new IllegalArgumentException("Interface " + words.get(at - 1) + " is not on " + o.name);
				i.attributes.forEach(a -> o.attributes.remove(i.objectAttribute(a)));
			} else {
				String attribute = next();
				if (!db.objectAttributes(o).contains(attribute))
					throw new IllegalArgumentException("Attribute " + attribute + " is not on " + o.type + " " + o.name);
				List<String> values = new ArrayList<>();
				for (String v : lists.getOrDefault(at, List.of(words.get(at))))
					values.add(db.attributeValue(attribute, v));
				next();
				o.attributes.put(attribute, values.size() == 1 ? values.get(0) : values);
				o.modified = Db.now();
			}
		}
	}

	/**
	 * expand bus ID [withroots] [from|to] [rel|relationship|relation P] [type P] [filter H]
	 * [recurse [to all|N]] [select bus S...] [select rel S...] [where W] [dump SEP|tcl]: one row a
	 * connection reached, depth first; where and filter keep connections (and what lies beyond).
	 */
	private String expand(Db.Obj root) {
		boolean withRoots = false, from = false, to = false;
		String relPattern = "*", typePattern = "*";
		int depth = 1;
		List<String> busSelects = new ArrayList<>(), relSelects = new ArrayList<>();
		String where = null, dump = null;
		boolean tcl = false;
		while (more()) {
			// A filter clause's expression is read and then ignored, so every connection stays in
			// the result. On the platform, a filter narrows which connections the expand reaches.
			if (take("withroots"))
				withRoots = true;
			else if (take("from"))
				from = true;
			else if (take("to"))
				to = true;
			else if (take("rel", "relationship", "relation"))
				relPattern = next();
			else if (take("type"))
				typePattern = next();
			else if (take("filter"))
				next();
			else if (words.get(at).equalsIgnoreCase("recurse")) {
				at++;
				depth = Integer.MAX_VALUE;
				if (take("to")) {
					String n = next();
					depth = n.equalsIgnoreCase("all") ? Integer.MAX_VALUE : Integer.parseInt(n);
				}
			} else if (take("select")) {
				List<String> into = take("rel", "relationship") ? relSelects : busSelects;
				take("bus", "businessobject");
				while (more() && (given.contains(at) || !List.of("select", "where", "dump", "tcl").contains(words.get(at).toLowerCase())))
					into.add(next());
			} else if (take("where"))
				where = next();
			else if (take("dump"))
				dump = more() ? next() : ",";
			else if (take("tcl"))
				tcl = true;
			else
				throw new IllegalArgumentException("Unknown expand clause " + next());
		}
		List<String> rows = new ArrayList<>();
		if (withRoots)
			rows.add(row(0, null, "", root, busSelects, relSelects, dump, tcl));
		expand(root, from || !to, to || !from, relPattern, typePattern, where, depth, 1, new ArrayList<>(List.of(root.id)), busSelects,
				relSelects, dump, tcl, rows);
		return String.join("\n", rows);
	}

	private void expand(Db.Obj o, boolean from, boolean to, String relPattern, String typePattern, String where, int depth, int level,
			List<String> path, List<String> busSelects, List<String> relSelects, String dump, boolean tcl, List<String> rows) {
		Db db = Db.get();
		for (Db.Conn c : new ArrayList<>(db.connections())) {
			boolean out = from && c.from.equals(o.id), in = to && c.to.equals(o.id);
			if (!(out || in) || !Select.matches(relPattern, c.type) || !Where.rel(where, c))
				continue;
			Db.Obj other = db.object(out ? c.to : c.from);
			if (!db.lineage(other.type).stream().anyMatch(t -> Select.matches(typePattern, t)) || path.contains(other.id))
				continue;
			rows.add(row(level, c, out ? "to" : "from", other, busSelects, relSelects, dump, tcl));
			if (level < depth) {
				path.add(other.id);
				expand(other, from, to, relPattern, typePattern, where, depth, level + 1, path, busSelects, relSelects, dump, tcl, rows);
				path.remove(path.size() - 1);
			}
		}
	}

	/** One row of an expand: level, relationship, direction, type, name, revision, then the values of the selects. */
	private static String row(int level, Db.Conn c, String direction, Db.Obj o, List<String> busSelects, List<String> relSelects,
			String dump, boolean tcl) {
		List<String> head = List.of(String.valueOf(level), c == null ? "" : c.type, direction, o.type, o.name, o.revision);
		List<List<String>> values = new ArrayList<>();
		busSelects.forEach(s -> values.add(Select.bus(o, s)));
		if (c != null)
			relSelects.forEach(s -> values.add(Select.rel(c, s)));
		List<String> selects = new ArrayList<>(busSelects);
		if (c != null)
			selects.addAll(relSelects);
		StringBuilder b = new StringBuilder();
		if (tcl) {
			b.append('{');
			head.forEach(h -> b.append('{').append(tcl(h)).append("} "));
			for (int i = 0; i < selects.size(); i++)
				b.append(group(selects.get(i), values.get(i))).append(' ');
			return b.toString().trim() + "}";
		}
		if (dump != null) {
			List<String> fields = new ArrayList<>(head);
			values.forEach(v -> fields.addAll(orNone(v)));
			return String.join(dump, fields);
		}
		b.append(String.join(" ", head));
		for (int i = 0; i < selects.size(); i++)
			for (String v : orNone(values.get(i)))
				b.append("\n    ").append(selects.get(i)).append(" = ").append(v);
		return b.toString();
	}

	/**
	 * Writes "select ..." of one thing: "dump [sep]" gives the values joined by sep (after type,
	 * name and revision for a query), "dump tcl" a list of one item a select ({v}, or {{v1} {v2}}
	 * for several values), "tcl" gives a list {{w1} {w2} ... {{sel} {{} {v}}...}},
	 * and no format gives the header then one "    sel = value" line a value.
	 */
	private String print(List<String> header, Function<String, List<String>> values) {
		return print(header, values, s -> null);
	}

	/** The same; lines gives the "select = value" lines of a select that are labelled one by one (or null). */
	private String print(List<String> header, Function<String, List<String>> values, Function<String, List<String[]>> lines) {
		boolean query = words.get(0).equalsIgnoreCase("temp");
		List<String> selects = new ArrayList<>();
		if (take("select"))
			while (more() && (given.contains(at) || !List.of("dump", "tcl").contains(words.get(at).toLowerCase())))
				selects.add(next());
		if (selects.remove("*"))
			selects.addAll(0, List.of("id", "type", "name", "revision", "current", "owner", "description", "physicalid"));
		if (take("dump")) {
			if (more() && words.get(at).equalsIgnoreCase("tcl")) {
				StringBuilder b = new StringBuilder("{");
				for (String s : selects) {
					List<String> v = orNone(values.apply(s));
					b.append(v.size() == 1 ? "{" + tcl(v.get(0)) + "}" : "{" + String.join(" ", v.stream().map(x -> "{" + tcl(x) + "}").toList()) + "}").append(' ');
				}
				return b.toString().trim() + "}";
			}
			String sep = more() ? next() : ",";
			List<String> fields = new ArrayList<>(query ? header.subList(1, header.size()) : List.of());
			for (String s : selects) {
				List<String> v = values.apply(s);
				if (v != null)
					fields.addAll(v);
			}
			return String.join(sep, fields);
		}
		if (take("tcl")) {
			StringBuilder b = new StringBuilder("{");
			for (String w : header)
				b.append('{').append(tcl(w)).append("} ");
			for (String s : selects)
				b.append(group(s, values.apply(s))).append(' ');
			return b.toString().trim() + "}";
		}
		StringBuilder b = new StringBuilder(String.join(" ", header));
		for (String s : selects) {
			List<String[]> labelled = lines.apply(s);
			if (labelled != null)
				labelled.forEach(l -> b.append("\n    ").append(l[0]).append(" = ").append(l[1]));
			else
				for (String v : orNone(values.apply(s)))
					b.append("\n    ").append(s).append(" = ").append(v);
		}
		return b.toString();
	}

	private static List<String> orNone(List<String> values) {
		return values == null ? List.of() : values;
	}

	/** {{select} {{} {v1}} {{} {v2}}}, or {{select} {}} with no value. */
	static String group(String select, List<String> values) {
		StringBuilder b = new StringBuilder("{{").append(tcl(select)).append("}");
		if (orNone(values).isEmpty())
			b.append(" {}");
		for (String v : orNone(values))
			b.append(" {{} {").append(tcl(v)).append("}}");
		return b.append('}').toString();
	}

	/** A value written inside braces: \ { } escaped, a newline as \n. */
	static String tcl(String value) {
		return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("\n", "\\n");
	}

	private static final Pattern PROPERTY = Pattern.compile("property\\[([^\\]]*)\\](\\.value)?");
	private static final Pattern ATTRIBUTE_OF = Pattern.compile("attribute\\[([^\\]]*)\\]\\.(range|property\\[([^\\]]*)\\]\\.value)");

	/** "name value v" or v alone of a property; every property with "property". */
	private static List<String> property(Map<String, String> properties, String select) {
		if (select.equals("property")) {
			List<String> all = new ArrayList<>();
			properties.forEach((k, v) -> all.add(k + " value " + v));
			return all;
		}
		Matcher m = PROPERTY.matcher(select);
		if (!m.matches())
			return null;
		String v = properties.get(m.group(1));
		return v == null ? List.of() : List.of(m.group(2) != null ? v : m.group(1) + " value " + v);
	}

	private static List<String> relationship(Db.Relationship r, String select) {
		switch (select) {
		case "name": return List.of(r.name);
		case "description": return List.of(r.description);
		case "attribute": return r.attributes;
		default:
			List<String> p = property(r.properties, select);
			if (p == null)
				throw new IllegalArgumentException("Unknown select " + select);
			return p;
		}
	}

	private static List<String> iface(Db.Interface i, String select) {
		switch (select) {
		case "name": return List.of(i.name);
		case "hidden": return List.of(String.valueOf(i.hidden).toUpperCase());
		case "type": {
			List<String> types = new ArrayList<>();
			for (String t : Db.get().types.keySet())
				if (Db.get().lineage(t).stream().anyMatch(i.types::contains))
					types.add(t);
			return types;
		}
		case "attribute": return i.attributes;
		default:
			List<String> p = property(i.properties, select);
			if (p != null)
				return p;
			Matcher m = ATTRIBUTE_OF.matcher(select);
			if (!m.matches())
				throw new IllegalArgumentException("Unknown select " + select);
			if (m.group(3) != null)
				return property(i.attributeProperties.getOrDefault(m.group(1), Map.of()), "property[" + m.group(3) + "].value");
			Db.Attribute a = Db.get().attributes.get(m.group(1));
			List<String> range = new ArrayList<>();
			for (String c : a == null || a.choices == null ? List.<String>of() : a.choices)
				range.add("= " + c);
			return range;
		}
	}
}
