// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import standin.Db;

public class Document extends CommonDocument {
	public Document(String id) { super(id); }

	/** Removes the file from the document, in every format, with its version object's revisions; a file it lacks is an error. */
	public void deleteVersion(Context context, String fileName, boolean deleteFile) throws FrameworkException {
		Db db = Db.get();
		Db.Obj document = obj(), version = db.activeVersion(document, fileName);
		if (document.files.values().stream().noneMatch(names -> names.containsKey(fileName)))
			throw new FrameworkException("No file " + fileName + " in " + document.name);
		document.files.values().forEach(names -> names.remove(fileName));
		if (version != null)
			db.revisions(version).forEach(db::delete);
		document.modified = Db.now();
	}
}
