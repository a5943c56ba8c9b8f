// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

public class Document extends CommonDocument {
	public Document(String id) { super(id); }

	public void deleteVersion(Context context, String fileName, boolean deleteFile) throws FrameworkException { throw new UnsupportedOperationException(); }
}
