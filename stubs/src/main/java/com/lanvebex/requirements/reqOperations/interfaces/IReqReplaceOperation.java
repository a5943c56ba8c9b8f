// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements.reqOperations.interfaces;

public interface IReqReplaceOperation {
	enum Mode { NEW_REVISION, LATEST_REVISION }
}
