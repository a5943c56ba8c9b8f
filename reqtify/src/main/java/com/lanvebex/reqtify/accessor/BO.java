package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Constants;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.lanvebex.reqtify.utils.I18nUtils;
import com.lanvebex.reqtify.utils.IdUtils;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Business object helper class for the Reqtify connector.
 */
public class BO 
{
	/** User's context */
	private Context context;

	public BO(Context context)
	{
		this.context = context;
	}
	
	/**
	 * A value object class, a pair of related objects associated to a relationshipID, with a position
	 *
	 * Related objects returned by getRelatedObjects are sorted on sequence order.
	 *
	 */
	class Item<T> implements Comparable<Item<T>>
	{
		/** Related object */
		public T object;
		/** Sequence order */
		public int rank;
		/** Relationship ID that links the object */
		public String relationId;
		
		public Item(T object, int position, String relationId)
		{
			this.object = object;
			this.rank = position;
			this.relationId = relationId;
		}
		
		public int compareTo(Item<T> o)
		{
			// sort list relating on Sequence Order
			return this.rank-o.rank;
		}
	}

	/**
	 * Returns the attribute value for the specified object
	 * @param objectId
	 * @param attributeName
	 * @return a list of value
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public List<String> getAttributeValue(String objectId, String attributeName)
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"getAttributeValue",objectId,attributeName);
		try
		{
			ConnectorUtils.startContext(context);
			// Only the requested attribute's list is returned; the "id" entry that attributeValue
			// also adds is dropped.
			return attributeValue(objectId, Collections.singletonList(attributeName)).get(attributeName);
		}
		catch(ReqtifyReqCentralConnectorException ex)
		{
			throw ex;
		}
		finally
		{
			ConnectorUtils.commitContext(context);
		}
	}

	/**
	 * Returns the attribute values for the specified objects
	 * @param objectId object ids
	 * @param attributeName attribute names
	 * @return a list of attribute maps, one per object
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public List<Map<String, List<String>>> getAttributesValues(String[] objectId, String[] attributeName)
    throws ReqtifyReqCentralConnectorException
    {
        Debug.debugMessage(context,"getAttributeValue",objectId);
        List<String> attributeNames = new ArrayList<String>();
        try
        {
            for (String attribute : attributeName)
            {
                attributeNames.add(attribute);
            }

            List<Map<String, List<String>>> attributeValues = new ArrayList<Map<String, List<String>>>();
            ConnectorUtils.startContext(context);
            for (String id : objectId)
            {
                // One map per id, in the same order as the given ids; the first failing id aborts
                // the whole call.
                attributeValues.add(attributeValue(id, attributeNames));
            }
            return attributeValues;
        }
        catch(ReqtifyReqCentralConnectorException ex)
        {
            throw ex;
        }
        finally
        {
            ConnectorUtils.commitContext(context);
        }
    }

	private Map<String, List<String>> attributeValue(String objectId, List<String> attributeNames)
	throws ReqtifyReqCentralConnectorException
	{
		Map<String, List<String>> attributeValues = new HashMap<String,List<String>>();
		DomainObject object = null;
		try
		{
			object = new DomainObject(objectId);
			object.open(context);
			// the object id is always included
			attributeValues.put("id", Collections.singletonList(objectId));
			
			for(String nomAtt : attributeNames)
			{
				List<String> lst = new ArrayList<String>();
				
				// Names are matched without regard to case for the built-in properties, but the
				// result key keeps the caller's original spelling.
				switch(nomAtt.toLowerCase(Locale.ENGLISH))
				{
					case "name" : lst.add(object.getName()); break;
					case "description" : lst.add(object.getDescription(context)); break;
					case "owner" : lst.add(object.getOwner(context).getName()); break;
					case "modified" : lst.add(object.getModified(context)); break;
					case "revision" : lst.add(object.getRevision()); break;
					case "revisions":
						StringList infoList = object.getInfoList(context, "revisions");
						for(int aa = 0; aa < infoList.size(); aa+=1)
							lst.add(infoList.get(aa));
						break;
					case "state" : lst.add(object.getInfo(context, "current")); break;
					case "islocked" : lst.add(String.valueOf(object.isLocked(context))); break;
					case "locker" : lst.add(object.getLocker(context).getName()); break;
					case "icon" : lst.add(ConnectorUtils.getImageNameOfType(context, object.getBusinessType(context))); break;
					case "type" : lst.add(object.getBusinessType(context).getName()); break;
					case "cestamp" : lst.add(object.getInfo(context, "cestamp")); break;
					case "physicalid" : lst.add(object.getPhysicalId(context)); break;
					default : 
						// Any other name is read from the attribute map; an unknown attribute
						// yields a list holding one null.
						lst.add((String) object.getAttributeMap(context).get(nomAtt));
						break;
				}

				// A name requested twice is looked up twice, and the later value replaces the
				// earlier one.
				attributeValues.put(nomAtt, lst);
			}
			
		}
		catch (Exception e) 
		{
			// Every failure, including unchecked ones, is wrapped so callers see a single
			// exception type.
			throw new ReqtifyReqCentralConnectorException(e,"getAttributeValue:"+e.getMessage());
		}
		finally
		{
			if (object != null)
			{
				object.closeObject(context, object.isOpen());
			}
		}
		return attributeValues;
	}
	
	/**
	 * Returns the last revisions of the objects matching the given name and condition
	 * @param type business type
	 * @param name Name
	 * @param wherecondition where condition
	 * @param selects object selects
	 * @return an array of business object
	 * @throws ReqtifyReqCentralConnectorException
	 */
	private EnoviaObject[] getEnoviaObjectInstancesWithCondition(String type, String name, String wherecondition, String[] selects)
	throws ReqtifyReqCentralConnectorException, FrameworkException
	{
		Debug.debugMessage(context,"getEnoviaObjectInstancesWithCondition",type,name,wherecondition);

		FindObjectsParameters param = new FindObjectsParameters(type,name,wherecondition,null,selects);

		MapList listObj = DomainObject.findObjects(	context,
											type,
											param.getName(),
											"*",
											"*",
											"*",							// Owner,
											param.getCondition() + " && revision==last",
											true,
											param.getObjectSelect());
		
		return EnoviaObject.createInstances(context, listObj);

	}
	
	/**
	 * Returns the last revisions of the objects whose attribute has the given value, sorted by name and revision
	 * @param type The parameter type
	 * @param attribute The attribute to comapare with
	 * @param val The value of the attribute
	 * @return an array of business object
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public EnoviaObject[] getEnoviaObjectInstances(String type,String attribute,String val)
	throws ReqtifyReqCentralConnectorException, FrameworkException
	{
		Debug.debugMessage(context,"getEnoviaObjectInstances",type,attribute,val);
		
		// Only the last revision is kept and the "Version" policy is excluded; the attribute
		// filter is then applied in memory, since it is not part of the query.
		String whereExpression = "(policy != \"Version\") && revision==last";
		String attributeSelect = "attribute[" + attribute + "]";
		String expectedValue = String.valueOf(val);
		
		StringList selects = new StringList();
		selects.add("id");
		selects.add("name");
		selects.add("revision");
		selects.add(attributeSelect);
				
		MapList foundObj = DomainObject.findObjects(	context,
													type,
													"*",
													"*",
													"*",
													"*",							// Owner,
													whereExpression,
													true,
													selects);
		
		// keep only the objects whose attribute has the given value
		MapList listObj = new MapList();
		Iterator foundIter = foundObj.iterator();
		while (foundIter.hasNext())
		{
			Map objMap = (Map) foundIter.next();
			// The attribute select is removed from the map before it is kept, so returned objects
			// carry only id, name and revision.
			Object attValue = objMap.remove(attributeSelect);
			// The value is compared with exact string equality, and a null argument is matched as
			// the text "null" because of String.valueOf.
			if (expectedValue.equals(attValue))
			{
				listObj.add(objMap);
			}
		}
		
		if(listObj.size() > 1)
		{
			// Name and revision are compared as strings, so revision "10" sorts before "9".
			listObj.sortStructure("name,revision", "ascending", "string,string");
		}
		
		return EnoviaObject.createInstances(context, listObj);
	}
	
	/**
	 * Returns the attributes of the given objects as "name==value" strings
	 * @param objectIDs object ids
	 * @param selecteur attribute names; when empty, all attributes with their translations are returned
	 * @return an array of "name==value" strings
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public String[] getObjectAttributes(String objectIDs[], String selecteur[])
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"getObjectAttributes",Arrays.toString(objectIDs), Arrays.toString(selecteur));

		List<String> liste = new ArrayList<String>();

		try
		{
			String language = null;
			ConnectorUtils.startReadContext(context);
			// The return value is ignored; the language is read from the session on the next line.
			ConnectorUtils.getContextLanguage(context);
			language = context.getSession().getLanguage();
			
			for (String object : objectIDs)
			{
				DomainObject domObject = DomainObject.newInstance(context, object);
				domObject.open(context);
				Map attMap = DomainObjectUtils.basicGetAttributeMap(context, domObject); 
				
				// An empty selector list lists every attribute paired with its translation in the
				// session language, not with its value.
				if (selecteur.length == 0)
				{
					Iterator iter = attMap.keySet().iterator();
					if(iter.hasNext()) 
					{
						while (iter.hasNext())
						{
							String key = (String)iter.next();
							liste.add(key + "==" + I18nUtils.getAttributeTranslation(key, language));
						}
					}
				}
				else
				{
					for (String select : selecteur)
					{
						// A missing attribute gives null, which appears in the output as
						// "name==null".
						String value = (String) attMap.get(select);
						liste.add(select + "==" + value);
					}
				}		
				
				// The object is closed only on success; an exception in the loop leaves it open.
				domObject.close(context);
			}
						
		}
		catch(Exception e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"getObjectAttributes:"+e.getMessage());
		}
		finally
		{		
			ConnectorUtils.commitContext(context);
		}
		
		return liste.toArray(new String[liste.size()]);
	}
	/**
	 * Returns the all the object on with their name including parameter
	 * @param type
	 * @param name
	 * @param wherecondition
	 * @return an array of business object 
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public EnoviaObject[] getInstancesWithCondition(String type, String name, String wherecondition, String[] selects)
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"getInstancesWithCondition",type,name);
		
		try
		{
			ConnectorUtils.startReadContext(context);
			return getEnoviaObjectInstancesWithCondition(type,name, wherecondition, selects);
		}
		catch(MatrixException e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"getInstancesWithCondition:"+e.getMessage());
		}
		finally
		{
			ConnectorUtils.commitContext(context);
		}
	}
	
	/**
	 * Returns the all the object on with their name
	 * @param type
	 * @param name
	 * @return an array of business object 
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public EnoviaObject[] getInstances(String type, String name)
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"getInstances",type,name);
		return getInstancesWithCondition(type, name, null, null);
	}
	
	/**
	 * Internal use only
	 * @param docHandler
	 * @param docObject
	 * @throws Exception
	 */
	protected void instancesAndFiles(TransformerHandler docHandler, DomainObject docObject, AttributesImpl atts)
	throws Exception
	{
		StringList objectSelects = new StringList();
		objectSelects.add(DomainConstants.SELECT_ID);
		objectSelects.add("format.file.name");
		objectSelects.add(CommonDocument.SELECT_TITLE);
		objectSelects.add(DomainConstants.SELECT_NAME);
		objectSelects.add(CommonDocument.SELECT_CHECKIN_REASON);

		MapList list = docObject.getRelatedObjects(	context,
				CommonDocument.RELATIONSHIP_ACTIVE_VERSION,
				CommonDocument.TYPE_DOCUMENTS,
				objectSelects,
				null,
				false,
				true,
				(short) 1,
				null, null,0);

		Iterator iterObj = list.iterator();

		// The "revision" element carries the attributes built by the caller for the document
		// object and wraps all its active versions.
		docHandler.startElement(null, "revision", "revision", atts);

		// traitement des documents liee: active version
		while (iterObj.hasNext()) {
			Map objHash = (Map) iterObj.next();

			// rev du document 
			DomainObject docRev = new DomainObject((String) objHash
					.get(DomainConstants.SELECT_ID));
			MapList dlocations = docRev.getRevisionsInfo(context,
					objectSelects,
					new StringList());

			// a new "file" element is opened each time the name changes
			String nomFichier_NEXT = null;
			String nomFichier_ACTUEL = null;
			for (int i = 0; i < dlocations.size(); i++) {
				Map objHash2 = (Map) dlocations.get(i);
				nomFichier_NEXT = (String) objHash2
						.get(DomainConstants.SELECT_NAME);
				// Revisions are grouped by name: consecutive entries with the same name share one
				// "file" element, and the grouping works only if equal names come next to each
				// other.
				if (!nomFichier_NEXT.equals(nomFichier_ACTUEL)) {
					nomFichier_ACTUEL = nomFichier_NEXT;
					AttributesImpl file_atts = new AttributesImpl();
					file_atts.addAttribute(null, null, "name", null,
							(String) objHash2.get(CommonDocument.SELECT_TITLE));
					docHandler.startElement(null, "file", "file",
							file_atts);
				}
				AttributesImpl version_atts = new AttributesImpl();
				version_atts.addAttribute(null, null, "id", null, objHash2
						.get(DomainConstants.SELECT_ID).toString());
				// The version name is the position in the revisions list counted from one, so the
				// third entry is named "3", whatever its revision label.
				version_atts.addAttribute(null, null, "name", null, String
						.valueOf(i + 1));

				version_atts.addAttribute(null,
						null,
						"title",
						null,
						(String) objHash2
						.get(CommonDocument.SELECT_TITLE));
				// toString fails with a NullPointerException when a revision has no checkin
				// reason.
				version_atts.addAttribute(null, null, "checkinreason", null,
						objHash2.get(CommonDocument.SELECT_CHECKIN_REASON)
						.toString());
				docHandler.startElement(null, "version", "version",
						version_atts);
				docHandler.endElement(null, "version", "version");
			}
			// This closes one "file" element per active version, but when a version's revisions
			// carry more than one name, several "file" elements are opened and only one is closed;
			// with no revisions a close is emitted without an open.
			docHandler.endElement(null, "file", "file");
		}
		docHandler.endElement(null, "revision", "revision");

	}

	/**
	 * Returns the all the object leaded to file version on specific object type
	 * @param type
	 * @param docnumber, 
	 * @return an array of business object 
	 * @throws Exception
	 */
	public String getInstanceIdAndFileVersionWithAccessName(String docnumber, String type) throws Exception
	{
		Debug.debugMessage(context,"getFilesIdWithInstanceIdAndFileName",docnumber,type);

		String output = "";
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ConnectorUtils.startReadContext(context);

			String XMLEncoding = "ASCII";
			TransformerHandler docHandler = XmlUtils.xmlGeneratorHandler(XMLEncoding);

			StreamResult streamResult = new StreamResult(baos);
			docHandler.setResult(streamResult);

			docHandler.startDocument();
			docHandler.startElement(null, "root", "root", null);
			// No "revision==last" filter is applied here, so every revision of a matching document
			// becomes its own "revision" element.
			MapList documentIdList = DomainObject.findObjects(	context,
					type,           // types
					docnumber,      // names
					"*",            // revisions
					"*",            // owner
					"*",            // vault
					"(policy != \"Version\")",   // where
					true,           // expand
					Constants.OBJECT_INFOS_FOR_PLM_SELECTS);
			Iterator iterator = documentIdList.iterator();
			while (iterator.hasNext())
			{
				Map mapTYPE = (Map)iterator.next() ;
				String object_id = (String) mapTYPE.get("id");
				AttributesImpl document_atts = new AttributesImpl();
				document_atts.addAttribute(null, null, "id", null, object_id);
				document_atts.addAttribute(null, null, "revision", null, (String) mapTYPE.get("revision"));
				document_atts.addAttribute(null, null, "state", null,   (String) mapTYPE.get("current"));
				document_atts.addAttribute(null, null, "locked", null, (String) mapTYPE.get("locked"));
				document_atts.addAttribute(null, null, "locker", null, (String) mapTYPE.get("locker"));
				BO parent = new BO(context);
				DomainObject docObject = new DomainObject(object_id);
				parent.instancesAndFiles(docHandler, docObject, document_atts);
			}

			docHandler.endElement(null, "root", "root");
			docHandler.endDocument();

			// The bytes are decoded with the same encoding the XML generator was created with, so
			// output and decoding match.
			output = new String(baos.toByteArray(), XMLEncoding);
		}
		catch(MatrixException e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"getInstanceIdAndFileVersionWithAccessNameAndFileName:"+e.getMessage());
		}
		finally
		{
			ConnectorUtils.commitContext(context);
		}
		return output;
	}

	/**
	 * Get all revision objects of the given object
	 *
	 * @param objectId The Object ID.
	 * @return returns list of revision Objects.
	 * @throws Exception
	 */
	public EnoviaObject[] getRevisionObjects(String objectId) throws Exception {
		Debug.debugMessage(context, "getRevisionObjects", objectId);

		DomainObject domObject = null;
		try {
			ConnectorUtils.startReadContext(context);
			domObject = new DomainObject(objectId);
			domObject.open(context);
			BusinessObjectList revObject = domObject.getRevisions(context);

			EnoviaObject[] enoviaObjRev = new EnoviaObject[revObject.size()];
			for (int i = 0; i < revObject.size(); i++) {
				DomainObject revision = new DomainObject(
						(BusinessObject) revObject.getElement(i));

				Map attMap = DomainObjectUtils.basicGetAttributeMap(
						context, revision);
				// No relationship id is attached, since these are revisions rather than related
				// objects.
				enoviaObjRev[i] = new EnoviaObject(context, attMap, null);
			}
			return enoviaObjRev;
		}
		catch(MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "getRevisionObjects:"+e.getMessage());
		}
		finally {
			if (domObject != null) {
				domObject.closeObject(context, domObject.isOpen());
			}
			ConnectorUtils.commitContext(context);
		}
	}

	/**
	 * Expand BUS query from PLMDocConnection relationship search
	 * and select Physical ID of ww_document on the other end objects
	 * @param BUSId the object Id which must be expanded
	 * @return the MQL output containing the physical IDs found
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public String expandBusFromPlmConnection(String BUSId)
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"expandBus",BUSId);
		try
		{
			// The result of the id check is ignored; the expand always runs.
			IdUtils.isEnoviaId(BUSId);
			// expand the other ends with selectable Physical Id 
			String reponse = MqlUtil.mqlCommand(context, "expand bus $1 from type PLMDocConnection select bus $2;",
					false,
					BUSId, 
					"paths[SemanticRelation].path.element[0].physicalid");

			return reponse;
		}
		catch(Exception e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"expandBus:"+e.getMessage());
		}
	}

	/**
	 * Checks if the logged user has the requested access rights on the object.
	 *
	 * @param objectID Object ID
	 * @param selector "checkOut" to check checkout access, anything else to check read access
	 * @return boolean true if the logged user has the access rights, else false
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public boolean checkAccess(String objectID,String selector)
	throws ReqtifyReqCentralConnectorException
	{
		Debug.debugMessage(context,"checkAccess",objectID,selector);
		boolean ret = false;
		try
		{
			ConnectorUtils.startReadContext(context);
			DomainObject obj = new DomainObject(objectID);
			// The comparison is case-sensitive: only the exact text "checkOut" selects the first
			// access check; anything else, including null, selects the second.
			if ("checkOut".equals(selector))
			{
				ret = obj.checkAccess(context, (short) 3);
			}
			else
			{
				ret = obj.checkAccess(context, (short) 4);
			}
		}
		catch(MatrixException e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"checkAccess:"+e.getMessage());
		}
		catch(Exception e)
		{
			throw new ReqtifyReqCentralConnectorException(e,"checkAccess:"+e.getMessage());
		}
		finally
		{
			ConnectorUtils.commitContext(context);
		}
		
		return ret;
	}
	
	/**
	 * method to retrieve the list of related Objects with other object, for a
	 * given relationship and type pattern. It returns a list of expanded items
	 * referenced by objectId, relationshipPattern and typePattern.
	 * Related objects are sorted on sequence order.
	 *
	 * @param objectID Object ID
	 * @param relationshipPattern Relationship; use wildcards e.g. EBOM_OF_SYSTEM,*BOM
	 * @param direction relationship direction as value "to" or "from"
	 * @param typePattern object type; wildcards are allowed here
	 * @return a list of Map containing items related to object
	 * @throws Exception
	 */
	private List<Item<Map<String, String>>> basicGetRelatedObjects(	String objectID,
																	String relationshipPattern,
																	String direction,
																	String typePattern)
	throws Exception
	{
		DomainObject object = null;
		
		try
		{
			ConnectorUtils.startReadContext(context);
			object = new DomainObject(objectID);
			object.open(context);
			StringList selectRel = new StringList();
			selectRel.add(DomainConstants.SELECT_RELATIONSHIP_ID);
			selectRel.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);

			MapList map = object.getRelatedObjects(context, relationshipPattern, 
						(typePattern.equals(""))?DomainConstants.QUERY_WILDCARD:typePattern,
						Constants.OBJECT_INFOS_FOR_PLM_SELECTS,
						selectRel,		// relationship selects
						"to".equals(direction),	// getTo
						"from".equals(direction),	// getFrom
						(short) 1,				// recurse to level
						"",				// object where clause
						"",				// relationship where clause
						0);

			List<Item<Map<String, String>>> result = new ArrayList<Item<Map<String, String>>>();
			int i = 0;

			Iterator iterator = map.iterator();
			while (iterator.hasNext()) 
			{
				Map<String,String> ho = (Map<String, String>) iterator.next();
				String sequ_order = ho.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
				// An empty type pattern also merges the relationship attributes into the object
				// map, so a relationship attribute with the same key as an object select replaces
				// it.
				if (typePattern.equals(""))
					ho.putAll(basicGetRelationshipContents(ho.get(DomainConstants.SELECT_RELATIONSHIP_ID)));
					
				// Rank is the stored sequence order minus one, so a stored "3" gives rank 2; with
				// no stored value the position in the returned list is used instead, so mixed
				// objects can share a rank.
				Item<Map<String,String>> item = new Item<Map<String,String>>(ho, (sequ_order == null || sequ_order.equals("")) ? i : Integer
						.parseInt(sequ_order) - 1,(String) ho.get(DomainConstants.SELECT_RELATIONSHIP_ID));
				result.add(item);
				i += 1;
			}

			// Item orders by rank, so this sort replaces the order the query returned.
			Collections.sort(result);
			return result;

		}
		catch (MatrixException e)
		{
			throw new ReqtifyReqCentralConnectorException(e,
					"basicGetRelatedObjects:"+e.getMessage());
		}
		catch (NumberFormatException e)
		{
			throw new ReqtifyReqCentralConnectorException(e,
					"basicGetRelatedObjects:"+e.getMessage());
		}
		finally
		{
			if (object != null)
			{
				object.closeObject(context, object.isOpen());
			}
			ConnectorUtils.commitContext(context);
		}
	}

	/**
	 * gets the relationship contents as a map of name, value pairs.
	 *
	 * @param relid relationship ID
	 * @return relationship attributes as a Map
	 * @throws MatrixException,ReqtifyReqCentralConnectorException
	 */
	private Map<String, String> basicGetRelationshipContents(String relid)
	throws MatrixException, ReqtifyReqCentralConnectorException
	{
		Relationship relationship = new Relationship(relid);
		relationship.open(context);
		AttributeList attributes = relationship.getAttributes(context);

		Map<String, String> result = new HashMap<String,String>();
		for (Object obj : attributes)
		{
			Attribute attr = (Attribute) obj;
			result.put(attr.getName(), attr.getValue());
		}

		relationship.close(context);		
		return result;
	}
		
	/**
	 * method to retrieve the list of related Objects with other object, for a
	 * given relationship and type pattern. It returns a list of expanded items
	 * referenced by objectId, relationshipId and typePattern.
	 * Related objects are sorted on sequence order.
	 *
	 * @param objectID Object ID
	 * @param relationshipPattern Relationship; use wildcards e.g. EBOM_OF_SYSTEM,*BOM
	 * @param direction relationship direction as value "to" or "from"
	 * @param typePattern object type; wildcards are allowed here
	 * @return array of business objects.
	 * @throws Exception
	 */
	public EnoviaObject[] getRelatedObjects(String objectID, String relationshipPattern, String direction, String typePattern)
		throws Exception
	{
		Debug.debugMessage(context, "getRelatedObjects", objectID, relationshipPattern, direction, typePattern);
		
		List<Item<Map<String, String>>> list = basicGetRelatedObjects(objectID, relationshipPattern, direction, typePattern);
	
		// list is sorted on Sequence Order 
		EnoviaObject[] enoviaObjects = new EnoviaObject[list.size()];
		int i = 0;
		for (Item<Map<String, String>> item : list)
		{
			// The array keeps the order of the sorted list, so index 0 holds the item with the
			// lowest rank.
			enoviaObjects[i++] = new EnoviaObject(context, item.object, item.relationId);
		}

		return enoviaObjects;
	}

}
