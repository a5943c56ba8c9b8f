// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;

public class BusinessTypeList extends ArrayList<BusinessType> {
	public BusinessType find(String name) {
		return stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
	}

	public void sort() {
		sort(Comparator.comparing(BusinessType::getName));
	}
}
