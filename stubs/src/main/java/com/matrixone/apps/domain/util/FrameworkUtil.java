// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class FrameworkUtil {
	public static String getAliasForAdmin(Context context, String kind, String name, boolean cached) throws FrameworkException {
		throw new UnsupportedOperationException();
	}

	public static String autoName(Context context, String typeAlias, String name, String policyAlias, String vault, String revision,
			boolean unique, boolean useSuperUser) throws FrameworkException {
		throw new UnsupportedOperationException();
	}
}
