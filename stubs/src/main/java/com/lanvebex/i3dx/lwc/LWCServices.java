// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.i3dx.lwc;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

/** The change-action event log: each userfact with its events, under the change id of the context. */
public class LWCServices {
	private static final Map<Context, Db.Userfact> OPEN = new WeakHashMap<>();

	public static synchronized void beginUserfact(Context context, String userfact, String info) throws MatrixException {
		OPEN.put(context, new Db.Userfact(context.getCustomData("Change Id"), context.getUser(), userfact));
	}

	public static synchronized void logEvents(Context context, List<LWCEvent> events) throws MatrixException {
		open(context).events.addAll(events);
	}

	public static synchronized void endUserfact(Context context) throws MatrixException {
		Db.get().log(open(context));
		OPEN.remove(context);
	}

	private static Db.Userfact open(Context context) throws MatrixException {
		Db.Userfact u = OPEN.get(context);
		if (u == null)
			throw new MatrixException("No userfact begun");
		return u;
	}
}
