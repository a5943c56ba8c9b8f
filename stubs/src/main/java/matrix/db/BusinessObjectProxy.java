// Stand-in for the PLM platform: not part of the product.
package matrix.db;

/** One file of one object, to check out or in. */
public class BusinessObjectProxy {
	public final String objectId, format, fileName;
	public BusinessObjectProxy(String objectId, String format, String fileName, boolean lock, boolean append) {
		this.objectId = objectId;
		this.format = format;
		this.fileName = fileName;
	}
}
