// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import standin.Db;

public class PropertyUtil {
	/** The schema name behind a symbolic name; the name itself where the data maps none. */
	public static String getSchemaProperty(Context context, String symbolicName) {
		return Db.get().symbols.getOrDefault(symbolicName, symbolicName);
	}
}
