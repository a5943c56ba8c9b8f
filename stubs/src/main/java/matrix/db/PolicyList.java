// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;

public class PolicyList extends ArrayList<Policy> {
	public Policy getElement(int index) { return get(index); }
}
