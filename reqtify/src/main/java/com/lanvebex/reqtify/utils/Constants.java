/*
 * Shared names and select lists for queries against the business-object platform, plus a separator
 * for splitting composite strings. Many select strings are built from smaller constants, either by
 * plain concatenation or through getSelectAttributeName, which wraps an attribute name as
 * attribute[...]. ConnectorUtils reads the separator, the where clause and the id select list.
 */
package com.lanvebex.reqtify.utils;

import com.matrixone.apps.domain.DomainConstants;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;

public class Constants {
	/**
	 * ConnectorUtils.reqtifyStringAsArray passes this to String.split, which treats it as a
	 * regular expression. It holds no metacharacters, so a/##/b splits into a and b.
	 */
	public static final String	REQTIFY_STRING_SEPARATOR			= "/##/";
	public static final String	SELECT_ATTRIBUTE_PREFIX				= "attribute[";
	public static final String	SELECT_ATTRIBUTE_SUFFIX				= "]";
	public static final String	LOG_ERROR_PREFIX					= "Error_";
	public static final String	JSON_UTF8							= "application/json; charset=utf-8";
	
	public static final String	SECURITY_CONTEXT_SEPARATOR			= "@SC@";

	public static final String	ATTRIBUTE_V_NAME					= "PLMEntity.V_Name";
	/**
	 * Calling getSelectAttributeName during static initialization works because its prefix and
	 * suffix are compile-time constants, available regardless of declaration order.
	 */
	public static final String	SELECT_TITLE						= getSelectAttributeName(DomainConstants.ATTRIBUTE_TITLE);
	/**
	 * Gives attribute[PLMEntity.V_Name].
	 */
	public static final String	SELECT_V_NAME						= getSelectAttributeName(Constants.ATTRIBUTE_V_NAME);
	public static final String	PRODUCT_CONF_TITLE					= "attribute[Marketing Name]";
	public static final String	SELECT_PLM_EXTERNAL_ID				= "attribute[PLMEntity.PLM_ExternalID]";

	public static final String	ATTRIBUTE_TREE_ORDER				= "TreeOrder";
	public static final String	SELECT_ATTRIBUTE_TREE_ORDER			= getSelectAttributeName(ATTRIBUTE_TREE_ORDER);
	public static final String	ATTRIBUTE_VV_ORDER					= "VV_Order";
	public static final String	SELECT_ATTRIBUTE_VV_ORDER			= getSelectAttributeName(ATTRIBUTE_VV_ORDER);
	public static final String	ATTRIBUTE_SEQUENCE_ORDER			= "Sequence Order";

	public static final String	REQTIFY_DATA_FILE					= "ReqtifyData.xml";

	/**
	 * Filter used by ConnectorUtils.createDocument when looking up a user's document, so objects
	 * under the Version policy are not matched.
	 */
	public static final String	WHERE_CLAUSE						= "(policy != \"Version\")";
	public static final String	PHYSICAL_ID							= "physicalid";
	public static final String	LOGICAL_ID							= "logicalid";

	public static final String	PHYSICAL_ID_CONNECTION				= "physicalid[connection]";

	/**
	 * createDocument reads the id key of the first result map, which this single select provides.
	 */
	public static final StringList	ID_OBJECT_SELECTS				= new StringList("id");
	public static final String[] BASIC_OBJECT_INFOS					= new String[] { "id", "name", "description", "type",
			"revision", "current", "owner", Constants.SELECT_TITLE, Constants.PHYSICAL_ID };
	/**
	 * Same as BASIC_OBJECT_INFOS with the V_Name select added before the title.
	 */
	public static final String[] BASIC_VPM_OBJECT_INFOS				= new String[] { "id", "name", "description", "type",
			"revision", "current", "owner", Constants.SELECT_V_NAME, Constants.SELECT_TITLE, Constants.PHYSICAL_ID };
	/**
	 * Adds locked and locker to the basic object fields.
	 */
	public static final String[] OBJECT_INFOS_FOR_PLM				= new String[] { "id", "name", "description", "type",
			"revision", "current", "owner", "locked", "locker", Constants.SELECT_TITLE,
			Constants.PHYSICAL_ID };

	public static final StringList	BASIC_OBJECT_SELECTS			= new StringList(Constants.BASIC_OBJECT_INFOS);
	public static final StringList	BASIC_VPM_OBJECT_SELECTS		= new StringList(Constants.BASIC_VPM_OBJECT_INFOS);
	public static final String[]	BASIC_RELATION_INFOS			= new String[] { "id[connection]", "type", Constants.PHYSICAL_ID_CONNECTION};
	public static final StringList	BASIC_RELATION_SELECTS			= new StringList(Constants.BASIC_RELATION_INFOS);
	/**
	 * Combines the local TreeOrder select with the platform's own sequence-order select, so
	 * results carry both ordering attributes.
	 */
	public static final StringList	RELATION_SELECTS_WITH_ORDER		= new StringList(
			new String[] { "id[connection]", "type", Constants.SELECT_ATTRIBUTE_TREE_ORDER, DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER });

	/**
	 * Returns each connection with identity fields of its from end; RELATION_SELECTS_WITH_TO
	 * mirrors it for the to end.
	 */
	public static final StringList RELATION_SELECTS_WITH_FROM = new StringList(new String[] { "id[connection]", "type",
		"from.id", "from.name", "from.type", "from.revision" });

	public static final StringList RELATION_SELECTS_WITH_TO = new StringList(new String[] { "id[connection]", "type",
		"to.id", "to.name", "to.type", "to.revision" });

	public static final StringList	OBJECT_INFOS_FOR_PLM_SELECTS	= new StringList(Constants.OBJECT_INFOS_FOR_PLM);

	/**
	 * Filled once in the static block below with nine basic property names.
	 */
	public static final List<String> SYSTEM_ATTRIBUTE_TYPES = new ArrayList<String>();
	static {
		SYSTEM_ATTRIBUTE_TYPES.add("description");
		SYSTEM_ATTRIBUTE_TYPES.add("owner");
		SYSTEM_ATTRIBUTE_TYPES.add("modified");
		SYSTEM_ATTRIBUTE_TYPES.add("revision");
		SYSTEM_ATTRIBUTE_TYPES.add("state");
		SYSTEM_ATTRIBUTE_TYPES.add("islocked");
		SYSTEM_ATTRIBUTE_TYPES.add("locker");
		SYSTEM_ATTRIBUTE_TYPES.add("icon");
		SYSTEM_ATTRIBUTE_TYPES.add("type");
	}

	public static final String	ATTRIBUTE_TAGNAME				= "Attribute";
	public static final String	RELATION_ATTRIBUTE_TAGNAME		= "RelationAttribute";
	public static final String	LINK_ATTRIBUTE_TAGNAME			= "LinkAttribute";

	public static final String	PRODUCT_CONFIGURATION			= "Product Configuration";
	private static final String	FROM_HP_TO_PRODUCTCONF_			= "to[Products].from.";	
	/**
	 * Concatenation gives to[Products].from.physicalid; the name variant ends in .name instead.
	 */
	public static final String	FROM_HP_TO_PRODUCT_PHYSICALID	= FROM_HP_TO_PRODUCTCONF_ + PHYSICAL_ID;
	public static final String	FROM_HP_TO_PRODUCT_NAME			= FROM_HP_TO_PRODUCTCONF_ + "name";

	public final static String	RELATION_ID						= "relationId";
	public final static String	CURRENT_EFFECTIVITY				= "CurrentEffectivity";
	public static final String	PROPOSED_EFFECTIVITY			= "ProposedEffectivity";
	public final static String	PROJECTED_EFFECTIVITY			= "ProjectedEffectivity";
	public final static String	SOURCE_EFFECTIVITY				= "SourceEffectivity";
	public final static String	VARIANT							= "Variant";
	public final static String	EFFECTIVIY_VALUE_TAG			= "displayValue";

	/**
	 * Wraps the name without checks, e.g. TreeOrder becomes attribute[TreeOrder]; a null name
	 * becomes attribute[null] through string concatenation.
	 */
	public static String getSelectAttributeName(String _attributeName) {
		return SELECT_ATTRIBUTE_PREFIX + _attributeName + SELECT_ATTRIBUTE_SUFFIX;
	}
}
