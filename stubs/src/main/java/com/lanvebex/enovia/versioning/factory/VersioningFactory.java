// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.factory;

import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;

public class VersioningFactory {
	public static IVersioningServices getVersioningServices() { throw new UnsupportedOperationException(); }
}
