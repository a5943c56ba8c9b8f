// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;
import standin.ConfigFilters;

public class ConfiguredEntitiesFactory {
	/** A product configuration. */
	public static class ProductConfiguration {
		private final String id;

		ProductConfiguration(String id) { this.id = id; }

		/** The compiled form of the filter that keeps what applies to this configuration. */
		public String getCompiledForm(Context context) throws Exception { return ConfigFilters.ofConfiguration(id); }
	}

	public static ConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context context) { return new ConfiguredEntitiesFactory(); }

	public ProductConfiguration CreateProductConfiguration(Context context, String id) throws Exception { return new ProductConfiguration(id); }
}
