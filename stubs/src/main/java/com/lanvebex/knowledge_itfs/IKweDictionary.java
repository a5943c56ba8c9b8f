// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.knowledge_itfs;

import java.util.Map;

import matrix.db.Context;

public interface IKweDictionary {
	/** The type of that name, or null. */
	IKweType findType(Context context, String name);
	/** Every unit, by its lower-case name. */
	Map getUnits(Context context);
}
