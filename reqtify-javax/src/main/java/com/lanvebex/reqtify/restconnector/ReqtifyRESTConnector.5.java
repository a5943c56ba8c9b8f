/*
 * Serves ENOVIA object data through a REST service by walking outgoing relationships recursively
 * to collect related objects, such as product configurations, and by writing an object tree to an
 * XML file in a temporary workspace that is then checked into a per-user document. createXmlTree
 * drives the export in this order: it builds the conversion options, optionally loads a
 * ReqtifyData.xml file from a data document into properties, streams the tree through a SAX
 * transformer handler, and passes the finished file to createDocument before the workspace is
 * deleted. Helper methods compute insertion sequence orders, default revisions, default policies
 * and object names that are not yet taken. Default revisions and policies are cached in static
 * maps that every instance shares.
 */
package com.lanvebex.reqtify.restconnector;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.effectivity.EffectivityFramework;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.FileDataSource;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import matrix.db.BusinessObject;
import matrix.db.BusinessType;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.Policy;
import matrix.db.PolicyList;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.xml.sax.helpers.AttributesImpl;

@ClassBased
public class ReqtifyRESTConnector extends RestService {

	/**
	 * Connector error whose toString prefixes the message with "ERROR: ", so a message
	 * "createDocument:x" prints as "ERROR: createDocument:x".
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String message) {
			super(message);
		}
		/**
		 * Only the message is kept and the given exception is not set as the cause. Its stack
		 * trace is printed here unless it is already one of these wrapped errors, so each nested
		 * wrap prints the original trace only once.
		 */
		public ReqtifyReqCentralConnectorException(Exception e, String message) {
			super(message);
			if(!(e instanceof ReqtifyReqCentralConnectorException)) {
				e.printStackTrace();
			}
		}
		
		@Override
		public String toString() {
			return (new StringBuilder("ERROR: ").append(super.getMessage())).toString();
		}
	}
	
	/**
	 * Selects only the object id, for queries that need nothing else.
	 */
	public final static StringList ID_OBJECT_SELECTS= new StringList(DomainConstants.SELECT_ID);
	/**
	 * Maps a policy name, or a type name when no policy was given, to the first revision of that
	 * policy's sequence. It is filled by getDefaultRevision and lives for the whole class.
	 */
	public static HashMap<String, String> policySequence = new HashMap<String, String>();
	/**
	 * Maps a type name to its default policy name. It is filled by getPolicyWithType.
	 */
	public static HashMap<String, String> defaultPolicyForType = new HashMap<String, String>();

	/**
	 * Depth-first walk that follows each named relationship from the from side and records the
	 * first visit of every object id in analyzedObjectLst, which prevents cycles and repeat
	 * visits. attributeNamesLst must select id and type, because both are read from each returned
	 * map. A null filteredTypes keeps every type in results, keyed by id.
	 */
	public void getAllRelatedObjects(Context context, String objId, StringList childRelationshipNamesLst, StringList attributeNamesLst, StringList filteredTypes,
			StringList analyzedObjectLst, Map<String, Map<String,String>> results) throws Exception {
		DomainObject obj = new DomainObject(objId);
		obj.open(context);

		StringList relObjectSelects = new StringList();
		relObjectSelects.add("id[connection]");

		for(Object crn:childRelationshipNamesLst) {
			MapList objMapsList = obj.getRelatedObjects(context,
					(String)crn, //String relPattern,
					"*", //String objPattern,
					attributeNamesLst, //StringList objectSelects,
					relObjectSelects, //StringList relationshipSelects,
					false, //boolean getTo,
					true, //boolean getFrom,
					(short) 0, //short recurseToLevel,
					"", // String objectWhere,
					"", // String relationshipWhere,
					0); // Inf size.
			// A child reached through one relationship is expanded only through the other
			// relationships. With [A,B], a child reached by A continues only through B, and its
			// children reached by B continue through none, so no path uses the same relationship
			// name twice.
			StringList childRelationshipNamesRemaining = new StringList(childRelationshipNamesLst);
			childRelationshipNamesRemaining.remove(crn);
			for (Object objChildren:objMapsList) {
				Map<String, String> objChildrenMap = ((Map<String, String>) objChildren);
				// An object is marked as analyzed and expanded even when its type is filtered out.
				// If a shorter path reaches it first, later paths do not expand it again.
				if (!analyzedObjectLst.contains(objChildrenMap.get(DomainConstants.SELECT_ID))) {
					analyzedObjectLst.add(objChildrenMap.get(DomainConstants.SELECT_ID));
					if (filteredTypes==null || filteredTypes.contains(objChildrenMap.get(DomainConstants.SELECT_TYPE))) {
						results.put(objChildrenMap.get(DomainConstants.SELECT_ID),objChildrenMap);
					}
					getAllRelatedObjects(context, objChildrenMap.get(DomainConstants.SELECT_ID), childRelationshipNamesRemaining, attributeNamesLst, filteredTypes, analyzedObjectLst, results);
				}
			}
		}
		if (obj!=null) {
			obj.closeObject(context, obj.isOpen());
		}
	}

	public EnoviaObject[] getProductConfigurations(Context context, String objectId, String[] childRelationshipNames) throws Exception{
		debugMessage(context, "getProductConfigurations", objectId , Arrays.toString(childRelationshipNames));
		EnoviaObject[] res=null;
		try {
			// The id and type selects are required by getAllRelatedObjects. The marketing name
			// becomes the title.
			StringList attributeNamesLst = new StringList(new String[] {DomainConstants.SELECT_ID,DomainConstants.SELECT_NAME,DomainConstants.SELECT_TYPE,"attribute[Marketing Name]"});
			StringList childRelationshipNamesLst = new StringList(childRelationshipNames);
			Map<String, Map<String,String>> results = new HashMap<String, Map<String,String>>();
			StringList analyzedObjectLst = new StringList();
			// Keeps only objects of type "Product Configuration". Other objects are still
			// traversed to reach deeper ones.
			StringList filteredTypes = new StringList();
			filteredTypes.add("Product Configuration");
			getAllRelatedObjects(context, objectId, childRelationshipNamesLst, attributeNamesLst, filteredTypes, analyzedObjectLst, results);
			res = new EnoviaObject[results.size()];
			int i =0;
			// The array order follows the HashMap iteration order, not the traversal order.
			for (Map<String,String> objAttMap:results.values()) {
				EnoviaObject enoObj = new EnoviaObject(objAttMap);
				enoObj.title = objAttMap.get("attribute[Marketing Name]");
				res[i++] = enoObj;
			}
			return res;
		}
		catch(Exception e) {
			// Any failure is rethrown with the prefix "getProductConfigurations:" added to its
			// message.
			throw new ReqtifyReqCentralConnectorException(e,new StringBuilder("getProductConfigurations:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Returns the "compiledBinary" entry that the effectivity framework computes for the
	 * configuration filter object, or null when the map has no such key.
	 */
	private String getConfCompiledForm(Context context, String confId) throws Exception {
		EffectivityFramework eff = new EffectivityFramework();
		Map<String, String> effMap = eff.getFilterCompiledBinary(context,confId);
		return effMap.get("compiledBinary");
	}
	
	/**
	 * Create the xml tree of the objects related to the root object and store it in a document
	 * 
	 * @param context
	 *            the ENOVIA <code>Context</code> object
	 * @param rootId
	 *            the root object id
	 * @param childRelationshipNames
	 *            array of relationship names to navigate from object to its children
	 * @param fromRelationshipNames
	 *            array of relationship names to navigate from object to objects where it is from
	 * @param reverseChildRelationships
	 *            which relationships are in the opposite direction
	 * @param attributeNames 
	 * 			  name of the attributes to export as xml attributes
	 * @param linkAttributeNames
	 *            array of relationship attributes name to export in xml link
	 * @param reqtifyDataDoc
	 *            the ReqtifyData document object id
	 * @param options
	 *            export options
	 * @param configurationFilterId 
	 *            id of the configuration filter
	 * @param genericDocumentType
	 *            the document type to use to store the generated tree file
	 * @return array whose first element is the xml tree document object id, followed by the text formats
	 * @throws Exception
	 */
	private String[] createXmlTree(Context context, String rootId, String[] childRelationshipNames, String[] reverseChildRelationships, String[] attributeNames, String[] toRelationshipNames, String[] fromRelationshipNames, String[] linkAttributeNames, String reqtifyDataDoc, String[] options, String configurationFilterId, String genericDocumentType) throws Exception {

		debugMessage(context, "createXmlTree",
				rootId, 
				Arrays.toString(childRelationshipNames), 
				Arrays.toString(attributeNames), 
				Arrays.toString(toRelationshipNames), 
				Arrays.toString(fromRelationshipNames), 
				Arrays.toString(linkAttributeNames), 
				reqtifyDataDoc, 
				Arrays.toString(options), 
				configurationFilterId, 
				genericDocumentType);

		

		// The start instant is passed to the closing debug message.
		Instant debutConversion = Instant.now();
		DomainObject reqtifyDataDocument = null;
		// The workspace directory holds both tree.xml and any checked-out ReqtifyData.xml. It is
		// deleted in the finally block, after createDocument has checked the tree file in.
		String dir = new StringBuilder(String.valueOf(context.createWorkspace())).append(System.getProperty("file.separator")).toString();
		String fileBase = "tree.xml";
		File fileXml = new File(new StringBuilder(dir).append(fileBase).toString());
		FileOutputStream xmlStream = new FileOutputStream(fileXml);
		String idObj = null;

		// The properties stay empty unless ReqtifyData.xml is found, and they are passed to
		// writeObjectXml either way.
		Properties props = new Properties();
		String userName = context.getUser();
		Boolean retry = false;

		ConvertionOptions convertOptions = null;

		// An empty data document id makes the root object itself the source of ReqtifyData.xml.
		if (reqtifyDataDoc.isEmpty()) {
			reqtifyDataDoc = rootId;
		}
		try {

			convertOptions = new ConvertionOptions(context, options, reverseChildRelationships,childRelationshipNames, attributeNames, toRelationshipNames, fromRelationshipNames, linkAttributeNames);
			// A null or empty filter id leaves the compiled configuration form unset.
			if (configurationFilterId!=null && !configurationFilterId.isEmpty()) {
				convertOptions.setConfCompiledForm(getConfCompiledForm(context,configurationFilterId));
			}

			// On the first pass, retry is set from whether the context still runs as the original
			// user. A pass that starts with retry set clears it and pushes the context. The pushed
			// context is popped after the loop only when the current user differs from the
			// original one.
			if (!convertOptions.withoutReqtifyDataFileInfo) {
				do {
					try {
						// get the ReqtifyData file info, retried once with a pushed context
						if (retry) {
							retry = false;
							ContextUtil.pushContext(context);
						} else {
							retry = context.getUser().equals(userName);
						}

						reqtifyDataDocument = new DomainObject(reqtifyDataDoc);
						reqtifyDataDocument.open(context);
						if (reqtifyDataDocument.isOpen()) {
							StringList selectList = new StringList();
							selectList.add(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
							Map<?, ?> selectMap = (Map<?, ?>) reqtifyDataDocument.getInfo(context, selectList);
							StringList fileList = (StringList) selectMap.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
							AttributesImpl atts = new AttributesImpl();
							// The file is checked out in generic format only when the active
							// version holds a file named ReqtifyData.xml. It is loaded as XML
							// properties, and the document's id and name are added as attributes.
							if (fileList != null && fileList.contains("ReqtifyData.xml")) {
								FileList list = new FileList();
								list.add(new matrix.db.File("ReqtifyData.xml", "f"));
								reqtifyDataDocument.checkoutFiles(context, false, DomainConstants.FORMAT_GENERIC, list, dir);
								FileDataSource fds = new FileDataSource(new StringBuilder(dir).append("ReqtifyData.xml").toString());
								props.loadFromXML(fds.getInputStream());
								atts.addAttribute(null, null, "externalId", null, reqtifyDataDocument.getId(context));
								atts.addAttribute(null, null, "name", null, (String) reqtifyDataDocument.getInfo(context, DomainConstants.SELECT_NAME));

								completeAttributesWithLastExportData(atts, reqtifyDataDocument.getId(context),props);
							}
							reqtifyDataDocument.closeObject(context, reqtifyDataDocument.isOpen());
						}
					} catch (Exception e) {
						debugErrorMessage( context, new StringBuilder("get ReqtifyData.xml Exception with ").append(context.getUser()).append(" ").append(e.getMessage()).toString());

					}
				} while (retry);
				if (!context.getUser().equals(userName)) {
					ContextUtil.popContext(context);
				}
			}

			String encoding = "UTF-8";
			TransformerHandler handler = xmlGeneratorHandler(encoding);
			handler.setResult(new StreamResult(xmlStream));

			handler.startDocument();
			// writeObjectXml returns how many Object elements are still open, and the loop below
			// closes exactly that many.
			int level = writeObjectXml(context, handler, rootId,null, props,0, convertOptions);

			// close the still open Object elements, then the root
			for (int i = 1; i <= level; i++) {
				handler.endElement(null, "Object", "Object");
			}
			handler.endElement(null, "Root", "Root");
			handler.endDocument();
			// The stream is closed before check-in so the complete file is on disk when
			// createDocument reads it.
			xmlStream.close();
			idObj = createDocument(context, fileBase, fileXml,genericDocumentType);
		} catch (Exception e) {
			// A failure from createDocument is already a wrapped error, so its trace is not
			// printed again and the message becomes "createXmlTree:createDocument:...".
			debugErrorMessage(context, new StringBuilder("createXmlTree:").append(e.getMessage()).toString());
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("createXmlTree:").append(e.getMessage()).toString());
		} finally {
			context.deleteWorkspace();
		}
		

		
		// convertOptions is non-null here, because a failure to build it rethrows above. With two
		// text formats the result has three entries: the tree document id, then the formats in set
		// order.
		Set<String> textFormats = convertOptions.getTextFormat();
		String[] res = new String[textFormats.size()+1];
		int i = 0;
		res[i++] = idObj;
		for (String format : textFormats) {
			res[i++] = format;
		}
		
		debugMessage(context, "createXmlTree", debutConversion,rootId);
		return res;
	}
	
	/**
	 * Create or update the user's Reqtify document and check the given file into it
	 * @return the document object id
	 * @throws Exception
	 */
	public String createDocument(Context context, String fileBase, File fileLocal, String genericDocumentType) throws Exception {
		debugMessage(context, "createDocument", fileBase, fileLocal.getAbsolutePath(), genericDocumentType);

		String user = context.getUser();
		// There is one document per user, named for example "Reqtify_u1" for user u1.
		String objName = new StringBuilder("Reqtify_").append(user).toString();
		String idObj = null;
		CommonDocument objDoc = null;
		Map mapEXCLocation = null;
		boolean pushed = false;
		
		try {
			setGenericDocumentType(user, genericDocumentType);

			// Without an EXCLocation person property, the work runs under a pushed context. The
			// finally block pops only what was pushed.
			mapEXCLocation = (Map)PersonUtil.getPersonProperty(context, "EXCLocation");
			if (mapEXCLocation == null) {
				ContextUtil.pushContext(context);
				pushed = true;
			}

			// Looks up the user's document by type and exact name, excluding objects whose policy
			// is "Version". When several match, only the first is used.
			MapList maps = DomainObject.findObjects(context, getGenericDocumentType(user), objName, "*", "*","*","(policy != \"Version\")",true,ID_OBJECT_SELECTS);

			if (maps.isEmpty()) {
				// If no document exists yet, a new object is created with the per-user name and
				// wrapped as a CommonDocument.
				DomainObject bo = (DomainObject) DomainObject.newInstance(context);
				bo.createObject(context, getGenericDocumentType(user), objName, null, null, null);
				objDoc = new CommonDocument(bo);
				idObj = objDoc.getId(context);
			} else {
				Map<String,String> map = (Map<String,String>) maps.get(0);
				idObj = map.get(DomainConstants.SELECT_ID);
				objDoc = new CommonDocument(idObj);
			}

			objDoc.open(context);
			// create a new version with possible a new file name
			StringList selectList = new StringList(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
			Map<?, ?> selectMap = (Map<?, ?>) objDoc.getInfo(context, selectList);
			StringList fileList = (StringList) selectMap.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
			// A new version is created only when the active version has no file with this name.
			// Otherwise the check-in below goes into the existing version.
			if (fileList == null || !fileList.contains(fileBase)) {
				objDoc.createVersion(context, "Reqtify", fileBase, null);
			}

			// checkin the local file in generic format
			FileList fList = new FileList(1);
			fList.add(new matrix.db.File(fileLocal.getAbsolutePath(), DomainConstants.FORMAT_GENERIC));
			objDoc.checkinFromServer(context, true, false, DomainConstants.FORMAT_GENERIC, "", fList);

			objDoc.close(context);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e,new StringBuilder("createDocument:").append(e.getMessage()).toString());
		} finally {
			// The context is committed on both success and failure, and the context is popped
			// afterwards only if this method pushed it.
			this.commitContext(context);
			if (pushed) {
				ContextUtil.popContext(context);
			} 
		}
		return idObj;
	}
	
	/**
	 * Computes a sequence order for a new child of parentObject placed after previousId. It reads
	 * the direct children from the from side, sorted by relationship name, then TreeOrder, then
	 * sequence order. An empty TreeOrder counts as 0, and 1 is returned when there are no children
	 * or when previousId is not among them.
	 */
	private double getSo(Context context, DomainObject parentObject, String previousId, String relationshipType)
			throws MatrixException {
		double newSo = 1;
		StringList relObjectSelects = new StringList();
		relObjectSelects.add("id[connection]");
		relObjectSelects.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
		relObjectSelects.add("attribute[TreeOrder]");
		MapList objMapsList = parentObject.getRelatedObjects(context, relationshipType, // String relPattern,
				"*" , // String objPattern,
				ID_OBJECT_SELECTS, // StringList objectSelects,
				relObjectSelects, // StringList relationshipSelects,
				false, // boolean getTo,
				true, // boolean getFrom,
				(short) 1, // short recurseToLevel,
				"", // String objectWhere,
				"", // String relationshipWhere,
				0);

		if (objMapsList.size() > 1) {
			objMapsList.sortStructure(context, "relationship,attribute[TreeOrder]," + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER, ",", "string,real,real", ",");
		}
		// With no previous object, the new child goes before the first one: a first TreeOrder of 4
		// gives 2, and an empty value keeps 1.
		if ((previousId==null || previousId.isEmpty()) && objMapsList.size()>=1) {
			Object relMapObj = objMapsList.get(0);
			Map<String,String> relMap = (Map<String,String>) relMapObj;
			newSo = "".equals(relMap.get("attribute[TreeOrder]")) ? newSo : Double.valueOf(relMap.get("attribute[TreeOrder]"))/2;
		}
		else {
			for (int i=0;i<objMapsList.size();i++) {
				Object relMapObj = objMapsList.get(i);
				Map<String,String> relMap = (Map<String,String>) relMapObj;
				String objId = relMap.get("id");
				if (objId.equals(previousId)) {
					String treeOrderPrevious = relMap.get("attribute[TreeOrder]");
					double soPrevious = "".equals(treeOrderPrevious) ? 0 : Double.valueOf(treeOrderPrevious);
					// A previous object with a following sibling gives the midpoint, so 2 and 3
					// give 2.5. A last previous object gives its value plus 1, so 5 gives 6.
					if (i+1<objMapsList.size()) {
						String treeOrderNext = (String)((Map<String,String>)objMapsList.get(i+1)).get("attribute[TreeOrder]");
						double soNext = "".equals(treeOrderNext) ? 0 : Double.valueOf(treeOrderNext);
						newSo = (soPrevious + soNext)/2;
						break;
					}
					else {
						newSo = soPrevious + newSo;
						break;
					}
				}
			}
		}
		return newSo;
	}

	/**
	 * A type name stands in for a missing policy, both as the cache key and as the policy name to
	 * look for.
	 */
	private String getDefaultRevision(Context context, String type, String policy) throws Exception {
		// the cache is keyed by policy name, the type name standing for a missing policy
		String rev = policySequence.get((policy==null)?type:policy);
		if(rev != null) {
			return rev;
		}
		BusinessType bt = new BusinessType(type, context.getVault());
		
		PolicyList pl = bt.getPolicies(context);
		if(policy == null) policy = type;
		for(int i = 0; i < pl.size(); i++) {
			Policy p = (Policy)pl.elementAt(i);
			if(p.getName().equals(policy)) {
				// Takes the first revision of the major sequence when the policy has one, and
				// otherwise the first revision of the minor sequence.
				if(p.hasMajorSequence(context)) {
					rev = p.getFirstInMajorSequence(context);
				}
				else {
					rev = p.getFirstInMinorSequence(context);
				}
				policySequence.put(policy, rev);
				return rev;
			}
		}
		// Returns null when the type has no policy with that name. Null is not cached, so the next
		// call looks the policies up again.
		return null;
	}

	/**
	 * A non-empty policy is returned unchanged. Otherwise it picks the type's policy whose name
	 * equals the type name ignoring case, else the first policy, and caches the result per type.
	 * For example, type "T" with policies "A" and "t" gives "t", while policies "A" and "B" give
	 * "A".
	 */
	private String getPolicyWithType(Context context, String type, String policy) throws Exception {
		if(policy == null || policy.isEmpty()) {
			policy = defaultPolicyForType.get(type);
			if(policy == null) {
				BusinessTypeList btlst = BusinessType.getBusinessTypes(context);
				BusinessType aBusinessType = btlst.find(type);
				PolicyList pl = aBusinessType.getPolicies(context);
				Policy p = null;
				for(int i = 0; i < pl.size(); i++) {
					p = (Policy)pl.elementAt(i);
					if(p.getName().equalsIgnoreCase(type)) {
						policy = p.getName();
						break;
					}
				}
				if(policy==null) {
					p = (Policy)pl.firstElement();
				}
				defaultPolicyForType.put(type, p.getName());

				policy = p.getName();
			}
		}
		return policy;
	}
	/**
	 * Returns a name that is not yet in use for the type and default revision. The name is first
	 * cut to 128 bytes in the platform default encoding. Then newNameFormat is applied with {0} as
	 * the base and {1} as the counter, so "{0}_{1}" with "Req" tries "Req", "Req_1", "Req_2", and
	 * so on. The loop ends only when a free name is found.
	 */
	private String checkAndGetObjectName(Context context, String type, String policy, String name, String newNameFormat) throws Exception {
		String n = name;
		byte[] b1 = n.getBytes();
		byte[] b2 = null;
		if (b1.length > 128) {
			b2 = new byte[128];
			for (int i=0;i<128;i++) {
				b2[i]=b1[i];
			}
			name = new String(b2);
			n = name;
		}
		String rev = getDefaultRevision(context, type, policy);
		int in = 1;
		while (true) {
			BusinessObject bo = null;
			bo = new BusinessObject(type, n.trim(), rev, null);           
			// Existence is checked against the trimmed name.
			if(bo.exists(context)==false) {
				return n;
			}
			// MessageFormat formats the counter with the locale's digit grouping, so a counter of
			// 1000 may appear as "1,000".
			n = MessageFormat.format(newNameFormat,name,in);
			b1 = n.getBytes();
			int nameLength = b1.length;
			// The cut keeps the leading bytes of the formatted name, and that shortened base
			// replaces name for every later counter.
			if (nameLength > 128) {
				// shorten the base name by the overflow so the formatted name fits
				b2 = new byte[Math.max(0, 128-(nameLength-128))];
				for (int i=0;i<128-(nameLength-128);i++) {
					b2[i]=b1[i];
				}
				name = new String(b2);
				n = MessageFormat.format(newNameFormat,name,in);
			}
			in++;
		}
	}
	/**
	 * Create or reuse an object
	 * @return The found/new DomainObject
	 * @throws Exception
	 */
	public DomainObject getOrCreateObject(Context context, String type, String name, String relationshipType, String parentId, String previousId, Boolean isFrom, String newNameFormat, String policy) throws Exception {
		return getOrCreateObject(context, type, name, relationshipType, parentId, previousId, isFrom, newNameFormat, policy,"");
	}

}
