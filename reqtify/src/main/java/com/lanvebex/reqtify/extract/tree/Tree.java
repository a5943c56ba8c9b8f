/*
 * Base for classes that export an object tree as XML for Reqtify, sharing one database context.
 * Subclasses implement the export; this class adds two helpers. writeObjParametersAttributes turns
 * a parameter's dimension, value, bounds and display unit into one ParameterAttributes element.
 * extractReqtifyData loads the properties stored in a ReqtifyData.xml file on a document's active
 * version and may retry once under a pushed context.
 */
package com.lanvebex.reqtify.extract.tree;

import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.parameter_interfaces.IPlmParameter;
import com.lanvebex.parameter_interfaces.PLMParamUnsupportedException;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.reqtify.accessor.ConvertionOptions;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.activation.FileDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.sax.TransformerHandler;

import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileList;
import matrix.util.StringList;

import org.xml.sax.helpers.AttributesImpl;

abstract class Tree {
	/**
	 * Used by both helpers and set once by the constructor.
	 */
	protected Context context = null;
	
	public Tree(Context context) {
		this.context = context;
	}	
	
	/**
	 * Create the xml strings in Rich Text Format as expected by Reqtify
	 */
	abstract public String[] createXmlTreeAndGetRichTextFormat( 
			String rootId,
			String[] childRelationshipNames,
			String[] reverseChildRelationshipNames,
			String[] attributeNames,
			String[] toRelationshipNames,
			String[] fromRelationshipNames, 
			String[] linkAttributeNames,
			String[] relationAttributeNames,
			String reqtifyDataDocId,
			String[] optionArgs,
			String[] configurationFilterIds,
			String genericDocumentType
			) throws Exception;
	
	/**
	 * Which keys are written depends on the parameter: without a dimension only "value"; with one,
	 * the internal and localized dimension names, value fields, bounds for types other than
	 * Boolean and String, and display unit names.
	 */
	protected void writeObjParametersAttributes(TransformerHandler xmlGenerator,
			String paramId) throws Exception {
		IPlmParameter parameter = 
				ParameterInterfacesServices.getParameterById(context,paramId);
		
		IKweType dimension = parameter.getDimension(context);
		Map attrsMap = new HashMap<>();
		if(dimension != null){
			attrsMap.put("internaldimension", dimension.getName());
			attrsMap.put("dimension", dimension.getNLSName(context));
							
			// With a display unit, "internalvalue" holds the stored text and "value" the real
			// value converted into that unit; without one, "value" holds the stored text.
			IKweUnit displayUnit = parameter.getDisplayUnit(context);
			if (displayUnit !=null){
				attrsMap.put("internalvalue",
						parameter.isValueSet(context)?parameter.getValue(context).asString():"");
				attrsMap.put("value", String.valueOf(ParameterInterfacesServices.getPlmParameterUtilities()
						.convertToUnit(context, displayUnit, parameter.getValue(context).realValue())));
			} else {
				attrsMap.put("value",
						parameter.isValueSet(context)?parameter.getValue(context).asString():"");
			}
			if (!dimension.isaKindOf("Boolean")&&!dimension.isaKindOf("String")) {
				// Bounds not supported for the parameter are left out; if only the minimum throws,
				// "maxvalue" is still written.
				try{
					attrsMap.put("maxvalue", Double.toString(parameter.getMaxValue(context)));
					attrsMap.put("minvalue", Double.toString(parameter.getMinValue(context)));
				}catch(PLMParamUnsupportedException e){
					//Max and min not supported for this parameter
				}
			}
			IKweUnit unit = parameter.getDisplayUnit(context);
			if(unit != null){
				attrsMap.put("displayunit", unit.getName());
				attrsMap.put("displayunitlbl", unit.getNLSName(context));
			}
		} else {//Untyped Attributes
			attrsMap.put("value",
					parameter.isValueSet(context)?parameter.getValue(context).asString():"");
		}
		XmlUtils.addAttribute(xmlGenerator, "ParameterAttributes",attrsMap);
	}

	/**
	 * 
	 * @param objectId to get the ReqtifyData.xml file
	 * @param exportDirPath to checkout a copy of ReqtifyData.xml file
	 * @param convertionOptions with option for ReqtifyData.xml extraction
	 * @return properties extracted from ReqtifyData.xml file, null if option is activated or if file is absent
	 * @throws ReqtifyReqCentralConnectorException
	 * @throws FrameworkException 
	 */
	protected Properties extractReqtifyData(String objectId, String exportDirPath,
			ConvertionOptions convertionOptions) throws ReqtifyReqCentralConnectorException, FrameworkException {
		// Stays null when the option disables reading, the file is absent or every attempt fails.
		Properties rfliProperties = null;
		String originalUserName = context.getUser();
		
		if (!convertionOptions.isWithoutReqtifyDataFileInfo()) {
			Boolean retry = false;
			// At most two attempts: the first sets retry only while the user is still the
			// original, and the second clears it at once after pushing a context.
			do {
				try{
					if (retry){
						retry = false;
						ContextUtil.pushContext(context);
					} else {
						// If the first attempt fails, retry stays true and the loop runs again
						// under the pushed context.
						retry = context.getUser().equals(originalUserName);
					}
					DomainObject obj = new DomainObject(objectId);
					obj.open(context);
					if (obj.isOpen()){
						StringList select = new StringList();
						select.add(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
						Map<?,?> map = obj.getInfo(context, select);
						StringList files = (StringList) map.get(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
						AttributesImpl rfliAttr = new AttributesImpl();
						// Only a file named exactly "ReqtifyData.xml" among the active version's
						// files is read.
						if (files!=null && files.contains("ReqtifyData.xml")){
							FileList fileChecked = new FileList();
							fileChecked.add(new File("ReqtifyData.xml", "f"));
							// The copy goes into exportDirPath and is reopened by simple
							// concatenation, so the path must end with a separator.
							obj.checkoutFiles(context, false, DomainConstants.FORMAT_GENERIC, fileChecked, exportDirPath);
							FileDataSource fileDS = new FileDataSource(exportDirPath + "ReqtifyData.xml");
							rfliProperties = new Properties();
							// The file is parsed in the Properties XML format; loadFromXML throws
							// on other content, and that counts as a failed attempt.
							rfliProperties.loadFromXML(fileDS.getInputStream() );
							rfliAttr.addAttribute(null, null, "externalId", null, obj.getId(context));
							rfliAttr.addAttribute(null, null, "name", null, obj.getInfo(context, "name"));
							
							XmlUtils.completeAttributesWithLastExportData(rfliAttr,obj.getId(context),rfliProperties);
						}
						obj.closeObject(context,obj.isOpen());
					}
					// Read without an error: no retry.
					retry = false;
				}catch(Exception e){
					Debug.errorMessage(context, "get ReqtifyData.xml Exception with "+context.getUser()+" "+e.getMessage());
				}

			}while (retry);
			// The user differs only after pushContext ran, so each push is matched by one pop
			// here.
			if (!context.getUser().equals(originalUserName))
				ContextUtil.popContext(context);			
		}
		
		return rfliProperties;	
	}

}
