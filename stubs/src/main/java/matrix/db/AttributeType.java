// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

public class AttributeType {
	private final String name;

	public AttributeType(String name) { this.name = name; }

	public String getName() { return name; }

	@Override
	public String toString() { return name; }

	public void open(Context context) throws MatrixException {
		if (!Db.get().attributes.containsKey(name))
			throw new MatrixException("No attribute type " + name);
	}

	public void close(Context context) throws MatrixException { }

	/** The definition, or a plain string attribute when the data file does not describe it. */
	private Db.Attribute def() {
		return Db.get().attributes.getOrDefault(name, new Db.Attribute());
	}

	public String getDataType(Context context) throws MatrixException { return def().type; }

	public String getDescription() { return def().description; }

	public boolean isHidden() { return def().hidden; }

	public boolean isMultiLine() { return def().multiline; }

	public boolean isMultiVal() { return def().multivalue; }

	/** The range of the attribute, or null when it has none. */
	public StringList getChoices() { return def().choices == null ? null : new StringList(def().choices); }

	public StringList getChoices(Context context) throws MatrixException { return getChoices(); }
}
