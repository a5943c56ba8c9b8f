// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.modeler_integration;

import java.util.List;
import java.util.Map;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;

import matrix.db.Context;

/** Connections whose effectivity expressions can be read. */
public interface IConfigNavListOfFilterables {
	/** Physical id of each connection to its expression, for the domain and view. */
	Map<String, List<String>> getExpressions(Context context, CfgDomain domain, EnumTypeExpr type, CfgExpressionView view,
			boolean simplify, boolean withDescription, boolean compact) throws Exception;
}
