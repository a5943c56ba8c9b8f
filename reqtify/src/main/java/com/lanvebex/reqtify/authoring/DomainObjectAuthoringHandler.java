/*
 * Creates, connects, orders, edits, revises, promotes and deletes business objects and their
 * relationships, turning string ids and option strings into DomainObject calls or parameterised
 * MQL commands. getOrCreateObject drives creation: it resolves a policy and a first revision (both
 * cached per type or policy name in ConnectorUtils), makes the name unique, creates the object,
 * connects it to a parent and writes a sibling order computed by getSo onto the new connection.
 * Sibling orders are real numbers: a new entry gets the midpoint between two neighbours, one more
 * than the last, or half of the first. Most public methods log through the debug helper, wrap
 * failures in ReqtifyReqCentralConnectorException and record changes through stampObjectToChange
 * or stampRelationToChange. The steps that run under a pushed context pair each push with a pop in
 * a finally block.
 */
package com.lanvebex.reqtify.authoring;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.tcl.TclArray;
import com.lanvebex.reqtify.tcl.TclObject;
import com.lanvebex.reqtify.tcl.TclParser;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Constants;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.lanvebex.reqtify.utils.IdUtils;
import com.lanvebex.requirements.UnifiedAutonamingServices;
import com.lanvebex.requirements.authoring.RequirementsConnectionAuthoringServices;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;
import com.lanvebex.requirements.reqOperations.modelers.replace.ReplaceManager;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.PolicyList;
import matrix.db.RelationshipType;
import matrix.db.State;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * getDebug, the stamp methods and the save-point helpers used throughout are inherited, and the
 * constructor binds each instance to one context and request.
 */
public class DomainObjectAuthoringHandler extends CommonAuthoring {

	public DomainObjectAuthoringHandler(Context context, HttpServletRequest request)
	{
		super(context,request);
	}

	/**
	 * Computes the order value for a new child of dom under relType. The children are read one
	 * level deep with their id, connection id, order attribute and Sequence Order, then sorted by
	 * relationship name, then the order attribute, then Sequence Order. With no children, or when
	 * idExc is given but not found, the result stays 1.0.
	 */
	private double getSo(Context context, DomainObject dom, String idExc, String relType, CreationOptions creationOptions) throws MatrixException {
		double so = 1.0;

		StringList slSelRel = new StringList();
		slSelRel.add("id[connection]");
		slSelRel.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
		String orderAttributeName = 
				Constants.getSelectAttributeName(creationOptions.getOrderAttributeName());
		slSelRel.add(orderAttributeName);
		
		MapList mlConnectedObjects =
				dom.getRelatedObjects(context, 
					relType,
					"*", 
					Constants.ID_OBJECT_SELECTS, 
					slSelRel, 
					false, 
					true, 
					(short)1, 
					"", 
					"",
                    0);

		// Sorting only matters with two or more entries, since the neighbour lookups below depend
		// on list position.
		if (mlConnectedObjects.size() > 1) {
			String orderString = "relationship," + orderAttributeName + "," + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER;
			mlConnectedObjects.sortStructure(context, orderString, ",","string,real,real",",");
		}

		// A non-empty idExc means "place after this sibling"; an empty list also enters here and
		// falls through with 1.0. Otherwise the object goes before the first sibling.
		if ((idExc != null && !idExc.isEmpty()) || mlConnectedObjects.size() < 1) {
			for (int i = 0; i < mlConnectedObjects.size(); i++) {
				Map<?, ?> mConnection = (Map<?, ?>) mlConnectedObjects.get(i);
				String id = (String) mConnection.get(DomainConstants.SELECT_ID);
				if (id.equals(idExc)) {
					// The configured order attribute wins, and Sequence Order is the fallback when
					// it is null or empty; a missing value counts as 0.
					String strOrder = (String) mConnection.get(orderAttributeName);
					if (strOrder == null || "".equals(strOrder))
						strOrder = (String) mConnection.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
					double d = 0.;
					if (strOrder != null && !"".equals(strOrder))
						d = Double.parseDouble(strOrder);
					// Example: siblings ordered 1, 2, 3 and idExc names the one at 2, so the
					// result is (2 + 3) / 2 = 2.5; if idExc names the one at 3, there is no next
					// entry and the result is 3 + 1 = 4.
					if (i + 1 < mlConnectedObjects.size()) {
						Map<?, ?> mConnection2 = (Map<?, ?>) mlConnectedObjects.get(i + 1);
						strOrder = (String) mConnection2.get(orderAttributeName);
						if (strOrder == null || "".equals(strOrder))
							strOrder = (String) mConnection2.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
						double d2 = 0.;
						if (strOrder != null && !"".equals(strOrder))
							d2 = Double.parseDouble(strOrder);
						so = (d + d2) / 2.0;
					} else {
						so = d + 1.0;
					}
					break;
				}
			}
	    } else {
	    	// First position: half the first sibling's order, so a first sibling at 1 gives 0.5.
	    	// If that sibling has no order value, the result stays 1.0.
	    	Map<?, ?> mConnection = (Map<?, ?>) mlConnectedObjects.get(0);
			String strOrder = (String) mConnection.get(orderAttributeName);
			if (strOrder == null || "".equals(strOrder))
				strOrder = (String) mConnection.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
			if (strOrder != null && !"".equals(strOrder))
				so = Double.parseDouble(strOrder) / 2.0;
	    }

		return so;
	}

	/**
	 * Returns the first revision of the policy, or of the type name when policyName is null, and
	 * caches it in ConnectorUtils under that same key so later calls skip the policy lookup.
	 */
	private String getDefaultRevision(Context context, String typeName, String policyName) throws MatrixException {
		
		String initialRevision = ConnectorUtils.getPolicySequence(policyName == null ? typeName : policyName);
		if (initialRevision != null) return initialRevision;
		
		Policy policy = new Policy(policyName == null ? typeName : policyName);
		
		// A policy with a major sequence starts there; otherwise its minor sequence supplies the
		// first revision.
		if (policy.hasMajorSequence(context)) {
			initialRevision = policy.getFirstInMajorSequence(context);
		} else {
            initialRevision = policy.getFirstInMinorSequence(context);
        }

		ConnectorUtils.setPolicySequence(policyName == null ? typeName : policyName, initialRevision);

		return initialRevision;
		
	}

	/**
	 * A non-empty policyName is returned unchanged. Otherwise the cached default for the type is
	 * used, and when nothing is cached the type's policies are searched and the choice is cached
	 * for later calls.
	 */
	private String getPolicyWithType(Context context, String objectType, String policyName) throws MatrixException {

		if (policyName == null || policyName.isEmpty()) {
			
			String defaultPolicyName = ConnectorUtils.getDefautPolicy(objectType);
			if (defaultPolicyName == null) {
			
				BusinessType busType = BusinessType.getBusinessTypes(context).find(objectType);
				
				PolicyList pl = busType.getPolicies(context);
	
				Policy p = null;
				for (int i = 0; i < pl.size(); i++) {
					p = (Policy) pl.get(i);
					// A policy whose name equals the type name, ignoring case, is preferred; when
					// none matches, the first policy of the type is taken.
					if (p.getName().equalsIgnoreCase(objectType)) {
						defaultPolicyName = p.getName();
						break;
					}
				}
				
				if (defaultPolicyName == null) {
					p = (Policy) pl.getElement(0);
				}
				
				ConnectorUtils.setDefaultPolicy(objectType, p.getName());
				
				policyName = p.getName();
				
			} else {
				policyName = defaultPolicyName;
			}

		}
		
		return policyName;
		
	}

	/**
	 * Returns a name not yet used by any object of objectType at the policy's first revision.
	 * Names are limited to 128 bytes in the platform default encoding. On a clash,
	 * duplicateObjectNameError is applied as a MessageFormat pattern, with the base name as
	 * argument 0 and a counter starting at 1 as argument 1, until a free name is found.
	 */
	private String checkAndGetObjectName(Context context, String objectType, String defaultPolicyName, String objectName, String duplicateObjectNameError) throws MatrixException {

		String fileName = objectName;
		byte[] b = fileName.getBytes();
		String cutStr = null;
		BusinessObject bObj = null;

		String strMarketingName = null;

		int maxNameLength = 128;
		// An over-long input keeps only its first 128 bytes, and that cut string becomes the base
		// for any suffixed names.
		if (b.length > maxNameLength) {
			byte[] bCutStr = new byte[maxNameLength];
			for (int i = 0; i < maxNameLength; i++)
				bCutStr[i] = b[i];
			cutStr = new String(bCutStr);
			objectName = cutStr;
			fileName =  cutStr;
		}

		int suffixNumber = 1;

		String initialRevision = getDefaultRevision(context, objectType, defaultPolicyName);
		
		// Existence is checked with the trimmed name, while the returned name is the untrimmed
		// candidate. The loop ends only when a free name is found.
		while (true) {
			bObj = new BusinessObject(objectType, fileName.trim(), initialRevision, null); // TODO fix trim ?
			if (!bObj.exists(context)) {
					strMarketingName = fileName;
					break;
			} else {
				// Each retry restarts from the base name, so suffixes replace each other rather
				// than pile up.
				fileName = objectName;
				fileName = MessageFormat.format(duplicateObjectNameError, fileName, suffixNumber);
				b = fileName.getBytes();
				int fLen = b.length;
				// When the suffixed name overflows, the first bytes of the formatted string,
				// shortened by the overflow, become the new base before formatting again. For
				// example, a 130-byte result keeps its first 126 bytes.
				if (fLen > maxNameLength) {
					byte[] bCutStr = new byte[maxNameLength];
					for (int i = 0; i < maxNameLength - (fLen - maxNameLength); i++)
						bCutStr[i] = b[i];
					cutStr = new String(bCutStr, 0, maxNameLength - (fLen - maxNameLength));
					objectName = cutStr;
					fileName = MessageFormat.format(duplicateObjectNameError, cutStr, suffixNumber);
				}
				suffixNumber++;
			}
		}
		
		return strMarketingName;
		
	}

	/**
	 * Same as the full overload, with an empty initial revision (so the policy's first revision is
	 * used) and no creation options.
	 */
	public DomainObject getOrCreateObject(Context context, String type, String newName, String revision, String parentId, String order, Boolean isFrom, String duplicateObjectNameError, String defaultPolicyName) throws ReqtifyReqCentralConnectorException
	{
		return getOrCreateObject(context, type, newName, revision, parentId, order, isFrom, duplicateObjectNameError, defaultPolicyName, "");
	}

	/**
	 * Same as the full overload without creation options, so defaults apply.
	 */
	public DomainObject getOrCreateObject(Context context, String type, String newName, String revision, String parentId, String order, Boolean isFrom, String duplicateObjectNameError,
			String defaultPolicyName, String initialRevision) throws ReqtifyReqCentralConnectorException
	{
		return getOrCreateObject(context, type, newName, revision, parentId, order, isFrom, duplicateObjectNameError, defaultPolicyName, initialRevision, null);
	}

	/**
	 * Options parsed from a comma-separated string. Defaults are: check the name, connect with
	 * isFrom true, no temporary state, and order written to TreeOrder.
	 */
	private class CreationOptions {
		
		private boolean checkObjectName = true;
		private boolean isFrom = true;
		private String promoteBeforeConnect = null;
		private String orderAttributeName = "TreeOrder";

		public CreationOptions(String strOptions) {
			
			if (strOptions == null)
				return;
			
			// Keywords are read left to right, and those that take a value consume the next word;
			// for example "dontCheckObjectName,orderAttributeName,VV_Order" turns off the name
			// check and writes the order to VV_Order. Unknown words are ignored.
			String words[] = strOptions.split(",");

			for (int i = 0; i < words.length; i++) {
				String keyWord = words[i];
				switch (keyWord) {
				case "dontCheckObjectName":
					checkObjectName = false;
					break;
				case "isFrom":
					isFrom = Boolean.parseBoolean(words[++i]);
					break;
				case "promoteBeforeConnect":
					promoteBeforeConnect = words[++i];
					break;
				case "orderAttributeName":
					orderAttributeName = words[++i];
					break;
				}
			}
			
		}
		
		public boolean withCheckObjectName() {
			return checkObjectName;
		}

		public boolean isFrom() {
			return isFrom;
		}

		public String promoteBeforeConnect() {
			return promoteBeforeConnect;
		}

		public String getOrderAttributeName() {
			return orderAttributeName;
		}

		
		
	}

	/**
	 * Types for which UnifiedAutonamingServices has failed once. It is static, so every later
	 * creation of such a type in this JVM goes straight to FrameworkUtil.autoName.
	 */
	private static final StringList unifiedAutonamingTypesKo = new StringList();

	/**
	 * Connects newObj to the parent with relType, in the direction given by the options, and
	 * returns the new relationship. It returns null when there is no parent or no relType.
	 */
	public DomainRelationship connect(Context context, DomainObject newObj, String type, String newName, String revision, String defaultPolicyName, String relType, DomainObject parentDomObject, CreationOptions creationOptions) throws FrameworkException {

		DomainRelationship drel = null;

		try {
			if (parentDomObject != null) {
				String oldState = null;
				// With promoteBeforeConnect set, the object is moved to that state for the
				// connection and then returned to its previous state, which is read first.
				if (creationOptions.promoteBeforeConnect() != null) {
					oldState = newObj.getInfo(context, DomainConstants.SELECT_CURRENT);
					newObj.setState(context, creationOptions.promoteBeforeConnect());
				}

				if (parentDomObject != null && relType != null) {
					drel = newObj.addRelatedObject(context,
							new RelationshipType(relType),
							creationOptions.isFrom(),
							parentDomObject.getId(context));
				}

				// The state is restored under a pushed context, and the pop in the finally block
				// runs even if the restore fails.
				if (creationOptions.promoteBeforeConnect() != null) {
					ContextUtil.pushContext(context);
					try {
						newObj.setState(context, oldState);
					} finally {
						ContextUtil.popContext(context);
					}
				}
			}
		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			throw new FrameworkException(e);
		}

		return drel;
	}
	
	/**
	 * Inserts newObjectId relative to relatedObjectId through the requirements insert service,
	 * passing the current change id from ConnectorUtils.
	 */
	public void insert(Context context, String newObjectId, String relatedObjectId, String relationShipName, boolean isFrom) throws Exception {
		getDebug().debugMessageStart(context, "insert", newObjectId, relatedObjectId, relationShipName, Boolean.toString(isFrom));
		DomainObject newObj = new DomainObject(newObjectId);
		DomainObject relatedObject = new DomainObject(relatedObjectId);
		RequirementsConnectionAuthoringServices obj = new RequirementsConnectionAuthoringServices();
		obj.insert(context, newObj, relatedObject, new RelationshipType(relationShipName), ConnectorUtils.getChangeId(context), isFrom);
	}
	
	/**
	 * Replaces a connection's child with a revision of it and returns the object id at the "to"
	 * end of the resulting connection. At least one of the two ids must be non-empty; the physical
	 * id is derived from currentRelId only when currentRelPId is empty.
	 */
	public String replace(Context context, String currentRelId, String currentRelPId, String mode) throws Exception {
		getDebug().debugMessageStart(context, "replace", currentRelId, currentRelPId, mode);
		if (currentRelPId.isEmpty()) {
			if (currentRelId.isEmpty())
				throw new ReqtifyReqCentralConnectorException("currentRelId or currentRelPId needed");
			currentRelPId = IdUtils.getPhysicalId(context, currentRelId, true);
		}
		ReplaceManager replaceManager = ReplaceManager.create(context);
		// Only "replaceByNewRevision", ignoring case, asks for a new revision; any other mode
		// replaces with the latest revision.
		IReqReplaceOperation.Mode replaceMode = mode.equalsIgnoreCase("replaceByNewRevision") ? IReqReplaceOperation.Mode.NEW_REVISION : IReqReplaceOperation.Mode.LATEST_REVISION;
		String resultRelId = replaceManager.withMode(replaceMode).process(currentRelPId).resultRelId;
		
		// The id is read back through MQL from the connection the replace produced.
		return MqlUtil.mqlCommand(context, "print connection $1 select $2 dump", true, new String[] {resultRelId, "to.id"});
	}

	/**
	 * Creates the object and returns it without connecting it. An empty or null name triggers
	 * autonaming, and the string returned by the autonaming call is used as the new object's id. A
	 * given name creates the object with that name in the parent's vault, or in the context's
	 * vault when there is no parent or vault.
	 */
	public DomainObject createObject(Context context, String type, String newName, String revision, String defaultPolicyName, String upperLevelRelationshipName, DomainObject parentDomObject, CreationOptions creationOptions) throws Exception {
		
		DomainObject newObj  = null;
		
		if (newName == null || newName.isEmpty()) {
			
			// Types that failed unified autonaming before, and the user's generic document type,
			// use FrameworkUtil.autoName with admin aliases of the type and policy.
			if (unifiedAutonamingTypesKo.contains(type) || ConnectorUtils.getGenericDocumentType(context.getUser()).equals(type)) {
				
				final String defaultType = FrameworkUtil.getAliasForAdmin(context, DomainConstants.SELECT_TYPE, type, true);
				final String defaultPolicy = FrameworkUtil.getAliasForAdmin(context, DomainConstants.SELECT_POLICY, defaultPolicyName, true);
				newObj = new DomainObject(FrameworkUtil.autoName(context, defaultType, null, defaultPolicy, null, revision != null ? revision : "", false, false));

			} else {
				
				try {
					getDebug().debugMessageStart(context, "UnifiedAutonamingServices.createObjectWithAutoName");
					newName = UnifiedAutonamingServices.createObjectWithAutoName(context, type, defaultPolicyName, revision != null ? revision : "", null);
				} catch(Exception e) {
					Instant instNow = Instant.now();
					Debug.errorMessage(context, "UnifiedAutonamingServices.createObjectWithAutoName type="+type+" : "+e.getMessage());
					
					unifiedAutonamingTypesKo.add(type);
					
					final String defaultType = FrameworkUtil.getAliasForAdmin(context, DomainConstants.SELECT_TYPE, type, true);
					final String defaultPolicy = FrameworkUtil.getAliasForAdmin(context, DomainConstants.SELECT_POLICY, defaultPolicyName, true);
					newName = FrameworkUtil.autoName(context, defaultType, null, defaultPolicy, null, revision != null ? revision : "", false, false);
					
					Debug.debugMessage(context, "Exception in autonaming FrameworkUtil.autoName used", instNow, e.getMessage());
				} finally {
					getDebug().debugMessageEnd(context);
				}
				newObj = new DomainObject(newName);
			}

		} else {
			
			final String vault = parentDomObject != null ? parentDomObject.getVault() : null;
			final String vaultName = (vault == null) ? context.getVault().getName() : vault;
			
			newObj = new DomainObject();
			newObj.createObject(context, type, newName, revision, defaultPolicyName, vaultName);
			
		}

		return newObj;
		
	}

	/**
	 * Main creation path: options, policy, unique name, parent order, revision, creation,
	 * connection, change stamping, order attributes. Every exception comes out as
	 * ReqtifyReqCentralConnectorException, and the parent object is closed in the finally block.
	 */
	public DomainObject getOrCreateObject(Context context, String type, String newName, String revision,
			String parentId, String order, Boolean isFrom, String duplicateObjectNameError, String defaultPolicyName,
			String initialRevision, String options) throws ReqtifyReqCentralConnectorException {

		getDebug().debugMessageStart(context, "getOrCreateObject", type, newName, revision, parentId, order,
				isFrom == null ? null : isFrom.toString(), duplicateObjectNameError, defaultPolicyName, initialRevision, options);

		// A non-null isFrom argument overrides any "isFrom" value in the options string.
		CreationOptions cro = new CreationOptions(options);
		if (isFrom != null)
			cro.isFrom = isFrom;
		
		DomainObject parentDomObject = null;
		DomainObject newObj  = null;
		DomainRelationship drel = null;
		double so = 1.0d;
		String relType = null;
		String policyName  = null;

		try {

			String marketingName = newName;
			policyName = getPolicyWithType(context, type, defaultPolicyName);

			// The name check runs only when enabled, the name is non-empty and a duplicate pattern
			// is given. It runs under a pushed context, so objects are found even when the user
			// lacks access to them.
			if (cro.withCheckObjectName() && !marketingName.isEmpty() && duplicateObjectNameError != null) {
				try {
					ContextUtil.pushContext(context);

					marketingName = checkAndGetObjectName(context, type, policyName, newName, duplicateObjectNameError);

				} catch (Exception e) {
					throw new ReqtifyReqCentralConnectorException(e, "getOrCreateObject:"+e.getMessage());
				} finally {
					ContextUtil.popContext(context);
				}
			}

			if (parentId != null  && !parentId.isEmpty()) {
				
				parentDomObject = new DomainObject(parentId);
				// The revision argument is used as the relationship type for the parent link; the
				// object's revision comes from initialRevision or the policy default below.
				relType = revision;
				if (order != null && !order.isEmpty()) {
					// Order "1" or an M1 id means the order is computed from the siblings. "1"
					// places the object first, and an id places it after that sibling. Any other
					// value is parsed as a number and used directly. A non-numeric value that is
					// not an M1 id fails at Double.parseDouble.
					if (IdUtils.isM1Id(order) || Double.parseDouble(order) == 1)
						so = getSo(context, parentDomObject, "1".equals(order) ? null : order, relType, cro);
					else 
						so = Double.parseDouble(order);
				}
			}

			// set revision here
			String initialRev = "";
			// An empty initialRevision falls back to the cached first revision of the resolved
			// policy.
			if (!initialRevision.isEmpty()) {
				initialRev = initialRevision;
			} else {
				initialRev = getDefaultRevision(context, type, policyName);
			}

			newObj = createObject(context, type, marketingName, initialRev, policyName, relType, parentDomObject, cro);

			drel = connect(context, newObj, type, marketingName, initialRev, policyName, relType, parentDomObject, cro);

			// The creation is stamped before any relationship stamp or attribute write.
			stampObjectToChange(context, newObj, ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Create);

			// A "Project Space" is linked to the user's company and to the user as member, and
			// receives no order attributes even when it was connected to a parent.
			if ("Project Space".equals(type)) {
				Person person = Person.getPerson(context);
				person.getCompany(context).addRelatedObject(context, new RelationshipType(DomainConstants.RELATIONSHIP_COMPANY_PROJECT), false, newObj.getObjectId());
			    person.addRelatedObject(context, new RelationshipType(DomainConstants.RELATIONSHIP_MEMBER), true, newObj.getObjectId());			
			} else if (drel != null) {
				stampRelationToChange(context, drel, newObj, parentDomObject, ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Create);

				Map<String, String> mAttribute = new HashMap<>();
				// toPlainString keeps small orders out of exponent notation; an order of 1.0E-4,
				// reached by repeated halving, is written as "0.00010".
				String sso = BigDecimal.valueOf(so).toPlainString();
				
				// Add order to relationship
				mAttribute.put(cro.getOrderAttributeName(), sso);
				mAttribute.put(DomainConstants.ATTRIBUTE_SEQUENCE_ORDER, sso);
				// A failure setting the order attributes rolls back only to the save point and is
				// logged, so the object and its connection are kept.
				try {
					setSavePoint(context);
					drel.setAttributeValues(context, mAttribute);
				} catch (MatrixException e) {
					Debug.errorMessage(context, e.getMessage());
					abortSavePoint(context);
				}
			}

			newObj.open(context);  // TODO To remove ?

			return newObj;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "getOrCreateObject:"+e.getMessage());
		} finally {

			// The parent is closed whether or not creation succeeded.
			if (parentDomObject != null)
				parentDomObject.closeObject(context, parentDomObject.isOpen());
			getDebug().debugMessageEnd(context);
		}
	}
	/**
	 * Moves sourceObj from one related object to another: the link to "from" is removed without
	 * waiting for commit, then the link to "to" is made with the given order.
	 */
	public void moveObject(Context context, String relationship, String sourceObj, String order, String from, String to) throws ReqtifyReqCentralConnectorException {
		Debug.debugMessage(context, "moveObject", relationship, sourceObj, order, from, to);
		objectRelationshipConnect(context, sourceObj, from, relationship, false, false);
		objectRelationshipConnect(context, sourceObj, to, relationship, true, order);
	}

	/**
	 * Sets the object to a named state, or steps it one state up or down when no state is given.
	 * Returns the setState result as a string; a plain promote or demote returns "0".
	 */
	public String promoteDemote(Context context, String id, String targetState, boolean promote) throws ReqtifyReqCentralConnectorException {
		getDebug().debugMessageStart(context, "promoteDemote", id, targetState, Boolean.toString(promote));

		DomainObject dom = null;
		int result = 0;
		
		try {

			dom  = new DomainObject(id);
			dom.open(context);
			if (targetState != null && !targetState.isEmpty()) {
				// For "release", a state of that name (any case) is used when present. Otherwise
				// the last revisionable state seen is used: before the match, or across all states
				// when there is no match.
				if (targetState.equalsIgnoreCase("release")) {  // check state name compatibility
					State revisionableState = null, wantedState = null;
					Iterator stateListIter = dom.getStates(context).iterator();
					while (stateListIter.hasNext()) {
						State currentState = (State) stateListIter.next();
						if (currentState.getName().equalsIgnoreCase(targetState)) {
							wantedState = currentState;
							break;
						} else if (currentState.isRevisionable())
							revisionableState = currentState;
					}
	
					// With neither a matching state nor a revisionable one, the request fails
					// naming the type.
					if (wantedState == null && revisionableState == null)
						throw new ReqtifyReqCentralConnectorException("No revisionable state for type '"+dom.getTypeName() + "'");
	
					result = dom.setState(context, wantedState == null ? revisionableState.getName() : wantedState.getName());
				} else {
					result = dom.setState(context, targetState);
				}
			} else if (promote) {
				dom.promote(context);				
			} else {
				dom.demote(context);
			}

		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "promoteDemote:"+e.getMessage());
		} finally {
			if (dom != null)
				dom.closeObject(context, dom.isOpen());
			getDebug().debugMessageEnd(context);
		}
		return String.valueOf(result);
	}

	/**
	 * Sets one field on the object given by dom or id and stamps the update. Name, description,
	 * owner and lock state have their own setters; other names are written as attributes only when
	 * the object has that attribute, and unknown names are ignored.
	 */
	public DomainObject setEntityAttribute(Context context, DomainObject dom, String id, String attributeName, String attributeValue) throws ReqtifyReqCentralConnectorException {
		Debug.debugMessage(context, "setEntityAttribute", id, attributeName, attributeValue);
		try {
			DomainObject mainEntity = DomainObjectUtils.checkAndSetOpenedObj(context, dom, id);

			// An empty classification is stored as "None" rather than as an empty value.
			if ("Requirement Classification".equalsIgnoreCase(attributeName) && (attributeValue == null || attributeValue.length() == 0)) {
				mainEntity.setAttributeValue(context, attributeName, "None");
			} else if ("Name".equalsIgnoreCase(attributeName)) {
				mainEntity.setName(context, attributeValue);
			} else if ("Description".equalsIgnoreCase(attributeName)) {
				attributeValue = attributeValue.replaceAll("\r", "\n");
				mainEntity.setDescription(context, attributeValue);
			} else if ("PLMEntity.V_description".equals(attributeName)) {
				// A value longer than 256 characters is shortened before carriage returns are
				// turned into newlines.
				if (attributeValue.length() > 256)
					attributeValue = attributeValue.substring(0, 255);
				attributeValue = attributeValue.replaceAll("\r", "\n");
				mainEntity.setAttributeValue(context, attributeName, attributeValue);
			} else if ("Owner".equalsIgnoreCase(attributeName)) {
				mainEntity.setOwner(context, attributeValue);
			} else if ("IsLocked".equalsIgnoreCase(attributeName)) {
				if ("true".equalsIgnoreCase(attributeValue)) {
					if (mainEntity.isLocked(context))
						throw new Exception(mainEntity.getName()+" is already locked by " + mainEntity.getLocker(context));
					mainEntity.lock(context);
				}
				else
					mainEntity.unlock(context);
			} else {
				if (mainEntity.getAttributeMap(context, true).containsKey(attributeName)) {
					if ("Content Text".equals(attributeName)) {
						mainEntity.setAttributeValue(context, attributeName, attributeValue.replaceAll("\r", "\n"));	
					} else if ("Content Data".equals(attributeName)) {
						mainEntity.setAttributeValue(context, attributeName, attributeValue);
						// When the content is HTML, the plain-text attribute is refreshed from it
						// so both stay in step.
						if("html".equals(mainEntity.getAttributeValue(context, "Content Type")))
							mainEntity.setAttributeValue(context, "Content Text", ConversionUtil.getPlainText(attributeValue));
					} else {				
						// "/#/" separates values of a multi-value attribute; for example "a/#/b"
						// is stored as the two values a and b, while a single value uses the plain
						// setter.
						String saValues[] = attributeValue.replaceAll("\r", "\n").split("/#/");
						if (saValues.length > 1) {
							AttributeType attrType = new AttributeType(attributeName);
							AttributeList attrListValues = new AttributeList();
							StringList policyTypesAttributeValues = new StringList(saValues);
							Attribute attrPolicyTypes = new Attribute(attrType, policyTypesAttributeValues);
							attrListValues.add(attrPolicyTypes);
							mainEntity.setAttributeValues(context, attrListValues);
						} else {
							mainEntity.setAttributeValue(context, attributeName, saValues[0]);
						}
					}
				}
			}
			stampObjectToChange(context, mainEntity, ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Update);
			
			return mainEntity;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "setEntityAttribute:"+e.getMessage());
		}
	}

	/**
	 * Adds or removes an interface on the object and writes one attribute through MQL, then stamps
	 * the update. An empty extension skips the interface step, and an empty attributeName skips
	 * the attribute write.
	 */
	public void setExtensionAndAttribute(Context context, String id, String extension, String attributeName, String attributeValue) throws ReqtifyReqCentralConnectorException {
		Debug.debugMessage(context, "setExtensionAndAttribute", id, extension, attributeName, attributeValue);
		
		try {

			if (!extension.isEmpty()) {
				boolean isExtensioned = false;
				String mlExtensioned = MqlUtil.mqlCommand(context, "print bus $1 select interface;", new String[] {id});
				String[] sExts = mlExtensioned.split("\n"); 
				
				
				// The object's interfaces are read one per line from the MQL print output.
				for (String ext : sExts) {
					// An interface only counts as present when " = " and its name end the line, so
					// a name that merely ends another does not match.
					if (ext.endsWith(" = " + extension)) {
						isExtensioned = true;
						break;
					}
				}
	
				// With no attribute name the call means "remove the interface"; with one, the
				// interface is added first when missing, so that the attribute exists before it is
				// written.
				if (attributeName.isEmpty()) {
					if (isExtensioned)
						MqlUtil.mqlCommand(context, "modify bus $1 remove interface $2;", new String[] {id, extension});
				} else {
					if (!isExtensioned)
						MqlUtil.mqlCommand(context, "modify bus $1 add interface $2;", new String[] {id, extension});
				}
			}

			if (!attributeName.isEmpty()) {
				List<String> inputs = new ArrayList<>();
				inputs.add(id);
				inputs.add(attributeName);
				
				// The command gets one placeholder per value: "a/#/b/#/c" gives inputs id, name,
				// a, b, c and the command "modify bus $1 $2 $3,$4,$5;".
				List<String> iValues = Arrays.asList(attributeValue.split("/#/"));
				inputs.addAll(iValues);
				
				StringBuilder sb = new StringBuilder();
				sb.append("modify bus $1 $2 $3");
				for (int i = 1; i < iValues.size(); i++) {
					sb.append(",$");
					sb.append(i+3);
				}
				sb.append(';');
				
				MqlUtil.mqlCommand(context, sb.toString(), inputs);				
			}

			DomainObject dom = new DomainObject(id);
			stampObjectToChange(context, dom, ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Update);
			
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "setExtensionAndAttribute:"+e.getMessage());
		}
	}

	/**
	 * Copies interfaces and attribute values from sourceObj to targetObj; both lists are separated
	 * by "|". The target is opened for the attribute writes and closed in the finally block if it
	 * is still open.
	 */
	public void copyAttributes(Context context, String sourceObj, String targetObj, String interfaceIds, String attNames) throws ReqtifyReqCentralConnectorException, MatrixException {

		Debug.debugMessage(context, "copyAttributes", sourceObj, targetObj, interfaceIds, attNames);

		DomainObject domObj = null;
		
		try {
			if (interfaceIds != null && interfaceIds.length() != 0) {
				String initialFacets = MqlUtil.mqlCommand(context, "print bus $1 select interface;", new String[] {targetObj});
				
				ArrayList<String> wantedInterfaces = new ArrayList<String>();
				// Splitting the print output on newline plus "interface = " leaves the interface
				// names as list entries, after the header line.
				wantedInterfaces.addAll(Arrays.asList(initialFacets.split("\n\\s*interface = ")));

				// Interface ids and attribute names are separated by "|". Only interfaces the
				// target lacks, by the names of its "interface = " lines, are added.
				for (String strFacetId : interfaceIds.split("\\|")) {
					if (!wantedInterfaces.contains(strFacetId)) {
						MqlUtil.mqlCommand(context, "modify bus $1 add interface $2;", new String[] {targetObj, strFacetId});
					}
				}
			}

			domObj = new DomainObject(targetObj);
			domObj.openObject(context);

			if (attNames != null && attNames.length() != 0) {
				for (String attName : attNames.split("\\|")) {
					String strAtt = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump $3;", new String[] {sourceObj, "attribute["+attName+"]", "tcl"});

					// Each attribute is read as a Tcl dump, and the first parsed array holds its
					// value or values.
					TclArray tcla = new TclParser(strAtt).read_array_elements().getArray(0);

					for (int j= 0; j < tcla.size(); j++) {
						TclObject tclo = tcla.get(j);
						// A string element is written as a single value, and a nested array as a
						// multi-value list of its string elements.
						if (tclo.isString()) {
							domObj.setAttributeValue(context, attName, tclo.asString());
						} else if (tclo.isArray()) {
							TclArray tclat = (TclArray) tclo;
							AttributeType attrType = new AttributeType(attName);
							AttributeList attrList = new AttributeList();
							StringList sl = new StringList();
							for (int i= 0; i < tclat.size(); i++) {
								sl.add(tclat.get(i).asString());
							}
							Attribute attr = new Attribute(attrType, sl);
							attrList.add(attr);
							domObj.setAttributeValues(context, attrList);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "copyAttributes:"+e.getMessage());
		} finally {
			if (domObj != null && domObj.isOpen())
				domObj.close(context);
		}
	}

	/**
	 * Connect or disconnect without an order or a known connection id, with the commit-wait flag
	 * chosen by the caller.
	 */
	public String objectRelationshipConnect(Context context, String sourceObj, String targetObj, String relName, boolean isFrom, boolean waitforTransactionCommit) throws ReqtifyReqCentralConnectorException {
		return objectRelationshipConnect(context, sourceObj, targetObj, relName, isFrom, null, waitforTransactionCommit, null);
	}

	/**
	 * Waits for commit and lets the connection be looked up when disconnecting.
	 */
	public String objectRelationshipConnect(Context context, String sourceObj, String targetObj, String relName, boolean isFrom, String order) throws ReqtifyReqCentralConnectorException {
		return objectRelationshipConnect(context, sourceObj, targetObj, relName, isFrom, order, true, null);
	}
	
	/**
	 * Waits for commit and uses connectionId directly when disconnecting.
	 */
	public String objectRelationshipConnect(Context context, String sourceObj, String targetObj, String relName, boolean isFrom, String order, String connectionId) throws ReqtifyReqCentralConnectorException {
		return objectRelationshipConnect(context, sourceObj, targetObj, relName, isFrom, order, true, connectionId);
	}

	/**
	 * With isFrom true, connects sourceObj to targetObj under relName unless they are already
	 * connected, then sets the order on the new connection. With isFrom false, removes the
	 * connection instead. Returns the new connection id, or null when nothing was connected.
	 */
	public String objectRelationshipConnect(Context context, String sourceObj, String targetObj, String relName, boolean isFrom, String order, boolean waitforTransactionCommit, String connectionId) throws ReqtifyReqCentralConnectorException {
		getDebug().debugMessageStart(context, "objectRelationshipConnect",
				sourceObj, relName, targetObj, Boolean.toString(isFrom), order, Boolean.toString(waitforTransactionCommit),
				connectionId);

		DomainObject domSource = null;
		String orderAttribute = "TreeOrder";
		String selectRel = Constants.getSelectAttributeName(orderAttribute);
		String idRelationship = null;

		try {
			domSource = new DomainObject(sourceObj);
			if (isFrom) {					

				MapList ml = domSource.getRelatedObjects(context, relName, "*", Constants.ID_OBJECT_SELECTS, Constants.RELATION_SELECTS_WITH_ORDER, false, true, (short)1, "", "", 0);
				
				// check order attribute on relationships
				if (ml.size() >= 1) {
					// TreeOrder is the default order attribute; when the first existing connection
					// has no TreeOrder value, VV_Order is used instead.
					Map map = (Map) ml.get(0);
					if (!map.containsKey("attribute[TreeOrder]")) {
						orderAttribute = "VV_Order";
						selectRel = Constants.getSelectAttributeName(orderAttribute);
					}
				}
				
				// The list is read before the new connection exists, so the order is computed from
				// the old siblings only.
				if (ml.size() > 1) {
					String orderString = "relationship," + selectRel + "," + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER;
					ml.sortStructure(context, orderString, ",","string,real,real",",");
				}
				
				// An existing link to targetObj means no new connection and no order update, and
				// the method returns null.
				boolean alreadyConnected = ml.stream().filter(map -> ((String) ((Map) map).get(DomainConstants.SELECT_ID)).equals(targetObj)).findAny().isPresent();
				if (!alreadyConnected) {
					MqlUtil.mqlCommand(context, "connect bus $1 relationship $2 to $3;", waitforTransactionCommit, new String[] {sourceObj, relName, targetObj});

					// The new connection id is found by expanding from the source to the target;
					// the last id in the ":"-separated dump is taken.
					String ids[] = MqlUtil.mqlCommand(context, "expand bus $1 from relation $2 select rel $3 where $4 dump $5", true,
							new String[] {sourceObj, relName, DomainConstants.SELECT_ID, "to.id=="+targetObj, ":"}).split(":");
					idRelationship = ids[ids.length - 1];

					stampRelationToChange(context, new DomainRelationship(idRelationship),
							new DomainObject(targetObj),
							new DomainObject(sourceObj), ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Create);
				}

				Double so = null;
				// The text "(null)" is treated like a missing order.
				if (order != null && !order.equals("(null)")) {
					// An id order places the object after that sibling. Example: the sibling at 2
					// followed by one at 4 gives 3; with no following sibling it gives 2 + 1; an
					// id not in the list gives 0 + 1 = 1.
					if (IdUtils.isM1Id(order)) {
						String soBefore = null;
						String soAfter = null;
						Map m;
						Iterator it = ml.iterator();
						while (it.hasNext()) {
							m = (Map) it.next();
							if (soBefore == null) {
								if (((String) m.get(DomainConstants.SELECT_ID)).equals(order)) {
									soBefore = (String) m.get(selectRel);
									if (soBefore == null)
										soBefore = (String) m.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
								}
							} else {
								soAfter = (String) m.get(selectRel);
								if (soAfter == null)
									soAfter = (String) m.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
								break;
							}
						}
						
						if (soAfter != null)
							so = (Double.valueOf(soBefore) + Double.valueOf(soAfter)) / 2.0;
						else
							so = Double.valueOf(soBefore == null ? "0" : soBefore) + 1.0;
					} else {
						so = Double.parseDouble(order);
					}
				} else if (ml.size() > 0) {
					Map<?, ?> map = (Map<?, ?>) ml.get(0);
					String strOrder = (String) map.get(selectRel);
					if (strOrder == null || "".equals(strOrder))
						strOrder = (String) map.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
					if (strOrder != null && !"".equals(strOrder))
						so = Double.parseDouble(strOrder) / 2.0;
				} else {
					so = 1.0;
				}
				
				if (so != null) {
					if (idRelationship != null) {
						// The relationship type's attribute list decides which of the order
						// attribute and Sequence Order are written; each is written only if its
						// name appears there.
						String mqlOrderOrSequence = MqlUtil.mqlCommand(context, "print rel $1 select $2 dump;", true, new String[] {relName, "attribute"});
						String sso = BigDecimal.valueOf(so).toPlainString();
						if (mqlOrderOrSequence.contains(orderAttribute))
							MqlUtil.mqlCommand(context, "mod connection $1 $2 $3;", waitforTransactionCommit, new String[] {idRelationship, orderAttribute, sso});
						if (mqlOrderOrSequence.contains(DomainConstants.ATTRIBUTE_SEQUENCE_ORDER))
							MqlUtil.mqlCommand(context, "mod connection $1 $2 $3;", waitforTransactionCommit, new String[] {idRelationship, DomainConstants.ATTRIBUTE_SEQUENCE_ORDER, sso});
					}
				}
			} else {
				// Without a connection id, the first connection to targetObj is located and
				// stamped as deleted before it is removed. With a given id, the connection is
				// removed without stamping.
				if (connectionId == null || connectionId.isEmpty()) {
					MapList mli = domSource.getRelatedObjects(context, relName, "*", Constants.ID_OBJECT_SELECTS, Constants.BASIC_RELATION_SELECTS, false, true, (short)1, "", "", 0);
					Map map;
					Iterator it = mli.iterator();
					while (it.hasNext()) {
						map = (Map) it.next();
						if (((String) map.get(DomainConstants.SELECT_ID)).equals(targetObj)) {
							stampRelationToChange(context, new DomainRelationship((String) map.get("id[connection]")),
									new DomainObject(targetObj),
									new DomainObject(sourceObj), ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Delete);
							connectionId = (String) map.get("id[connection]");
							break;
						}
					}
				}
				// When no connection is found, nothing is disconnected and no error is raised.
				if (connectionId != null && !connectionId.isEmpty())
					MqlUtil.mqlCommand(context, "disconnect connection $1", waitforTransactionCommit, new String[] { connectionId });
			}
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "objectRelationshipConnect:"+e.getMessage());
		} finally {
			if (domSource != null)
				domSource.closeObject(context, domSource.isOpen());
			getDebug().debugMessageEnd(context);
		}
		return idRelationship;
	}

	/**
	 * Sets one attribute on the first relName connection from sourceObj to targetObj through MQL
	 * and stamps it as updated. When the objects are not connected, nothing changes.
	 */
	public void setRelationshipAttribute(Context context, String sourceObj, String targetObj, String relName, String attName, String value) throws ReqtifyReqCentralConnectorException {
		getDebug().debugMessageStart(context, "setRelationshipAttribute",
				sourceObj, relName, targetObj, attName, value);

		DomainObject domSource = null;
		String id = null;

		try {
			domSource = new DomainObject(sourceObj);
			MapList mli = domSource.getRelatedObjects(context, relName, "*", Constants.ID_OBJECT_SELECTS, Constants.BASIC_RELATION_SELECTS, false, true, (short)1, "", "", 0);
			Iterator it = mli.iterator();
			Map map;
			while (it.hasNext()) {
				map = (Map) it.next();
				if (((String) map.get(DomainConstants.SELECT_ID)).equals(targetObj)) {
					id = (String) map.get("id[connection]");
					MqlUtil.mqlCommand(context, "mod connection $1 $2 $3;", true, new String[] {(String) map.get("id[connection]"), attName, value});
					break;
				}
			}

			if (id != null)
				stampRelationToChange(context, id,
						new DomainObject(targetObj),
						domSource, ChangeAction.UserFact.MODIFY, ChangeAction.Operation.Update);			
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "setRelationshipAttribute:"+e.getMessage());
		} finally {
			if (domSource != null)
				domSource.closeObject(context, domSource.isOpen());
			getDebug().debugMessageEnd(context);
		}
	}
	
	/**
	 * Deletes the objects in one call; on failure it may fall back to deleting them one by one,
	 * each in its own transaction.
	 */
	public void deleteObjects(Context context, String objIds[], boolean overrideErrors) throws ReqtifyReqCentralConnectorException, FrameworkException {
		getDebug().debugMessageStart(context, "deleteObjects", Arrays.toString(objIds), Boolean.toString(overrideErrors));
		
		// The user is captured first because the pushed context below changes the context's user,
		// and errors are logged for this user.
		String mainUser = context.getUser();
		try {
			DomainObject.deleteObjects(context, objIds);
		} catch (Exception e) {

			// A single failing object of the user's generic document type whose name starts with
			// "Reqtify_" is forced through even without overrideErrors.
			if (objIds.length == 1 && !overrideErrors) {
				try {
					ContextUtil.pushContext(context);
					BusinessObject bo = new DomainObject(objIds[0]);
					bo.open(context);
					
					if (bo.getTypeName().equalsIgnoreCase(ConnectorUtils.getGenericDocumentType(mainUser)) && bo.getName().matches("^Reqtify_.*"))
						overrideErrors = true;
					else
						bo.close(context);
				} catch (Exception e1) {
					throw new ReqtifyReqCentralConnectorException(e1, "deleteObjects:"+e1.getMessage());
				} finally {
					ContextUtil.popContext(context);
				}
			}

			if (overrideErrors) {
				try {
					// Forced deletion commits the current transaction and opens a new one; each
					// delete is committed on its own and followed by a new start, so a transaction
					// is always open afterwards.
					context.commitWithCheck();
					context.start(true, true, true);
					for (String subId : objIds) {
						try {
							// A failure on one id is only logged, so the remaining ids are still
							// deleted.
							MqlUtil.mqlCommand(context, false, true, "del bus $1;", true, new String[] {subId});
							context.commit();
							context.start(true, true, true);
						} catch (Exception e1) {
							Debug.errorMessageSpecificUser(mainUser, "deleteObjects:mql:"+subId+":"+e1.getMessage());
						}
					}
				} catch (Exception e1) {
					throw new ReqtifyReqCentralConnectorException(e1, "deleteObjects:mqle:"+e1.getMessage());
				} 
			} else {
				throw new ReqtifyReqCentralConnectorException(e, "deleteObjects:"+e.getMessage());
			}
			
		} finally {
			getDebug().debugMessageEnd(context);
		}
	}
	
	/**
	 * Overwrites the object's modified date and returns true, or throws.
	 */
	public boolean setModified(Context context, String id, String modified) throws ReqtifyReqCentralConnectorException {

		Debug.debugMessage(context, "setBusModified", id, modified);

		try {
			IdUtils.isEnoviaId(id);

			// The date must be US style: month/day/four-digit year, hour:minutes:seconds and AM or
			// PM.
			if (!modified.matches("\\A^(\\d{1,2}/\\d{1,2}/\\d{4} \\d{1,2}:\\d{2}:\\d{2} (?:AM|PM))$\\Z")) // TODO : limitation for US date format, ISO date format prefered
				throw new ReqtifyReqCentralConnectorException("invalid date:"+modified);
			
			// use MQL command modify bus $<cmd> $<string> here
			// should be ok, no injection possible as we validate modified with regex
			MqlUtil.mqlCommand(context, "modify bus $1 modified $2;", true, new String[] {id, modified});
			return true;
			
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "setBusModified:"+e.getMessage());
		}

	}

	/**
	 * Locks the object when lock is true and unlocks it otherwise.
	 */
	public void lockObject(Context context, String id, Boolean lock) throws ReqtifyReqCentralConnectorException {
		getDebug().debugMessageStart(context, "lockObject", id, lock.toString());

		DomainObject dom = null;

		try {
			dom = new DomainObject(id);
			if (lock)
				dom.lock(context);
			else
				dom.unlock(context);
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "lockObject:"+e.getMessage());
		} finally {
			getDebug().debugMessageEnd(context);
		}
	}

	/**
	 * Revises with no explicit next version, no description and the default LAST evolution.
	 */
	public String reviseObject(Context context, String id, Boolean majorRevision) throws ReqtifyReqCentralConnectorException {
		return reviseObject(context, id, majorRevision, "", "", "");
	}

	/**
	 * Adds a new version of the object through the versioning services and returns the new
	 * version's M1 id. The description argument is logged but not otherwise used.
	 */
	public String reviseObject(Context context, String id, Boolean majorRevision, String nextVersion, String description, String evolutionType) throws ReqtifyReqCentralConnectorException {
		getDebug().debugMessageStart(context, "reviseObject",
				id, Boolean.toString(majorRevision), nextVersion, description, evolutionType);

		try {
			String pid = IdUtils.getPhysicalId(context, id, false);

			IVersioningServices versioningServices = VersioningFactory.getVersioningServices();
			Map mapNewVersionsInput = new HashMap<>();
			Map mapParentVersionRelSemantic = new HashMap<>();
			// An empty evolutionType uses the LAST relation semantic; any other value is converted
			// by name.
			mapParentVersionRelSemantic.put(pid, evolutionType.isEmpty() ? ENOVersioningSemanticRelationType.LAST : ENOVersioningSemanticRelationType.convertStringToSemanticVersionType(evolutionType)); // default value LAST
			// An empty nextVersion is passed as null, so the service picks the next version.
			IRequestAddVersion requestAddVersion = versioningServices.newRequestAddVersion(pid,
					nextVersion.isEmpty() ? null : nextVersion,
					mapParentVersionRelSemantic);
			mapNewVersionsInput.put(pid, requestAddVersion);
			// option flags: 193 for a major revision, 129 otherwise
			versioningServices.addVersions(context, "", majorRevision ? 193 : 129, mapNewVersionsInput);
			return IdUtils.getM1Id(context, requestAddVersion.getNewVersionId());

		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "reviseObject:"+e.getMessage());
		} finally {
			getDebug().debugMessageEnd(context);
		}
	}

}
