// Stand-in for the PLM platform: not part of the product.
package com.matrixone.fcs.mcs;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.FileTransfer;

public class CheckinEnd {
	/** Stores the uploaded bytes of the receipt as the new file. */
	public static void doIt(Context context, String receipt) throws MatrixException {
		FileTransfer.end(receipt);
	}
}
