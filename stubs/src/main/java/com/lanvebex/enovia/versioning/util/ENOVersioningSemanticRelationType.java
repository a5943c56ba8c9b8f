// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.util;

/** How a new version relates to its predecessor; LAST: it follows the last version. */
public enum ENOVersioningSemanticRelationType {
	LAST;

	public static ENOVersioningSemanticRelationType convertStringToSemanticVersionType(String name) {
		return valueOf(name.toUpperCase());
	}
}
