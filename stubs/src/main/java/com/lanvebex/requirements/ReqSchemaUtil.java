// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.requirements;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ReqSchemaUtil {
	/** The base type of parameters. */
	public static String getParameterType(Context context) throws MatrixException {
		return "PlmParameter";
	}
}
