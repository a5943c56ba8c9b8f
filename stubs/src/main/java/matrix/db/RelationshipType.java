// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import standin.Db;

public class RelationshipType {
	private final String name;

	public RelationshipType(String name) { this.name = name; }

	public String getName() { return name; }

	@Override
	public String toString() { return name; }

	public void open(Context context) throws MatrixException { rel(); }

	private Db.Relationship rel() throws MatrixException {
		Db.Relationship r = Db.get().relationships.get(name);
		if (r == null)
			throw new MatrixException("No relationship type " + name);
		return r;
	}

	public String getDescription(Context context) throws MatrixException { return rel().description; }

	public BusinessTypeList getFromTypes(Context context) throws MatrixException { return withDescendants(rel().from); }

	public BusinessTypeList getToTypes(Context context) throws MatrixException { return withDescendants(rel().to); }

	private static BusinessTypeList withDescendants(List<String> types) {
		BusinessTypeList list = new BusinessTypeList();
		for (String t : Db.get().types.keySet())
			if (Db.get().lineage(t).stream().anyMatch(types::contains))
				list.add(new BusinessType(t, null));
		return list;
	}
}
