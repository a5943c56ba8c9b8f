// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.enovia.versioning.interfaces;

import java.util.Map;

import matrix.db.Context;

public interface IVersioningServices {
	IRequestAddVersion newRequestAddVersion(String physicalId, String nextRevision, Map semantics) throws Exception;
	void addVersions(Context context, String comment, int flags, Map requests) throws Exception;
}
