// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class File {
	private final String name, format;
	public File(String name, String format) { this.name = name; this.format = format; }
	public String getName() { return name; }
	public String getFormat() { return format; }
}
