// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class File {
	private final String name;
	/** A file of that name; the format is the caller's to give where it is needed. */
	public File(String name, String format) { this.name = name; }
	public String getName() { return name; }
}
