// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import standin.Db;

public class FrameworkUtil {
	/** The alias of a type or policy: kind_NameWithoutBlanks. */
	public static String getAliasForAdmin(Context context, String kind, String name, boolean cached) throws FrameworkException {
		return kind + "_" + name.replace(" ", "");
	}

	private static String admin(String alias, Iterable<String> names) throws FrameworkException {
		for (String n : names)
			if (alias.endsWith("_" + n.replace(" ", "")))
				return n;
		throw new FrameworkException("No admin object of alias " + alias);
	}

	/** Creates an object named from its type's autoname series, or its type's name; its id. */
	public static String autoName(Context context, String typeAlias, String name, String policyAlias, String vault, String revision,
			boolean unique, boolean useSuperUser) throws FrameworkException {
		try {
			return Db.get().autoName(admin(typeAlias, Db.get().types.keySet()), admin(policyAlias, Db.get().policies.keySet()),
					revision, context.getUser(), true).id;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}
}
