// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectList extends ArrayList<BusinessObject> {
	public BusinessObject getElement(int index) { return get(index); }
}
