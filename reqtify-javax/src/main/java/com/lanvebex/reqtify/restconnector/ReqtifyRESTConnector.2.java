/*
 * A REST service that exposes platform database data to a client: it reads object attributes,
 * lists business types as an XML tree, lists attribute types with translated labels, searches
 * objects, and reports dimensions and units. Each method that touches the database starts a
 * transaction on the caller's Context and ends it through commitContext in a finally block. Every
 * failure is rethrown as ReqtifyReqCentralConnectorException, with the method name as the message
 * prefix. Two static maps hold state per user name and are shared by all instances: the debug file
 * that debug messages append to, and the user's chosen generic document type.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.Issue;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.i18nNow;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessType;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.xml.sax.SAXException;

/**
 * Static maps here are keyed by the user name from Context.getUser(). Any request by the same
 * user, through any instance, sees and changes the same entries.
 */
@ClassBased
public class ReqtifyRESTConnector extends RestService {

    // Used for Debug stack
    public static final HashMap<String, File> debugFiles = new HashMap<String, File>();
    /**
     * Read only by getAttributeTranslation, which lowercases the name before the lookup. An entry
     * therefore matches only if it is stored in lowercase.
     */
    public static final List<String> systemAttributeTypes = new ArrayList<String>();
    
    // Generic document Type
    public static HashMap<String, String> genericDocumentType = new HashMap<String, String>();

	/**
	 * An inner, non-static class, so it can be created only where an enclosing instance exists;
	 * every use here is inside an instance method. Only the message text is carried: the causing
	 * exception is printed, not chained.
	 */
	public final class ReqtifyReqCentralConnectorException extends Exception {
        private static final long serialVersionUID = 1L;

        public ReqtifyReqCentralConnectorException(String message) {
            super(message);
        }

        public ReqtifyReqCentralConnectorException(Exception e, String message) {
            super(message);
            // When an exception of this type is wrapped again, its trace is not printed a second
            // time. So along a chain of rewraps only the first, foreign exception is printed.
            if (!(e instanceof ReqtifyReqCentralConnectorException)) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            // The prefix is added only here; getMessage still returns the bare text.
            return new StringBuilder("ERROR: ").append(super.getMessage()).toString();
        }
    }

    /**
     * Does nothing when getDebugFile returns null for the user. Otherwise it opens the file in
     * append mode, writes the message plus a newline and closes it, so earlier entries are kept
     * between calls.
     */
    public void debugErrorMessageSpecificUser(String user, String message) throws ReqtifyReqCentralConnectorException {
        File debugFile = getDebugFile(user);
        if (debugFile != null) {
            try {
                Writer ws = new FileWriter(debugFile, true);
                ws.write(message);
                ws.append("\n");
                ws.close();
            } catch (IOException e) {
                throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("debugErrorMessage:").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Uses the Context's current user as the key into the debug file map.
     */
    public void debugErrorMessage(Context context, String message) throws ReqtifyReqCentralConnectorException {
        debugErrorMessageSpecificUser(context.getUser(), message);
    }

    /**
     * The trailing arguments go unchanged to debugMessageSpecificUser. A call with only a function
     * name resolves here, not to the Instant overload.
     */
    public void debugMessage(Context context, String func, String... args) throws ReqtifyReqCentralConnectorException {
    	debugMessageSpecificUser(context.getUser(), func, args);
    }

    /**
     * Appends the time elapsed since start, in Duration's ISO-8601 text. For example, a start 1.5
     * seconds ago yields "getX -> PT1.5S" before the arguments are passed on.
     */
    private void debugMessage(Context context, String functionName, Instant start, String...args) throws ReqtifyReqCentralConnectorException {
        StringBuilder message = new StringBuilder();
        message.append(functionName);
        message.append(" -> ");
        message.append(Duration.between(start, Instant.now()));
        debugMessage(context, message.toString(), args);
    }

    /**
     * Returns an empty string when the user has no debug file. The file is read one byte at a time
     * and each byte becomes one char, so a multi-byte character shows up as several chars. Only
     * after the full read is the file deleted and its map entry removed, and setDebug(context,
     * true) is then called for the same user.
     */
    private String getDebugInformation(Context context) throws Exception {
        File debugFile = getDebugFile(context.getUser());
        if (debugFile == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            InputStream is = new FileInputStream(debugFile);
            int car;
            for (car = is.read(); car != -1; car = is.read()) {
                sb.append((char) car);
            }
            is.close();
            // Reset the debug file
            debugFile.delete();
            debugFiles.remove(context.getUser());
            setDebug(context, true);
        } catch (Exception e) {
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getDebugInformation:").append(e.getMessage()).toString());
        } 
        return sb.toString();
    }
    
    /**
     * Falls back to DomainConstants.TYPE_DOCUMENT when nothing has been stored for the user.
     */
    private String getGenericDocumentType(String userName) throws Exception {
        String typeDoc = genericDocumentType.get(userName);
        return (typeDoc == null ? DomainConstants.TYPE_DOCUMENT : typeDoc);
    }
    
    /**
     * A null or empty value removes the entry rather than storing it, so the next get returns the
     * default again. For example, set("u", "") followed by get("u") gives TYPE_DOCUMENT.
     */
    private void setGenericDocumentType(String userName, String typeDoc) throws Exception {
    	if (typeDoc == null || typeDoc.isEmpty()) {
    		genericDocumentType.remove(userName);
    	} else {
        	genericDocumentType.put(userName, typeDoc);
    	}
    }
    
    /**
     * Fills the session language from the person's settings only when it is the empty string. A
     * language that is already set is left untouched.
     */
    private void setContextLanguageIfEmpty(Context context) throws Exception {
        if (context.getSession().getLanguage().isEmpty()) {
            context.getSession().setLanguage(PersonUtil.getLanguage(context));
        }
    }
    
    /**
     * The raw Vector is copied into a String array by casting each element. A non-String element
     * causes a ClassCastException, which the catch wraps with this method's prefix.
     */
    private String[] getSecurityContexts(Context context) throws Exception {
    	debugMessage(context,"getSecurityContexts");
        try {
        Vector securityContext = PersonUtil.getSecurityContextAssignments(context);
            Object[] array = securityContext.toArray();
    		String[] stringTable = new String[array.length];
    		for (int i = 0; i < array.length; i++) {
                stringTable[i] = (String) array[i];
            }
            return stringTable;
		} catch (Exception e) {
			throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getSecurityContexts:").append(e.getMessage()).toString());
		}
    }

    /**
     * Finds the constants class by reflection, so the method still works when that module is
     * absent. In that case it returns a one-element array holding an empty string, not an empty
     * array.
     */
    private String[] getCountryNames(Context context) throws Exception {
    	debugMessage(context,"getCountryNames");
    	String[] arrAttributeRanges = new String[1];
    	Class exportControlConstants = null;
        try {
    		exportControlConstants = Class.forName("com.matrixone.apps.exportcontrol.ExportControlConstants");
    	}
    	catch (ClassNotFoundException cnfe) {
    		return new String[] { "" };
    	}
    	// Reads a static field by reflection; for a static field the argument to get is ignored.
    	// The value is the attribute name whose choice list is fetched next.
    	arrAttributeRanges[0] = (String) exportControlConstants.getField("ATTRIBUTE_PHYSICAL_COUNTRY_LOCATION").get(exportControlConstants);
    	Map attrRangeMap = Issue.getAttributeChoices(context, arrAttributeRanges );

    	// The choice map is keyed by the same attribute name that was requested, so the lookup
    	// uses arrAttributeRanges[0] again.
    	MapList attrMapListPhysicalCountryLocation = (MapList)attrRangeMap.get(arrAttributeRanges[0]);

    	String[] countryNames = new String[attrMapListPhysicalCountryLocation.size()];

    	for (int i=0; i < attrMapListPhysicalCountryLocation.size();i++) {

    		// Each choice entry is a HashMap, and its "name" value is copied in list order. Three
    		// choices give three names.
    		countryNames[i] = (String) ((HashMap) attrMapListPhysicalCountryLocation.get(i)).get("name");
    	}
    	
    	return countryNames;
    }

    /**
     * Resolves the current location in this order: the "login_location" entry of the EXCLocation
     * person property, then the Context custom data, then the literal "NO_LOCATION_DEFINED". The
     * result is stored back into the property, and then the JPO is called with the user, that
     * location and the requested country.
     */
    private void setCountryLocation(Context context, String countryName) throws Exception {
    	debugMessage(context, "setCountryLocation", countryName);
    	String strCurrentLocation = null;
    	Map<String, String> mapEXCLocation = (Map<String, String>) PersonUtil.getPersonProperty(context, "EXCLocation");

    	if (mapEXCLocation != null) {
    		strCurrentLocation = mapEXCLocation.get("login_location");
    	}

    	if (strCurrentLocation == null || strCurrentLocation.isEmpty()) {

    		// try again with custom data
    		strCurrentLocation = (String) context.getCustomData("login_location");
    	}

    	if (strCurrentLocation == null || strCurrentLocation.isEmpty()) {

    		strCurrentLocation ="NO_LOCATION_DEFINED";
    	}
    	
    	if (mapEXCLocation == null) {
    		// Used only when the person has no EXCLocation property yet, so that the put and
    		// setPersonProperty below always have a map to work with.
    		mapEXCLocation = new ConcurrentHashMap<String, String>(2);
    	}
    	
		mapEXCLocation.put("login_location", strCurrentLocation);
		PersonUtil.setPersonProperty(context, "EXCLocation", mapEXCLocation);

    	// Passes no constructor arguments and three method arguments in this fixed order: user,
    	// resolved location, country name.
    	JPO.invoke(context, "EXCPersonLicenseCheck", new String []{} , "setPhysicalLocation", new String[] {context.getUser(), strCurrentLocation, countryName});
    }
    
    /**
     * Names registered in systemAttributeTypes (compared in lowercase) use the basic translation
     * table; all other names use the attribute table.
     */
    private String getAttributeTranslation(String attributeName, String languageStr) throws Exception {
    	if (systemAttributeTypes.contains(attributeName.toLowerCase())) {
    		return i18nNow.getBasicI18NString(attributeName,languageStr);
    	}
    	else {
    		return i18nNow.getAttributeI18NString(attributeName,languageStr);
    	}
    }

    // Read Attribute
    private String[] getAttributeValue(Context context, String fromOid, String attributeName) throws Exception {
        // A fixed set of built-in names is matched case-insensitively. Any other name is looked up
        // by exact key in the object's attribute map, giving null when absent. The result always
        // has one element, except for "Revisions", which gets one element per revision. Only
        // MatrixException is wrapped here, but every exit, including other exceptions, goes
        // through the finally that closes the object and commits.
        debugMessage(context, "getAttributeValue",fromOid,attributeName);
        String values[] = new String[1];
        DomainObject bo = null;
        try {
            // The transaction begun here is ended by commitContext in the finally block, whether
            // the read succeeds or throws.
            context.start(true);
            bo = new DomainObject(fromOid);
            bo.open(context);
            if (attributeName.equalsIgnoreCase("Name")) {
                values[0] = bo.getName();
            } else if (attributeName.equalsIgnoreCase("Description")) {
                values[0] = bo.getDescription(context);
            } else if (attributeName.equalsIgnoreCase("Owner")) {
                values[0] = bo.getOwner(context).getName();
            } else if (attributeName.equalsIgnoreCase("Modified")) {
                values[0] = bo.getModified(context);    
            } else if (attributeName.equalsIgnoreCase("Revision")) {
                values[0] = bo.getRevision();
            }
            else if (attributeName.equalsIgnoreCase("Revisions")) {
                // The result array is reallocated to the revision count, replacing the one-slot
                // array. An object with revisions A and B yields {"A", "B"}.
                StringList res = bo.getInfoList(context, "revisions");
                values = new String[res.size()];
                for (int i = 0; i < res.size(); i++) {
                    values[i] = (String) res.get(i);
                }
            } 
            else if (attributeName.equalsIgnoreCase("State")) {
                values[0] = bo.getInfo(context, "current");
            }
            else if (attributeName.equalsIgnoreCase("IsLocked")) {
                values[0] = String.valueOf(bo.isLocked(context));
            }
            else if (attributeName.equalsIgnoreCase("Locker")) {
                values[0] = bo.getLocker(context).getName();
            }
            else if (attributeName.equalsIgnoreCase("Icon")) {
        		// The icon is derived from the object's business type, not read from the object
        		// itself.
        		values[0] = getImageNameOfType(context, bo.getBusinessType(context));
            }
            else if (attributeName.equalsIgnoreCase("Type")) {
                values[0] = bo.getBusinessType(context).getName();
            }
            else {
                Map<String, String> attributesMap = bo.getAttributeMap(context);
                values[0] = attributesMap.get(attributeName);
            }
            
        } catch (MatrixException e) {
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getAttributeValue:").append(e.getMessage()).toString());
        } finally {
            // bo is null only when the DomainObject constructor threw. closeObject is passed the
            // current open state.
            if (bo != null) bo.closeObject(context, bo.isOpen());
            commitContext(context);
        }
        return values;
    }

    private boolean checkIfEnoviaBusinessTypeExists(Context context, String btName) throws Exception {
        // find returns null for an unknown name, so the test is an exact existence check against
        // all business types.
        if (BusinessType.getBusinessTypes(context).find(btName) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Writes one SAX document whose root is businessTypeStructure. An empty fromType lists every
     * top-level type in sorted order, with both flags false. A named type is listed alone, with
     * both flags true, and an unknown name throws. Each basicAddBusinessType call gets its own
     * three empty sets.
     */
    private void listEnoviaBusinessTypes(Context context, TransformerHandler handler, String fromType, int mode, String[] selectables) throws Exception {
        handler.startDocument();
        handler.startElement(null, "businessTypeStructure", "businessTypeStructure", null);
        if (fromType.isEmpty()) {
            BusinessTypeList btlst = BusinessType.getTopLevelBusinessTypes(context);
            btlst.sort();
            for (Object objectBT : btlst) {
                BusinessType bt = (BusinessType) objectBT;
                basicAddBusinessType(context, handler, bt, mode, new HashSet<>(), new HashSet<>(), new HashSet<>(), selectables, false, false);
            }
        } else {
            BusinessTypeList btlst = BusinessType.getBusinessTypes(context);
            BusinessType bt = btlst.find(fromType);
            if (bt == null) {
                throw new ReqtifyReqCentralConnectorException(new StringBuilder("Unknown businessType: ").append(fromType).toString());
            }
            basicAddBusinessType(context, handler, bt, mode, new HashSet<>(), new HashSet<>(), new HashSet<>(), selectables, true, true);
        }
        handler.endElement(null, "businessTypeStructure", "businessTypeStructure");
        handler.endDocument();
    }

    /**
     * Sets the session language first, then streams the XML into memory and decodes it. The four
     * catch branches all wrap with the same prefix, and the finally commits the transaction begun
     * here on every path.
     */
    private String getEnoviaBusinessTypeStructure(Context context, String fromType, int mode, String[] selectables) throws Exception {
        debugMessage(context, "getEnoviaBusinessTypeStructure", fromType, Integer.toString(mode), Arrays.toString(selectables));
        String xmlStr = "";
        // The same charset name is given to the XML handler and used to decode the captured bytes,
        // so encoding and decoding agree.
        String encoding = "ASCII";
        try {
            context.start(true);
            setContextLanguageIfEmpty(context);
            TransformerHandler handler = xmlGeneratorHandler(encoding);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            handler.setResult(new StreamResult(out));
            listEnoviaBusinessTypes(context, handler, fromType, mode, selectables);
            xmlStr = new String(out.toByteArray(), encoding);
        } catch (MatrixException e) {
            e.printStackTrace();
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getEnoviaBusinessTypeStructure:").append(e.getMessage()).toString());
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getEnoviaBusinessTypeStructure:").append(e.getMessage()).toString());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getEnoviaBusinessTypeStructure:").append(e.getMessage()).toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getEnoviaBusinessTypeStructure:").append(e.getMessage()).toString());
        } finally {
           commitContext(context);
        }
        return xmlStr;
    }

    /**
     * Each entry has the form "dimension=translated name". A dimension LENGTH yields "LENGTH=<its
     * NLS name>", in the order returned by getAllDimensions.
     */
    private String[] getParameterAllDimensions(Context context) throws Exception {
        debugMessage(context, "getParameterAllDimensions");
        List<String> dimLst = ParameterInterfacesServices.getAllDimensions(context);
        IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
        String[] dimensions = new String[dimLst.size()];
        for (int i = 0; i < dimLst.size(); i++) {
            String dim = (String) dimLst.get(i);
            dimensions[i] = new StringBuilder(String.valueOf(dim)).append("=").append(kweDico.findType(context, dim).getNLSName(context)).toString();
        }
        return dimensions;
    }

    /**
     * Returns null when the dimension type is unknown. Otherwise the array has one slot more than
     * the related units: slot 0 is "preferred=<preferred unit name>", and slot i holds related
     * unit i-1 as "name=translated name". Three related units give four entries.
     */
    private String[] getRelatedUnits(Context context, String dimension) throws Exception {
        debugMessage(context, "getRelatedUnits", dimension);
        IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
        IKweType dimensionType = kweDico.findType(context, dimension);
        if (dimensionType != null) {
            List<IKweUnit> relatedUnits = ParameterInterfacesServices.getRelatedUnits(context, dimensionType);
            String[] units = new String[relatedUnits.size() + 1];
            IKweUnit preferredUnit = ParameterInterfacesServices.getPreferredUnit(context, dimensionType);
            units[0] = new StringBuilder("preferred=").append(preferredUnit.getName()).toString();
            for (int i = 1; i < relatedUnits.size() + 1; i++) {
                units[i] = new StringBuilder(String.valueOf(((IKweUnit) relatedUnits.get(i - 1)).getName())).append("=")
                    .append(((IKweUnit) relatedUnits.get(i - 1)).getNLSName(context)).toString();
            }
            return units;
        }
        return null;
    }

    /**
     * The raw contents from basicGetObjectContents are wrapped in an EnoviaObject.
     */
    private EnoviaObject getObjectContents(Context context, String objId) throws Exception {
        debugMessage(context, "getObjectContents",objId);
        return new EnoviaObject(basicGetObjectContents(context, objId));
    }
    /**
     * Lists the relationship's to-types only when objectType is among its from-types. A type that
     * cannot start the relationship gets an empty array, and a failure such as an unknown
     * relationship is wrapped.
     */
    private String[] getToObjectTypeFromTypeFollowingRelation(Context context, String objectType, String relationshipName) throws Exception {
        debugMessage(context, "getToObjectTypeFromTypeFollowingRelation",objectType,relationshipName);
        List<String> resList = new ArrayList<String>();
        try {
            RelationshipType rst = new RelationshipType(relationshipName);
            BusinessTypeList btLst = rst.getFromTypes(context);
            BusinessType btObjectType = btLst.find(objectType);
            if (btObjectType != null) {
                btLst = rst.getToTypes(context);
                for (Object bt : btLst) {
                    resList.add(bt.toString());
                }
            }
        } catch (Exception e) {
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("getToObjectTypeFromTypeFollowingRelation:").append(e.getMessage()).toString());
        } 
        return resList.toArray(new String[resList.size()]);
    }
    /**
     * For each requested type, in order: the type's own attributes, then attributes of visible
     * interfaces that apply to it, then nine built-in attributes. Each entry is
     * "name==translation". The built-in block repeats once per type, so two types list it twice.
     * An unknown type throws inside the try, and the catch rewraps it with this method's prefix
     * without printing its trace again.
     */
    private String[] listObjectTypesAttributeTypes(Context context, String[] objectTypes) throws Exception {
        debugMessage(context, "listObjectTypesAttributesTypes",Arrays.toString(objectTypes));
        List<String> resList = new ArrayList<String>();
        try {
        	setContextLanguageIfEmpty(context);
			String languageStr = context.getSession().getLanguage();
			BusinessTypeList knownTypes = BusinessType.getBusinessTypes(context);

			for (String objectType : objectTypes) {
                // The null test comes first because find is not called on a null name. The null
                // name then appears as "null" in the message.
                if (objectType == null || knownTypes.find(objectType) == null) {
                    throw new ReqtifyReqCentralConnectorException(new StringBuilder("Unknown businessType: ").append(objectType).toString());
                }
                BusinessType bt = new BusinessType(objectType,context.getVault());
                AttributeTypeList attTLst = bt.getAttributeTypes(context,true);
                for (Object att : attTLst) {
                		resList.add(new StringBuilder(att.toString()).append("==")
                						.append(i18nNow.getAttributeI18NString(att.toString(),languageStr)).toString());
                }
                // $1 "*" matches every interface. $2 keeps those for this type that are not hidden
                // and whose CustomerExposition property is not None or ProgrammerOnly. $3 adds the
                // Specializable property, and dump prints each interface as one comma-separated
                // line of its name followed by its selected values.
                String res = MqlUtil.mqlCommand(context, "list interface $1 where $2 select name $3 attribute dump;", new String[] {"*",
                    new StringBuilder("(type=='").append(objectType).append("' && !hidden) && !property[CustomerExposition].value matchlist 'None;ProgrammerOnly'  ';'").toString(), "property[Specializable]"});
                    if (res.length() != 0) {
                        String[] column;
                        for (String line : res.split("\n")) {
                            column = line.split(",");
                            // A line holding only the interface name has nothing to report and
                            // adds no entry.
                            if (column.length > 1) {
                                boolean isSpecializable = false;
                                for (int j = 1; j < column.length; j++) {
                                    // Only column 1 can mark the interface as specializable: it is
                                    // then the property, no attribute, and the flag holds for the
                                    // rest of the line. Attributes of a specializable interface are
                                    // listed bare; otherwise they are qualified, so "Ext,Weight"
                                    // yields "Ext.Weight==<translation>".
                                    if ((j == 1) && (column[1].startsWith("Specializable"))) {
                                        isSpecializable = true;
                                        continue;
                                    }
                                    StringBuilder strBld = new StringBuilder();
                                    if (!isSpecializable) {
                                        strBld.append(column[0]).append(".");
                                    }
                                    strBld.append(column[j]).append("==")
                                    		.append(i18nNow.getAttributeI18NString(column[j],languageStr));
                                    resList.add(strBld.toString());                                    
                                }
                            }
                        }
                    }
                    // Basic attributes
                	resList.add(new StringBuilder("Description").append("==")
                							.append(i18nNow.getBasicI18NString("Description",languageStr))
                							.toString());
                	// These names are the same built-in names that getAttributeValue recognises,
                	// so each listed entry can be read back through it. Name and Revisions are
                	// handled there but not listed here.
                	resList.add(new StringBuilder("Owner").append("==")
                			.append(i18nNow.getBasicI18NString("Owner",languageStr))
							.toString());
                	resList.add(new StringBuilder("Modified").append("==")
                			.append(i18nNow.getBasicI18NString("Modified",languageStr))
							.toString());
                	resList.add(new StringBuilder("Revision").append("==")
                			.append(i18nNow.getBasicI18NString("Revision",languageStr))
							.toString());
                	resList.add(new StringBuilder("State").append("==")
                			.append(i18nNow.getBasicI18NString("State",languageStr))
							.toString());
                	resList.add(new StringBuilder("IsLocked").append("==")
                			.append(i18nNow.getBasicI18NString("IsLocked",languageStr))
							.toString());
                	resList.add(new StringBuilder("Locker").append("==")
                			.append(i18nNow.getBasicI18NString("Locker",languageStr))
							.toString());

                	resList.add(new StringBuilder("Icon").append("==")
                			.append(i18nNow.getBasicI18NString("Icon",languageStr))
							.toString());
                	resList.add(new StringBuilder("Type").append("==")
                			.append(i18nNow.getBasicI18NString("Type",languageStr))
							.toString());

            }
            
        } catch (Exception e) {
            // Also catches the unknown-type exception thrown above, so callers always see this
            // method's prefix.
            throw new ReqtifyReqCentralConnectorException(e, new StringBuilder("listObjectTypesAttributesTypes:").append(e.getMessage()).toString());
        }
        return resList.toArray(new String[resList.size()]);
    }
    // Search objects with conditions
    private EnoviaObject[] getEnoviaObjectInstancesWithCondition(Context context, String businessTypeName, String match, String condition) throws Exception {
        // Returns an empty array, not null, when nothing matches.
        debugMessage(context, "getEnoviaObjectInstancesWithCondition",businessTypeName,match,condition);
        EnoviaObject[] instances = null;

        // The name pattern, where clause and select list given to findObjects come from this
        // object. Revision, owner and vault are left as "*" wildcards.
        FindObjectsParameters fop = new FindObjectsParameters(businessTypeName, match, condition, null);

        // Find objects according to parameters
        MapList maps = DomainObject.findObjects(context, businessTypeName, fop.name, "*", "*", "*", fop.condition, true, fop.objectSelect);

        // One EnoviaObject per result row, in the same order, built from the row's "id". Each row
        // triggers its own basicGetObjectContents call, so n matches cost n further reads.
        instances = new EnoviaObject[maps.size()];
        for (int im = 0; im < maps.size(); im++) {
            String objectId = (String) ((Map)maps.get(im)).get("id");
            instances[im] = (new EnoviaObject(basicGetObjectContents(context, objectId)));
        }

        return instances;
    }

}
