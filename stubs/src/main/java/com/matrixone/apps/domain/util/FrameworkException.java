// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
	public FrameworkException(String message) { super(message); }
	public FrameworkException(Exception cause) { super(cause); }
}
