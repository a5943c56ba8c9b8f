// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.Locale;

import matrix.db.Context;
import standin.Db;

public class EnoviaResourceBundle {
	/** The text of a key of a bundle; the key itself where the data gives none. */
	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		// The bundle is ignored here; ENOVIA reads the key from that named bundle.
		return Db.get().label(key, locale.getLanguage());
	}
}
