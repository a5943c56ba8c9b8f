// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class Vault {
	private final String name;
	public Vault(String name) { this.name = name; }
	public String getName() { return name; }
	@Override
	public String toString() { return name; }
}
