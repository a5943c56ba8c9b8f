/*
 * Describes the business schema behind a Context, either as XML or as flat string lists.
 * getEnoviaBusinessTypeStructure opens a read transaction around listEnoviaBusinessTypes, which
 * streams SAX events into a byte buffer through basicAddBusinessType. That method writes one type
 * element, fills it with relationships, attributes, interfaces, policies or object instances
 * according to the mode, and then recurses into child types, which nest inside it. Sets of
 * attribute and relationship names already written flow down the recursion, so a child skips what
 * an ancestor wrote, while one interface set is shared across a whole tree. The other public
 * methods query relationship end types and attribute lists directly.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.tcl.TclArray;
import com.lanvebex.reqtify.tcl.TclParser;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Constants;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.I18nUtils;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.i18nNow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.AttributeType;
import matrix.db.BusinessType;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.PolicyList;
import matrix.db.RelationshipType;
import matrix.db.StateRequirement;
import matrix.db.StateRequirementList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Every instance method works against the Context given to the constructor; the static existence
 * check takes its own.
 */
public class Types
{

    /**
     * Used by all instance methods for schema reads, MQL commands, the session language and object
     * queries; it is assigned only in the constructor.
     */
    private Context context;

    public Types(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the full business type list holds an entry for typeName, using the same
     * find lookup that the other methods use to reject unknown names.
     */
    public static boolean checkIfEnoviaBusinessTypeExists(Context context, String typeName)
            throws ReqtifyReqCentralConnectorException, MatrixException {
        BusinessTypeList businessTypes = BusinessType.getBusinessTypes(context);
        return !(businessTypes.find(typeName) == null);
    }

    /**
     * Writes a complete document under a businessTypeStructure root. An empty typeName selects
     * every top-level type, sorted, with inherited relationships and from-types off; a named type
     * is written as a single tree with both turned on. typeName must not be null, since isEmpty is
     * called on it.
     */
    public void listEnoviaBusinessTypes(TransformerHandler handler, String typeName, int mode, String[] options)
            throws Exception {
        handler.startDocument();
        handler.startElement(null, "businessTypeStructure","businessTypeStructure", null);
        if (typeName.isEmpty()) {
            BusinessTypeList topLevelTypes = BusinessType.getTopLevelBusinessTypes(context);
            topLevelTypes.sort();
            for (Iterator iterator = topLevelTypes.iterator(); iterator.hasNext(); ) {
                BusinessType topLevelType = (BusinessType)iterator.next();
                // Each top-level tree gets its own fresh extension set, so an interface shared by
                // two top-level types is written in full under both.
                basicAddBusinessType(handler, topLevelType, mode, new HashSet<String>(), new HashSet<String>(), new HashSet<String>(), options, false, false);
            }
        } else {
            BusinessType businessType = BusinessType.getBusinessTypes(context).find(typeName);
            // An unknown name throws after startDocument and the root start tag were sent, so the
            // handler holds an unfinished document; getEnoviaBusinessTypeStructure then throws and
            // never decodes it.
            if (businessType == null){
                throw new ReqtifyReqCentralConnectorException("Unknown businessType: " + typeName);
            }
            // inherited is true only here at the root of a named request; the recursion passes
            // false for every child.
            basicAddBusinessType(handler, businessType, mode, new HashSet<String>(), new HashSet<String>(), new HashSet<String>(), options, true, true);
        }
        handler.endElement(null, "businessTypeStructure","businessTypeStructure");
        handler.endDocument();
    }

    /**
     * Builds the XML in memory and returns it as a String, decoded with the same encoding name,
     * ASCII, that configured the generator.
     */
    public String getEnoviaBusinessTypeStructure(String typeName, int mode, String[] options)
            throws ReqtifyReqCentralConnectorException {
        Debug.debugMessage(context, "getEnoviaBusinessTypeStructure", typeName, Integer.toString(mode), Arrays.toString(options));
        String result = "";
        String encoding = "ASCII";
        try {
            // The read context is opened before any schema access and committed in the finally
            // block, so the commit runs whether generation succeeds or throws.
            ConnectorUtils.startReadContext(context);
            // The returned language is not used here; basicAddBusinessType reads the language from
            // the session itself.
            ConnectorUtils.getContextLanguage(context);
            TransformerHandler handler = XmlUtils.xmlGeneratorHandler(encoding);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The result must be attached before listEnoviaBusinessTypes sends startDocument, or
            // the events have nowhere to go.
            handler.setResult(new StreamResult(stream));
            listEnoviaBusinessTypes(handler, typeName, mode, options);
            result = new String(stream.toByteArray(), encoding);
        } catch (Exception e) {
            // Any failure, including an unknown type name, is rethrown with the method name as the
            // message prefix and the cause kept.
            throw new ReqtifyReqCentralConnectorException(e, "getEnoviaBusinessTypeStructure:" + e.getMessage());
        } finally {
            ConnectorUtils.commitContext(context);
        }
        return result;
    }

    /**
     * Returns the names of every to-type of the named relationship, but only when fromType appears
     * in that relationship's from-type list; otherwise the array is empty.
     */
    public String[] getToObjectTypeFromTypeFollowingRelation(String fromType, String relationshipName)
            throws ReqtifyReqCentralConnectorException {
        Debug.debugMessage(context, "getToObjectTypeFromTypeFollowingRelation", fromType, relationshipName);
        ArrayList<String> toTypeNames = new ArrayList<String>();
        try {
            RelationshipType relationshipType = new RelationshipType(relationshipName);
            BusinessTypeList fromTypes = relationshipType.getFromTypes(context);
            if (!(fromTypes.find(fromType) == null)) {
                BusinessTypeList toTypes = relationshipType.getToTypes(context);
                Iterator iterator = toTypes.iterator();
                while (iterator.hasNext()) {
                    // Names come from each entry's toString with no parent filtering, unlike the
                    // toType elements written by basicAddBusinessType.
                    toTypeNames.add(iterator.next().toString());
                }
            }
        } catch (Exception e) {
            throw new ReqtifyReqCentralConnectorException(e, "getToObjectTypeFromTypeFollowingRelation:" + e.getMessage());
        }
        return toTypeNames.toArray(new String[toTypeNames.size()]);
    }

    /**
     * Returns one "name==translated label" string per attribute for each given type, in this
     * order: the type's own attribute types, the attributes of its visible interfaces, then nine
     * fixed basic entries. Results for several types are appended one after another and repeats
     * are kept; an unknown name aborts the whole call.
     */
    public String[] listObjectTypesAttributeTypes(String[] typeNames)
            throws ReqtifyReqCentralConnectorException {
        Debug.debugMessage(context, "listObjectTypesAttributesTypes", Arrays.toString(typeNames));
        ArrayList<String> attributes = new ArrayList<String>();
        try {
            String language = ConnectorUtils.getContextLanguage(context);
            BusinessTypeList knownTypes = BusinessType.getBusinessTypes(context);
            // Each name is checked against the full type list before a BusinessType is built for
            // it, so an unknown name fails with that name in the message.
            for (String typeName : typeNames) {
                if (knownTypes.find(typeName) == null) {
                    throw new ReqtifyReqCentralConnectorException("Unknown businessType: " + typeName);
                }
                BusinessType businessType = new BusinessType(typeName, context.getVault());
                for (Iterator iterator = businessType.getAttributeTypes(context, true).iterator(); iterator.hasNext();) {
                    Object attributeType = iterator.next();
                    attributes.add(attributeType.toString() + "==" + I18nUtils.getAttributeTranslation(attributeType.toString(), language));
                }
                // Selects the visible interfaces bound to this type whose CustomerExposition is
                // not None or ProgrammerOnly; dump prints one comma-separated line per interface,
                // with its name first, then the Specializable property when present, then its
                // attribute names.
                String command = "list interface $1 where $2 select name $3 attribute dump;";
                String[] commandArgs = { "*", "(type=='" + typeName + "' && !hidden) && !property[CustomerExposition].value matchlist 'None;ProgrammerOnly'  ';'", "property[Specializable]" };
                String interfaces = MqlUtil.mqlCommand(context, command, commandArgs);
                // An empty result means no interface matched, so only the type's own attributes
                // and the fixed entries are added.
                if (interfaces.length() != 0) {
                    String[] lines = interfaces.split("\n");
                    for (String line : lines) {
                        String[] fields = line.split(",");
                        // A line holding only the interface name has no attributes and adds
                        // nothing.
                        if (fields.length > 1) {
                            StringBuilder builder = new StringBuilder();
                            // Specializable interfaces list their attributes without the interface prefix
                            boolean specializable = false;
                            // Example: the line "IfcA,Weight,Color" adds "IfcA.Weight==…" and
                            // "IfcA.Color==…", while "IfcB,Specializable…,Size" adds only
                            // "Size==…".
                            for (int j = 1; j < fields.length; j++) {
                                // Field 1 holds the Specializable property when the interface has it:
                                // it is no attribute, and every later field on that line is written
                                // without the interface prefix.
                                if ((j == 1) && (fields[1].startsWith("Specializable"))) {
                                    specializable = true;
                                    continue;
                                }
                                // The builder is reused for every field, so it is emptied before
                                // each entry is assembled.
                                builder.setLength(0);
                                if (!specializable) {
                                    builder.append(fields[0]).append('.');
                                }
                                // The label lookup uses the bare attribute name even when the
                                // interface prefix is kept in the key.
                                builder.append(fields[j]).append("==").append(i18nNow.getAttributeI18NString(fields[j], language));
                                attributes.add(builder.toString());
                            }
                        }
                    }
                }
                // These nine basic entries follow each type's attributes, so they appear once per
                // requested type.
                attributes.add("Description==" + I18nUtils.getAttributeTranslation("Description", language));
                attributes.add("Owner==" + I18nUtils.getAttributeTranslation("Owner", language));
                attributes.add("Modified==" + I18nUtils.getAttributeTranslation("Modified", language));
                attributes.add("Revision==" + I18nUtils.getAttributeTranslation("Revision", language));
                attributes.add("State==" + I18nUtils.getAttributeTranslation("State", language));
                attributes.add("IsLocked==" + I18nUtils.getAttributeTranslation("IsLocked", language));
                attributes.add("Locker==" + I18nUtils.getAttributeTranslation("Locker", language));
                attributes.add("Icon==" + I18nUtils.getAttributeTranslation("Icon", language));
                attributes.add("Type==" + I18nUtils.getAttributeTranslation("Type", language));
            }
        } catch (Exception e) {
            // Unknown types, schema errors and MQL errors all leave through here, so no partial
            // list is returned.
            throw new ReqtifyReqCentralConnectorException(e, "listObjectTypesAttributesTypes:" + e.getMessage());
        }
        return attributes.toArray(new String[attributes.size()]);
    }

    /**
     * Writes one type element and, nested inside it, the content chosen by mode, followed by every
     * child type, recursively. parentAttributes and parentRelationships are copied, so names added
     * here reach this type's descendants but never its siblings; extensions is one set shared by
     * the whole tree. withFromTypes decides whether fromType elements are written, and inherited
     * is passed on to the relationship lookup.
     */
    private void basicAddBusinessType(TransformerHandler handler, BusinessType businessType, int mode, Set<String> parentAttributes, Set<String> parentRelationships, HashSet<String> extensions, String[] options, Boolean inherited, Boolean withFromTypes)
            throws Exception {
        HashSet<String> knownAttributes = new HashSet<String>(parentAttributes);
        HashSet<String> knownRelationships = new HashSet<String>(parentRelationships);
        String language = context.getSession().getLanguage();
        String typeName = businessType.getName();
        // Whitespace becomes underscores in the ident, so "My Type" gives "BT_My_Type"; other
        // characters pass through unchanged.
        String typeIdent = "BT_" + typeName.replaceAll("\\s", "_");
        AttributesImpl typeAttributes = new AttributesImpl();
        typeAttributes.addAttribute(null, null, "name", null, typeName);
        typeAttributes.addAttribute(null, null, "label", null, i18nNow.getTypeI18NString(typeName, language));
        typeAttributes.addAttribute(null, null, "ident", null, typeIdent);
        typeAttributes.addAttribute(null, null, "icon", null, ConnectorUtils.getImageNameOfType(context, businessType));
        typeAttributes.addAttribute(null, null, "isAbstract", null, businessType.isAbstract(context) ? "true" : "false");
        // The type element stays open until the children have been written, which is what nests
        // child types inside their parent.
        handler.startElement(null, "type", "type", typeAttributes);
        // mode -2 lists the relationships only
        int level = mode;
        boolean relationshipsOnly = false;
        if (level == -2) {
            level = 1;
            relationshipsOnly = true;
        }
        boolean withToTypes = true;
        // The option array is shared with basicAddInstancesOfType, which reads it as key/value
        // pairs. Here, any entry equal to inverseChildRelationships flips the direction so that
        // from-types are listed instead of to-types. Each child repeats this scan, so the flip
        // holds throughout the tree.
        for (String option : options) {
            if ("inverseChildRelationships".equals(option)) {
                withToTypes = false;
                withFromTypes = true;
                break;
            }
        }
        // lower levels fall through to add attributes and policies as well
        switch (level) {
            case 1: {
                // Relationships are fetched in the chosen directions; inherited ones are requested
                // only for the root of a named-type request.
                Iterator relationshipIterator = businessType.getRelationshipTypes(context, withFromTypes, withToTypes, inherited).iterator();
                while (relationshipIterator.hasNext()) {
                    RelationshipType relationshipType = (RelationshipType)relationshipIterator.next();
                    relationshipType.open(context);
                    String relationshipName = relationshipType.getName();
                    // A relationship already written by this type or by an ancestor is skipped, so
                    // each name appears once along any path from the root.
                    if (!knownRelationships.contains(relationshipName)) {
                        AttributesImpl relationshipAttributes = new AttributesImpl();
                        relationshipAttributes.addAttribute(null, null,"name", null, relationshipName);
                        relationshipAttributes.addAttribute(null, null,"label", null, I18nUtils.getRelTranslation(context, relationshipName, language));
                        // Example: relationship "Sub Part" on "My Type" gives the ident
                        // "RS_BT_My_TypeSub_Part", with no separator between the type part and the
                        // relationship part.
                        relationshipAttributes.addAttribute(null, null,"ident", null, "RS_" + typeIdent + relationshipName.replaceAll("\\s", "_"));
                        relationshipAttributes.addAttribute(null, null,"description", null, relationshipType.getDescription(context));
                        handler.startElement(null, "Relationship", "Relationship", relationshipAttributes);
                        if (withToTypes) {
                            BusinessTypeList toTypes = relationshipType.getToTypes(context);
                            for (Iterator toIterator = toTypes.iterator(); toIterator.hasNext(); ) {
                                BusinessType toType = (BusinessType)toIterator.next();
                                toType.open(context);
                                StringList parents = toType.getParents(context);
                                // skip types whose parent is already listed
                                if (parents.isEmpty() || (toTypes.find(parents.get(0)) == null)) {
                                    String toTypeName = toType.getName();
                                    AttributesImpl toTypeAttributes = new AttributesImpl();
                                    toTypeAttributes.addAttribute(null, null, "ident", null, "BT_" + toTypeName.replaceAll("\\s", "_"));
                                    toTypeAttributes.addAttribute(null, null, "name", null, toTypeName);
                                    handler.startElement(null, "toType", "toType", toTypeAttributes);
                                    handler.endElement(null, "toType", "toType");
                                }
                            }
                        }
                        if (withFromTypes) {
                            BusinessTypeList fromTypes = relationshipType.getFromTypes(context);
                            for (Iterator fromIterator = fromTypes.iterator(); fromIterator.hasNext(); ) {
                                BusinessType fromType = (BusinessType)fromIterator.next();
                                fromType.open(context);
                                StringList parents = fromType.getParents(context);
                                // Applies the same first-parent filter as the to-types above.
                                if (parents.isEmpty() || (fromTypes.find(parents.get(0)) == null)) {
                                    String fromTypeName = fromType.getName();
                                    AttributesImpl fromTypeAttributes = new AttributesImpl();
                                    fromTypeAttributes.addAttribute(null, null,"ident", null, "BT_" + fromTypeName.replaceAll("\\s", "_"));
                                    fromTypeAttributes.addAttribute(null, null,"name", null, fromTypeName);
                                    handler.startElement(null, "fromType", "fromType", fromTypeAttributes);
                                    handler.endElement(null, "fromType", "fromType");
                                }
                            }
                        }
                        handler.endElement(null, "Relationship", "Relationship");
                        // The name is recorded after writing, so descendants receiving
                        // knownRelationships skip it.
                        knownRelationships.add(relationshipName);
                    }
                }
                // Without this break, mode -2 would fall through into the attribute and policy
                // sections.
                if (relationshipsOnly) {
                    break;
                }
            }

            case 2: {
                // Names already written by this type's ancestors are skipped below, so along a
                // path from the root each attribute is written once, at the first type that lists
                // it.
                Iterator attributeIterator = businessType.getAttributeTypes(context,  true).iterator();
                while (attributeIterator.hasNext()) {
                    AttributeType attributeType = (AttributeType)attributeIterator.next();
                    attributeType.open(context);
                    String attributeName = attributeType.getName();
                    if (!knownAttributes.contains(attributeName)) {
                        AttributesImpl attributeAttributes = new AttributesImpl();
                        attributeAttributes.addAttribute(null, null,"name", null, attributeName);
                        attributeAttributes.addAttribute(null, null,"label", null, I18nUtils.getAttributeTranslation(attributeName, language));
                        // Attribute idents follow the relationship scheme: "Due Date" on "My Type"
                        // gives "AT_BT_My_TypeDue_Date".
                        attributeAttributes.addAttribute(null, null,"ident", null, "AT_" + typeIdent + attributeName.replaceAll("\\s", "_"));
                        attributeAttributes.addAttribute(null, null,"dataType", null, attributeType.getDataType(context));
                        attributeAttributes.addAttribute(null, null,"description", null, attributeType.getDescription());
                        attributeAttributes.addAttribute(null, null,"isHidden", null, Boolean.toString(attributeType.isHidden()));
                        attributeAttributes.addAttribute(null, null,"isMultiLine", null, Boolean.toString(attributeType.isMultiLine()));
                        attributeAttributes.addAttribute(null, null,"isMultiVal", null, Boolean.toString(attributeType.isMultiVal()));
                        handler.startElement(null, "attribute", "attribute", attributeAttributes);
                        // A null choice list writes no enum children; otherwise each choice
                        // becomes an empty enum element carrying its value.
                        StringList choices = attributeType.getChoices();
                        if (choices != null) {
                            for (Iterator choiceIterator = choices.iterator(); choiceIterator.hasNext(); ) {
                                Object choice = choiceIterator.next();
                                AttributesImpl enumAttributes = new AttributesImpl();
                                enumAttributes.addAttribute(null, null,"value", null, choice.toString());
                                handler.startElement(null, "enum", "enum", enumAttributes);
                                handler.endElement(null, "enum", "enum");
                            }
                        }
                        handler.endElement(null, "attribute", "attribute");
                        knownAttributes.add(attributeName);
                    }
                }
                // Without dump, the output holds fields in name = value form. Lines without '='
                // are ignored, and each value is read from two characters past the '='. The text
                // before the value decides whether a line starts an interface, carries a property
                // or names an attribute.
                String command = "list interface $1 where $2 select $3 $4 $5;";
                String[] commandArgs = { "*", "(type=='" + typeName + "' && !hidden) && !property[CustomerExposition].value matchlist 'None;ProgrammerOnly' ';'", "name", "property", "attribute" };
                String interfaces = MqlUtil.mqlCommand(context, command, commandArgs);
                if (!interfaces.isEmpty()) {
                    boolean extensionOpen = false;
                    String interfaceName = null;
                    // interfaces already written for another type are only referenced by name
                    boolean newInterface = true;
                    // The order of tests matters: a line mentioning attribute is treated as an
                    // attribute even if it also mentions property, and any other line with '='
                    // starts a new interface.
                    for (String line : interfaces.split("\n")) {
                        int separator = line.indexOf('=');
                        if (separator > -1) {
                            if (line.contains("attribute")) {
                                if (newInterface) {
                                    // Range and deprecation data are read with a second MQL print
                                    // in tcl form, one call for each attribute of each newly
                                    // written interface.
                                    String attributeName = line.substring(separator + 2);
                                    String[] printArgs = { interfaceName, "attribute[" + attributeName + "].property[IPML.Deprecated].value", "attribute[" + attributeName + "].range" };
                                    String attributeDetails = MqlUtil.mqlCommand(context, "print interface $1 select $2 $3 tcl;", printArgs);

                                    boolean deprecated = false;
                                    ArrayList<String> ranges = new ArrayList<String>();

                                    TclParser parser = new TclParser(attributeDetails);
                                    // Only the first array is read, and its first two elements are
                                    // skipped; every later element is read both as a string, to
                                    // test for the deprecation key, and as a nested array of
                                    // values.
                                    TclArray elements = parser.read_array_elements().getArray(0);
                                    for (int index = 2; index < elements.size(); index++) {
                                        String key = elements.get(index).asString();
                                        TclArray entry = (TclArray)elements.get(index);
                                        if (key.contains("property[IPML.Deprecated]")) {
                                            // Only a value equal to Yes, ignoring case, marks the
                                            // attribute deprecated; any other value, or no such
                                            // entry, keeps it.
                                            if ("Yes".equalsIgnoreCase(entry.get(1).asString())) {
                                                deprecated = true;
                                            }
                                        } else if (entry.size() > 2) {
                                            for (int rangeIndex = 1; rangeIndex < entry.size(); rangeIndex++) {
                                                String range = ((TclArray)entry.get(rangeIndex)).get(1).asString();
                                                // drop the leading operator of the range value
                                                if (range.length() > 2) {
                                                    range = range.substring(2);
                                                } else {
                                                    range = "";
                                                }
                                                ranges.add(range);
                                            }
                                        }
                                    }

                                    // Deprecated attributes get no element at all. Interface
                                    // attributes are neither checked against nor added to
                                    // knownAttributes, and each is written inside the open
                                    // extension element with its ranges as enum children.
                                    if (!deprecated) {
                                        AttributesImpl attributeAttributes = new AttributesImpl();
                                        attributeAttributes.addAttribute(null, null,"name", null, attributeName);
                                        attributeAttributes.addAttribute(null, null,"label", null, I18nUtils.getAttributeTranslation(attributeName, language));
                                        attributeAttributes.addAttribute(null, null,"ident", null, "AT_" + typeIdent + attributeName.replaceAll("\\s", "_"));
                                        handler.startElement(null, "attribute", "attribute", attributeAttributes);
                                        for (String range : ranges) {
                                            AttributesImpl enumAttributes = new AttributesImpl();
                                            enumAttributes.addAttribute(null, null,"value", null, range);
                                            handler.startElement(null, "enum", "enum", enumAttributes);
                                            handler.endElement(null, "enum", "enum");
                                        }
                                        handler.endElement(null, "attribute", "attribute");
                                        extensionOpen = true;
                                    }

                                }
                            } else if (line.contains("property")) {
                                // Property lines of a newly written interface become empty
                                // property elements inside its extension, holding the text after
                                // the separator.
                                if (newInterface) {
                                    AttributesImpl propertyAttributes = new AttributesImpl();
                                    propertyAttributes.addAttribute(null, null, "value", null, line.substring(separator + 2));
                                    handler.startElement(null, "property", "property", propertyAttributes);
                                    handler.endElement(null, "property", "property");
                                }
                            } else {
                                // A name line first closes any extension still open from the
                                // previous interface.
                                if (extensionOpen) {
                                    handler.endElement(null, "extension", "extension");
                                    extensionOpen = false;
                                }
                                interfaceName = line.substring(separator + 2);
                                // An interface already written elsewhere in this tree, by an
                                // ancestor or an earlier branch, gets an empty extension
                                // reference. newInterface=false then suppresses its property and
                                // attribute lines.
                                if (extensions.contains(interfaceName)) {
                                    AttributesImpl extensionAttributes = new AttributesImpl();
                                    extensionAttributes.addAttribute(null, null,"name", null, interfaceName);
                                    handler.startElement(null, "extension", "extension", extensionAttributes);
                                    handler.endElement(null, "extension", "extension");
                                    newInterface = false;
                                } else {
                                    // A first sighting is recorded before its content is written,
                                    // so any later type in the same tree only references it.
                                    extensions.add(interfaceName);
                                    newInterface = true;
                                    AttributesImpl extensionAttributes = new AttributesImpl();
                                    extensionAttributes.addAttribute(null, null,"name", null, interfaceName);
                                    handler.startElement(null, "extension", "extension", extensionAttributes);
                                    extensionOpen = true;
                                }
                            }
                        }
                    }
                    // Closes the extension of the last interface in the output.
                    if (extensionOpen) {
                        handler.endElement(null, "extension", "extension");
                    }
                }
            }

            // Reached by modes 1 and 2 through fall-through, as well as directly by -1.
            case -1: {
                // Each policy from getPoliciesForPerson becomes a Policy element with one empty
                // State child per state requirement, in list order. Both labels go through the
                // type translation lookup.
                PolicyList policies = businessType.getPoliciesForPerson(context);
                for (int m = 0; m < policies.size(); m++) {
                    AttributesImpl policyAttributes = new AttributesImpl();
                    Policy policy = (Policy)policies.get(m);
                    policyAttributes.addAttribute(null, null, "name", null, policy.getName());
                    policyAttributes.addAttribute(null, null, "label", null, i18nNow.getTypeI18NString(policy
                                    .getName(),
                            language));
                    StateRequirementList stateRequirements = policy.getStateRequirements(context);
                    handler.startElement(null, "Policy", "Policy", policyAttributes);
                    for (int n = 0; n < stateRequirements.size(); n++) {
                        StateRequirement stateRequirement = (StateRequirement)stateRequirements.get(n);
                        AttributesImpl stateAttributes = new AttributesImpl();
                        stateAttributes.addAttribute(null, null, "name", null, stateRequirement.getName());
                        stateAttributes.addAttribute(null, null, "label", null,
                                i18nNow.getTypeI18NString(stateRequirement.getName(),
                                        language));

                        handler.startElement(null, "State", "State", stateAttributes);
                        handler.endElement(null, "State", "State");
                    }
                    handler.endElement(null, "Policy", "Policy");
                }
                // Stops here so that policies are never followed by instance output.
                break;
            }
            // Mode 0 writes only the type element and its children.
            case 0:
                break;

            default:
                // Covers every mode not listed above; it writes instances and skips relationships,
                // attributes, interfaces and policies.
                basicAddInstancesOfType(handler, businessType, mode, options);
                break;
        }
        // Mode 5 writes instances of the types passed in without descending to their children;
        // every other mode recurses into the sorted child types.
        if (mode != 5) {
            BusinessTypeList children = businessType.getChildren(context);
            children.sort();
            for (Iterator childIterator = children.iterator(); childIterator.hasNext(); ) {
                BusinessType child = (BusinessType)childIterator.next();
                // Each child is opened for the recursive reads and closed right after its subtree
                // has been written.
                child.open(context);
                // Children receive the name sets as extended by this type, the shared extensions
                // set and withFromTypes; inherited is false for every child.
                basicAddBusinessType(handler, child, mode, knownAttributes, knownRelationships, extensions, options, false, withFromTypes);
                child.close(context);
            }
        }
        handler.endElement(null, "type", "type");
    }

    /**
     * Writes one instance element per distinct object name of this type, each holding one child
     * per matching revision; what each child contains depends on mode.
     */
    private void basicAddInstancesOfType(TransformerHandler handler, BusinessType businessType, int mode, String[] options)
            throws Exception {
        String namePattern = "*";
        String ownerPattern = "*";
        String attributeNames = null;
        String whereCondition = null;
        boolean vpmType = false;
        // options are key/value pairs
        for (int i = 0; i < options.length; i += 2) {
            if ("name".equals(options[i])) {
                namePattern = options[i + 1];
            } else if ("owner".equals(options[i])) {
                ownerPattern = options[i + 1];
            } else if ("attributes".equals(options[i])) {
                attributeNames = options[i + 1];
            } else if ("condition".equals(options[i])) {
                whereCondition = options[i + 1];
            } else if ("isVPMType".equals(options[i])) {
                // Any value other than true, ignoring case, gives false.
                vpmType = Boolean.parseBoolean(options[i + 1]);
            }
        }
        // The type name, the name pattern, the condition, the attribute list and the VPM flag are
        // bundled here; the bundle's name, condition and select list drive the query below.
        FindObjectsParameters parameters = new FindObjectsParameters(businessType.getName(), namePattern, whereCondition, attributeNames, vpmType);
        String condition;
        // A specific name pattern of four or more characters returns every revision. "*" or a
        // shorter pattern such as "AB*" limits the results to last revisions by appending
        // revision==last.
        if (!"*".equals(namePattern) && namePattern.length() >= 4) {
            condition = parameters.getCondition();
        } else {
            condition = parameters.getCondition() + " && revision==last";
        }
        // Revision and vault stay "*", so only the type, name, owner and condition narrow the
        // search.
        MapList objects = DomainObject.findObjects(context, businessType.getName(), parameters.getName(), "*", ownerPattern, "*", condition, false, parameters.getObjectSelect());
        String currentName = null;
        // Sorting by type, name and revision puts all revisions of one name next to each other,
        // which the grouping below relies on; a single row needs no sort.
        if (objects.size() > 1) {
            objects.sortStructure("type,name,revision", "ascending", "string,string,string");
        }
        for (Iterator iterator = objects.iterator(); iterator.hasNext(); ) {
            Map object = (Map)iterator.next();
            String name = (String)object.get("name");
            AttributesImpl attributes;
            // revisions of the same object are grouped under one instance element
            if (!name.equals(currentName)) {
                if (currentName != null) {
                    handler.endElement(null, "instance", "instance");
                }
                attributes = new AttributesImpl();
                // The instance's id attribute carries the object name, while each revision child
                // carries the object id.
                attributes.addAttribute(null, null,"id", null, name);
                attributes.addAttribute(null, null,"physicalid", null, (String)object.get("physicalid"));
                attributes.addAttribute(null, null,"name", null, name);
                // When parameters.forVpmType() is true the title comes from
                // attribute[PLMEntity.V_Name]; otherwise it comes from the key in
                // Constants.SELECT_TITLE.
                attributes.addAttribute(null, null,"title", null, parameters.forVpmType() ? (String)object.get("attribute[PLMEntity.V_Name]") : (String)object.get(Constants.SELECT_TITLE));

                attributes.addAttribute(null, null,"description", null, (String)object.get("description"));
                attributes.addAttribute(null, null,"type", null, (String)object.get("type"));
                attributes.addAttribute(null, null,"owner", null, (String)object.get("owner"));

                if (attributeNames != null) {
                    // attributeNames is pipe-separated. For example, "Priority|Status" adds
                    // attributes Priority and Status, read from attribute[Priority] and
                    // attribute[Status].
                    String[] names = attributeNames.split("\\|");
                    for (String attributeName : names) {
                        attributes.addAttribute(null, null,attributeName, null, (String)object.get("attribute[" + attributeName + "]"));
                    }
                }
                handler.startElement(null, "instance", "instance", attributes);
                currentName = name;
            }
            // Every row, including the first of a group, gets a fresh revision-level attribute set
            // holding id, revision and physicalid.
            String id = (String)object.get("id");
            attributes = new AttributesImpl();
            attributes.addAttribute(null, null,"id", null, id);
            attributes.addAttribute(null, null,"revision", null, (String)object.get("revision"));
            attributes.addAttribute(null, null,"physicalid", null, (String)object.get("physicalid"));
            // Mode 3 writes an empty revision element; modes 4 and 5 pass the DomainObject for
            // this id and the prepared attributes to instancesAndFiles; any other mode writes only
            // the instance elements.
            switch (mode) {
                case 3:
                    handler.startElement(null, "revision", "revision", attributes);
                    handler.endElement(null, "revision", "revision");
                    break;
                case 4:
                case 5:
                    DomainObject domainObject = new DomainObject(id);
                    BO bo = new BO(context);
                    bo.instancesAndFiles(handler, domainObject, attributes);
                    break;
                default:
                    break;
            }
        }
        // Closes the last group. When the query found nothing, no instance element was opened and
        // none is closed.
        if (currentName != null) {
            handler.endElement(null, "instance", "instance");
        }
    }
}
