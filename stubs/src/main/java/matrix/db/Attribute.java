// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import matrix.util.StringList;

public class Attribute {
	private final AttributeType type;
	private final StringList values;

	public Attribute(AttributeType type, StringList values) {
		this.type = type;
		this.values = values;
	}

	public Attribute(AttributeType type, String value) { this(type, new StringList(value)); }

	public String getName() { return type.getName(); }

	public String getValue() { return String.join(",", values); }

	public StringList getValueList() { return values; }
}
