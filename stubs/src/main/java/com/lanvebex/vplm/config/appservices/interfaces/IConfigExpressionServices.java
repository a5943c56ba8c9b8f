// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.vplm.config.appservices.interfaces;

public interface IConfigExpressionServices {
	enum CfgDomain { CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CFG_DOMAIN_CONFIG_CHANGE_VARIANT }

	enum CfgExpressionView { CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_PROJECTED, CFG_EXPRVIEW_SOURCE }
}
