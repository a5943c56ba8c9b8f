// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements;

import java.util.Map;

import matrix.db.Context;

public class UnifiedAutonamingServices {
	/** Creates an object named from its type's series; its id. */
	public static String createObjectWithAutoName(Context context, String type, String policy, String revision, Map attributes)
			throws Exception { throw new UnsupportedOperationException(); }
}
