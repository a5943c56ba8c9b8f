package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConnectorUtils {
	/**
	 * Shared static maps, synchronized; entries persist across all callers in the JVM.
	 */
	public static Map<String, String> policySequence = Collections.synchronizedMap(new HashMap<String, String>());
	public static Map<String, String> defaultPolicyForType = Collections.synchronizedMap(new HashMap<String, String>());
	public static Map<String, String> genericDocumentType = Collections.synchronizedMap(new HashMap<String, String>());

	public static String getPolicySequence(String key) {
		return policySequence.get(key);
	}
	public static String setPolicySequence(String key, String value) {
		return policySequence.put(key, value);
	}
	public static String getDefautPolicy(String key) {
		return defaultPolicyForType.get(key);
	}
	public static String setDefaultPolicy(String key, String value) {
		return defaultPolicyForType.put(key, value);
	}

	/**
	 * Falls back to the standard Document type when no entry is set for key.
	 */
	public static String getGenericDocumentType(String key) throws Exception {
		String value = genericDocumentType.get(key);
		return value == null ? DomainConstants.TYPE_DOCUMENT : value;
	}
	/**
	 * A null or empty value clears the entry, so later reads fall back to the default type.
	 */
	public static void setGenericDocumentType(String key, String value) throws Exception {
		if (value == null || value.isEmpty())
			genericDocumentType.remove(key);
		else genericDocumentType.put(key, value);
	}

	/**
	 * Null or empty input gives an empty array rather than one empty element; the separator is
	 * used as a regex by split.
	 */
	public static String[] reqtifyStringAsArray(String reqtifyString) {
		return reqtifyString == null || reqtifyString.isEmpty() ? new String[0] : reqtifyString.split(Constants.REQTIFY_STRING_SEPARATOR);
	}

	public static String getContextLanguage(Context context) throws Exception {
		String language = context.getSession().getLanguage();
		// An empty session language is filled from the person's setting and cached back on the
		// session.
		if (language.isEmpty()) {
			language = PersonUtil.getLanguage(context);
			context.getSession().setLanguage(language);
		}
		return language;
	}

	public static void commitContext(Context context) throws ReqtifyReqCentralConnectorException {
		try {
			Debug.debugMessage(context, "commitContext");
			context.commitWithCheck();
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "commitContext:" + e.getMessage());
		}
	}
	public static void commitContext(Context context, Debug debug) throws ReqtifyReqCentralConnectorException {
		try {
			debug.debugMessageStart(context, "commitContext");
			context.commitWithCheck();
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "commitContext:" + e.getMessage());
		} finally {
			debug.debugMessageEnd(context);
		}
	}

	public static void startReadContext(Context context) throws ReqtifyReqCentralConnectorException {
		try {
			// Does nothing when a transaction is already open, so it does not nest or upgrade one
			// to write mode.
			if (!context.isTransactionActive()) context.start(false);
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "startReadTransaction:" + e.getMessage());
		}
	}

	public static void startContext(Context context) throws ReqtifyReqCentralConnectorException {
		try {
			// Same as startReadContext but opens an update transaction when none is active.
			if (!context.isTransactionActive()) context.start(true);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "startTransaction:" + e.getMessage());
		}
	}

	public static String getChangeId(Context context) {
		return context.getCustomData("Change Id");
	}

	/**
	 * Checks the file into one per-user document titled from the user name, creating it on
	 * first use, and returns its id.
	 */
	public static String createDocument(Context context, String fileName, File file, String documentType) throws Exception {
		Debug.debugMessage(context, "createDocument", fileName, file.getAbsolutePath(), documentType);
		Map contextMap = null;
		boolean pushed = false;
		String user = context.getUser();
		String title = "Reqtify_" + user;

		String documentId = null;
		try {
			// Records type per user so both the lookup and the creation below use the same
			// document type.
			setGenericDocumentType(user, documentType);

			// fileLocation is the store of the company of the current user
			String fileLocation = PersonUtil.getPersonObject(context).getInfo(context, DomainObject.SELECT_COMPANY_STORE);
			// A blank or null store is passed on unchanged to the checkin.
			if (fileLocation != null && !fileLocation.isBlank()) fileLocation = PropertyUtil.getSchemaProperty(context, fileLocation);
			contextMap = (Map) PersonUtil.getPersonProperty(context, "EXCLocation");
			if (contextMap == null) {
				// Without an EXCLocation, the checkin runs under a pushed context
				ContextUtil.pushContext(context);
				pushed = true;
			}
			MapList mapList = DomainObject.findObjects(context, getGenericDocumentType(user), title, "*", "*", "*", Constants.WHERE_CLAUSE, false, Constants.ID_OBJECT_SELECTS);
			// In case there is no generic document for this user, we create it, else we reuse it
			CommonDocument commonDocument;
			if (mapList.isEmpty()) {
				DomainObject documentObject = DomainObject.newInstance(context);
				documentObject.createObject(context, getGenericDocumentType(user), title, null, null, null);
				commonDocument = new CommonDocument(documentObject);
				documentId = commonDocument.getId(context);
			} else {
				documentId = (String) ((Map) mapList.get(0)).get("id");
				commonDocument = new CommonDocument(documentId);
			}
			commonDocument.open(context);
			// Get the file names of the active version
			StringList selects = new StringList(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
			Map fileMap = commonDocument.getInfo(context, selects);
			
			StringList fileNames = (StringList) fileMap.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);

			// A new version is made only when the active version lacks a file of this name;
			// otherwise the checkin reuses the current one.
			if (fileNames == null || !fileNames.contains(fileName)) {
				// Create a new version for the new file
				commonDocument.createVersion(context, "Reqtify", fileName, null);
			}

			StringList formatList = new StringList();
			formatList.add(fileName);
			// The file name is passed as the format list for the checkin.
			commonDocument.checkinFromServer(context, true, false, null, fileLocation, formatList);

			commonDocument.close(context);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "createDocument:" + e.getMessage());
		} finally {
			// Pops only when it pushed.
			if (pushed) ContextUtil.popContext(context);
		}
		return documentId;
	}

	/**
	 * Overwrites any existing file of the same name in the context workspace.
	 */
	public static File saveInFile(Context context, String fileName, String xml) throws MatrixException, IOException {
		// Get temp workspace path from the context
		String tempFilePath = context.createWorkspace() + System.getProperty("file.separator");
		File file = new File(tempFilePath + fileName);
		try (Writer out = new FileWriter(file, false)) {
			out.write(xml);
		}
		return file;
	}

	/** Gets the name of the icon of the given type.
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param objectBusinessType
	 *            the business object type of the displayed object
	 * @return the file name of the icon for the given type
	 * @throws MatrixException
	 */
	public static String getImageNameOfType(Context context, BusinessType objectBusinessType) throws MatrixException {
		String fileName = UINavigatorUtil.getTypeIconProperty(context, objectBusinessType.getName());
		// Tries each parent type in the order returned and stops at the first that has an icon.
		if (fileName.isEmpty()) {
			// If no icon was found, let's try with the parent types
			Iterator parents = objectBusinessType.getParents(context).iterator();
			while (parents.hasNext()) {
				fileName = UINavigatorUtil.getTypeIconProperty(context, (String) parents.next());
				if (!fileName.isEmpty()) break;
			}
		}
		// In case no icon was found at all
		if (fileName.isEmpty()) fileName = "iconSmallDefault.gif";
		return fileName;
	}
}
