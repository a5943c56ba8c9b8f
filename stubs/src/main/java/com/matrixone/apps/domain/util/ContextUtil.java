// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
	/** The privileged user that pushContext runs as. */
	public static final String SUPER_USER = "User Agent";

	public static void pushContext(Context context) throws FrameworkException {
		context.pushUser(SUPER_USER);
	}

	/** Back to the user before the last push; nothing when none was pushed. */
	public static void popContext(Context context) throws FrameworkException {
		context.popUser();
	}

	public static boolean isTransactionActive(Context context) throws FrameworkException {
		return context.isTransactionActive();
	}

	public static void startTransaction(Context context, boolean update) throws FrameworkException {
		try {
			context.start(update);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	public static void commitTransaction(Context context) throws FrameworkException {
		try {
			context.commit();
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}

	/** Undoes all that the transaction did and ends it. */
	public static void abortTransaction(Context context) {
		try {
			if (context.isTransactionActive())
				context.abort();
		} catch (MatrixException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setSavePoint(Context context, String name) throws FrameworkException {
		context.setSavePoint(name);
	}

	public static void abortSavePoint(Context context, String name) throws FrameworkException {
		try {
			context.abortSavePoint(name);
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
