// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestAddVersion {
	/** The physical id of the version made. */
	String getNewVersionId();
}
