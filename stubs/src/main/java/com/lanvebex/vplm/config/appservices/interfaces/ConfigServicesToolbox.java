// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.vplm.config.appservices.interfaces;

import standin.ConfigFilters;

public class ConfigServicesToolbox {
	/** Turns compiled filters into other forms. */
	public static class FilteringServices {
		/** The 150% filter of a strict one: every configuration of the same models. */
		public String get150FilterFromStrictCompiledBinary(String compiledForm) { return ConfigFilters.widened(compiledForm); }
	}

	public static FilteringServices getFilteringServices() { return new FilteringServices(); }
}
