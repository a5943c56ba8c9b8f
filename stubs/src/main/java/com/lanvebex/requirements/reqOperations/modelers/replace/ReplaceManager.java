// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements.reqOperations.modelers.replace;

import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;

import matrix.db.Context;

/** Re-points a connection to another revision of its to-object. */
public class ReplaceManager {
	/** What a replacement gave. */
	public static class Result {
		public String resultRelId;
	}

	public static ReplaceManager create(Context context) { throw new UnsupportedOperationException(); }

	public ReplaceManager withMode(IReqReplaceOperation.Mode mode) { throw new UnsupportedOperationException(); }

	public Result process(String relPhysicalId) throws Exception { throw new UnsupportedOperationException(); }
}
