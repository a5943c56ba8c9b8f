// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.webapps.richeditor.converter;

import org.jsoup.Jsoup;

public class ConversionUtil {
	/** The text of an HTML fragment, without its markup. */
	public static String getPlainText(String html) {
		return Jsoup.parse(html).text();
	}
}
