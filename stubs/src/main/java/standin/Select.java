// Stand-in for the PLM platform's select expressions: not part of the product.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a select expression on a business object or a connection: basic properties
 * (id, name, current, ...), attribute[X], and from[R].Y / to[R].Y across connections.
 * The result is the list of values, or null when the select does not apply (an attribute
 * that the type does not define).
 */
public final class Select {
	private static final Pattern HOP = Pattern.compile("(from|to)\\[([^\\]]*)\\]\\.(.*)");
	private static final Pattern PATH = Pattern.compile("paths\\[([^\\]]*)\\]\\.path\\.element(?:\\[(\\d+)\\])?\\.(physicalid|kind|id)");
	private static final Pattern FORMAT = Pattern.compile("format(?:\\[([^\\]]*)\\])?\\.file(?:\\.name)?");
	private static final Pattern INTERFACE = Pattern.compile("interface\\[([^\\]]*)\\]");
	private static final Pattern EXECUTE = Pattern.compile("execute\\[(\\S+)((?:\\s+(?:\"[^\"]*\"|\\S+))*)\\s*\\]");
	private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[([^\\]]*)\\](?:\\.value)?");

	private Select() {
	}

	public static List<String> bus(Db.Obj o, String select) {
		Db db = Db.get();
		List<String> common = common(select, o.interfaces, s -> bus(o, s));
		if (common != null)
			return common;
		Matcher attr = ATTRIBUTE.matcher(select);
		if (attr.matches()) {
			String key = db.attributeKey(o, attr.group(1));
			return attribute(o.attributes, key != null, key);
		}
		Matcher format = FORMAT.matcher(select);
		if (format.matches()) {
			List<String> names = new ArrayList<>();
			o.files.forEach((f, files) -> names.addAll(format.group(1) == null || format.group(1).equals(f) ? files.keySet() : List.of()));
			return names;
		}
		Matcher path = PATH.matcher(select);
		if (path.matches())
			return paths(o, path);
		Matcher hop = HOP.matcher(select);
		if (hop.matches()) {
			List<String> values = new ArrayList<>();
			boolean from = hop.group(1).equals("from");
			for (Db.Conn c : db.connections())
				if ((from ? c.from : c.to).equals(o.id) && matches(hop.group(2), c.type)) {
					List<String> v = rel(c, hop.group(3));
					if (v != null)
						values.addAll(v);
				}
			return values;
		}
		switch (select) {
		case "id": return List.of(o.id);
		case "physicalid": case "logicalid": return List.of(o.physicalid);
		case "name": return List.of(o.name);
		case "type": return List.of(o.type);
		case "revision": return List.of(o.revision);
		case "policy": return List.of(o.policy);
		case "current": return List.of(o.current);
		case "owner": return List.of(o.owner);
		case "locker": return List.of(o.locker);
		// This stub gives lowercase "true" or "false" here, while the platform gives TRUE or FALSE
		// for this select, as this stub does for interface[I]. A bare select in a where clause
		// still counts as true either way, since Where compares it ignoring case.
		case "locked": return List.of(String.valueOf(!o.locker.isEmpty()));
		case "description": return List.of(o.description);
		case "modified": return List.of(o.modified);
		case "originated": return List.of(o.originated);
		case "vault": return List.of(o.vault);
		case "interface": return o.interfaces;
		case "cestamp": return List.of(Integer.toHexString((o.modified + o.current + o.locker + o.attributes).hashCode()));
		case "revisions": {
			List<String> revs = new ArrayList<>();
			db.revisions(o).forEach(r -> revs.add(r.revision));
			return revs;
		}
		default:
			throw new IllegalArgumentException("Unknown select " + select);
		}
	}

	public static List<String> rel(Db.Conn c, String select) {
		Db db = Db.get();
		List<String> common = common(select, c.interfaces, s -> rel(c, s));
		if (common != null)
			return common;
		Matcher attr = ATTRIBUTE.matcher(select);
		if (attr.matches())
			return attribute(c.attributes, db.relationships.get(c.type).attributes.contains(attr.group(1)), attr.group(1));
		if (select.startsWith("from.") || select.startsWith("to."))
			return bus(db.object(select.startsWith("from.") ? c.from : c.to), select.substring(select.indexOf('.') + 1));
		switch (select) {
		case "id": case "id[connection]": return List.of(c.id);
		case "physicalid": case "physicalid[connection]": return List.of(c.physicalid);
		case "type": case "name": case "relationship": return List.of(c.type);
		default:
			throw new IllegalArgumentException("Unknown select " + select);
		}
	}

	/**
	 * interface[I]: TRUE or FALSE; execute[PROGRAM ARG...]: what the program gives, each argument a
	 * quoted text or a select (brackets escaped with \\) on the same thing. Null for other selects.
	 */
	private static List<String> common(String select, List<String> interfaces, java.util.function.Function<String, List<String>> values) {
		Matcher i = INTERFACE.matcher(select);
		if (i.matches())
			return List.of(interfaces.contains(i.group(1)) ? "TRUE" : "FALSE");
		Matcher e = EXECUTE.matcher(select);
		if (!e.matches())
			return null;
		List<String> args = new ArrayList<>();
		Matcher arg = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(e.group(2));
		while (arg.find())
			args.add(arg.group(1) != null ? arg.group(1) : first(values.apply(arg.group(2).replace("\\[", "[").replace("\\]", "]"))));
		return List.of(ConfigFilters.program(e.group(1), args));
	}

	/**
	 * For a select of all the elements of paths, the select of each element (with its index in its
	 * path, from 0) and its value; null for any other select.
	 */
	public static List<String[]> pathElements(Db.Obj o, String select) {
		Matcher path = PATH.matcher(select);
		if (!path.matches() || path.group(2) != null)
			return null;
		List<String[]> elements = new ArrayList<>();
		for (List<String> p : o.paths.getOrDefault(path.group(1), List.of()))
			for (int k = 0; k < p.size(); k++) {
				String indexed = select.replace(".path.element.", ".path.element[" + k + "].");
				elements.add(new String[] { indexed, element(p.get(k), path.group(3)) });
			}
		return elements;
	}

	/** The elements of the object's paths of a type, all or the k-th of each path, source path first. */
	private static List<String> paths(Db.Obj o, Matcher path) {
		List<String> values = new ArrayList<>();
		for (List<String> p : o.paths.getOrDefault(path.group(1), List.of()))
			for (int k = 0; k < p.size(); k++)
				if (path.group(2) == null || Integer.parseInt(path.group(2)) == k)
					values.add(element(p.get(k), path.group(3)));
		return values;
	}

	/** The kind, id or physical id of a path element: an object or a connection. */
	private static String element(String id, String what) {
		Db.Obj o = Db.get().findObject(id);
		Db.Conn c = o == null ? Db.get().conn(id) : null;
		if (what.equals("kind"))
			return o != null ? "businessobject" : "connection";
		return what.equals("id") ? (o != null ? o.id : c.id) : (o != null ? o.physicalid : c.physicalid);
	}

	@SuppressWarnings("unchecked")
	private static List<String> attribute(java.util.Map<String, ?> values, boolean defined, String name) {
		if (!defined)
			return null;
		Object v = values.get(name);
		return v == null ? List.of("") : v instanceof List ? (List<String>) v : List.of((String) v);
	}

	/** A name pattern: "*", a comma list, or names with * wildcards. */
	public static boolean matches(String pattern, String name) {
		for (String p : pattern.split(","))
			if (Where.wildcard(name, p.trim(), false))
				return true;
		return false;
	}

	/** The first value of a select, or "". */
	public static String first(List<String> values) {
		return values == null || values.isEmpty() ? "" : values.get(0);
	}
}
