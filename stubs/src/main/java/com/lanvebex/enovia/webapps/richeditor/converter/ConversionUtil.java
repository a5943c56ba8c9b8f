// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.webapps.richeditor.converter;

public class ConversionUtil {
	public static String getPlainText(String html) { throw new UnsupportedOperationException(); }
}
