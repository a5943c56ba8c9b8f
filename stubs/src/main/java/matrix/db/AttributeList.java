// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
}
