// Stand-in for the PLM platform: not part of the product.
package com.matrixone.fcs.mcs;

import java.util.List;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import standin.Db;
import standin.FileTransfer;

public class CheckinStart {
	/** A ticket to upload the file of the (first) proxy. */
	public static TicketWrapper doIt(Context context, String serverUrl, List proxies) throws MatrixException {
		BusinessObjectProxy file = (BusinessObjectProxy) proxies.get(0);
		if (Db.get().findObject(file.objectId) == null)
			throw new MatrixException("No business object " + file.objectId);
		String[] ticket = FileTransfer.ticket(serverUrl, true, file);
		return new TicketWrapper(ticket[0], ticket[1]);
	}
}
