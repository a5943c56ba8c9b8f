// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import standin.Db;

/** Labels of the schema in a language; the name itself where the data gives none. */
public class i18nNow {
	public static String getTypeI18NString(String name, String language) {
		return Db.get().label(name, language);
	}

	public static String getAttributeI18NString(String name, String language) {
		return Db.get().label(name, language);
	}

	public static String getBasicI18NString(String name, String language) {
		return Db.get().label(name, language);
	}
}
