// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.plm.config.webservices.utils;

import java.util.List;

import matrix.db.Context;

public class ConfigWebServicesHelper {
	/** The connections of those ids, to filter. */
	public List createNavBusConnections(Context context, List<String> ids) throws Exception { throw new UnsupportedOperationException(); }
}
