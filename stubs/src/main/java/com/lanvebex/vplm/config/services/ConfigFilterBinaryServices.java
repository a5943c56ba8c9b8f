// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.vplm.config.services;

import matrix.db.Context;

public class ConfigFilterBinaryServices {
	/** The compiled form of a filter given as XML, for the model of that physical id. */
	public String getCompiledFilterBinary(Context context, String xml, String modelPhysicalId) throws Exception { throw new UnsupportedOperationException(); }
}
