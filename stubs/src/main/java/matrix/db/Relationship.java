// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import matrix.util.MatrixException;
import standin.Db;

public class Relationship {
	private final String id;

	public Relationship(String id) { this.id = id; }

	public void open(Context context) throws MatrixException { conn(); }

	public void close(Context context) throws MatrixException { }

	private Db.Conn conn() throws MatrixException {
		try {
			return Db.get().conn(id);
		} catch (IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}

	public AttributeList getAttributes(Context context) throws MatrixException {
		AttributeList list = new AttributeList();
		Db.Conn c = conn();
		Db.Relationship type = Db.get().relationships.get(c.type);
		for (String a : type == null ? c.attributes.keySet() : type.attributes)
			list.add(new Attribute(new AttributeType(a), c.attributes.getOrDefault(a, "")));
		return list;
	}
}
