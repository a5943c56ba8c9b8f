// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.factory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import matrix.db.Context;
import standin.Db;

public class ConfigFilterablesFactory {
	public static ConfigFilterablesFactory getConfigFilterablesFactory(Context context) { return new ConfigFilterablesFactory(); }

	/** The connections that ConfigWebServicesHelper gave, whose stored effectivity can be read by view. */
	public IConfigNavListOfFilterables createListOfFilterables(Context context, List connections) throws Exception {
		return (ctx, domain, type, view, simplify, withDescription, compact) -> {
			String stored = domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT ? "Variant"
					: view == CfgExpressionView.CFG_EXPRVIEW_CURRENT ? "Current" : view == CfgExpressionView.CFG_EXPRVIEW_SOURCE ? "Source" : "Projected";
			Map<String, List<String>> expressions = new HashMap<>();
			for (Object c : connections)
				expressions.put((String) ((Object[]) c)[0], ((Db.Conn) ((Object[]) c)[1]).effectivity.get(stored));
			return expressions;
		};
	}
}
