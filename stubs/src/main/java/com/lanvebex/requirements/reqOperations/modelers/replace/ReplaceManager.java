// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements.reqOperations.modelers.replace;

import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;

import matrix.db.Context;
import standin.Db;

/** Re-points a connection to another revision of its to-object: a new one, or the latest. */
public class ReplaceManager {
	/** What a replacement gave. */
	public static class Result {
		public String resultRelId;
	}

	private final Context context;
	private IReqReplaceOperation.Mode mode = IReqReplaceOperation.Mode.LATEST_REVISION;

	private ReplaceManager(Context context) { this.context = context; }

	public static ReplaceManager create(Context context) { return new ReplaceManager(context); }

	public ReplaceManager withMode(IReqReplaceOperation.Mode mode) {
		this.mode = mode;
		return this;
	}

	public Result process(String relPhysicalId) throws Exception {
		Db db = Db.get();
		Db.Conn c = db.conn(relPhysicalId);
		Db.Obj to = db.object(c.to);
		c.to = (mode == IReqReplaceOperation.Mode.NEW_REVISION ? db.revise(to, null, true, context.getUser()) : db.last(to)).id;
		Result result = new Result();
		result.resultRelId = c.id;
		return result;
	}
}
