// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.plm.config.expression.itf;

public enum EnumTypeExpr {
	TypeXSLTransformed
}
