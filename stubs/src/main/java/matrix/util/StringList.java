// Stand-in for the PLM platform: not part of the product.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringList extends ArrayList<String> {
	public StringList() { }
	public StringList(String value) { add(value); }
	public StringList(String[] values) { super(Arrays.asList(values)); }
	public StringList(Collection<String> values) { super(values); }
	public List<String> toList() { return new ArrayList<>(this); }
}
