// Stand-in for the PLM platform: not part of the product.
package com.matrixone.apps.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

/**
 * A document: it holds the current file of each format and name, and reaches one version object a
 * file name through Active Version (same type, policy Version, Title the file name, named after the
 * document's name and revision and the file name); the revisions of a version object are the versions of its file.
 */
public class CommonDocument extends DomainObject {
	public static final String RELATIONSHIP_ACTIVE_VERSION = "Active Version";
	public static final String TYPE_DOCUMENTS = "DOCUMENTS";
	public static final String SELECT_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
	public static final String SELECT_CHECKIN_REASON = "attribute[" + ATTRIBUTE_CHECKIN_REASON + "]";
	public static final String SELECT_FILE_NAMES_OF_ACTIVE_VERSION = "from[" + RELATIONSHIP_ACTIVE_VERSION + "].to." + SELECT_TITLE;

	public CommonDocument(String id) { super(id); }

	public CommonDocument(DomainObject object) { super(object); }

	/** A version object for a new file name, its reason from the attributes or the comment; its id. */
	public String createVersion(Context context, String comment, String fileName, Map attributes) throws FrameworkException {
		Db db = Db.get();
		Db.Obj document = obj();
		try {
			Db.Obj version = db.create(document.type, document.name + "." + document.revision + "." + fileName, null, "Version", context.getUser());
			version.attributes.put(ATTRIBUTE_TITLE, fileName);
			version.attributes.put(ATTRIBUTE_CHECKIN_REASON, reason(attributes, comment));
			db.connect(RELATIONSHIP_ACTIVE_VERSION, document, version);
			return version.id;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	private static String reason(Map attributes, String otherwise) {
		Object reason = attributes == null ? null : attributes.get(ATTRIBUTE_CHECKIN_REASON);
		return reason == null ? (otherwise == null ? "" : otherwise) : reason.toString();
	}

	/** The next version of a file: a new revision of its version object, which Active Version now reaches. */
	public void reviseVersion(Context context, String fileName, String newFileName, Map attributes) throws FrameworkException {
		Db db = Db.get();
		Db.Obj document = obj(), version = db.activeVersion(document, fileName);
		if (version == null)
			throw new FrameworkException("No version of " + fileName + " on " + document.name);
		try {
			Db.Obj next = db.create(version.type, version.name, db.nextRevision(version, false), version.policy, context.getUser());
			next.attributes.putAll(version.attributes);
			next.attributes.put(ATTRIBUTE_TITLE, newFileName);
			next.attributes.put(ATTRIBUTE_CHECKIN_REASON, reason(attributes, ""));
			for (Db.Conn c : db.connections())
				if (c.type.equals(RELATIONSHIP_ACTIVE_VERSION) && c.to.equals(version.id))
					c.to = next.id;
		} catch (IllegalArgumentException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/** Stores each named file of the context's workspace in the format (generic when null), replacing one of that name. */
	public void checkinFromServer(Context context, boolean unlock, boolean append, String format, String store, StringList fileNames)
			throws FrameworkException {
		Db.Obj document = obj();
		try {
			for (String name : fileNames)
				Db.get().checkin(document, format == null ? FORMAT_GENERIC : format, name,
						Db.get().storeFile(Files.readAllBytes(Path.of(context.createWorkspace(), name))));
			if (unlock)
				unlock(context);
		} catch (IOException | MatrixException e) {
			throw new FrameworkException(e.getMessage());
		}
	}
}
