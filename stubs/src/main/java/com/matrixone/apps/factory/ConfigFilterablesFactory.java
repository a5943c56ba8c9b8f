// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.factory;

import java.util.List;

import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import matrix.db.Context;

public class ConfigFilterablesFactory {
	public static ConfigFilterablesFactory getConfigFilterablesFactory(Context context) { throw new UnsupportedOperationException(); }

	public IConfigNavListOfFilterables createListOfFilterables(Context context, List connections) throws Exception { throw new UnsupportedOperationException(); }
}
