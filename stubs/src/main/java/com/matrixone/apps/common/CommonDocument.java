// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import java.util.Map;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.StringList;

/** A document: its files are reached through one version object per file name. */
public class CommonDocument extends DomainObject {
	public static final String RELATIONSHIP_ACTIVE_VERSION = "Active Version";
	public static final String TYPE_DOCUMENTS = "DOCUMENTS";
	public static final String SELECT_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
	public static final String SELECT_CHECKIN_REASON = "attribute[" + ATTRIBUTE_CHECKIN_REASON + "]";
	public static final String SELECT_FILE_NAMES_OF_ACTIVE_VERSION = "from[" + RELATIONSHIP_ACTIVE_VERSION + "].to." + SELECT_TITLE;

	public CommonDocument(String id) { super(id); }

	public CommonDocument(DomainObject object) { super(object); }

	public void createVersion(Context context, String comment, String fileName, Map attributes) throws FrameworkException { throw new UnsupportedOperationException(); }

	public void reviseVersion(Context context, String fileName, String newFileName, Map attributes) throws FrameworkException { throw new UnsupportedOperationException(); }

	public void checkinFromServer(Context context, boolean unlock, boolean append, String format, String store, StringList fileNames)
			throws FrameworkException { throw new UnsupportedOperationException(); }
}
