// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;

public class RelationshipTypeList extends ArrayList<RelationshipType> {
	public String[] getNames() {
		return stream().map(RelationshipType::getName).toArray(String[]::new);
	}
}
