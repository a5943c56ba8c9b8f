// Stand-in for the PLM platform: not part of the product.
package com.matrixone.fcs.mcs;

import java.util.List;

import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

public class Checkout {
	public static TicketWrapper doIt(Context context, String serverUrl, List proxies) throws MatrixException { throw new UnsupportedOperationException(); }
}
