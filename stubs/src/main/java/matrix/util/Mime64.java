// Stand-in for the PLM platform: not part of the product.
package matrix.util;

import java.util.Base64;

public class Mime64 {
	public static byte[] decode(String text) { return Base64.getMimeDecoder().decode(text); }
}
