// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.framework.ui;

import matrix.db.Context;
import standin.Db;

public class UINavigatorUtil {
	/** The icon file of the type itself, or "" when it has none. */
	public static String getTypeIconProperty(Context context, String type) {
		Db.Type t = type == null ? null : Db.get().types.get(type);
		return t == null ? "" : t.icon;
	}
}
