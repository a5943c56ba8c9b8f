package com.lanvebex.reqtify.restconnector;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.parameter_interfaces.IPlmParameter;
import com.lanvebex.parameter_interfaces.IPlmParameterUtilities;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.requirements.UnifiedAutonamingServices;
import com.matrixone.apps.common.Company;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.State;
import matrix.db.StateList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Each public operation logs its arguments and reports any failure as
 * ReqtifyReqCentralConnectorException, with the operation name prefixed to the message.
 */
@ClassBased()
public class ReqtifyRESTConnector extends RestService {

	/**
	 * The parameter lookups read the parameter object's id from the "id" key this selects.
	 */
	public static final StringList ID_OBJECT_SELECTS = new StringList("id");
	/**
	 * The parameter lookups pass these as relationship selects and read "id[connection]" from each
	 * returned row, so that key must be among them for deleteParameter to disconnect the link.
	 */
	public static final StringList BASIC_RELATION_SELECTS = new StringList(BASIC_RELATION_INFOS);

	// Types known not to be compatible with unified autonaming; these use the old autoName mechanism
	private static StringList unifiedAutonamingTypesKo = new StringList();

	/**
	 * Exception raised by the connector operations.
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String message) {
			super(message);
		}

		/**
		 * The cause is not kept and only its message is carried. The stack trace is printed only
		 * for foreign exceptions, so rewrapping a connector exception does not print it again.
		 */
		public ReqtifyReqCentralConnectorException(Exception e, String message) {
			super(message);

			if(!(e instanceof ReqtifyReqCentralConnectorException)){
				e.printStackTrace();
			}
		}

		@Override
		public String toString() {
			// toString adds "ERROR: " while getMessage does not, so a message "copyAttributes:x"
			// prints as "ERROR: copyAttributes:x".
			StringBuilder str = new StringBuilder();
			str.append("ERROR: ");
			str.append(super.getMessage());
			return str.toString();
		}
	}


	/**
	 * Create a new object, optionally connected to a parent.
	 * 
	 * @param context The context to be used
	 * @param type The type of the new object
	 * @param name The name of the new object (empty to use autonaming)
	 * @param relationshipType The type of the relationship which will connect the object to its parent
	 * @param parentId The id of the parent of the new object (null if object have no parent)
	 * @param previousId The id of the critical object or the sequence order to use for spatial ordering
	 * @param isFrom true if the connection to the parent is from the parent or false if it's to the parent.
	 * @param newNameFormat The format used to check and build the object name (null to keep the name)
	 * @param policy The policy of the new object
	 * @param revision The revision of the new object (empty for the default revision)
	 * @return the object
	 * @throws Exception
	 */
	public DomainObject getOrCreateObject(Context context, String type, String name, String relationshipType, String parentId, String previousId, Boolean isFrom,	String newNameFormat, final String policy, final String revision) throws Exception {

		// This call is outside the try, so a null isFrom throws a NullPointerException that is not
		// wrapped with the operation name.
		debugMessage(context, "getOrCreateObject", type, name, relationshipType, parentId, previousId, isFrom.toString(), newNameFormat, policy, revision);

		DomainObject newObj = null;
		DomainObject parentObj = null;
		double newSo = 1.0;
		DomainRelationship relationship = null;

		try {
			// name, revision and isFrom must not be null, because isEmpty and toString are called
			// on them without a check.
			String n = name;

			// The resolved policy is used for the name check, the creation and the old autoName
			// aliases, in place of the policy as given.
			String policy2 = getPolicyWithType(context, type, policy);

			// The name check runs only for a non-empty name with a format. It runs under a pushed
			// context, and the finally block restores the caller's context even when the check
			// throws.
			if (!n.isEmpty() && newNameFormat != null) {
				try {
					ContextUtil.pushContext(context);
					n = checkAndGetObjectName(context, type, policy2, n, newNameFormat);
				} catch (Exception e) {
					// Check failures are wrapped here and again by the outer catch, so a check
					// error with message "bad" reaches the caller as
					// "getOrCreateObject:getOrCreateObject:bad". The second wrap prints no stack
					// trace.
					throw new ReqtifyReqCentralConnectorException(e, "getOrCreateObject:" + e.getMessage());
				} finally {
					ContextUtil.popContext(context);
				}
			}

			if(parentId != null && !parentId.isEmpty()){
				// Work done so far is committed and a new update transaction is opened before the
				// parent's ordering is read.
				context.commitWithCheck();
				context.start(true, false, false);

				parentObj = new DomainObject(parentId);
				if(previousId != null && !previousId.isEmpty()) {
					// previousId must be an object id or an integer string, because any other text
					// makes Integer.valueOf throw and the call fails through the outer catch. The
					// value "1" is resolved by getSo with no critical object. Any other integer is
					// used directly as the sequence order, so "5" gives 5.0.
					if (isM1Id(previousId) || Integer.valueOf(previousId) == 1)
						newSo = getSo(context, parentObj, "1".equals(previousId) ? null : previousId, relationshipType);
					else
						newSo = Double.parseDouble(previousId);
				}
			}

			// An empty revision falls back to the default for the type and policy.
			// createAndConnect then receives null when that default is also empty.
			String rev = (!revision.isEmpty()) ? revision : getDefaultRevision(context, type, policy2);

			// This empty object is used only by the named branches. The autonaming branches
			// replace it with an object built from the created id.
			newObj = new DomainObject();
			// createAndConnect is used only when both a parent and a name exist. Autonamed objects
			// are created first and connected to the parent afterwards.
			if(parentObj != null && (n != null && !n.isEmpty())){
				relationship = newObj.createAndConnect(context, type, n, ((rev.isEmpty()) ? null : rev), policy2, null, relationshipType, parentObj, isFrom);
			}else{
				// If the object name is provided
				if (n != null && !n.isEmpty()) {
					// create the object
					newObj.createObject(context, type, n, rev, policy2, null);
				} // Else if the object type is known to not be compatible with unified-autonaming api or is the generic document type
				else if (unifiedAutonamingTypesKo.contains(type) || getGenericDocumentType(context.getUser()).equals(type)) {
					// Process to old autoName
					String typeAlias = FrameworkUtil.getAliasForAdmin(context, "type", type, true);
					String policyAlias = FrameworkUtil.getAliasForAdmin(context, "policy", policy2, true);
					String id = FrameworkUtil.autoName(context, typeAlias, null, policyAlias, null, (rev != null) ? rev : "", false,false);
					newObj = new DomainObject(id);
				} // Else use unified-autonaming api
				else {
					String id = null;
					try {
						// If unified autonaming fails for a type, the type is recorded in the
						// static list, and every later call for that type goes straight to the old
						// autoName. The list is shared by all calls for the life of the class.
						id = UnifiedAutonamingServices.createObjectWithAutoName(context, type, policy2, (rev != null) ? rev : "", null);
					} catch (Exception e) {
						// autoname with unified-autonaming failed then add the type to the list
						unifiedAutonamingTypesKo.add(type);

						// Process to old autoName
						String typeAlias = FrameworkUtil.getAliasForAdmin(context, "type", type, true);
						String policyAlias = FrameworkUtil.getAliasForAdmin(context, "policy", policy2, true);
						// If this fallback also throws, the type stays recorded and the error
						// reaches the outer catch.
						id = FrameworkUtil.autoName(context, typeAlias, null, policyAlias, null, (rev != null) ? rev : "", false,false);
					}

					newObj = new DomainObject(id);
				}
				if(parentObj != null ){
					// Autonamed objects are connected here after creation, with the same direction
					// flag that createAndConnect receives.
					relationship = newObj.addRelatedObject(context, new RelationshipType(relationshipType), isFrom, parentObj.getId(context));
				}
			}

			// Autonamed objects are committed before the Project Space links or ordering
			// attributes are applied.
			if(n.isEmpty()){
				context.commitWithCheck();
				context.start(true, false, false);
			}

			//Specific case to handle Project space, but could be customized
			if(type.equals("Project Space")){
				// A Project Space is linked to the current user's company and to the user as a
				// member. Its parent relationship, if any, gets no ordering attributes.
				Person person = Person.getPerson(context);
				Company company = person.getCompany(context);
				company.addRelatedObject(context, new RelationshipType(DomainConstants.RELATIONSHIP_COMPANY_PROJECT), false, newObj.getObjectId());
				person.addRelatedObject(context, new RelationshipType(DomainConstants.RELATIONSHIP_MEMBER), true, newObj.getObjectId());
			}else{
				if(relationship != null){
					AttributeList al = new AttributeList();
					// TreeOrder and Sequence Order always receive the same value. It is 1.0 when
					// there is no parent or no previousId.
					al.add(new Attribute(new AttributeType("TreeOrder"),Double.toString(newSo)));
					al.add(new Attribute(new AttributeType(DomainConstants.ATTRIBUTE_SEQUENCE_ORDER),Double.toString(newSo)));			

					// A failure to set ordering is only logged, and the created object is kept.
					try {
						relationship.setAttributeValues(context, al);
					} catch (MatrixException e) {
						debugErrorMessage(context, e.getMessage());
					}
				}
			}

			// The final commit makes the object persistent, and a fresh transaction is left open
			// for the caller. Steps committed earlier are not undone if a later step throws.
			context.commitWithCheck();
			context.start(true, false, false);

			// The returned object is left open for the caller. The finally block closes only the
			// parent.
			newObj.open(context);

			return newObj;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "getOrCreateObject:" + e.getMessage());
		} finally {
			if (parentObj != null)
				parentObj.closeObject(context, parentObj.isOpen());
		}
	}

	/**
	 * Move object from the old parent to a new one according to the new relationship and changes the spatial ordering of it.
	 * 
	 * @param context The context to be used
	 * @param objectId The id of the object to be moved
	 * @param parentId The id of the new parent
	 * @param previousId The id of the critical object to use for spatial ordering
	 * @param oldRelationship The old relationship to be disconnected
	 * @param newRelationship The new relationship to be created
	 * @throws Exception
	 */
	public void moveObject(Context context, String objectId, String parentId, String previousId, String oldRelationship, String newRelationship ) throws Exception {
		// Nothing here adds the "moveObject:" prefix, so failures reach the caller as thrown by
		// the calls below.
		debugMessage(context, "moveObject", objectId, parentId, previousId, oldRelationship,newRelationship );

		// We first remove the old relationship.
		this.objectRelationshipConnect(context, parentId, objectId, oldRelationship, false, null); 
		
		// Then we create the new relationship between the parent object and the reference object
		DomainObject parentObj = new DomainObject(parentId);
		// getSo may return null, in which case the new relationship keeps its default ordering
		// attributes.
		Double newSo = getSo(context, parentObj, previousId, newRelationship);

		// The old link is already removed at this point, so a failure in getSo or in this
		// connection leaves the object disconnected from the parent.
		String resId = this.objectRelationshipConnect(context, parentId, objectId, newRelationship, true, null);
		if(newSo != null){

			Relationship newRs = new Relationship(resId);
			AttributeList al = new AttributeList();
			// Both attributes receive the same text, for example 2.5 is written as "2.5".
			al.add(new Attribute(new AttributeType("TreeOrder"),newSo.toString()));
			al.add(new Attribute(new AttributeType(DomainConstants.ATTRIBUTE_SEQUENCE_ORDER),newSo.toString()));

			newRs.setAttributeValues(context, al);
		}
	}

	/**
	 * Promote or demote. If the boolean is true, promote, otherwise demote
	 * 
	 * @param context The context to be used
	 * @param objectId The id of the object to promote or demote
	 * @param stateName The name of the state to be set directly, or null to promote/demote
	 * @param promoteDemote true to promote if stateName is null, otherwise false
	 * @return the result of the state change, or 0 when promoting or demoting
	 * @throws Exception
	 */
	public String promoteDemote(Context context, String objectId, String stateName, boolean promoteDemote) throws Exception {
		debugMessage(context, "promoteDemote", objectId, stateName, Boolean.toString(promoteDemote));

		DomainObject bo = null;
		int res = 0;
		try {
			bo = new DomainObject(objectId);
			bo.open(context);
			// A non-empty stateName takes precedence, and the promoteDemote flag is then ignored.
			if (stateName != null && !stateName.isEmpty()) {
				// The match is case-insensitive. A state named "release" in any case is preferred.
				// Otherwise the last revisionable state in list order is set.
				if (stateName.equalsIgnoreCase("release")) { // find a released-like state
					StateList sl = bo.getStates(context);
					Iterator it = sl.iterator();
					State state, revisionableState = null;
					State newState = null;
					while (it.hasNext()) {
						state = (State) it.next();
						// if the state is released-like
						if (state.getName().equalsIgnoreCase(stateName)) {
							newState = state;
							break;
						}
						// else if the state is revisionable
						if (state.isRevisionable())
							// save it if no release-like is found
							revisionableState = state;
					}
					// This is thrown inside the try, so the caller sees "promoteDemote:No
					// revisionable state for type '...'", and no stack trace is printed for it.
					if (newState == null && revisionableState == null) // if no revisionable state
						throw new ReqtifyReqCentralConnectorException("No revisionable state for type '" + bo.getTypeName() + "'");
					 // if a release state is found, then set it, otherwise set the last revisionable found
					res = bo.setState(context, newState == null ? revisionableState.getName() : newState.getName());
				} else { // if release is not specifically requested,
							// simply set the state
					res = bo.setState(context, stateName);
				}
			} else {
				// else promote or demote
				if (promoteDemote)
					bo.promote(context);
				else
					bo.demote(context);
			}
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "promoteDemote:" + e.getMessage());
		} finally {
			if (bo != null)
				bo.closeObject(context, bo.isOpen());
		}
		// Promote and demote always return "0", while setState returns its own result.
		return String.valueOf(res);
	}

	/**
	 * Set the value of the attribute
	 * 
	 * @param context
	 * @param bo The currently opened object, if any
	 * @param parentId The id of the current reference object
	 * @param attrName Name of the attribute
	 * @param attrValue String representation of the new value
	 * @throws ReqtifyReqCentralConnectorException 
	 */
	public DomainObject setEntityAttribute(Context context, DomainObject bo, String parentId, String attrName, String attrValue ) throws ReqtifyReqCentralConnectorException {
		debugMessage(context, "setEntityAttribute", parentId, attrName, attrValue);
		try{
			// The opened object is reused or opened here and returned so the caller can pass it to
			// the next call.
			bo = checkAndSetOpenedObj(context, bo, parentId);

			// An empty or null classification is stored as "None". The name is matched
			// case-insensitively but passed on as given.
			if(attrName.equalsIgnoreCase("Requirement Classification") && (attrValue == null || attrValue.length() == 0)){
				bo.setAttributeValue(context, attrName, "None");
			}else if(attrName.equalsIgnoreCase("Name")){
				// Name, Description and Owner are set through their own setters, so they are
				// handled before the attribute map check.
				bo.setName(context, attrValue); 
			}else if(attrName.equalsIgnoreCase("Description")){
				// Every \r becomes \n, so "a\r\nb" is stored as "a\n\nb".
				bo.setDescription(context, attrValue.replaceAll("\r", "\n")); 
			}else if(attrName.equalsIgnoreCase("Owner")){
				bo.setOwner(context, attrValue); 
			}else if(attrName.equalsIgnoreCase("IsLocked")){
				// Any value other than "true" (in any case) unlocks. Locking fails if the object
				// is locked by anyone, including the current user.
				if( attrValue.equalsIgnoreCase("true") ){
					if (bo.isLocked(context))
						throw new Exception(bo.getName() + " is already locked by " +bo.getLocker(context));
					bo.lock(context);
				}else
					bo.unlock(context);
			}else if(bo.getAttributeMap(context).containsKey(attrName)){
				// This branch is reached only for attributes the object has. Any other name falls
				// through, so nothing is written and no error is raised. Content Text and Content
				// Data are matched case-sensitively, unlike the properties above.
				if(attrName.equals("Content Text")){
					// Content Text is never split, so "/#/" in it is stored literally.
					attrValue = attrValue.replaceAll("\r", "\n");
					bo.setAttributeValue(context, attrName, attrValue); 
				}else if(attrName.equals("Content Data")){
					// Content Data is written exactly as given, without the \r conversion or the
					// "/#/" splitting.
					bo.setAttributeValue(context, attrName, attrValue); 
				}else{
					// Values joined by "/#/" are stored as a multi-value attribute, and everything
					// else is stored as a single value. "A/#/B" gives two values. "A/#/" gives
					// only ["A"] because split drops trailing empty strings. An empty value gives
					// [""] and clears the attribute.
					String attTab[] = attrValue.replaceAll("\r", "\n").split("/#/");

					//Multi-value case
					if(attTab.length > 1){
						AttributeType attType = new AttributeType(attrName);
						AttributeList attList = new AttributeList();
						StringList attStrLst = new StringList(attTab);
						Attribute att = new Attribute(attType, attStrLst);
						attList.add(att);
						bo.setAttributeValues(context, attList);
					}else
						bo.setAttributeValue(context, attrName, attTab[0]); 
				}
			}
			return bo;
		}catch(Exception e){
			throw new ReqtifyReqCentralConnectorException(e, "setEntityAttribute:" + e.getMessage());
		}

	}

	/**
	 * Add extension and set the extension attribute.
	 * 
	 * @param context The context to be used
	 * @param parentId The id of the object to be modified
	 * @param extensionName The extension to be added (empty if not needed). Removed if attrName is empty
	 * @param attrName The name of the attribute of the extension
	 * @param attrValue The string representation of the value of the attribute
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public void setExtensionAndAttribute(Context context, String parentId, String extensionName, String attrName, String attrValue) throws ReqtifyReqCentralConnectorException{

		debugMessage(context, "setExtensionAndAttribute", parentId, extensionName, attrName, attrValue);
		try{

			// extensionName, attrName and attrValue must not be null, because isEmpty and split
			// are called on them without a check.
			if (!extensionName.isEmpty() ) {
				boolean exists = false;
				// $1 is bound to parentId, so the id is passed as a parameter and not spliced into
				// the command.
				String resListInterface = MqlUtil.mqlCommand(context, "print bus $1 select interface;", new String[]{parentId});
				for (String line : resListInterface.split("\n")) {
					// An extension counts as present when an output line ends with " = " and its name.
					if (line.endsWith(" = " + extensionName)) {
						exists = true;
						break;
					}
				}

				// An empty attrName removes the extension when it is present, and no attribute is
				// written.
				if (attrName.isEmpty()) {
					if (exists) {
						MqlUtil.mqlCommand(context, "modify bus $1 remove interface $2;", new String[]{parentId, extensionName});
					}
				}
				else if(!exists ){
					MqlUtil.mqlCommand(context, "modify bus $1 add interface $2;", new String[]{parentId, extensionName});
				}
			} 

			// The attribute is written even when extensionName is empty, so an attribute the
			// object already carries can be set without naming an extension.
			if(!attrName.isEmpty()){
				List<String> params = new ArrayList<>();
				params.add(parentId);
				params.add(attrName);
				// split drops trailing empty strings, so "a/#/" binds only "a" and the command is
				// "modify bus $1 $2 $3;". An empty attrValue binds one empty value.
				List<String> attVals = Arrays.asList(attrValue.split("/#/"));
				params.addAll(attVals);

				StringBuilder cmd = new StringBuilder();
				cmd.append("modify bus $1 $2 $3");
				// The first value is already bound to $3, and each further value adds ",$n" from
				// $4 upward. For attrValue "a/#/b/#/c" the parameters are [id, attr, a, b, c] and
				// the command is "modify bus $1 $2 $3,$4,$5;".
				for(int i = 1; i < attVals.size(); i++) {
					cmd.append(",$");
					cmd.append(i + 3);
				}
				cmd.append(";");
				MqlUtil.mqlCommand(context, cmd.toString(), params);  
			}
		}catch(Exception e){
			throw new ReqtifyReqCentralConnectorException(e, "setExtensionAndAttribute:" + e.getMessage());
		}
	}

	/**
	 * Copy attributes from an object to an another given the extension used to perform the copy and the attribute names to be copied.
	 * 
	 * @param context The context to be used
	 * @param fromObjectId The id of the object to get attributes information
	 * @param toObjectId The id of the object where the attributes information will be transferred to
	 * @param extNamesStr The extensions names to perform the copy
	 * @param attNamesStr The attributes names to perform the copy
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public void copyAttributes(Context context, String fromObjectId, String toObjectId, String extNamesStr, String attNamesStr) throws ReqtifyReqCentralConnectorException{
		debugMessage(context, "copyAttributes", fromObjectId, toObjectId, extNamesStr, attNamesStr);

		try{

			if( extNamesStr != null && extNamesStr.length() != 0 ){
				// Here an extension counts as present only when an "interface = " line names it
				// exactly. Names are separated by "|", which is escaped because split takes a
				// regex.
				String resListInterface = MqlUtil.mqlCommand(context, "print bus $1 select interface;", new String[]{toObjectId});										
				ArrayList<String> interfaceLst = new ArrayList<String>();
				interfaceLst.addAll(Arrays.asList(resListInterface.split("\n\\s*interface = ")));
				for (String extensionName : extNamesStr.split("\\|")){
					if(!interfaceLst.contains(extensionName)){
						// Add the extension
						MqlUtil.mqlCommand(context, "modify bus $1 add interface $2;", new String[]{toObjectId, extensionName});
					}
				}	
			}
			if( attNamesStr != null && attNamesStr.length() != 0 ){
				for (String attName : attNamesStr.split("\\|")){
					// Attributes are copied one at a time, so a failure partway leaves the earlier
					// ones already copied.
					String val = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump;", new String[]{fromObjectId, "attribute[" + attName + "]"});
					MqlUtil.mqlCommand(context, "modify bus $1 $2 $3;", new String[]{toObjectId, attName, val});
				}
			} 				
		}catch(Exception e){
			throw new ReqtifyReqCentralConnectorException(e, "copyAttributes:" + e.getMessage());
		}

	}

	/**
	 * Create parameter on object
	 * 
	 * @param context The context to be used
	 * @param objectId The id of the object to create parameter on
	 * @param name The name of the parameter
	 * @param dimensionType The dimension type of the parameter (Time Length...)
	 * @param value The value of the parameter
	 * @param unit The unit of the parameter (only if needed)
	 * @return the created parameter
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public IPlmParameter createParameter(Context context, String objectId, String name, String dimensionType, String value,	String unit) throws ReqtifyReqCentralConnectorException {
		debugMessage(context, "createParameter", objectId, name, dimensionType, value, unit);

		try {
			// dimensionType is used both to find the dictionary type and, below, to choose how
			// value is converted.
			IKweType dictionaryDimType = KweInterfacesServices.getKweDictionary().findType(context, dimensionType);
			IPlmParameter param = ParameterInterfacesServices.getPlmParameterUtilities().aggregateNewPLMParam(context, objectId, null, dictionaryDimType, IPlmParameter.PLMParm_ValuationType.SIMPLE);

			param.setTitle(context, name);
			if(unit!=null){
				// Unit names are looked up in lower case, and an unknown unit is ignored, keeping
				// the default display unit.
				IKweUnit kweunit = (IKweUnit) KweInterfacesServices.getKweDictionary().getUnits(context).get(unit.toLowerCase());
				if(kweunit != null)
					param.setDisplayUnit(context, kweunit);
			}
			// For booleans, any text other than "true" (in any case) becomes false. Non-string,
			// non-boolean values must parse as a double, or the call fails.
			if(dimensionType.equals("BooleanParameter")){
				param.valuate(context, Boolean.valueOf(value).booleanValue());
			}else if(dimensionType.equals("StringParameter")){
				param.valuate(context, value);
			}else{
				// "5" gives 5.0. Non-numeric text throws NumberFormatException, which is wrapped
				// with the operation name.
				param.valuate(context, Double.valueOf(value).doubleValue());
			}
			return param;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "createParameter:" + e.getMessage());
		}
	}

	/**
	 * Build MQL condition on the parameter name and, if both dimension and value
	 * are provided, on the parameter value.
	 * 
	 * @param name The name of the parameter
	 * @param dimension The dimension of the parameter
	 * @param value The value of the parameter
	 * @return the condition, empty if no criterion is provided
	 */
	private static String buildParameterCondition(String name, String dimension, String value) {
		StringBuilder condition = new StringBuilder();
		
		// A null or empty name adds no name test.
		if(name != null && name.length() != 0){
			// Operands are placed inside double-quoted MQL strings, so quotes and backslashes are
			// rejected. The dimension also goes inside attribute[...], so brackets are rejected
			// for it.
			checkConditionOperand(name, "\"\\");
			condition.append("(name==\"".concat(name).concat("\")"));
		}
		
		// A value without a dimension, or a dimension without a value, adds nothing, so the
		// condition then tests the name only.
		if(dimension != null && value!= null && dimension.length() != 0 && value.length() != 0 ){
			checkConditionOperand(dimension, "\"\\[]");
			checkConditionOperand(value, "\"\\");
			if(condition.length() > 0){
				condition.append(" && ");
			}
			
			condition.append("(attribute[");
			condition.append(dimension);
			// The suffix "Parameter" is added only when missing, so "Length" and "LengthParameter"
			// build the same condition. With name "P1", dimension "Length" and value "5" the
			// result is (name=="P1") && (attribute[LengthParameterValue]=="5").
			if(!dimension.endsWith("Parameter")){
				condition.append("Parameter");
			}
			condition.append("Value]==\"".concat(value).concat("\")"));
		}
		
		return condition.toString();
	}

	/**
	 * Check that an operand of a MQL condition contains none of the given characters.
	 * 
	 * @param operand The operand to be checked
	 * @param forbidden The characters not allowed in the operand
	 */
	private static void checkConditionOperand(String operand, String forbidden) {
		// Each forbidden character is checked on its own, so "\"\\[]" rejects the double quote,
		// the backslash and both brackets.
		for (char c : forbidden.toCharArray()) {
			if (operand.indexOf(c) != -1) {
				// The methods that call this are static and cannot construct the inner exception
				// class, so IllegalArgumentException is thrown here and the public callers wrap
				// it.
				throw new IllegalArgumentException("Invalid character '" + c + "' in '" + operand + "'");
			}
		}
	}
	
	/**
	 * Modify the parameter value
	 * 
	 * @param context The context to be used
	 * @param bo The currently opened object, if any
	 * @param objectId The id of the object the modified parameter is aggregated to. Used when paramId is empty
	 * @param paramId The id of the parameter to be modified. If empty, the parameter is looked up by name
	 * @param name The name of the parameter
	 * @param dimension The dimension of the parameter to be modified. Can be null
	 * @param value The value of the parameter
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public DomainObject modifyParameter(Context context, DomainObject bo, String objectId, String paramId, String name, String dimension, String value) throws ReqtifyReqCentralConnectorException{
		debugMessage(context, "modifyParameter", objectId, paramId, name, dimension, value);
		
		try{

			// When paramId is given, objectId and name are not used, and bo is returned as passed,
			// which may be null.
			if(paramId == null || paramId.length() == 0){
				// The value is passed as null, so the dimension is ignored and the lookup uses the
				// name only. An empty name gives an empty condition, which matches every
				// aggregated parameter.
				String condition = buildParameterCondition(name, dimension, null);
				bo = checkAndSetOpenedObj(context, bo, objectId);
				StringList sl = new StringList();
				sl.addAll((matrix.util.List) BASIC_RELATION_SELECTS);
				sl.add("to.revision");
				// The search goes one level out from the object along parameter aggregation. The
				// condition filters the related parameter objects, so "name" in it is the
				// parameter's own name.
				MapList relMaps = bo.getRelatedObjects(context, IPlmParameterUtilities.RELATIONSHIP_PARAMETER_AGGREGATION, "*", ID_OBJECT_SELECTS, sl, false, true,(short)1, condition, "", 0);
				if(relMaps.size() >0){	  
					if(relMaps.size() >1 ){
						// When several parameters match, the one whose to.revision sorts first in
						// descending textual order is modified, and the others are left unchanged.
						relMaps.sortStructure("to.revision","descending","string");
					}
					// This is the parameter object's id, which getParameterById resolves below.
					paramId = (String) ((Map)relMaps.get(0)).get("id");
				}
			}

			// When no parameter matches, nothing is modified and no error is raised.
			if(paramId != null && paramId.length() > 0){
				IPlmParameter param = ParameterInterfacesServices.getParameterById(context, paramId);

				// The value text is passed as given. The dimension plays no part once paramId is
				// known.
				param.setParameterValue(context, value);
			}

			return bo;
		}catch(Exception e){
			throw new ReqtifyReqCentralConnectorException(e, "modifyParameter:" + e.getMessage());
		}
	}

	/**
	 * Delete the parameter. The parameter object itself is deleted once it is no longer aggregated.
	 * 
	 * @param context The context to be used
	 * @param bo The currently opened object, if any
	 * @param objId The id of the object the parameter is aggregated to
	 * @param name The name of the parameter to be deleted. Can be null
	 * @param dimension The dimension of the parameter to be deleted. Can be null
	 * @param value The value of the parameter to be deleted. Can be null
	 * @throws ReqtifyReqCentralConnectorException
	 */
	public DomainObject deleteParameter(Context context, DomainObject bo, String objId, String name, String dimension, String value) throws ReqtifyReqCentralConnectorException {
		debugMessage(context, "deleteParameter", objId, name, dimension, value);
		
		try {
			
			bo = checkAndSetOpenedObj(context, bo, objId);
			StringList sl = new StringList();				
			sl.addAll((matrix.util.List) BASIC_RELATION_SELECTS);
			sl.add("to.revision");

			// Unlike in modifyParameter, the value is passed here, so a dimension and a value
			// narrow the match to parameters holding that value.
			String condition = buildParameterCondition(name, dimension, value);		
			MapList relMaps = bo.getRelatedObjects(context, IPlmParameterUtilities.RELATIONSHIP_PARAMETER_AGGREGATION, "*", ID_OBJECT_SELECTS, sl, false, true,(short)1, condition, "", 0);		  

			// At most one parameter is removed per call, even when the condition matches several.
			if(relMaps.size() >0){	  
				if(relMaps.size() >1 ){
					relMaps.sortStructure("to.revision","descending","string");
				}
				
				Map<String, String> relMap = (Map<String, String>) relMaps.get(0);
				// The link is disconnected before the remaining aggregations are counted, so the
				// count below no longer includes the object this call started from.
				DomainRelationship.disconnect(context, relMap.get("id[connection]"));
				DomainObject param = new DomainObject(relMap.get("id"));
				// Only aggregations that still point to this parameter are counted. The parameter
				// object is deleted only when no other object aggregates it, so a shared parameter
				// survives.
				MapList paramRelMaps = param.getRelatedObjects(context, IPlmParameterUtilities.RELATIONSHIP_PARAMETER_AGGREGATION, "*", ID_OBJECT_SELECTS, BASIC_RELATION_SELECTS, true, false,(short)1, "", "", 0);
				if(paramRelMaps.size() == 0) {
					param.deleteObject(context);
				}
			} 
			return bo;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, "deleteParameter:" + e.getMessage());
		}	
	}

		
}
