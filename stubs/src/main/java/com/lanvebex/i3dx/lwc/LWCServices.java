// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.i3dx.lwc;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LWCServices {
	public static void beginUserfact(Context context, String userfact, String info) throws MatrixException { throw new UnsupportedOperationException(); }

	public static void logEvents(Context context, List<LWCEvent> events) throws MatrixException { throw new UnsupportedOperationException(); }

	public static void endUserfact(Context context) throws MatrixException { throw new UnsupportedOperationException(); }
}
