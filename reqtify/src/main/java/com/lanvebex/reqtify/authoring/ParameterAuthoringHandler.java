/*
 * Creates, changes and deletes PLM parameters through the parameter and knowledge services.
 * Lookups by name follow the opened object's ParameterAggregation relationships, filtered by a
 * condition from buildParameterCondition, and when several match, the row sorting first by
 * descending revision string is used. Units are resolved by lower-cased name from the knowledge
 * dictionary, and numeric values given with a resolved unit go through its convert before being
 * stored. Each failure is rethrown as a ReqtifyReqCentralConnectorException whose message starts
 * with the method name.
 */
package com.lanvebex.reqtify.authoring;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.parameter_interfaces.IPlmParameter;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.reqtify.accessor.FindObjectsParameters;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.Constants;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

public class ParameterAuthoringHandler extends CommonAuthoring
{

    public ParameterAuthoringHandler(Context context, @jakarta.ws.rs.core.Context HttpServletRequest httpRequest)
    {
        super(context, httpRequest);
    }
    
    
	/**
	 * Joins a quoted name test and a quoted attribute value test with &&, leaving out each part
	 * whose inputs are null or empty, so with neither the result is an empty string. The attribute
	 * gets a Parameter suffix unless it already ends with one, then Value: Weight and
	 * WeightParameter both become attribute[WeightParameterValue].
	 */
	private static String buildParameterCondition(Context context, String name, String attribute, String value)
    {
		StringBuilder buffer = new StringBuilder();
		if (name != null && name.length() != 0)
			buffer.append("(name==" + "\"" + FindObjectsParameters.quoteLiteral(name) + "\"" + ")");
        if (attribute != null && value != null && attribute.length() != 0 && value.length() != 0)
        {
        	if (buffer.length() > 0) buffer.append(" && ");
        	buffer.append("(attribute[");
        	buffer.append(attribute);
	        if (!attribute.endsWith("Parameter")) buffer.append("Parameter");
        	buffer.append("Value]==" + "\"" + FindObjectsParameters.quoteLiteral(value) + "\"" + ")");
        }    	
        return buffer.toString();
    }

	public IPlmParameter createParameter(Context context, String ownerId, String description, String dimension, String value, String unit) throws ReqtifyReqCentralConnectorException
    {
        Debug.debugMessage(context, "createParameter", ownerId, description, dimension, value, unit);
		try {
			// The dimension must name a type in the knowledge dictionary; an unknown one stops
			// creation before any parameter is aggregated.
			IKweType type = KweInterfacesServices.getKweDictionary().findType(context, dimension);
			if (type == null)
		           throw new ReqtifyReqCentralConnectorException("Dimension not found (" + dimension + ")");

			IPlmParameter parameter = ParameterInterfacesServices.getPlmParameterUtilities().aggregateNewPLMParam(context, description, ownerId, type, IPlmParameter.PLMParm_ValuationType.SIMPLE);
			if (!description.isEmpty())
				parameter.setTitle(context, description);
			IKweUnit kweUnit = null;
			if (unit != null && !unit.isEmpty()) {
				// An unknown unit name yields null, so the display unit is left as is and a
				// numeric value below is stored without conversion.
				kweUnit = (IKweUnit) KweInterfacesServices.getKweDictionary().getUnits(context).get(unit.toLowerCase(Locale.ENGLISH));
				if (kweUnit != null)
					parameter.setDisplayUnit(context, kweUnit);
			}
			// Boolean and string dimensions take the text directly, and Boolean.parseBoolean gives
			// false for anything but a case-insensitive true. Other dimensions need a number: with
			// a resolved unit, 5 is stored as kweUnit.convert(5.0), otherwise as 5.0.
			if (!value.isEmpty()) {
				if (dimension.equals("BooleanParameter")) {
					boolean boolValue = Boolean.parseBoolean(value);
					parameter.valuate(context, boolValue);
				} else if (dimension.equals("StringParameter")) 
					parameter.valuate(context, value);
				else if (kweUnit != null)
					parameter.valuate(context, kweUnit.convert(Double.parseDouble(value)));
				else
					parameter.valuate(context, Double.parseDouble(value));
			}
			return parameter;			
		}
		catch(Exception e) {
           throw new ReqtifyReqCentralConnectorException(e, "createParameter:" + e.getMessage());
		}
    }
    
	public DomainObject modifyParameter(Context context, DomainObject openedObject, String openedObjectId, String parameterId, String name, String attribute, String value, String unit) throws ReqtifyReqCentralConnectorException {
		Debug.debugMessage(context, "modifyParameter", openedObjectId, parameterId, name, attribute, value);
		try {
			String condition = null;
			if (parameterId == null || parameterId.length() == 0) { // no id given: look the parameter up by name
				// A null value drops the attribute test, so the lookup matches on name alone;
				// condition also becomes non-null, which later sends the update to the direct
				// valuation branch instead of the name switch.
				condition = buildParameterCondition(context, name, attribute, null);
				openedObject =  DomainObjectUtils.checkAndSetOpenedObj(context, openedObject, openedObjectId);
				StringList objectSelects = new StringList();
				objectSelects.addAll(Constants.BASIC_RELATION_SELECTS);
				objectSelects.add("to.revision");
		        // Expands one level of ParameterAggregation from the opened object, applying the
		        // condition to the related objects; the to.revision relationship select is what
		        // the sort below reads.
		        MapList list = openedObject.getRelatedObjects(context, "ParameterAggregation", "*", Constants.ID_OBJECT_SELECTS, objectSelects, false, true, (short)1, condition, "", 0);
		        if (list.size() > 0) {
		        	if (list.size() > 1)
					    list.sortStructure("to.revision", "descending", "string");
		        	parameterId = (String)((Map)list.get(0)).get("id");
		        }
			}
			if (parameterId != null && parameterId.length() > 0) {
				IPlmParameter parameter = ParameterInterfacesServices.getParameterById( context, parameterId);
				IKweUnit kweUnit = null;
				// A non-empty unit name overrides the parameter's own display unit, and an unknown
				// name leaves kweUnit null.
				if (!unit.isEmpty())
					kweUnit = (IKweUnit)KweInterfacesServices.getKweDictionary().getUnits(context).get(unit.toLowerCase(Locale.ENGLISH));
				else
					kweUnit = parameter.getDisplayUnit(context);
				if (condition == null) { // the name selects which property to set
					// Only Value, MinValue and MaxValue are handled; any other name leaves the
					// parameter unchanged.
					switch(name) {
					case "Value":
						// Without a unit, Value is set from the raw text, while MinValue and
						// MaxValue still parse it as a number.
						if (kweUnit != null)
							parameter.valuate(context, kweUnit.convert(Double.parseDouble(value)));
						else parameter.setParameterValue(context, value);
						break;
					case "MinValue":
			    		if (kweUnit != null)
							parameter.setMinValue(context, kweUnit.convert(Double.parseDouble(value)));
						else parameter.setMinValue(context, Double.parseDouble(value));
			    		break;
					case "MaxValue":
			    		if (kweUnit != null)
							parameter.setMaxValue(context, kweUnit.convert(Double.parseDouble(value)));
						else parameter.setMaxValue(context, Double.parseDouble(value));
			    		break;
					}					
				}
				else if (!unit.isEmpty() && kweUnit != null)
					parameter.valuate(context, kweUnit.convert(Double.parseDouble(value)));
				else
					parameter.setParameterValue(context, value);
			}
			return openedObject;		
		} catch(Exception e) {
	       throw new ReqtifyReqCentralConnectorException(e, "modifyParameter:" + e.getMessage());
		}
    }
    
	public DomainObject deleteParameter(Context context, DomainObject openedObject, String openedObjectId, String name, String attribute, String value) throws ReqtifyReqCentralConnectorException
    {
        Debug.debugMessage(context, "deleteParameter", openedObjectId, name, attribute, value);
		try {
			// Unlike the lookup in modifyParameter, this filter also tests the attribute value
			// when both attribute and value are non-empty.
			openedObject =  DomainObjectUtils.checkAndSetOpenedObj(context, openedObject, openedObjectId);
			StringList objectSelects = new StringList();
			objectSelects.addAll(Constants.BASIC_RELATION_SELECTS);
			objectSelects.add("to.revision");
			String filter = buildParameterCondition(context, name, attribute, value);
			MapList list = openedObject.getRelatedObjects(context, "ParameterAggregation", "*", Constants.ID_OBJECT_SELECTS, objectSelects, false, true, (short)1, filter, "", 0);
			// Only the match whose revision sorts first is deleted; with no match nothing is
			// deleted and the opened object is still returned.
			if (list.size() > 0) {
	        	if (list.size() > 1)
				    list.sortStructure("to.revision", "descending", "string");
				String id = (String)((Map)list.get(0)).get("id");
				IPlmParameter parameter = ParameterInterfacesServices.getParameterById( context, id);
				parameter.delete(context);
			}
			return openedObject;
		} catch(Exception e) {
	       throw new ReqtifyReqCentralConnectorException(e, "deleteParameter:" + e.getMessage());
		}
    }
}
