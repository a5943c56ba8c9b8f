// Stand-in for the PLM platform: not part of the product.
package matrix.db;

import matrix.util.MatrixException;
import standin.Db;

/** Runs a platform program; the one the connector calls records a person's physical location. */
public class JPO {
	public static Object invoke(Context context, String program, String[] init, String method, String[] args) throws MatrixException {
		if ("EXCPersonLicenseCheck".equals(program) && "setPhysicalLocation".equals(method)) {
			Db.get().person(args[0]).location = args[2];
			return null;
		}
		throw new MatrixException("No program " + program + "." + method);
	}
}
