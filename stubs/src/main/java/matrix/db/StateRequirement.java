// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class StateRequirement {
	private final String name;
	public StateRequirement(String name) { this.name = name; }
	public String getName() { return name; }
}
