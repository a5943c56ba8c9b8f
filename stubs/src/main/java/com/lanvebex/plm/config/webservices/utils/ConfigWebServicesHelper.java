// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.plm.config.webservices.utils;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import standin.Db;

public class ConfigWebServicesHelper {
	/** The connections of those ids (or physical ids), to filter or read the effectivity of. */
	public List createNavBusConnections(Context context, List<String> ids) throws Exception {
		List<Object[]> connections = new ArrayList<>();
		for (String id : ids)
			connections.add(new Object[] { id, Db.get().conn(id) });
		return connections;
	}
}
