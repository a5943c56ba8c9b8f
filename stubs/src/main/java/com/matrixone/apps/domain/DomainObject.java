// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.db.State;
import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.ConfigFilters;
import standin.Db;
import standin.Select;
import standin.Where;

public class DomainObject extends BusinessObject implements DomainConstants {
	/** The store of the person's company, read on the person's object. */
	public static final String SELECT_COMPANY_STORE = "to[Employee].from.attribute[Store]";

	public DomainObject() {
	}

	public DomainObject(String id) {
		super(id);
	}

	public DomainObject(BusinessObject object) {
		super(object.getObjectId());
	}

	public static DomainObject newInstance(Context context) {
		return new DomainObject();
	}

	public static DomainObject newInstance(Context context, String id) {
		return new DomainObject(id);
	}

	public String getId(Context context) throws FrameworkException {
		return obj().id;
	}

	public void openObject(Context context) throws FrameworkException {
		try {
			open(context);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public void closeObject(Context context, boolean update) {
		try {
			close(context);
		} catch (MatrixException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getPhysicalId(Context context) throws FrameworkException {
		return obj().physicalid;
	}

	public String getInfo(Context context, String select) throws FrameworkException {
		try {
			return Select.first(Select.bus(obj(), select));
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	public StringList getInfoList(Context context, String select) throws FrameworkException {
		try {
			List<String> values = Select.bus(obj(), select);
			return values == null ? new StringList() : new StringList(values);
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/**
	 * One value a select; a multi-valued select, and any select across connections, gives a
	 * StringList; one without a value is left out.
	 */
	public Map getInfo(Context context, StringList selects) throws FrameworkException {
		Map<String, Object> map = new HashMap<>();
		for (String s : selects) {
			List<String> values = getInfoList(context, s);
			if (!values.isEmpty())
				map.put(s, values.size() > 1 || s.startsWith("from[") || s.startsWith("to[") ? new StringList(values) : values.get(0));
		}
		return map;
	}

	public boolean isKindOf(Context context, String type) throws FrameworkException {
		return Db.get().isKindOf(obj().type, type);
	}

	/** Attribute name to value, for every attribute the object has. */
	public Map getAttributeMap(Context context) throws FrameworkException {
		return getAttributeMap(context, false);
	}

	public Map getAttributeMap(Context context, boolean multiValueAsList) throws FrameworkException {
		Map<String, Object> map = new HashMap<>();
		Db.Obj o = obj();
		for (String a : Db.get().objectAttributes(o))
			map.put(a, value(Select.bus(o, "attribute[" + a + "]"), multiValueAsList));
		o.attributes.forEach((k, v) -> map.put(k, value(Select.bus(o, "attribute[" + k + "]"), multiValueAsList)));
		return map;
	}

	private static Object value(List<String> values, boolean asList) {
		return asList && values.size() > 1 ? new StringList(values) : String.join(",", values);
	}

	/** The attribute's value, or "" when the object has no such attribute. */
	public String getAttributeValue(Context context, String name) throws FrameworkException {
		List<String> values = Select.bus(obj(), "attribute[" + name + "]");
		return values == null ? "" : String.join(",", values);
	}

	public Attribute getAttributeValues(Context context, String name) throws FrameworkException {
		List<String> values = Select.bus(obj(), "attribute[" + name + "]");
		return values == null ? null : new Attribute(new AttributeType(name), new StringList(values));
	}

	/** Access 3 is checkout, 4 read; the owner has both, and everyone where the object lists no access. */
	public boolean checkAccess(Context context, short access) throws FrameworkException {
		Db.Obj o = obj();
		String user = context.getUser();
		return o.access == null || o.owner.equals(user)
				|| o.access.getOrDefault(user, List.of()).contains(access == 3 ? "checkout" : "read");
	}

	/** The objects of the type patterns (subtypes too when expandType) whose name, revision, owner and vault match and that the where clause keeps. */
	public static MapList findObjects(Context context, String type, String name, String revision, String owner, String vault,
			String where, boolean expandType, StringList selects) throws FrameworkException {
		try {
			MapList result = new MapList();
			for (Db.Obj o : Db.get().objects())
				if (typeMatches(type, o.type, expandType) && Select.matches(name, o.name) && Select.matches(revision, o.revision)
						&& Select.matches(owner, o.owner) && Select.matches(vault, o.vault) && Where.bus(where, o))
					result.add(row(o, selects, new HashMap<>()));
			return result;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	private static boolean typeMatches(String pattern, String type, boolean withSubtypes) {
		return withSubtypes ? Db.get().lineage(type).stream().anyMatch(t -> Select.matches(pattern, t)) : Select.matches(pattern, type);
	}

	/** The values of the selects on the object, added to the row; a select the object lacks is left out. */
	private static Map<String, Object> row(Db.Obj o, List<String> selects, Map<String, Object> row) {
		for (String s : selects == null ? List.<String>of() : selects)
			put(row, s, Select.bus(o, s));
		return row;
	}

	private static void put(Map<String, Object> row, String key, List<String> values) {
		if (values != null)
			row.put(key, values.size() == 1 ? values.get(0) : new StringList(values));
	}

	/**
	 * One row a connection and the object at its other end, object selects and relationship selects
	 * merged, with "level" and "relationship": getFrom follows the connections from this object,
	 * getTo those to it. Level 0 means all levels.
	 */
	public MapList getRelatedObjects(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short level, String objectWhere, String relationshipWhere,
			int limit) throws FrameworkException {
		try {
			MapList result = new MapList();
			related(obj(), relationshipPattern, typePattern, objectSelects, relationshipSelects, getTo, getFrom, level, objectWhere,
					relationshipWhere, c -> true, 1, new java.util.HashSet<>(), result);
			return limit > 0 && result.size() > limit ? new MapList(result.subList(0, limit)) : result;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	private static void related(Db.Obj o, String relPattern, String typePattern, List<String> objectSelects, List<String> relSelects,
			boolean getTo, boolean getFrom, short level, String objectWhere, String relWhere, java.util.function.Predicate<Db.Conn> keep,
			int depth, java.util.Set<String> visited, MapList result) {
		visited.add(o.id);
		for (Db.Conn c : new java.util.ArrayList<>(Db.get().connections())) {
			boolean out = getFrom && c.from.equals(o.id), in = getTo && c.to.equals(o.id);
			if (!(out || in) || !Select.matches(relPattern, c.type) || !keep.test(c) || !Where.rel(relWhere, c))
				continue;
			Db.Obj other = Db.get().object(out ? c.to : c.from);
			if (!typeMatches(typePattern, other.type, true) || !Where.bus(objectWhere, other))
				continue;
			Map<String, Object> row = row(other, objectSelects, new HashMap<>());
			for (String s : relSelects == null ? List.<String>of() : relSelects)
				put(row, s, Select.rel(c, s));
			row.put("level", String.valueOf(depth));
			row.put("relationship", c.type);
			result.add(row);
			if ((level == 0 || depth < level) && !visited.contains(other.id))
				related(other, relPattern, typePattern, objectSelects, relSelects, getTo, getFrom, level, objectWhere, relWhere, keep, depth + 1,
						visited, result);
		}
	}

	/** The same, keeping only the connections that the configuration filter of that compiled form lets through. */
	public MapList getRelatedObjects(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short level, String objectWhere, String relationshipWhere,
			short limit, boolean checkHidden, boolean preventDuplicates, short pageSize, String postTypePattern,
			String postRelationshipPattern, Map postPatterns, String relationshipWhereForFilter, String filterCompiledForm)
			throws FrameworkException {
		try {
			MapList result = new MapList();
			related(obj(), relationshipPattern, typePattern, objectSelects, relationshipSelects, getTo, getFrom, level, objectWhere,
					relationshipWhere, c -> ConfigFilters.passes(filterCompiledForm, c), 1, new java.util.HashSet<>(), result);
			// The limit is ignored here; ENOVIA stops at limit rows when it is above 0.
			return result;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/** The selects on each revision of the chain, first to last. */
	public MapList getRevisionsInfo(Context context, StringList selects, StringList multiValueSelects) throws FrameworkException {
		MapList result = new MapList();
		for (Db.Obj r : Db.get().revisions(obj()))
			result.add(row(r, selects, new HashMap<>()));
		return result;
	}

	/** One map a format that holds files: {"format": F, "1": name1, ...}. */
	public MapList getAllFiles(Context context) throws FrameworkException {
		MapList result = new MapList();
		obj().files.forEach((format, names) -> {
			if (!names.isEmpty()) {
				Map<String, String> map = new HashMap<>();
				map.put("format", format);
				int i = 1;
				for (String n : names.keySet())
					map.put(String.valueOf(i++), n);
				result.add(map);
			}
		});
		return result;
	}

	/** Creates the object and refers to it: no revision, policy or vault given takes the policy's first revision, the type's first policy, the context's vault. */
	public void createObject(Context context, String type, String name, String revision, String policy, String vault) throws FrameworkException {
		try {
			objectId = Db.get().create(type, name, revision, policy, context.getUser()).id;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/** Deletes the objects and their connections, all or none: each must exist and be locked by no other user. */
	public static void deleteObjects(Context context, String[] ids) throws FrameworkException {
		List<Db.Obj> objects = new java.util.ArrayList<>();
		for (String id : ids) {
			Db.Obj o = new DomainObject(id).obj();
			if (!o.locker.isEmpty() && !o.locker.equals(context.getUser()))
				throw new FrameworkException("Business object " + o.name + " is locked by " + o.locker);
			objects.add(o);
		}
		objects.forEach(Db.get()::delete);
	}

	/** Sets an attribute the object has; several values for a multi-valued one. */
	private void set(Context context, String name, List<String> values) throws FrameworkException {
		Db.Obj o = obj();
		if (!Db.get().objectAttributes(o).contains(name))
			throw new FrameworkException("Attribute " + name + " is not on " + o.type + " " + o.name);
		try {
			List<String> stored = new java.util.ArrayList<>();
			for (String v : values)
				stored.add(Db.get().attributeValue(name, v));
			o.attributes.put(name, stored.size() == 1 ? stored.get(0) : stored);
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
		o.modified = Db.now();
	}

	public void setAttributeValue(Context context, String name, String value) throws FrameworkException {
		set(context, name, List.of(value));
	}

	public void setAttributeValues(Context context, AttributeList attributes) throws FrameworkException {
		for (Attribute a : attributes)
			set(context, a.getName(), a.getValueList());
	}

	/** Renames the object; its type, name and revision must stay unique. */
	public void setName(Context context, String name) throws FrameworkException {
		Db.Obj o = obj();
		if (Db.get().objects().stream().anyMatch(x -> x.type.equals(o.type) && x.name.equals(name) && x.revision.equals(o.revision)))
			throw new FrameworkException("Business object " + o.type + " " + name + " " + o.revision + " already exists");
		for (Db.Obj r : Db.get().revisions(o))
			r.name = name;
		o.modified = Db.now();
	}

	public void setDescription(Context context, String description) throws FrameworkException {
		obj().description = description;
		obj().modified = Db.now();
	}

	public void setOwner(Context context, String owner) throws FrameworkException {
		if (!Db.get().persons.containsKey(owner))
			throw new FrameworkException("No person " + owner);
		obj().owner = owner;
		obj().modified = Db.now();
	}

	/** The states of the object's policy, in order. */
	public List<State> getStates(Context context) throws FrameworkException {
		List<State> states = new java.util.ArrayList<>();
		for (Db.State s : Db.get().policies.get(obj().policy).states)
			states.add(new State(s.name, s.revisionable));
		return states;
	}

	/** Moves the object to a state of its policy; 0. */
	public int setState(Context context, String state) throws FrameworkException {
		if (getStates(context).stream().noneMatch(s -> s.getName().equals(state)))
			throw new FrameworkException("No state " + state + " in policy " + obj().policy);
		obj().current = state;
		return 0;
	}

	public void promote(Context context) throws FrameworkException {
		step(1);
	}

	public void demote(Context context) throws FrameworkException {
		step(-1);
	}

	private void step(int by) throws FrameworkException {
		Db.Obj o = obj();
		List<Db.State> states = Db.get().policies.get(o.policy).states;
		int at = java.util.stream.IntStream.range(0, states.size()).filter(i -> states.get(i).name.equals(o.current)).findFirst().orElse(-1) + by;
		if (at < 0 || at >= states.size())
			throw new FrameworkException("Business object " + o.name + " cannot be " + (by > 0 ? "promoted" : "demoted") + " from " + o.current);
		o.current = states.get(at).name;
	}

	/** Connects this object and the other: the other is the from end when isFrom, else this one. */
	public DomainRelationship addRelatedObject(Context context, RelationshipType type, boolean isFrom, String otherId) throws FrameworkException {
		Db.Obj other = new DomainObject(otherId).obj();
		try {
			return new DomainRelationship(isFrom ? Db.get().connect(type.getName(), other, obj()).id : Db.get().connect(type.getName(), obj(), other).id);
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}
}
