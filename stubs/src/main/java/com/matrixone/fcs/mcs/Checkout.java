// Stand-in for the PLM platform: not part of the product.
package com.matrixone.fcs.mcs;

import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import standin.Db;
import standin.FileTransfer;

public class Checkout {
	/** A ticket to download the file of the (first) proxy, which must exist. */
	public static TicketWrapper doIt(Context context, String serverUrl, List proxies) throws MatrixException {
		BusinessObjectProxy file = (BusinessObjectProxy) proxies.get(0);
		Db.Obj o = Db.get().findObject(file.objectId);
		if (o == null || !o.files.getOrDefault(file.format, java.util.Map.of()).containsKey(file.fileName))
			throw new MatrixException("No file " + file.fileName + " in format " + file.format + " on " + file.objectId);
		String[] ticket = FileTransfer.ticket(serverUrl, false, file);
		return new TicketWrapper(ticket[0], ticket[1]);
	}
}
