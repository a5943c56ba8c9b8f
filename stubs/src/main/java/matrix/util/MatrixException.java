// Stand-in for the PLM platform: not part of the product.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) { super(message); }
	public MatrixException(Exception cause) { super(cause.getMessage(), cause); }
}
