package com.lanvebex.reqtify.restconnector;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.common.Document;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.requirements.RequirementsCommon;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.xml.sax.helpers.AttributesImpl;

@ClassBased
public class ReqtifyRESTConnector extends RestService {

	/**
	 * Pairs a value with an integer rank. Natural ordering puts higher ranks first.
	 */
	class Item<T> implements Comparable<Item<T>>  {
		public T object;
		public int rank;
		
		public Item(T object, int rank) {
			super();
			this.object = object;
			this.rank = rank;
		}

		@Override
		public int compareTo(Item<T> o) {
			// Orders items by descending rank: with this.rank 5 and o.rank 2 the result is 2 - 5 =
			// -3, so the rank-5 item sorts first.
			return o.rank - this.rank;
		}
	}
	
	/**
	 * Selectables for the access-name search. Each result map is read by the id, revision,
	 * current, locked and locker keys.
	 */
	public static final StringList OBJECT_INFOS_FOR_PLM_SELECTS = new StringList(OBJECT_INFOS_FOR_PLM);
	
	/**
	 * This class manages the exceptions.
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {

		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String message) {
			super(message);
		}

		/**
		 * Only the message text is kept; the cause is not chained, so getCause() is null. The
		 * stack trace is printed only for a foreign exception, so rewrapping a connector exception
		 * does not print it again.
		 */
		public ReqtifyReqCentralConnectorException(Exception e, String message) {
			super(message);
			if (!(e instanceof ReqtifyReqCentralConnectorException)) {
				e.printStackTrace();
			}
		}

		/**
		 * Error text is prefixed with "ERROR: " when the exception is rendered as a string.
		 */
		public String toString() {
			return new StringBuilder("ERROR: ").append(super.getMessage()).toString();
		}
		
	}
	
	/**
	 * This function constructs a structure of Enovia Object.
	 * 
	 * @param context
	 *            context
	 * @param businessTypeName
	 *            business Type Name
	 * @param attributeName
	 *            attribute Name used in the Match
	 * @param attributeValue
	 *            attribute Value used in the Match
	 * 
	 * @return EnoviaObject[] Enovia Object (Id, Name...)
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	public EnoviaObject[] getEnoviaObjectInstances(
			Context context,
			String businessTypeName,
			String attributeName,
			String attributeValue) throws Exception {
		
		debugMessage(context, "getEnoviaObjectInstances", businessTypeName, attributeName, attributeValue);
		EnoviaObject[] instances = null;

		// Old versions are excluded, and the value is quoted as a string. For example, attribute
		// "Title" with value "X" gives (policy != "Version") AND attribute[Title]=='X'.
		String condition = new StringBuilder("(policy != \"Version\") AND attribute[").append(attributeName).
				append("]=='").append(attributeValue).append("'").toString();
		
		MapList maps = DomainObject.findObjects(
				context,
				businessTypeName,
				"*",
				"*",
				"*",
				"*",
				condition,
				true,
				new StringList(new String[]{"id", "name", "revision"}));

		// Sort Objects by Name
		if (maps.size() > 1)
			maps.sortStructure("name,revision", "ascending", "string,string");

		// An empty search gives an empty array, not null.
		instances = new EnoviaObject[maps.size()];
		for (int im = 0; im < maps.size(); im++) {
			String objectId = (String) ((Map<?,?>) maps.get(im)).get("id");
			// Each hit is reloaded by id to get its full contents, so there is one extra read per
			// result.
			instances[im] = new EnoviaObject(basicGetObjectContents(context, objectId));
		}

		return instances;
	}
	
	/**
	 * This function return attributes values list.
	 * 
	 * @param context
	 *            context
	 * @param objIdOrType
	 *            list of Enovia Object Id or Type
	 * @param attributeNames
	 *            attribute Names to query or empty to use all Enovia attributes of the objects.
	 * @return String[] List of Object attributes
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private String[] getObjectAttributes(Context context,
			String[] objIdOrType, String[] attributeNames) throws Exception {
	
		debugMessage(context, "getObjectAttributes", Arrays.toString(objIdOrType), Arrays.toString(attributeNames));
		List<String> resList = new ArrayList<String>();
		
		try {
			// Starts a transaction. The finally block commits it on both success and failure.
			context.start(true);

			// The language must be set before it is read below, because it drives the
			// attribute-name translations.
			setContextLanguageIfEmpty(context);
			
			String languageStr = context.getSession().getLanguage();
			
			for (String idOrType : objIdOrType) {

				DomainObject obj = DomainObject.newInstance(context, idOrType);
				obj.open(context);
				
				Map<String,String> attributes = basicGetAttributeMap(context, obj);
				String str = new String();
				// With explicit names, each entry is "name==value". An attribute the object lacks
				// yields the text "null". With no names, every attribute is listed with its
				// translation instead of its value.
				if (attributeNames.length != 0) {
					for (String att : attributeNames) {
						str = att + "==" + attributes.get(att);
						resList.add(str);
					}
				} else {
					Iterator<String> keyItr = attributes.keySet().iterator();
					if (keyItr.hasNext()) {
						while (keyItr.hasNext()) {
							String att = keyItr.next();
							resList.add(att + "==" + getAttributeTranslation(att, languageStr));
						}
					}
				}
				obj.close(context);
			}

		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getObjectAttributes:").append(e.getMessage()).toString());
		} finally {
			commitContext(context);
		}
		return resList.toArray(new String[resList.size()]);
	}
	
	/**
	 * This function constructs a structure of Enovia Object.
	 * 
	 * @param context
	 *            context
	 * @param businessTypeName
	 *            business Type Name
	 * @param condition
	 *            condition used in the Match
	 * 
	 * @return EnoviaObject[] Enovia Object (Name, Revision ...)
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private EnoviaObject[] getInstancesWithCondition(Context context,
			String businessTypeName,
			String match,
			String condition) throws Exception {
		
		debugMessage(context, "getInstancesWithCondition", businessTypeName, match);
		EnoviaObject[] instances = null;
		
		try {
			context.start(true);
			// Only MatrixException is wrapped; any other exception propagates unchanged, after the
			// finally commit.
			instances = getEnoviaObjectInstancesWithCondition(context, businessTypeName, match, condition);
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getInstancesWithCondition:").append(e.getMessage()).toString());
		} finally {
			commitContext(context);
		}

		return instances;
	}
	
	/**
	 * This function constructs a structure of Enovia Object.
	 * 
	 * @param context
	 *            context
	 * @param businessTypeName
	 *            business Type Name
	 * 
	 * @return EnoviaObject[] Enovia Object (Name, Revision ...)
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private EnoviaObject[] getInstances(Context context, String businessTypeName, String match) throws Exception {
		debugMessage(context, "getInstances", businessTypeName, match);
		// Passes no condition, so only the type and name match apply. The callee opens and commits
		// the transaction.
		return getInstancesWithCondition(context, businessTypeName, match, null);
	}
	
	/**
	 * Creates an XML handler that writes indented output.
	 * 
	 * @param encoding
	 *            XML encoding
	 * @return XML transformer handler
	 * @throws Exception
	 *             generic exception
	 */
	public TransformerHandler xmlGeneratorHandler(String encoding) throws Exception {
		
		SAXTransformerFactory outputFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		TransformerHandler handler = outputFactory.newTransformerHandler();
		Transformer serializer = handler.getTransformer();
		serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This property is specific to Xalan. Because the key is namespace-qualified, other
		// serializers ignore it rather than reject it.
		serializer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

		return handler;
	}

	/**
	 * This function return instance id and file version name with instance name
	 * and type as query.
	 * 
	 * @param context
	 *            context
	 * @param accessName
	 *            partial name to use on Enovia search used to get list of
	 *            instances.
	 * @param accessType
	 *            type used to get list of instances
	 * @return String XML data
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private String getInstanceIdAndFileVersionWithAccessName(Context context, String accessName, String accessType)
			throws Exception {

		debugMessage(context, "getFilesIdWithInstanceIdAndFileName", accessName, accessType);
		
		String xmlStr = "";

		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			context.start(true);

			// The same charset name is used to decode the buffer once the document ends. Both must
			// stay in step, or the returned text is decoded wrongly.
			String encoding = "ASCII";
			TransformerHandler handler = xmlGeneratorHandler(encoding);
			// The result must be set before startDocument, or the handler has nowhere to write.
			handler.setResult(new StreamResult(out));

			handler.startDocument();
			handler.startElement(null, "root", "root", null);
			
			// loop for access
			MapList maps = DomainObject.findObjects(context, accessType, accessName, "*", "*", "*",
					"(policy != \"Version\")", true, OBJECT_INFOS_FOR_PLM_SELECTS);

			for (Object mapObj: maps) {
				Map<?,?> map = (Map<?,?>) mapObj;

				String objId = (String) map.get("id");

				AttributesImpl atts = new AttributesImpl();
				atts.addAttribute(null, null, "id", null, objId);
				atts.addAttribute(null, null, "revision", null, (String) map.get("revision"));
				atts.addAttribute(null, null, "state", null, (String) map.get("current"));
				atts.addAttribute(null, null, "locked", null, (String) map.get("locked"));
				atts.addAttribute(null, null, "locker", null, (String) map.get("locker"));

				// Built from the id only. instancesAndFiles reads everything it needs through
				// context queries.
				DomainObject obj = new DomainObject(objId);
				instancesAndFiles(context, handler, obj, atts);
			} // End of loop for access

			handler.endElement(null, "root", "root");
			handler.endDocument();

			xmlStr = new String(out.toByteArray(), encoding);

		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getInstanceIdAndFileVersionWithAccessNameAndFileName:").append(e.getMessage()).toString());
		} finally {
			commitContext(context);
		}

		return xmlStr;
	}
	
	/**
	 * This function return instance and file versions of a given object id.
	 * 
	 * @param context
	 *            context
	 * @param objId
	 *            Id used to get list of instances and files.
	 * @return String XML data
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private String getFileVersionWithObjectId(Context context, String objId) throws Exception {
		
		debugMessage(context, "getFileVersionWithObjectId", objId);
		String xmlStr = "";
		DomainObject obj = null;
		String encoding = "ASCII";

		try {
			context.start(true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerHandler handler = xmlGeneratorHandler(encoding);

			handler.setResult(new StreamResult(out));
			handler.startDocument();
			handler.startElement(null, "root", "root", null);

			AttributesImpl atts = new AttributesImpl();

			// Opened here so the revision can be read, and closed in finally once construction
			// succeeded.
			obj = new DomainObject(objId);
			obj.open(context);

			atts.addAttribute(null, null, "id", null, objId);
			atts.addAttribute(null, null, "revision", null, obj.getRevision());
			atts.addAttribute(null, null, "lastrevision", null, Boolean.toString(obj.isLastRevision(context)));
			atts.addAttribute(null, null, "state", null, obj.getInfo(context, DomainObject.SELECT_CURRENT));
			atts.addAttribute(null, null, "locked", null, Boolean.toString(obj.isLocked(context)));
			atts.addAttribute(null, null, "locker", null, obj.getLocker(context).getName());

			instancesAndFiles(context, handler, obj, atts);
			handler.endElement(null, "root", "root");
			handler.endDocument();
			xmlStr = new String(out.toByteArray(), encoding);
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getFileVersionWithObjectId:").append(e.getMessage()).toString());
		} finally {
			if (obj != null)
				obj.closeObject(context, obj.isOpen());
			commitContext(context);
		}

		return xmlStr;
	}

	/**
	 * This function writes the instance and its files as XML.
	 * 
	 * @param context
	 *            context
	 * @param handler
	 *            XML handler to write to
	 * @param obj
	 *            full instance
	 * @param atts
	 *            attributes of the revision element
	 * @throws Exception
	 *             Exception if problem to get files with instance id
	 */
	private void instancesAndFiles(Context context, TransformerHandler handler, DomainObject obj, AttributesImpl atts)
			throws Exception {

		// Declare Selectables for files --------------------------------------
		StringList versionSelectList = new StringList(6);
		// The same selectables are reused for the revision query below. Id, title, name and
		// checkin reason must stay in this list because each revision map is read by those keys.
		versionSelectList.add(DomainObject.SELECT_ID);
		versionSelectList.add("format.file.name");
		versionSelectList.add(CommonDocument.SELECT_TITLE);
		versionSelectList.add(DomainObject.SELECT_NAME);
		versionSelectList.add(CommonDocument.SELECT_CHECKIN_REASON);

		// Get files from instance --------------------------------------------
		MapList versionList = obj.getRelatedObjects(context,
				CommonDocument.RELATIONSHIP_ACTIVE_VERSION,
				CommonDocument.TYPE_DOCUMENTS, versionSelectList,
				null, false, true, (short) 1, null, null, null, null, null);
		Iterator versionItr = versionList.iterator();
		// Opened before the loop, so an object with no active versions still yields an empty
		// revision element carrying the given attributes.
		handler.startElement(null, "revision", "revision", atts);

		while (versionItr.hasNext()) {
			Map fileActiveVersionMap = (Map) versionItr.next();
			String versionId = (String) fileActiveVersionMap
					.get(DomainObject.SELECT_ID);
			DomainObject versionObj = new DomainObject(versionId);
			// Lists every revision of this active version with the same selectables, in the
			// library's revision order.
			MapList revisionsList = versionObj.getRevisionsInfo(context,
					versionSelectList, new StringList(0));

			String verName;
			String oldFile = null;

			for (int j = 0; j < revisionsList.size(); j++) {
				Map fileVersionMap = (Map) revisionsList.get(j);
				verName = (String) fileVersionMap.get("name");

				// A file element opens on the first revision and again whenever a revision's name
				// differs from the one before it. Consecutive revisions with the same name are
				// grouped under one file element.
				if (!Objects.equals(verName, oldFile)) {
					oldFile = verName;
					atts = new AttributesImpl();
					atts.addAttribute(null, null, "name", null,
							(String) fileVersionMap
							.get(CommonDocument.SELECT_TITLE));
					handler.startElement(null, "file", "file", atts);
				}
				atts = new AttributesImpl();
				atts.addAttribute(null, null, "id", null, fileVersionMap.get(
						"id").toString());
				// The version "name" is the 1-based position in the revision list, not a stored
				// name; j = 0 gives "1".
				atts.addAttribute(null, null, "name", null,
						String.valueOf(j + 1));
				atts
				.addAttribute(null, null, "title", null, (String) fileVersionMap
						.get(CommonDocument.SELECT_TITLE));
				atts.addAttribute(null, null, "checkinreason", null,
						fileVersionMap.get(CommonDocument.SELECT_CHECKIN_REASON)
						.toString());
				handler.startElement(null, "version", "version", atts);
				handler.endElement(null, "version", "version");
			}
			handler.endElement(null, "file", "file");
		}
		handler.endElement(null, "revision", "revision");
	}

	
	/**
	 * This function revises an object and returns the newly revised object.
	 * 
	 * @param context
	 *            context
	 * @param objId
	 *            id of the object to revise
	 * @param copyFiles
	 *            flag that indicates if files from previous revision should be
	 *            copied.
	 * @return the newly revised object
	 * @throws Exception
	 *             Exception if revise fails.
	 */
	public BusinessObject reviseObject(Context context, String objId, Boolean copyFiles) throws Exception {
		return reviseObject(context, objId, copyFiles, "");
	}
	
	/**
	 * This function revises an object and returns the newly revised object.
	 * 
	 * @param context
	 *            context
	 * @param objId
	 *            id of the object to revise
	 * @param copyFiles
	 *            flag that indicates if files from previous revision should be
	 *            copied.
	 * @param revision
	 *            Customize the next revision value, or empty for the default one
	 * @return the newly revised object
	 * @throws Exception
	 *             Exception if revise fails.
	 */
	public BusinessObject reviseObject(Context context, String objId, Boolean copyFiles, String revision) throws Exception {
		
		// Unboxing copyFiles throws NullPointerException when it is null, before any revise
		// happens.
		debugMessage(context, "reviseObject", objId, Boolean.toString(copyFiles.booleanValue()));
		BusinessObject rev = null;
		
    	try {
    		// Here revision must not be null. An empty revision lets the library pick the next
    		// one. A custom revision ignores copyFiles, since only the id and revision are passed.
    		if (revision.isEmpty()) {
    			rev = RequirementsCommon.revise(context, objId, copyFiles.booleanValue());
    		} else {
    			rev = RequirementsCommon.revise(context, new BusinessObject(objId), revision, null);
    		}
    		// The new revision is returned open. Closing it is left to the caller, and no
    		// transaction is started here.
    		rev.open(context);
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("reviseObject:").append(e.getMessage()).toString());
		}
    	
		return rev;
	}

	/**
	 * This function returns the related Objects of a given object.
	 * 
	 * @param context
	 *            context
	 * @param fromOid
	 *            Object Id
	 * @param relType
	 *            relationship Name
	 * @param fromTo
	 *            from or to side (from, to)
	 * @param destType
	 *            type of the related objects to return or empty to query all
	 *            related Objects
	 * @return related Objects
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private EnoviaObject[] getRelatedObjects(Context context,
			String fromOid,
			String relType,
			String fromTo,
			String destType) throws Exception {
		
		debugMessage(context, "getRelatedObjects", fromOid, relType, fromTo, destType);
		// The rank of each item is dropped; the output keeps the list's order.
		List<Item<Map<String,String>>> list = basicGetRelatedObjects(context, fromOid, relType, fromTo, destType);
		
		EnoviaObject[] relatedObjects = new EnoviaObject[list.size()];
		
		int i=0;
		for(Item<Map<String,String>> item: list) {
			relatedObjects[i++] = new EnoviaObject(item.object);
		}

		return relatedObjects;
	}
	
	/**
	 * This function returns the revisions of a given object.
	 * 
	 * @param context
	 *            context
	 * @param objectId
	 *            Object Id
	 * @return EnoviaObject[] REvision instances of the given object
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private EnoviaObject[] getRevisionObjects(Context context, String objectId) throws Exception {
		
		debugMessage(context, "getRevisionObjects", objectId);
		
		EnoviaObject[] revisionObjects = null;
		DomainObject bo = null;
		
		try {

			context.start(true);
			bo = new DomainObject(objectId);
			bo.open(context);

			// The result array follows the order of this revision list.
			BusinessObjectList bolst = bo.getRevisions(context);

			revisionObjects = new EnoviaObject[bolst.size()];

			for (int i = 0; i < bolst.size(); i++) {
				BusinessObject revObj = (BusinessObject) bolst.getElement(i);

				revisionObjects[i] = new EnoviaObject(basicGetAttributeMap(context, new DomainObject(revObj)));
			}

			// Returning inside try still runs the finally block, so the object is closed and the
			// transaction committed before the caller gets the array.
			return revisionObjects;

		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "getRevisionObjects:" + e.getMessage());
		} finally {
			if (bo != null) bo.closeObject(context, bo.isOpen());
			commitContext(context);
		}
	}
	
	/**
	 * This function returns a list of Files of a given object.
	 * 
	 * @param context
	 *            context
	 * @param objectId
	 *            Object Id
	 * @return String[] Report file FileNames
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private String[] listDocumentFiles(Context context, String objectId) throws Exception {
		
		debugMessage(context, "listDocumentFiles", objectId);

		DomainObject obj = null;

		try {

			obj = new DomainObject(objectId);
			MapList ml = obj.getAllFiles(context);
			StringList filesList = new StringList();

			for (Object object: ml) {
				Map<?,?> m = (Map<?,?>) object;

				// Reads the numbered keys "1" up to size-1. A map with 3 entries yields the values
				// under "1" and "2"; any other keys are never read.
				for (int i = 1; i < m.size(); i++) {
					String fName = (String) m.get(String.valueOf(i));
					filesList.add(fName);
				}
			}

			String[] files = new String[filesList.size()];

			for (int i = 0; i < filesList.size(); i++) {
				files[i] = (String) filesList.get(i);
			}

			return files;
		} catch (FrameworkException e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFiles:" + e.getMessage());
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFiles:" + e.getMessage());
		} finally {
			if (obj != null) obj.closeObject(context, obj.isOpen());
		}
	}
	
	/**
	 * This function returns a list of Files of a given object.
	 * 
	 * @param context
	 *            context
	 * @param obj
	 *            Object, or null to open it from objectId
	 * @param objectId
	 *            Object Id
	 * @param formats
	 *            File formats to list
	 * @return String[] Report file FileNames
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	private String[] listDocumentFilesForFormats(
			Context context,
			DomainObject obj,
			String objectId,
			String[] formats) throws Exception {
		
		debugMessage(context, "listDocumentFilesForFormats", obj != null ? obj.getId(context):objectId, Arrays.toString(formats));

		String files[] = null;
		boolean closeObj = false;

		try {

			// Only an object created here is closed in finally; one passed in by the caller is
			// left as it was.
			if (obj == null) {
				obj = new DomainObject(objectId);
				closeObj= true;
			}

			FileList fl = new FileList();
			
			// Names from all formats are concatenated in format order, and duplicates are kept. An
			// empty formats array gives an empty result.
			for (String format: formats) {
				fl.addAll(obj.getFiles(context, format));
			}

			files = new String[fl.size()];

			for (int i = 0; i < fl.size(); i++) {
				matrix.db.File f = (matrix.db.File) fl.get(i);
				files[i] = f.getName();
			}

			return files;

		} catch (FrameworkException e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFilesForFormats:" + e.getMessage());
		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "listDocumentFilesForFormats:" + e.getMessage());
		} finally {
			if (closeObj) obj.closeObject(context, obj.isOpen());
		}

	}
	
	/**
	 * This function deletes a file from Document on Enovia.
	 * 
	 * @param context
	 *            context
	 * @param objectId
	 *            Object Id
	 * @param fileName
	 *            File name to delete
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	public void deleteDocumentFile(Context context, String objectId, String fileName) throws Exception {
		
		debugMessage(context, "deleteDocumentFile", objectId, fileName);

		Document doc = null;
		boolean relock = false;

		try {

			doc = new Document(objectId);

			// Check if the document is locked
			doc.open(context);

			// The document is unlocked so its files can be deleted, and relocked afterwards to
			// restore its prior lock state.
			if (doc.isLocked(context)) {
				relock = true;
				doc.unlock(context);
			}

			// Delete the File
			doc.deleteVersion(context, fileName, true);

			if (relock) {
				doc.lock(context);
			}

		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFile:" + e.getMessage());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFile:" + e.getMessage());
		} finally {
			if (doc != null) doc.closeObject(context, doc.isOpen());
		}
	}
	
	/**
	 * This function deletes a list of file on Enovia.
	 * 
	 * @param context
	 *            context
	 * @param objectId
	 *            Object Id
	 * @param fileNames
	 *            list of file name to delete
	 * @param format
	 *            file format to delete
	 * @throws Exception
	 *             Exception default Java Exception
	 */
	public void deleteDocumentFiles(Context context, String objectId,
			String[] fileNames, String format) throws Exception {
		
		debugMessage(context, "deleteDocumentFiles", objectId, Arrays.toString(fileNames), format);
		Document doc = null;
		boolean relock = false;
		
		try {

			doc = new Document(objectId);

			// Check if document is locked
			doc.open(context);

			if (doc.isLocked(context)) {
				relock = true;
				doc.unlock(context);
			}

			for (String fileName : fileNames) {
				// Delete the File
				doc.deleteVersion(context, fileName, true);
			}

			// A null or empty format skips this step. Otherwise every file of that format is
			// deleted after the named files.
			if ((format != null) && !"".equals(format)) {
				FileList fl = doc.getFiles(context, format);

				for (int i = 0; i < fl.size(); i++) {
					doc.deleteVersion(context, ((matrix.db.File) fl.get(i)).getName(), true);
				}
			}

			if (relock) {
				doc.lock(context);
			}

		} catch (MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFiles:" + e.getMessage());
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteDocumentFiles:" + e.getMessage());
		} finally {
			if (doc != null) doc.closeObject(context, doc.isOpen());
		}
	}

}
