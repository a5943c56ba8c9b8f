/*
 * Writes the platform's data model and business objects as XML through a SAX TransformerHandler,
 * and reads single objects into flat maps. basicAddBusinessType is the recursive core. For one
 * type it opens a type element and fills it according to a mode number: relationships, attributes
 * with interface extensions, policies with states, or instances. It then descends into each child
 * type unless the mode is 5. Attribute and relationship names written by an ancestor are skipped
 * in its descendants, while extension names are shared across the whole walk.
 * basicAddInstancesOfType groups found objects by name, writing one instance element per name and
 * one revision entry per object.
 */
package com.lanvebex.reqtify.restconnector;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.i18nNow;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import javax.xml.transform.sax.TransformerHandler;
import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessType;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.PolicyList;
import matrix.db.RelationshipType;
import matrix.db.RelationshipTypeList;
import matrix.db.StateRequirement;
import matrix.db.StateRequirementList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.apache.axis.encoding.Base64;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@SuppressWarnings("rawtypes")
@ClassBased
public class ReqtifyRESTConnector extends RestService {

	/**
	 * Select expression for the Title attribute; basicAddInstancesOfType reads an instance title
	 * from the result map under this exact key unless the type is a VPM type.
	 */
	public static final String SELECT_TITLE = "attribute["+DomainConstants.ATTRIBUTE_TITLE+"]";

	/**
	 * Checked error of this connector; only the message is kept, and toString prints it prefixed
	 * with ERROR:.
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ReqtifyReqCentralConnectorException(String Info) {
			super(Info);
		}
		/**
		 * The wrapped exception is not stored as the cause; its stack trace goes to standard error
		 * unless it is already a connector error, so a rethrown connector error is not printed
		 * twice.
		 */
		public ReqtifyReqCentralConnectorException(Exception e, String Info) {
			super(Info);
			//Print stack trace of exceptions not issued from here...
			if (!(e instanceof ReqtifyReqCentralConnectorException))
				e.printStackTrace();
		}
		public String toString() {
			return "ERROR: " + super.getMessage();
		}
	}

	public void commitContext(Context context) throws ReqtifyReqCentralConnectorException
	{
		try {
			// Any MatrixException from the commit is rethrown as a connector error whose message
			// starts with commitContext:, so callers handle a single exception type.
			context.commitWithCheck();
		}
		catch(MatrixException e) {
			throw new ReqtifyReqCentralConnectorException(e, "commitContext:"+e.getMessage());
		}
	}

	/**
	 * Returns the object's attribute map extended with the keys id, type, name, revision, owner,
	 * locker, description, current, modified, locked and Icon; these puts run after
	 * getAttributeMap, so an attribute with one of these names is overwritten by the fixed value.
	 */
	private Map<String, String> basicGetAttributeMap(Context context, DomainObject bo) throws MatrixException {
		Map<String, String> attributes = bo.getAttributeMap(context);
		attributes.put("id", bo.getObjectId());
		String typeName = bo.getTypeName();
		attributes.put("type", typeName);
		// Types whose name is VPLMtyp followed by at least one character keep their display name
		// in PLMEntity.V_Name; an empty value falls back to the object name.
		if (typeName.matches("VPLMtyp.+")) {
			String name = bo.getAttributeValue(context, "PLMEntity.V_Name");
			attributes.put("name", "".equals(name) ? bo.getName() : name);
		}
		else
			attributes.put("name", bo.getName());

		attributes.put("revision", bo.getRevision());
		attributes.put("owner", bo.getOwner(context).getName());
		attributes.put("locker", bo.getLocker(context).getName());
		attributes.put("description", bo.getDescription(context));
		attributes.put("current", bo.getInfo(context, "current"));
		attributes.put("modified", bo.getModified(context));
		attributes.put("locked", bo.getInfo(context, "locked"));

		// Icon is resolved from the object's type, falling back to parent types and then a
		// default; see getImageNameOfType.
		attributes.put("Icon", getImageNameOfType(context, bo.getBusinessType(context)));

		return attributes;
	}
	/**
	 * Complete Attributes with last import/export data
	 * 
	 * @param atts AttributesImpl instance to complete with
	 * @param eltId Element Id to copy data from 
	 * @param props last import/export data as Properties
	 */
	private void completeAttributesWithLastExportData(AttributesImpl atts, String eltId, Properties props) {
		// The stored value holds fields joined by /#/ in the order type, ident, label, guid; an
		// element id missing from props adds nothing.
		String infos = props.getProperty(eltId);
		if (infos == null) return;

		String[] tokens = infos.split("/#/");
		// The cases have no break, so each falls into the ones below: 4 tokens add guid, label,
		// ident and type, while 1 token adds only type. Example: Req/#/R1/#//#/g7 splits into Req,
		// R1, empty and g7, adding guid g7, ident R1 and type Req but no label. split drops
		// trailing empty fields, and more than 4 tokens add nothing.
		switch(tokens.length) {
		case 4 : if (!tokens[3].isEmpty()) atts.addAttribute(null, null, "guid", null, tokens[3]);
		case 3 : if (!tokens[2].isEmpty()) atts.addAttribute(null, null, "label", null, tokens[2]); 
		case 2 : if (!tokens[1].isEmpty()) atts.addAttribute(null, null, "ident", null, tokens[1]); 
		case 1 : atts.addAttribute(null, null, "type", null, tokens[0]); 
		}
	}
	
	/**
	 * Writes one attribute value as XML, and null or empty values write nothing. The name is
	 * matched case-insensitively: content text and display text become a Text element, content
	 * data becomes a RichText element, and any other name becomes an empty Attribute element
	 * carrying name and value.
	 */
	public void basicAddAttribute(TransformerHandler handler, String name, String value, ConvertionOptions convertOptions) throws SAXException {
		if (value != null && !value.isEmpty()) {

			switch (name.toLowerCase()) {
			case "content text":
				handler.startElement(null, "Text", "Text", null);
				handler.characters(value.toCharArray(), 0, value.length());
				handler.endElement(null, "Text", "Text");
				break;
			case "display text":
				handler.startElement(null, "Text", "Text", null);
				handler.characters(value.toCharArray(), 0, value.length());
				handler.endElement(null, "Text", "Text");
				break;
			case "content data":
				// Rich text is stored gzipped and Base64 encoded
				try {
					// Unless the options ask for Base64 output, the value is Base64-decoded and
					// gunzipped, and the bytes are turned into a string with the platform default
					// charset; otherwise the stored Base64 text is written unchanged.
					if (!convertOptions.base64()) {
						GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(value)));
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[256];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1) baos.write(buffer, 0, bytesRead);
						baos.close();
						String finalStr = baos.toString();
						handler.startElement(null, "RichText", "RichText", null);
						handler.characters(finalStr.toCharArray(), 0, finalStr.length());
						handler.endElement(null, "RichText", "RichText");
					}
					else {
						handler.startElement(null, "RichText", "RichText", null);
						handler.characters(value.toCharArray(), 0, value.length());
						handler.endElement(null, "RichText", "RichText");
					}
				} catch (IOException e) {
					// A read or decompression failure still writes an empty RichText element, so
					// the output keeps the same element structure.
					handler.startElement(null, "RichText", "RichText", null);
					handler.endElement(null, "RichText", "RichText");				
				}


				break;
			default:
				AttributesImpl atts = new AttributesImpl();
				atts.addAttribute(null, null, "name", null, name);
				atts.addAttribute(null, null, "value", null, value);
				handler.startElement(null, "Attribute", "Attribute", atts);
				handler.endElement(null, "Attribute", "Attribute");
				break;

			}

		}
	}
	/**
	 * Retrieve image name for <b>bt</b> BusinessType.
	 * 
	 * @param context current context.
	 * @param bt BusinessType to search for.
	 * @return image name as String
	 * @throws MatrixException in case of error
	 */
	private String getImageNameOfType(Context context, BusinessType bt) throws MatrixException {
		// The type's own icon property wins; only when it is empty are the parent names from
		// getParents tried in order, taking the first non-empty one.
		String imageName = UINavigatorUtil.getTypeIconProperty(context, bt.getName());
		if (imageName.isEmpty()) {
			for (Object parent : bt.getParents(context)) {
				String type = (String) parent;
				imageName = UINavigatorUtil.getTypeIconProperty(context, type);
				if (!imageName.isEmpty()) break;	// We exit loop as soon as is not empty
			}
		}

		// Used when neither the type nor any parent has an icon property.
		if (imageName.isEmpty()) imageName = "iconSmallDefault.gif";
		return imageName;
	}

	/**
	 * Add BusinessType object to ContenHandler <code>handler.</code><br/>
	 * @param context the Context object
	 * @param handler DefaultHandler.
	 * @param aBusinessType BusinessType to add.
	 * @param mode XML mode: -2 relationships only, -1 policies only, 0 none, 1 relationships, attributes, extensions and policies,
	 * 2 attributes, extensions and policies, other values instances; with 5 children types aren't added
	 * @param parentAttributeNames arrayList of Attributes yet got.
	 * @param parentRelationshipNames arrayList of Relationships yet got.
	 * @param extensionNames arrayList of Names of yet created extension element.
	 * @param args Optional arguments
	 * @param expand expand with child types
	 * @param getFromTypes expand from types
	 * @throws Exception in case of error found with MatrixException
	 */
	@SuppressWarnings("unchecked")
	private void basicAddBusinessType(Context context, TransformerHandler handler, BusinessType aBusinessType, int mode, HashSet<String> parentAttributeNames,
			HashSet<String> parentRelationshipNames, HashSet<String> extensionNames, String[] args, Boolean expand, Boolean getFromTypes)
					throws Exception {

		// Copies, so names added while writing this type reach its descendants through the
		// recursive call but never its siblings, each of which copies this type's set again.
		HashSet<String> pans = new HashSet(parentAttributeNames);		// 'pans' stands for 'private parent attribute names'
		HashSet<String> prns = new HashSet(parentRelationshipNames);	// 'prns' stands for 'private relationship names'

		String languageStr = context.getSession().getLanguage();
		String btName = aBusinessType.getName();
		// Ident is BT_ plus the name with each whitespace character replaced by an underscore,
		// e.g. Test Case gives BT_Test_Case; relationship and attribute idents are built on it.
		String btIdent = "BT_" + btName.replaceAll("\\s", "_");

		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute(null, null, "name", null, btName);
		atts.addAttribute(null, null, "label", null, i18nNow.getTypeI18NString(btName, languageStr));
		atts.addAttribute(null, null, "ident", null, btIdent);
		atts.addAttribute(null, null, "icon", null, getImageNameOfType(context, aBusinessType));
		atts.addAttribute(null, null, "isAbstract", null, aBusinessType.isAbstract(context) ? "true" : "false");			

		handler.startElement(null, "type", "type", atts);

		boolean breakSwitch = false;
		//mode -2 adds the relationships only
		int tmpMode = mode;
		// Mode -2 reuses the relationship branch and sets breakSwitch, so the switch stops there
		// instead of falling into attributes and policies.
		if (tmpMode == -2) {
			tmpMode = 1;
			breakSwitch = true;
		}

		boolean getToTypes = true;
		// An inverseChildRelationships entry anywhere in args lists relationships by their from
		// types only, overriding the getFromTypes parameter for this call; descendants scan args
		// again and get the same result.
		for (String arg: args) {
			if (arg.equals("inverseChildRelationships")) {
				getToTypes = false;
				getFromTypes = true;
				break;
			}
		}

		// Cases fall through: mode 1 writes relationships, then attributes and extensions, then
		// policies; mode 2 starts at attributes; -1 writes only policies; 0 writes nothing; any
		// other mode lists instances.
		switch(tmpMode) {

		case 0:
			break;

		case 1:

			// ADD RELATIONS
			RelationshipTypeList rtlst = aBusinessType.getRelationshipTypes(context, getFromTypes, getToTypes, expand);
			// Each relationship not yet written by this type or an ancestor gets one Relationship
			// element, and its name is then recorded in prns.
			for (Object relObject : rtlst) {
				RelationshipType rt = (RelationshipType) relObject;
				rt.open(context);

				String rtName = rt.getName();
				if (!prns.contains(rtName))
				{
					atts = new AttributesImpl();
					atts.addAttribute(null, null, "name", null, rtName);
					// The label is looked up under emxFramework.Relationship.<name>, with spaces
					// but no other whitespace turned into underscores.
					atts.addAttribute(null, null, "label", null, i18nNow.getI18nString("emxFramework.Relationship."+ rtName.replace(" ", "_"), "emxFrameworkStringResource", languageStr));
					// The ident joins RS_, the type ident and the relationship name with
					// whitespace replaced, e.g. type Spec and relationship Sub Req give
					// RS_BT_SpecSub_Req.
					atts.addAttribute(null, null, "ident", null, "RS_" + btIdent + rtName.replaceAll("\\s", "_"));
					atts.addAttribute(null, null, "description", null, rt.getDescription(context));

					handler.startElement(null, "Relationship", "Relationship", atts);
					if (getToTypes) {
						BusinessTypeList toTypes = rt.getToTypes(context);
						for (Object toTypeObject : toTypes) {
							BusinessType bt = (BusinessType) toTypeObject;
							bt.open(context);
							// A type is written only when it has no parent or its first parent
							// name is not found in the same list, so when a type and its first
							// parent are both allowed ends, only the parent appears.
							StringList pns = bt.getParents(context); // pns = parents names
							//print out the to type only if its parent is not printed already
							if (pns.isEmpty() || toTypes.find((String)pns.firstElement()) == null)
							{
								String bn = bt.getName();	// bn = business name
								atts = new AttributesImpl();
								atts.addAttribute(null, null, "ident", null, "BT_" + bn.replaceAll("\\s", "_"));
								atts.addAttribute(null, null, "name", null, bn);
								handler.startElement(null, "toType", "toType", atts);
								handler.endElement(null, "toType", "toType");
							}
						}
					}

					if (getFromTypes) {
						BusinessTypeList fromTypes = rt.getFromTypes(context);
						for (Object fromTypeObject : fromTypes) {
							BusinessType bt = (BusinessType) fromTypeObject;
							bt.open(context);
							// Same first-parent filter as for to types.
							StringList pns = bt.getParents(context); // pns = parents names
							//print out the from type only if its parent is not printed already
							if (pns.isEmpty() || fromTypes.find((String)pns.firstElement()) == null)
							{
								String bn = bt.getName();	// bn = business name
								atts = new AttributesImpl();
								atts.addAttribute(null, null, "ident", null, "BT_" + bn.replaceAll("\\s", "_"));
								atts.addAttribute(null, null, "name", null, bn);
								handler.startElement(null, "fromType", "fromType", atts);
								handler.endElement(null, "fromType", "fromType");
							}
						}
					}

					handler.endElement(null, "Relationship", "Relationship");
					prns.add(rtName);
				}
			}

			// For mode -2 the switch ends here; mode 1 continues into the attribute section.
			if (breakSwitch)
				break;


		case 2:

			/**
			 * **********************************************************************************************************************
			 * ADD ATTRIBUTES
			 * **********************************************************************************************************************/

			AttributeTypeList atlst = aBusinessType.getAttributeTypes(context);
			// Attributes already written by an ancestor are skipped; each new one gets an
			// attribute element with data type, description and one enum child per allowed choice.
			for (Object atObject : atlst) {
				AttributeType at = (AttributeType) atObject;
				at.open(context);

				String atName = at.getName();
				if (!pans.contains(atName)) {
					atts = new AttributesImpl();
					atts.addAttribute(null, null, "name", null, atName);
					atts.addAttribute(null, null, "label", null, getAttributeTranslation(atName, languageStr));
					// The ident joins AT_, the type ident and the attribute name with whitespace
					// replaced, e.g. BT_SpecRisk Level becomes AT_BT_SpecRisk_Level.
					atts.addAttribute(null, null, "ident", null, "AT_" + btIdent + atName.replaceAll("\\s", "_"));
					atts.addAttribute(null, null, "dataType", null, at.getDataType(context));
					atts.addAttribute(null, null, "description", null, at.getDescription());

					handler.startElement(null, "attribute", "attribute", atts);
					StringList attChoices = at.getChoices();
					if (attChoices != null) {
						for (Object attChoice: attChoices) {							
							atts = new AttributesImpl();
							atts.addAttribute(null, null, "value", null, attChoice.toString());
							handler.startElement(null, "enum", "enum", atts);
							handler.endElement(null, "enum", "enum");
						}
					}
					handler.endElement(null, "attribute", "attribute");
					pans.add(atName);
				}
			}

			//List of all interface that can be apply to this type
			String res = MqlUtil.mqlCommand(context, "list interface $1 where $2 select name $3 attribute;",
					new String[] {
					"*",
					"(type=='" + btName + "' && !hidden) && !property[CustomerExposition].value matchlist 'None;ProgrammerOnly' ';'",
					"property[Specializable]" });

			// The query lists interfaces that are not hidden, that allow this type, and whose
			// CustomerExposition property does not match None or ProgrammerOnly, with their
			// Specializable property and attributes. The loop below reads its output line by line
			// and assigns attribute and property lines to the most recent extension line.
			if (!res.isEmpty()) {
				boolean closeTag = false;
				String extName = null;
				boolean append = true;

				String[] lines = res.split("\n");

				for (String line: lines) {
					// Lines without = are ignored; the value is taken from two characters after =,
					// e.g. attribute = Risk gives Risk.
					int indexEqual = line.indexOf('=');
					if (indexEqual > -1) {
						// A line counts as an attribute or property line when that word appears
						// anywhere in it; any other line with = starts a new extension.
						if (line.contains("attribute")) {
							if (append) {
								String extAttName = line.substring(indexEqual+2);
								// Each attribute costs one more MQL call, on the interface named
								// by the latest extension line, to read its IPML.Deprecated
								// property; the value Yes in any case skips the attribute.
								String isDeprecated = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump;", new String[] {extName, "attribute["+extAttName+"].property[IPML.Deprecated].value"});

								if (!"Yes".equalsIgnoreCase(isDeprecated)) {
									atts = new AttributesImpl();
									atts.addAttribute(null, null, "name", null, extAttName);
									atts.addAttribute(null, null, "label", null, getAttributeTranslation(extAttName, languageStr));
									atts.addAttribute(null, null, "ident", null, "AT_" + btIdent + extAttName.replaceAll("\\s", "_"));

									handler.startElement(null, "attribute", "attribute", atts);
									handler.endElement(null, "attribute", "attribute");

									closeTag = true;
								}
							}
						}
						else if (line.contains("property")) {
							if (append) {
								atts = new AttributesImpl();
								atts.addAttribute(null, null, "value", null, line.substring(indexEqual+2));
								handler.startElement(null, "property", "property", atts);
								handler.endElement(null, "property", "property");								
							}
						}
						else { // Extension line here
							if (closeTag) {
								handler.endElement(null, "extension", "extension");
								closeTag = false;
							}
							
							extName = line.substring(indexEqual+2);
							// extensionNames is the caller's set, not a copy, so an extension
							// written in full under one type appears as an empty extension element
							// everywhere later in the walk, and append=false drops its attribute
							// and property lines.
							if (extensionNames.contains(extName)) {
								atts = new AttributesImpl();
								atts.addAttribute(null, null, "name", null, extName);	
								
								handler.startElement(null, "extension", "extension", atts);
								handler.endElement(null, "extension", "extension");

								append = false;
							}
							else {
								// On the first occurrence the element is left open, so the
								// following attribute and property lines nest inside it.
								extensionNames.add(extName);						

								append = true;

								atts = new AttributesImpl();
								atts.addAttribute(null, null, "name", null, extName);	

								handler.startElement(null, "extension", "extension", atts);
								closeTag = true;
							}
						}
					}
				}

				// Closes the last extension that was opened in full.
				if (closeTag) {
					handler.endElement(null, "extension", "extension");
				}
			}


		// Reached by falling through from modes 1 and 2, as well as directly by mode -1.
		case -1:

			/**
			 * **********************************************************************************************************************
			 * ADD POLICIES AND STATES **********************************************************************************************************************/

			// Category : POLICY
			PolicyList pl= aBusinessType.getPolicies(context);

			// One Policy element per policy of the type, holding one State element per state
			// requirement; both labels use the type translation lookup.
			for(int i = 0; i<pl.size(); i++) {
				atts = new AttributesImpl();
				Policy p = (Policy) pl.elementAt(i);
				atts.addAttribute(null, null, "name", null, p.getName());
				atts.addAttribute(null, null, "label", null, i18nNow.getTypeI18NString(p.getName(), languageStr));

				StateRequirementList srl = p.getStateRequirements(context);

				handler.startElement(null, "Policy", "Policy", atts);
				for(int j = 0; j< srl.size();j++) {
					StateRequirement str = (StateRequirement) srl.elementAt(j);
					atts = new AttributesImpl();
					atts.addAttribute(null, null, "name", null, str.getName());
					atts.addAttribute(null, null, "label", null, i18nNow.getTypeI18NString(str.getName(), languageStr));
					handler.startElement(null, "State", "State", atts);
					handler.endElement(null, "State", "State");

				}
				handler.endElement(null, "Policy", "Policy");
			}
			break;

		default:
			// Modes outside -2 to 2, such as 3, 4 or 5, list this type's objects instead of schema
			// data.
			basicAddInstancesOfType(context, handler, aBusinessType, mode, args);
			break;
		}

		/**
		 * **********************************************************************************************************************
		 * ADD CHILDREN **********************************************************************************************************************/
		if (mode != 5) {
			// Children are sorted and written nested inside this type element with the original
			// mode, so mode -2 stays relationships-only further down; expand is passed as false to
			// them, and mode 5 does not descend at all.
			BusinessTypeList btlst = aBusinessType.getChildren(context);
			btlst.sort();
			for (Object btObject : btlst) {
				BusinessType subBT = (BusinessType) btObject;
				subBT.open(context);
				basicAddBusinessType(context, handler, subBT, mode, pans, prns, extensionNames, args, false, getFromTypes);
			}
		}


		/**
		 * **********************************************************************************************************************
		 * End Type **********************************************************************************************************************/
		handler.endElement(null, "type", "type");
	}

	/**
	 * Add all instances of <b>bt</b> to handler
	 * 
	 * @param context the eMatrix <code>Context</code> object
	 * @param handler Handler that will be filled with infos
	 * @param bt BusinessType to browse
	 * @param mode with values are processed as follow :<br/><ul>
	 * 	3 : revisions are added, without their files<br/>
	 * 	4 and 5 : revisions are added, as well as their files<br/>
	 * 	other values : only instances are written to handler, no revisions are added
	 * 
	 * @param args Optional arguments passed to tranformer :
	 * 	<li>name : pattern of BOs name</li>
	 * 	<li>owner : pattern of revision owner</li>
	 * 	<li>attributes : list of attributes of BO to add, separated by pipes ('|')</li>
	 * 	<li>condition : where clause of the search</li>
	 * 	<li>isVPMType : whether the type is a VPM type</li>
	 * @throws Exception in case of error
	 *
	 */
	private void basicAddInstancesOfType(Context context, TransformerHandler handler, BusinessType bt, int mode, String[] args) 
			throws Exception
	{
		// Defaults match every name and owner, with no extra attributes and no where clause.
		String name = "*";
		String owner = "*";
		String attributes = null;
		String condition = null;
		Boolean isVPMType = null;

		// args is read as alternating key and value; an unknown key is skipped together with its
		// value.
		for (int i=0;i<args.length;i+=2) {
			if (args[i].equals("name"))			name = args[i+1];
			else if (args[i].equals("owner"))	owner = args[i+1];
			else if (args[i].equals("attributes"))	attributes = args[i+1];
			else if (args[i].equals("condition"))	condition = args[i+1];
			else if (args[i].equals("isVPMType"))	isVPMType = Boolean.valueOf(args[i+1]);
		}
		// Built from the type name and these options, it supplies the name pattern, where clause
		// and select list given to findObjects, and tells whether the title comes from
		// PLMEntity.V_Name.
		FindObjectsParameters fop = new FindObjectsParameters(bt.getName(), name, condition, attributes, isVPMType);

		MapList maps = DomainObject.findObjects(context, bt.getName(), fop.name, "*", owner, "*", fop.condition, false, fop.objectSelect);
		String lastName = null;

		// Sorting by type, name and revision puts all revisions of a name next to each other,
		// which the grouping below relies on.
		if (maps.size()>1)
			maps.sortStructure("type,name,revision","ascending","string,string,string");

		for (Object mapObj : maps){
			Map<String, String> map = (Map) mapObj;
			String currentName = map.get("name");

			// A new name closes the previous instance element, if any, and opens one for the new
			// name; e.g. rows (A,1), (A,2), (B,1) give instance A with two revisions and instance
			// B with one.
			if (!Objects.equals(currentName, lastName)) {
				if (lastName!=null)
					handler.endElement(null, "instance", "instance");
				AttributesImpl atts = new AttributesImpl();
				// An instance's id attribute carries its name; object ids appear only on the
				// revision entries.
				atts.addAttribute(null, null, "id", null, currentName);
				atts.addAttribute(null, null, "name", null, currentName);
				atts.addAttribute(null, null, "title", null, fop.isVpmType ? map.get("attribute[PLMEntity.V_Name]") : map.get(SELECT_TITLE));
				atts.addAttribute(null, null, "description", null, map.get("description"));
				atts.addAttribute(null, null, "type", null, map.get("type"));
				atts.addAttribute(null, null, "owner", null, map.get("owner"));

				// Each pipe-separated name in attributes becomes an XML attribute of that name,
				// valued from the map key attribute[name].
				if(attributes != null) {
					for(String attName : attributes.split("\\|"))
						atts.addAttribute(null, null, attName, null, map.get("attribute["+attName+"]"));
				}
				handler.startElement(null, "instance", "instance", atts);
				lastName = currentName;
			}

			String objId = map.get("id");			
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute(null, null, "id", null, objId);
			atts.addAttribute(null, null, "revision", null, map.get("revision"));

			// Mode 3 writes an empty revision element; modes 4 and 5 hand the object and its
			// prepared id and revision attributes to instancesAndFiles; other modes write only the
			// instance elements.
			switch(mode) {
			case 3:
				handler.startElement(null, "revision", "revision", atts);
				handler.endElement(null, "revision", "revision");
				break;
			case 4:
			case 5:
				DomainObject obj = new DomainObject(objId);
				instancesAndFiles(context, handler, obj, atts);
				break;
			default :
				break;

			}
		}
		// Closes the last open instance; with no results nothing was opened, so nothing is
		// written.
		if(lastName != null)
			handler.endElement(null, "instance", "instance");
	}

}
