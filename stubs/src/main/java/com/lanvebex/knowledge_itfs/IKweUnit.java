// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

/** A unit of a dimension. */
public interface IKweUnit {
	String getName();
	String getNLSName(Context context);
	/** A value in this unit, converted to the dimension's base unit. */
	double convert(double value);
}
