// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;
import standin.Mql;

/** Runs MQL commands whose $n stand for the given arguments. */
public class MqlUtil {
	public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
		try {
			return Mql.run(context, command, args);
		} catch (RuntimeException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	public static String mqlCommand(Context context, String command, boolean history, String... args) throws FrameworkException {
		return mqlCommand(context, command, args);
	}

	public static String mqlCommand(Context context, String command, List<String> args) throws FrameworkException {
		return mqlCommand(context, command, args.toArray(new String[0]));
	}

	public static String mqlCommand(Context context, String command, boolean history, List<String> args) throws FrameworkException {
		return mqlCommand(context, command, args);
	}

	public static String mqlCommand(Context context, boolean trap, boolean notify, String command, boolean history, String... args)
			throws FrameworkException {
		return mqlCommand(context, command, args);
	}
}
