// Stand-in for the PLM platform's database: not part of the product.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The small in-memory database behind the platform classes, loaded from JSON data files. */
public final class Db {

	public static class Person {
		public String name, password, language = "", defaultContext = "", company, location;
		public List<String> contexts = new ArrayList<>();
		/** The custom data of the person's sessions, such as "Change Id". */
		public Map<String, String> customData = new HashMap<>();
		@JsonIgnore
		public final Map<String, Object> properties = new HashMap<>();
	}

	public static class Attribute {
		public String name, type = "string", description = "";
		public List<String> choices;
		public boolean multiline, multivalue, hidden;
	}

	public static class Type {
		/** autoname: the prefix of the names that autonaming gives its objects. */
		public String name, parent, icon = "", autoname;
		@JsonProperty("abstract")
		public boolean isAbstract;
		public List<String> attributes = new ArrayList<>(), policies = new ArrayList<>();
	}

	public static class Relationship {
		public String name, description = "";
		public List<String> from = new ArrayList<>(), to = new ArrayList<>(), attributes = new ArrayList<>();
		public Map<String, String> properties = new LinkedHashMap<>();
	}

	public static class State {
		public String name;
		public boolean revisionable;
	}

	public static class Policy {
		public String name;
		public List<State> states = new ArrayList<>();
		public List<String> major = new ArrayList<>(), minor = new ArrayList<>();
	}

	/**
	 * An interface: attributes that objects of its types may carry, named "Interface.attribute" on
	 * the object, or "attribute" alone when the interface is Specializable.
	 */
	public static class Interface {
		public String name;
		public List<String> types = new ArrayList<>(), attributes = new ArrayList<>();
		public boolean hidden;
		public Map<String, String> properties = new LinkedHashMap<>();
		/** Properties of its attributes, by attribute. */
		public Map<String, Map<String, String>> attributeProperties = new HashMap<>();

		public String objectAttribute(String attribute) {
			return properties.containsKey("Specializable") ? attribute : name + "." + attribute;
		}
	}

	/** A knowledge dimension with its units; a value in a unit times its factor is in the base unit. */
	public static class Dimension {
		public String name, label, kind = "Real", preferred;
		public List<Unit> units = new ArrayList<>();
	}

	public static class Unit {
		public String name, label;
		public double factor = 1;
	}

	/** A business object; its attribute values are strings, or lists of strings when multi-valued. */
	public static class Obj {
		public String id, physicalid, type, name, revision, policy, current, owner, locker = "", description = "",
				originated = "", modified = "", vault;
		public Map<String, Object> attributes = new LinkedHashMap<>();
		public List<String> interfaces = new ArrayList<>();
		/** Rights ("read", "checkout") by person; everyone has all rights when null. */
		public Map<String, List<String>> access;
		/** Paths by path type: each path is a list of object or connection ids. */
		public Map<String, List<List<String>>> paths = new HashMap<>();
		/** Files by format then name: in a data file their text, in the database the stored file's path. */
		public Map<String, Map<String, String>> files = new LinkedHashMap<>();

		Obj copy() {
			Obj o = new Obj();
			o.id = id; o.physicalid = physicalid; o.type = type; o.name = name; o.revision = revision;
			o.policy = policy; o.current = current; o.owner = owner; o.locker = locker;
			o.description = description; o.originated = originated; o.modified = modified; o.vault = vault;
			attributes.forEach((k, v) -> o.attributes.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
			o.interfaces.addAll(interfaces);
			o.access = access;
			o.paths = paths;
			files.forEach((f, names) -> o.files.put(f, new LinkedHashMap<>(names)));
			return o;
		}
	}

	/** A connection from one business object to another. */
	public static class Conn {
		public String id, physicalid, type, from, to;
		public Map<String, String> attributes = new LinkedHashMap<>();
		public List<String> interfaces = new ArrayList<>();
		/** The effectivity expression by view (Current, Projected, Source, Variant): [display value, mode]. */
		public Map<String, List<String>> effectivity = new HashMap<>();

		Conn copy() {
			Conn c = new Conn();
			c.id = id; c.physicalid = physicalid; c.type = type; c.from = from; c.to = to;
			c.attributes.putAll(attributes);
			c.interfaces.addAll(interfaces);
			c.effectivity = effectivity;
			return c;
		}
	}

	/** A userfact of the change-action log: who did what under which change, with its events. */
	public static class Userfact {
		public final String change, user, name;
		public final List<Object> events = new ArrayList<>();

		public Userfact(String change, String user, String name) {
			this.change = change;
			this.user = user;
			this.name = name;
		}
	}

	/** Everything in one data file; a later file adds to what the earlier ones gave. */
	public static class Data {
		public String vault;
		public List<Person> persons = new ArrayList<>();
		public List<Attribute> attributes = new ArrayList<>();
		public List<Type> types = new ArrayList<>();
		public List<Relationship> relationships = new ArrayList<>();
		public List<Policy> policies = new ArrayList<>();
		public List<Interface> interfaces = new ArrayList<>();
		public List<Dimension> dimensions = new ArrayList<>();
		public List<Obj> objects = new ArrayList<>();
		public List<Conn> connections = new ArrayList<>();
		public Map<String, String> labels = new HashMap<>(), symbols = new HashMap<>();
	}

	private static Db db = new Db();

	public String vault = "vplm";
	public final Map<String, Person> persons = new LinkedHashMap<>();
	public final Map<String, Attribute> attributes = new LinkedHashMap<>();
	public final Map<String, Type> types = new LinkedHashMap<>();
	public final Map<String, Relationship> relationships = new LinkedHashMap<>();
	public final Map<String, Policy> policies = new LinkedHashMap<>();
	public final Map<String, Interface> interfaces = new LinkedHashMap<>();
	public final Map<String, Dimension> dimensions = new LinkedHashMap<>();
	/** Labels by name (any language), and schema names by symbolic name. */
	public final Map<String, String> labels = new HashMap<>(), symbols = new HashMap<>();
	/** Objects and connections by M1 id, in creation order. */
	private Map<String, Obj> objects = new LinkedHashMap<>();
	private Map<String, Conn> connections = new LinkedHashMap<>();
	private List<Userfact> changes = new ArrayList<>();
	private long nextId = 1;
	/** Where file contents are stored; a stored file is never changed, a new content is a new file. */
	public final Path store;

	private Db() {
		try {
			store = Files.createTempDirectory("store");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Db get() {
		return db;
	}

	/** Replaces the database by the content of the given data files, in order. */
	public static synchronized void load(List<InputStream> files) throws IOException {
		ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		Db fresh = new Db();
		for (InputStream in : files) {
			Data data = mapper.readValue(in, Data.class);
			if (data.vault != null)
				fresh.vault = data.vault;
			data.persons.forEach(p -> fresh.persons.put(p.name, p));
			data.attributes.forEach(a -> fresh.attributes.put(a.name, a));
			data.types.forEach(t -> fresh.types.put(t.name, t));
			data.relationships.forEach(r -> fresh.relationships.put(r.name, r));
			data.policies.forEach(p -> fresh.policies.put(p.name, p));
			data.interfaces.forEach(i -> fresh.interfaces.put(i.name, i));
			data.dimensions.forEach(d -> fresh.dimensions.put(d.name, d));
			fresh.labels.putAll(data.labels);
			fresh.symbols.putAll(data.symbols);
			for (Obj o : data.objects) {
				o.physicalid = o.physicalid != null ? o.physicalid : physicalId(o.id);
				o.vault = o.vault != null ? o.vault : fresh.vault;
				for (Map<String, String> names : o.files.values())
					for (Map.Entry<String, String> f : names.entrySet())
						f.setValue(fresh.storeFile(f.getValue().getBytes(StandardCharsets.UTF_8)));
				fresh.objects.put(o.id, o);
			}
			for (Conn c : data.connections) {
				c.physicalid = c.physicalid != null ? c.physicalid : physicalId(c.id);
				fresh.connections.put(c.id, c);
			}
		}
		db = fresh;
	}

	/** A stable physical id for an id given in a data file: 32 uppercase hex characters. */
	static String physicalId(String id) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new M1 id and physical id, as an array of two. */
	public String[] newIds() {
		String id;
		do {
			id = (nextId++) + ".1.1.1";
		} while (objects.containsKey(id) || connections.containsKey(id));
		return new String[] { id, UUID.randomUUID().toString().replace("-", "").toUpperCase() };
	}

	/** Stores a file content; its path. */
	public String storeFile(byte[] content) {
		try {
			Path file = Files.createTempFile(store, "file", "");
			Files.write(file, content);
			return file.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The date format of originated and modified. */
	public static String now() {
		return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date());
	}

	/** A new object: its policy's first revision when none is given, its first state, owned by the user. */
	public Obj create(String type, String name, String revision, String policy, String owner) {
		Type t = type(type);
		if (t.isAbstract)
			throw new IllegalArgumentException("Type " + type + " is abstract");
		if (policy == null)
			policy = typePolicies(type).isEmpty() ? null : typePolicies(type).get(0);
		if (policy == null || !typePolicies(type).contains(policy))
			throw new IllegalArgumentException("Policy " + policy + " does not govern type " + type);
		Policy p = policies.get(policy);
		if (revision == null || revision.isEmpty())
			revision = (p.major.isEmpty() ? p.minor : p.major).get(0);
		for (Obj x : objects.values())
			if (x.type.equals(type) && x.name.equals(name) && x.revision.equals(revision))
				throw new IllegalArgumentException("Business object " + type + " " + name + " " + revision + " already exists");
		Obj o = new Obj();
		String[] ids = newIds();
		o.id = ids[0];
		o.physicalid = ids[1];
		o.type = type;
		o.name = name;
		o.revision = revision;
		o.policy = policy;
		o.current = p.states.get(0).name;
		o.owner = owner;
		o.originated = o.modified = now();
		o.vault = vault;
		objects.put(o.id, o);
		return o;
	}

	/**
	 * Creates an object named from the autoname series of its type (or an ancestor): the prefix then
	 * the next six-digit number; with no series, the type's name is the prefix when orTypeName.
	 */
	public Obj autoName(String type, String policy, String revision, String owner, boolean orTypeName) {
		String prefix = lineage(type).stream().map(t -> types.get(t).autoname).filter(java.util.Objects::nonNull).findFirst()
				.orElse(orTypeName ? type + "-" : null);
		if (prefix == null)
			throw new IllegalArgumentException("No autoname series for type " + type);
		long next = 1;
		for (Obj o : objects.values())
			if (o.name.startsWith(prefix) && o.name.substring(prefix.length()).matches("\\d+"))
				next = Math.max(next, Long.parseLong(o.name.substring(prefix.length())) + 1);
		return create(type, prefix + String.format("%06d", next), revision, policy, owner);
	}

	/** The policies that govern a type or its ancestors. */
	public List<String> typePolicies(String type) {
		List<String> names = new ArrayList<>();
		lineage(type).forEach(t -> names.addAll(types.get(t).policies));
		return names;
	}

	/**
	 * The revision after this one: the next of the major sequence, or, for a minor revision of a
	 * policy with both sequences, the major one followed by the next minor ("B" gives "B.1", then
	 * "B.2"). Numbers past the end of a sequence go on counting.
	 */
	public String nextRevision(Obj o, boolean major) {
		Policy p = policies.get(o.policy);
		String[] parts = o.revision.split("\\.", 2);
		if (!major && !p.major.isEmpty() && !p.minor.isEmpty())
			return parts[0] + "." + (parts.length == 1 ? p.minor.get(0) : next(p.minor, parts[1]));
		return next(p.major.isEmpty() ? p.minor : p.major, parts[0]);
	}

	private static String next(List<String> sequence, String revision) {
		int at = sequence.indexOf(revision);
		if (at >= 0 && at + 1 < sequence.size())
			return sequence.get(at + 1);
		if (revision.matches("\\d+"))
			return String.valueOf(Integer.parseInt(revision) + 1);
		throw new IllegalArgumentException("No revision after " + revision + " in sequence " + sequence);
	}

	/**
	 * The value to store in an attribute (an interface's by its own name): one of its choices when it has a range, a whole number
	 * (rounded) for an integer attribute, a number for a real one.
	 */
	public String attributeValue(String attribute, String value) {
		Attribute def = attributes.getOrDefault(attribute, attributes.get(attribute.substring(attribute.indexOf('.') + 1)));
		if (def == null)
			return value;
		if (def.choices != null && !def.choices.contains(value))
			throw new IllegalArgumentException("Value '" + value + "' is not in the range of attribute " + attribute);
		try {
			if (def.type.equals("integer") && !value.isEmpty())
				return String.valueOf(Math.round(Double.parseDouble(value)));
			if (def.type.equals("real") && !value.isEmpty())
				Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Value '" + value + "' is not a number for attribute " + attribute);
		}
		return value;
	}

	/** Sets an attribute that the connection's relationship type defines. */
	public void setAttribute(Conn c, String attribute, String value) {
		if (!relationships.get(c.type).attributes.contains(attribute))
			throw new IllegalArgumentException("Attribute " + attribute + " is not on relationship " + c.type);
		c.attributes.put(attribute, attributeValue(attribute, value));
	}

	/** A new revision of the object, after the last of its chain (or the given one), with its attributes and interfaces. */
	public Obj revise(Obj o, String revision, boolean major, String owner) {
		Obj last = last(o);
		Obj next = create(o.type, o.name, revision != null ? revision : nextRevision(last, major), o.policy, owner);
		last.attributes.forEach((k, v) -> next.attributes.put(k, v instanceof List ? new ArrayList<>((List<?>) v) : v));
		next.interfaces.addAll(last.interfaces);
		next.description = last.description;
		return next;
	}

	/**
	 * This stub only checks that the relationship type exists. The platform also refuses a
	 * connection whose ends are not of the relationship's from and to types, but here any two
	 * objects can be connected.
	 */
	public Conn connect(String type, Obj from, Obj to) {
		if (!relationships.containsKey(type))
			throw new IllegalArgumentException("No relationship type " + type);
		Conn c = new Conn();
		String[] ids = newIds();
		c.id = ids[0];
		c.physicalid = ids[1];
		c.type = type;
		c.from = from.id;
		c.to = to.id;
		connections.put(c.id, c);
		return c;
	}

	public void disconnect(Conn c) {
		connections.remove(c.id);
	}

	/** Deletes the object and its connections. */
	public void delete(Obj o) {
		objects.remove(o.id);
		connections.values().removeIf(c -> c.from.equals(o.id) || c.to.equals(o.id));
	}

	/** The version objects that a document reaches through Active Version, one a file name. */
	public List<Obj> activeVersions(Obj document) {
		List<Obj> versions = new ArrayList<>();
		for (Conn c : connections.values())
			if (c.type.equals("Active Version") && c.from.equals(document.id))
				versions.add(objects.get(c.to));
		return versions;
	}

	/** The active version object of that file name, or null. */
	public Obj activeVersion(Obj document, String fileName) {
		for (Obj v : activeVersions(document))
			if (fileName.equals(v.attributes.get("Title")))
				return v;
		return null;
	}

	/** Stores a file on the document, replacing one of that name in that format, and on its active version. */
	public void checkin(Obj document, String format, String name, String path) {
		document.files.computeIfAbsent(format, f -> new LinkedHashMap<>()).put(name, path);
		Obj version = activeVersion(document, name);
		if (version != null)
			version.files.computeIfAbsent(format, f -> new LinkedHashMap<>()).put(name, path);
		document.modified = now();
	}

	public Person person(String name) {
		Person p = persons.get(name);
		if (p == null)
			throw new IllegalArgumentException("No person " + name);
		return p;
	}

	/**
	 * The language argument is ignored in this stub, so every language gets the same label. The
	 * platform gives a label in the requested language.
	 */
	public String label(String name, String language) {
		return labels.getOrDefault(name, name);
	}

	public Obj object(String id) {
		Obj o = findObject(id);
		if (o == null)
			throw new IllegalArgumentException("No business object " + id);
		return o;
	}

	/** The object of an M1 id or a physical id, or null. */
	public Obj findObject(String id) {
		Obj o = id == null ? null : objects.get(id);
		if (o == null && id != null)
			for (Obj x : objects.values())
				if (id.equals(x.physicalid))
					return x;
		return o;
	}

	public Conn conn(String id) {
		Conn c = connections.get(id);
		if (c == null)
			for (Conn x : connections.values())
				if (x.physicalid.equals(id))
					return x;
		if (c == null)
			throw new IllegalArgumentException("No connection " + id);
		return c;
	}

	public java.util.Collection<Obj> objects() {
		return objects.values();
	}

	public java.util.Collection<Conn> connections() {
		return connections.values();
	}

	public Type type(String name) {
		Type t = types.get(name);
		if (t == null)
			throw new IllegalArgumentException("No type " + name);
		return t;
	}

	/** The type and its ancestors, nearest first. */
	public List<String> lineage(String type) {
		List<String> names = new ArrayList<>();
		for (Type t = types.get(type); t != null; t = t.parent == null ? null : types.get(t.parent))
			names.add(t.name);
		return names;
	}

	public boolean isKindOf(String type, String ancestor) {
		return lineage(type).contains(ancestor);
	}

	/** The attributes of a type, its own after its ancestors'. */
	public List<String> typeAttributes(String type) {
		List<String> names = new ArrayList<>();
		List<String> lineage = lineage(type);
		for (int i = lineage.size() - 1; i >= 0; i--)
			names.addAll(types.get(lineage.get(i)).attributes);
		return names;
	}

	/** The attributes an object has: its type's, then its interfaces'. */
	public List<String> objectAttributes(Obj o) {
		List<String> names = typeAttributes(o.type);
		for (String i : o.interfaces)
			for (String a : interfaces.get(i).attributes)
				names.add(interfaces.get(i).objectAttribute(a));
		return names;
	}

	/**
	 * The name under which the object holds an attribute: its own name, or the object-level name
	 * of an interface attribute given by its local name; null when the object has no such attribute.
	 */
	public String attributeKey(Obj o, String name) {
		if (objectAttributes(o).contains(name))
			return name;
		for (String i : o.interfaces)
			if (interfaces.get(i).attributes.contains(name))
				return interfaces.get(i).objectAttribute(name);
		return null;
	}

	/** The last revision of an object's chain. */
	public Obj last(Obj o) {
		List<Obj> chain = revisions(o);
		return chain.get(chain.size() - 1);
	}

	/** The revisions of an object's chain (same type and name), first to last. */
	public List<Obj> revisions(Obj o) {
		List<Obj> chain = new ArrayList<>();
		for (Obj x : objects.values())
			if (x.type.equals(o.type) && x.name.equals(o.name) && "Version".equals(x.policy) == "Version".equals(o.policy))
				chain.add(x);
		return chain;
	}

	public void log(Userfact userfact) {
		changes.add(userfact);
	}

	/** The change-action log, oldest first. */
	public List<Userfact> changes() {
		return changes;
	}

	/** A copy of all objects, connections and the change log, for a transaction or a save point. */
	public Object snapshot() {
		Map<String, Obj> objs = new LinkedHashMap<>();
		objects.forEach((k, v) -> objs.put(k, v.copy()));
		Map<String, Conn> conns = new LinkedHashMap<>();
		connections.forEach((k, v) -> conns.put(k, v.copy()));
		return new Object[] { objs, conns, new ArrayList<>(changes) };
	}

	@SuppressWarnings("unchecked")
	public void restore(Object snapshot) {
		Object[] s = (Object[]) ((Object[]) snapshot).clone();
		objects = new LinkedHashMap<>((Map<String, Obj>) s[0]);
		objects.replaceAll((k, v) -> v.copy());
		connections = new LinkedHashMap<>((Map<String, Conn>) s[1]);
		connections.replaceAll((k, v) -> v.copy());
		changes = new ArrayList<>((List<Userfact>) s[2]);
	}
}
