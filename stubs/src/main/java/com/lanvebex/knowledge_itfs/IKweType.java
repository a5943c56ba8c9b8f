// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

/** A knowledge type: here a parameter dimension. */
public interface IKweType {
	String getName();
	String getNLSName(Context context);
	boolean isaKindOf(String type);
}
