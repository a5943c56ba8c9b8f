// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.vplm.config.services;

import matrix.db.Context;
import standin.ConfigFilters;

public class ConfigFilterBinaryServices {
	/** The compiled form of a filter of product states given as XML. */
	public String getCompiledFilterBinary(Context context, String xml, String modelPhysicalId) throws Exception {
		return ConfigFilters.ofProductStates(xml);
	}
}
