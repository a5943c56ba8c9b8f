// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

/** A business type of the schema. */
public class BusinessType {
	private final String name;

	public BusinessType(String name, Vault vault) {
		this.name = name;
	}

	public String getName() { return name; }

	@Override
	public String toString() { return name; }

	public void open(Context context) throws MatrixException { type(); }

	public void close(Context context) throws MatrixException { }

	private Db.Type type() throws MatrixException {
		Db.Type t = name == null ? null : Db.get().types.get(name);
		if (t == null)
			throw new MatrixException("No business type " + name);
		return t;
	}

	public static BusinessTypeList getBusinessTypes(Context context) throws MatrixException {
		BusinessTypeList list = new BusinessTypeList();
		Db.get().types.keySet().forEach(n -> list.add(new BusinessType(n, null)));
		return list;
	}

	public static BusinessTypeList getTopLevelBusinessTypes(Context context) throws MatrixException {
		BusinessTypeList list = new BusinessTypeList();
		Db.get().types.values().stream().filter(t -> t.parent == null).forEach(t -> list.add(new BusinessType(t.name, null)));
		return list;
	}

	public boolean isAbstract(Context context) throws MatrixException { return type().isAbstract; }

	/** The ancestors, nearest first; none for a type that is not given. */
	public StringList getParents(Context context) throws MatrixException {
		List<String> lineage = name == null ? List.of() : Db.get().lineage(name);
		return new StringList(lineage.isEmpty() ? lineage : lineage.subList(1, lineage.size()));
	}

	public BusinessTypeList getChildren(Context context) throws MatrixException {
		BusinessTypeList list = new BusinessTypeList();
		Db.get().types.values().stream().filter(t -> name.equals(t.parent)).forEach(t -> list.add(new BusinessType(t.name, null)));
		return list;
	}

	/** The attribute types of the type, inherited ones included when asked. */
	public List<AttributeType> getAttributeTypes(Context context, boolean inherited) throws MatrixException {
		List<AttributeType> list = new ArrayList<>();
		for (String a : inherited ? Db.get().typeAttributes(type().name) : type().attributes)
			list.add(new AttributeType(a));
		return list;
	}

	/**
	 * The relationship types that accept this type (or, when inherited, an ancestor) at their to
	 * side (toSide) or at their from side (fromSide).
	 */
	public RelationshipTypeList getRelationshipTypes(Context context, boolean toSide, boolean fromSide, boolean inherited) throws MatrixException {
		List<String> names = inherited ? Db.get().lineage(type().name) : List.of(name);
		RelationshipTypeList list = new RelationshipTypeList();
		for (Db.Relationship r : Db.get().relationships.values())
			if (names.stream().anyMatch(n -> (toSide && r.to.contains(n)) || (fromSide && r.from.contains(n))))
				list.add(new RelationshipType(r.name));
		return list;
	}

	/** The policies that govern the type or an ancestor. */
	public PolicyList getPolicies(Context context) throws MatrixException {
		PolicyList list = new PolicyList();
		for (String t : Db.get().lineage(type().name))
			Db.get().types.get(t).policies.forEach(p -> list.add(new Policy(p)));
		return list;
	}

	public PolicyList getPoliciesForPerson(Context context) throws MatrixException {
		return getPolicies(context);
	}
}
