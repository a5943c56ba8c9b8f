// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public class ConfiguredEntitiesFactory {
	/** A product configuration. */
	public static class ProductConfiguration {
		public String getCompiledForm(Context context) throws Exception { throw new UnsupportedOperationException(); }
	}

	public static ConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context context) { throw new UnsupportedOperationException(); }

	public ProductConfiguration CreateProductConfiguration(Context context, String id) throws Exception { throw new UnsupportedOperationException(); }
}
