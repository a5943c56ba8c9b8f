// Stand-in for the PLM platform: not part of the product.
package com.matrixone.fcs.mcs;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CheckinEnd {
	public static void doIt(Context context, String receipt) throws MatrixException { throw new UnsupportedOperationException(); }
}
