// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.vplm.config.appservices.interfaces;

public class ConfigServicesToolbox {
	/** Turns compiled filters into other forms. */
	public static class FilteringServices {
		public String get150FilterFromStrictCompiledBinary(String compiledForm) { throw new UnsupportedOperationException(); }
	}

	public static FilteringServices getFilteringServices() { throw new UnsupportedOperationException(); }
}
