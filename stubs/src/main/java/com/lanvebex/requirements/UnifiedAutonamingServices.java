// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements;

import java.util.Map;

import matrix.db.Context;
import standin.Db;

public class UnifiedAutonamingServices {
	/** Creates an object named from its type's autoname series; its id. Fails for a type with no series. */
	public static String createObjectWithAutoName(Context context, String type, String policy, String revision, Map attributes)
			throws Exception {
		return Db.get().autoName(type, policy, revision, context.getUser(), false).id;
	}
}
