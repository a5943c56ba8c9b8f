// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.util;

public enum ENOVersioningSemanticRelationType {
	LAST;

	public static ENOVersioningSemanticRelationType convertStringToSemanticVersionType(String name) { throw new UnsupportedOperationException(); }
}
