/*
 * Builds the inputs for an object search: a wildcard name, a where-condition and a select list.
 * Each constructor may set the VPM flag, then calls init, which derives the flag if it is still
 * unset, builds the condition from the pattern and copies the base selects. Callers read the
 * results through the getters.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.utils.Constants;

import matrix.util.StringList;

@SuppressWarnings({ "serial", "unused" })
public class FindObjectsParameters{

	String name ;
	String condition ;
	StringList objectSelect;
	
	Boolean isVpmType = null; 

	public FindObjectsParameters( String type, String pattern, String pCondition, String attribute, boolean pIsVpmType){
		isVpmType = pIsVpmType;
		init( type , pattern, pCondition, attribute );
	}

	public FindObjectsParameters( String type, String pattern, String pCondition, String attribute, String[] options){

		this.parseOptions(options);
		init( type  , pattern, pCondition, attribute );
	}

	private void parseOptions(String[] options) {

		if( options == null )
			return;

		for ( int i = 0; i<options.length; i++){

			switch (options[i]) {
			case "isVpmType":
				// The option's value is the next array element, so the index skips past it. For
				// example, {"isVpmType","true"} sets the flag to true.
				i = i+1;
				this.isVpmType =  Boolean.parseBoolean(options[i]);
				break;
			default:
				break;
			}
		}
	}

	public FindObjectsParameters( String type, String pattern, String pCondition, String attribute ){
		init( type , pattern, pCondition, attribute );
	}

	private void init(  String type, String pattern, String pCondition, String attribute ){

		// The flag is inferred only when no constructor set it. For example, type "VPLMtypPart" or
		// attribute "PLMEntity.V_Name" makes it true.
		if (isVpmType == null)
			isVpmType = (attribute!= null && attribute.matches(".*PLMEntity.*")) || type.matches("VPLMtyp.+|RFL(?:VPM|PLM).+");

		name = "*";

		// Escapes backslashes before quotes, so that a"b becomes a\"b inside the quoted condition.
		String quotedPattern = pattern == null ? null : quoteLiteral(pattern);

		// VPM objects match the pattern on V_Name or PLM_ExternalID. Other objects match on title
		// or name. Version-policy objects are always excluded.
		if (isVpmType && !"*".equals(pattern)){
			condition ="(attribute[PLMEntity.V_Name]~= \""+quotedPattern+"\" || attribute[PLMEntity.PLM_ExternalID] ~= \""+quotedPattern+"\") && (policy != \"Version\")" + (pCondition == null ? "" : " && "+pCondition);
		}
		else if (!"*".equals(pattern)){
			condition = "("+Constants.SELECT_TITLE+"~= \""+quotedPattern+"\" || name ~= \""+quotedPattern+"\") && (policy != \"Version\")" + (pCondition == null ? "" : " && "+pCondition);
		}
		else
		{
			if (pCondition == null)
				condition = "(policy != \"Version\")";
			else
				condition = "(policy != \"Version\") && " + pCondition;
		}

		// Attributes are added to a copy, so the shared StringList stays as it is.
		objectSelect = new StringList(isVpmType ? Constants.BASIC_VPM_OBJECT_SELECTS : Constants.BASIC_OBJECT_SELECTS);

		if (attribute != null )
		{
			// Several attributes are joined by "|". For example, "A|B" adds attribute[A] and
			// attribute[B], and a select already in the list is not added twice.
			String[] attributes = attribute.split("\\|");

			for (String attribute_ : attributes)
				if (!getObjectSelect().contains("attribute["+attribute_+"]"))
					getObjectSelect().add("attribute["+attribute_+"]");
		}

	}

	public static String quoteLiteral(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public String getCondition()
	{
		return condition;
	}


	public StringList getObjectSelect()
	{
		return objectSelect;
	}

	public String getName()
	{
		return name;
	}

	public boolean forVpmType(){
		return isVpmType == null ? false : isVpmType ;


	}

}
