// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.parameter_interfaces;

public class PLMParamUnsupportedException extends Exception {
	public PLMParamUnsupportedException(String message) { super(message); }
}
