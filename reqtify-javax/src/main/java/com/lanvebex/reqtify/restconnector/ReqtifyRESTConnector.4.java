/*
 * Streams business objects as SAX events into a TransformerHandler. writeObjectXml opens an object
 * and writes it as a Root or Object start element through writeObjAndAttributes. It then emits
 * Relationship elements for the configured relationship names in each direction and recurses into
 * children reached through parent and reverse-child relationships. Nesting is driven by hierarchy
 * levels: before each child, Object elements are ended down to the child's level, and the last
 * written level is returned so the caller can keep closing. One ConvertionOptions instance is
 * shared by the whole walk; its convertedIds set limits attribute output to the first visit of
 * each object.
 */
package com.lanvebex.reqtify.restconnector;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.parameter_interfaces.IPlmParameter;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import javax.xml.transform.sax.TransformerHandler;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.Context;
import matrix.db.FileList;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.xml.sax.helpers.AttributesImpl;

@ClassBased
public class ReqtifyRESTConnector extends RestService {

    /**
     * Only the related object's id is selected; the other data comes from the relationship selects
     * or from later reads of the object.
     */
    public static final StringList ID_OBJECT_SELECTS = new StringList("id");
    /**
     * Selects used when the far object sits at the from end. writeObjectRelationShips reads the
     * values back under exactly these keys, such as "from.name".
     */
    public static final StringList RELATION_SELECTS_WITH_FROM = new StringList(new String[]{"id[connection]", "type",
            "from.id", "from.name", "from.type", "from.revision"});
    /**
     * Counterpart of the from-side selects, used when the exported object is the from end and the
     * far object is at the to end.
     */
    public static final StringList RELATION_SELECTS_WITH_TO = new StringList(new String[]{"id[connection]", "type",
            "to.id", "to.name", "to.type", "to.revision"});
    
    /**
     * Checked error that wraps platform failures in a message prefixed with the failing method's
     * name. As an inner class, each instance needs an enclosing connector.
     */
    public final class ReqtifyReqCentralConnectorException extends Exception {

    	private static final long serialVersionUID = 1L;

    	public ReqtifyReqCentralConnectorException(String message)
        {
            super(message);
        }

        /**
         * The cause's stack trace is printed only when the cause is not already one of these
         * exceptions, so a rewrapped error is not printed twice. Only the message is kept; the
         * cause itself is not attached.
         */
        public ReqtifyReqCentralConnectorException(Exception e, String message)
        {
            super((message));
            if (!(e instanceof ReqtifyReqCentralConnectorException))
            {
                e.printStackTrace();
            }
        }

        /**
         * Display exception message
         */
        @Override
        public String toString()
        {
            // Prefixes the message with "ERROR: " for display.
            return new StringBuilder("ERROR: ").append(super.getMessage()).toString();
        }
    }

    /**
     * Pairs a value with a rank for sorting. compareTo returns o.rank - rank, so Collections.sort
     * puts the highest rank first.
     */
    class Item<T> implements Comparable<Item<T>>{
        public T object;
        public int rank;

        public Item(T object, int rank) {
            this.object = object;
            this.rank = rank;
        }

        @Override
        public int compareTo(Item<T> o) {
            return o.rank-rank;
        }

    }
    /**
     * Reads the objects one level away over relType, in the direction given by fromTo ("to" or
     * "from"), and ranks each result by its sequence order. With an empty destType, any object
     * type matches and each entry holds the connection's own attributes. Otherwise only destType
     * objects are read, and each entry holds that object's attributes. The work runs inside a
     * transaction started here, and commitContext runs in finally on both the normal and the
     * exception path.
     */
    private List<Item<Map<String,String>>> basicGetRelatedObjects(Context context, String fromOid, String relType,
            String fromTo, String destType) throws Exception {

        DomainObject bo = null;

        try {
            // Starts the transaction that the finally block commits. The nested reads below run
            // inside it.
            context.start(true);

            bo = new DomainObject(fromOid);
            bo.open(context);
            StringList relObjectSelects = new StringList();
            relObjectSelects.add("id[connection]");
            relObjectSelects.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
            MapList relMaps = bo.getRelatedObjects(context, // Context context,
                    relType, // String relationshipPattern,
                    destType.equals("") ? "*" : destType, // String objectPattern,
                    ID_OBJECT_SELECTS, // StringList objectSelects,
                    relObjectSelects, // StringList relationshipSelects,
                    fromTo.equals("to"), // boolean getTo,
                    fromTo.equals("from"), // boolean getFrom,
                    (short)1, // short recurseToLevel,
                    "", // String objectWhere,
                    "", // String relationshipWhere,
                    0 // int limit
                    );
            List<Item<Map<String,String>>> list = new ArrayList<Item<Map<String,String>>>();
            int order = 0;
            for (Object relMapObj : relMaps) {
                Map<String,String> relMap = (Map<String,String>)relMapObj;
                // The rank is the sequence order minus one, or the position in the result when the
                // attribute is empty. Example: orders "3", "" and "1" give ranks 2, 1 and 0.
                String so = relMap.get(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
                list.add(new Item<Map<String,String>>(destType.equals("") ?
                        basicGetRelationshipContents(context, relMap.get("id[connection]")) : basicGetObjectContents(context, relMap.get("id")),
                        so.equals("")? order : Integer.parseInt(so)-1));
                order++;

            }
            // Sorts by descending rank, so in the example above the "3" entry comes first.
            Collections.sort(list);
            return list;
        } catch (MatrixException e) {

            throw new ReqtifyReqCentralConnectorException( e,
                    new java.lang.StringBuilder("basicGetRelatedObjects:").append(e.getMessage()).toString());
        } catch (NumberFormatException e) {

            throw new ReqtifyReqCentralConnectorException( e,
                    new java.lang.StringBuilder("basicGetRelatedObjects:").append(e.getMessage()).toString());
        } finally {
            // Closes the object on every path, before the commit that follows.
            if (bo != null) {
                bo.closeObject(context, bo.isOpen());
            }
            commitContext(context);
        }

    }

    /**
     * Opens the object, builds its attribute map with basicGetAttributeMap, and closes the object
     * in finally. Platform exceptions are rewrapped with this method's name as prefix.
     */
    private Map<String,String> basicGetObjectContents(Context context, String fromOid) throws Exception {


        DomainObject bo = null;

        try {
            bo = new DomainObject(fromOid);
            bo.open(context);

            Map<String,String> map = basicGetAttributeMap(context, bo);

            return map;
        } catch (FrameworkException e) {

            throw new ReqtifyReqCentralConnectorException( e,
                    new java.lang.StringBuilder("basicGetObjectContents:").append(e.getMessage()).toString());
        } catch (MatrixException e) {

            throw new ReqtifyReqCentralConnectorException( e,
                    new java.lang.StringBuilder("basicGetObjectContents:").append(e.getMessage()).toString());
        } finally {
            if (bo != null) {
                bo.closeObject(context, bo.isOpen());
            }
        }

    }

    /**
     * Copies every attribute of the connection with this id into a name-to-value map. If a name
     * repeats, the later value wins.
     */
    private Map<String,String> basicGetRelationshipContents(Context context, String fromOid) throws MatrixException, ReqtifyReqCentralConnectorException {

        Relationship rs = new Relationship(fromOid);
        rs.open(context);
        AttributeList al = rs.getAttributes(context);
        HashMap<String,String> map = new HashMap<String,String>();
        for (Object ao : al) {
            Attribute att = (Attribute)ao;
            map.put(att.getName(), att.getValue());
        }
        rs.close(context);
        return map;
    }

    /**
     * Parses a reverse child relationship spec of the form "name||from||to". For example,
     * "Rel||A||B" gives name Rel, from A and to B, and a bare "Rel" gives null for both from and
     * to.
     */
    private class ChildRelationship {

        private String[] nameFromTo;

        public ChildRelationship(String arg) {
            // The pipes are escaped because split takes a regex. Trailing empty parts are dropped,
            // so "Rel||A||" yields two parts and getTo returns null.
            nameFromTo = arg.split("\\|\\|");
        }

        public String getName() {
            return nameFromTo[0];
        }
        public String getFrom() {
            return nameFromTo.length >= 2 ? nameFromTo[1] : null;
        }
        public String getTo() {
            return nameFromTo.length >= 3 ? nameFromTo[2] : null;
        }
    }

    /**
     * Looks up the parameter behind the object's id. When it has a dimension, one empty Attribute
     * element is written with the internal dimension name, its localized name and the value as a
     * string, or "" when no value is set. When there is no dimension, nothing is written.
     */
    private void writeObjParametersAttributes(Context context, TransformerHandler handler, DomainObject obj) throws Exception {

        IPlmParameter param = ParameterInterfacesServices.getParameterById(context, obj.getId(context));
        IKweType dimension = param.getDimension(context);
        if (dimension != null) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute(null, null, "internaldimension", null, dimension.getName());
            atts.addAttribute(null, null, "dimension", null, dimension.getNLSName(context));
            atts.addAttribute(null, null, "value", null, (param.isValueSet(context)) ? param.getValue(context).asString() : "");
            handler.startElement(null, "Attribute", "Attribute", atts);
            handler.endElement(null, "Attribute", "Attribute");
        }

    }

    /**
     * Always starts an element carrying externalId, name and businessType: Root at level 0, Object
     * otherwise. The element is left open for the caller to end. Returns true only on the first
     * visit of the object id, after recording the id and writing the attribute list. On later
     * visits it returns false and the element carries only its identification.
     */
    private Boolean writeObjAndAttributes(Context context, TransformerHandler handler, DomainObject obj, Properties props, Integer hierarchyLevel, ConvertionOptions convertOptions)
            throws Exception {

        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute(null, null, "externalId", null, obj.getId(context));
        atts.addAttribute(null, null, "name", null, obj.getInfo(context, "name"));
        atts.addAttribute(null, null, "businessType", null, obj.getInfo(context, "type"));

        // Last export data
        if (!convertOptions.withoutReqtifyDataFileInfo) {
            // Runs before startElement because all element attributes must be in place when the
            // element starts.
            completeAttributesWithLastExportData(atts, obj.getId(context), props);
        }
        // Level 0 marks the top object of the export.
        if (hierarchyLevel.intValue() == 0){
            handler.startElement(null, "Root", "Root", atts);
        }
        else{
            handler.startElement(null, "Object", "Object", atts);
        }
        // if convert mode is altered (toChildRelationShipName) some root or object could be identical
        if (!convertOptions.convertedIds.contains(obj.getId(context))) {
            // if it's the first occurence it will be export. If not, the object will be ignored.
            convertOptions.convertedIds.add(obj.getId(context));
            // Export attributes dynamic list
            for (String an : convertOptions.getAttributeNames()) {
                // A MatrixException for one attribute is logged and the loop goes on with the next
                // name, so one unreadable attribute does not stop the export.
                try {
                    // Names are matched in lower case, so "Owner" and "owner" take the same
                    // branch, but the name is passed on as written.
                    switch (an.toLowerCase()) {
                    // Empty names in the configured list produce no output.
                    case "":
                        break;
                    case "locker":
                        basicAddAttribute(handler, an, obj.getLocker(context).getName(), convertOptions);
                        break;
                    case "locked":
                        basicAddAttribute(handler, an, new Boolean(obj.isLocked(context)).toString(), convertOptions);
                        break;
                    case "originated":
                        basicAddAttribute(handler, an, obj.getCreated(context), convertOptions);
                        break;
                    case "modified":
                        basicAddAttribute(handler, an, obj.getModified(context), convertOptions);
                        break;
                    case "owner":
                        basicAddAttribute(handler, an, obj.getOwner(context).getName(), convertOptions);
                        break;
                    case "revision":
                        basicAddAttribute(handler, an, obj.getRevision(), convertOptions);
                        break;
                    case "policy":
                        basicAddAttribute(handler, an, obj.getPolicy(context).getName(), convertOptions);
                        break;
                    case "state":
                        basicAddAttribute(handler, an, obj.getInfo(context, "current"), convertOptions);
                        break;
                    case "description":
                        basicAddAttribute(handler, an, obj.getDescription(context), convertOptions);
                        break;
                    case "content text":
                        basicAddAttribute(handler, an, obj.getAttributeValue(context, an), convertOptions);
                        break;
                    case "content data":
                        basicAddAttribute(handler, an, obj.getAttributeValue(context, an), convertOptions);
                        break;
                    case "content type":
                        // The content type is recorded in the options. For html with rco output
                        // enabled, one empty rco element is written per file of format "rco",
                        // nested in the open element and placed before the attribute itself.
                        String val = obj.getAttributeValue(context, an);
                        convertOptions.addTextFormat(val);
                        // handle rco files
                        if ("html".equals(val) && convertOptions.provideRcoFiles()) {
                            FileList fl = obj.getFiles(context, "rco");

                            for (int i = 0; i < fl.size(); i++) {
                                AttributesImpl attRco = new AttributesImpl();
                                attRco.addAttribute(null, null, "name", null, ((matrix.db.File) fl.get(i)).getName());
                                handler.startElement(null, "rco", "rco", attRco);
                                handler.endElement(null, "rco", "rco");
                            }
                        }
                        basicAddAttribute(handler, an, obj.getAttributeValue(context, an), convertOptions);
                        break;
                    default:
                        // Plain attributes are skipped when empty. Otherwise every value in the
                        // attribute's value list is written under the same name, so a list [a, b]
                        // gives two entries.
                        String attVal = obj.getAttributeValue(context, an);
                        if (!"".equals(attVal)) {
                            StringList attValuesList = obj.getAttributeValues(context, an).getValueList();
                            for (int i = 0; i < attValuesList.size(); i++) {
                                basicAddAttribute(handler, an, ((String) attValuesList.get(i)).toString(), convertOptions);
                            }
                        }
                        break;
                    }
                } catch (MatrixException e) {
                    debugErrorMessage(context, new StringBuilder("writeObjAndAttributes:").append(e.getMessage()).toString());
                }
            }
            // export for Parameter smarter
            if (obj.getTypeName().equals(convertOptions.getPlmParameterTypeName())){
                writeObjParametersAttributes(context, handler, obj);
            }

            return true;
        }
        else
            return false;
    }


    /**
     * Writes one Relationship element per connection of the object. With fromTo "to", the object
     * is the from end: names come from the from-relationship list, the far side is read from the
     * to.* selects and attributes are prefixed "target". Otherwise the roles reverse and the
     * prefix is "source". Example: with fromTo "to" and toExternalCovers set, the far object's id
     * goes into "targetid"; without it, the id goes into plain "target".
     */
    private void writeObjectRelationShips(Context context, TransformerHandler handler, DomainObject obj, String fromTo, ConvertionOptions convertOptions) throws Exception {
        Map<String, String> objChildrenMap = null;
        MapList objMapsList = null;
        String targetSourceAttributeName = null;
        String targetSourceSelectName = null;
        String targetSourceSelectType = null;
        String targetSourceSelectRevision = null;
        StringList relationAttributes = null;
        Boolean getTo = null;
        Boolean getFrom = null;
        String rn = "";
        String externalCovers = "";
        TreeSet<String> relationshipNames = null;

        if (fromTo.equals("to")) {
            relationshipNames = convertOptions.getFromRelationShipNames(obj.getTypeName());
            targetSourceAttributeName = "target";
            targetSourceSelectName = "to.name";
            targetSourceSelectType = "to.type";
            targetSourceSelectRevision = "to.revision";
            if (convertOptions.toExternalCovers) {
                externalCovers = "id";
            }
            relationAttributes = new StringList(RELATION_SELECTS_WITH_TO);
            getTo = false;
            getFrom = true;

        } else {
            relationshipNames = convertOptions.getToRelationShipNames(obj.getTypeName());
            targetSourceAttributeName = "source";
            targetSourceSelectName = "from.name";
            targetSourceSelectType = "from.type";
            targetSourceSelectRevision = "from.revision";
            if (convertOptions.fromExternalCovers) {
                externalCovers = "id";
            }
            relationAttributes = new StringList(RELATION_SELECTS_WITH_FROM);
            getTo = true;
            getFrom = false;

        }

        // Each target attribute name is added as a relationship select and also as a select on the
        // far object, such as "from.attribute[Weight]". Only the far-object form is read back when
        // the Attribute children are written.
        if (convertOptions.getRelationShipTargetAttributeNames() != null) {
            relationAttributes.addAll(convertOptions.getRelationShipTargetAttributeNames());
            for (String targetAttributeName : convertOptions.getRelationShipTargetAttributeNames()) {
                relationAttributes.add(new StringBuilder(fromTo).append(".attribute[").append(targetAttributeName).append("]").toString());
            }
        }

        // Callers pass only direction values whose name set is non-empty, so this set is non-null
        // here.
        for (Object relNameObj : relationshipNames) {
            rn = relNameObj.toString();

            objMapsList = obj.getRelatedObjects(
                    context, // Context context,
                    rn, // String relationshipPattern,
                    "*", // String objectPattern,
                    ID_OBJECT_SELECTS, // StringList objectSelects,
                    relationAttributes, // StringList relationshipSelects,
                    getTo, // boolean getTo,
                    getFrom, // boolean getFrom,
                    (short)1, // short recurseToLevel,
                    "", // String objectWhere,
                    "", // String relationshipWhere,
                    0 // int limit
                    );
            AttributesImpl atts;
            for ( Object objChildren : objMapsList){
                objChildrenMap = (Map<String, String>)objChildren;
                atts = new AttributesImpl();
                atts.addAttribute(null, null, "id", null, objChildrenMap.get("id[connection]"));
                atts.addAttribute(null, null, "typename", null, rn);

                atts.addAttribute(null, null, targetSourceAttributeName + externalCovers, null, objChildrenMap.get("id"));
                atts.addAttribute(null, null, targetSourceAttributeName + "name", null, objChildrenMap.get(targetSourceSelectName));
                atts.addAttribute(null, null, targetSourceAttributeName + "type", null, objChildrenMap.get(targetSourceSelectType));
                atts.addAttribute(null, null, targetSourceAttributeName + "revision", null, objChildrenMap.get(targetSourceSelectRevision));

                handler.startElement(null, "Relationship", "Relationship", atts);

                if (convertOptions.getRelationShipTargetAttributeNames() != null) {
                    for (String targetAttributeName : convertOptions.getRelationShipTargetAttributeNames()) {
                        atts = new AttributesImpl();
                        atts.addAttribute(null, null, "name", null, targetAttributeName);
                        atts.addAttribute(null, null, "value", null, objChildrenMap.get(new StringBuilder(fromTo).append(".attribute[").append(targetAttributeName).append("]").toString()));
                        handler.startElement(null, "Attribute", "Attribute", atts);
                        handler.endElement(null, "Attribute", "Attribute");
                    }
                }

                // Link attributes are read from the opened connection, and only non-empty values
                // become LinkAttribute elements.
                if (convertOptions.getLinkAttributeNames().size() > 0)
                {
                    DomainRelationship relObj = DomainRelationship.newInstance(context, objChildrenMap.get("id[connection]"));
                    relObj.open(context);

                    for (String attName : convertOptions.getLinkAttributeNames())
                    {
                        String val = relObj.getAttributeValue(context, attName);
                        if (!val.isEmpty())
                        {
                            AttributesImpl attsRel = new AttributesImpl();
                            attsRel.addAttribute(null, null, "name", null, attName);
                            attsRel.addAttribute(null, null, "value", null, val);
                            handler.startElement(null, "LinkAttribute", "LinkAttribute", attsRel);
                            handler.endElement(null, "LinkAttribute", "LinkAttribute");
                        }
                    }

                    relObj.close(context);
                }

                // Ended last, so the Attribute and LinkAttribute elements written above nest
                // inside the Relationship.
                handler.endElement(null, "Relationship", "Relationship");
            }

        }

    }


    /**
     * Writes the object, its relationships and its children recursively.
     *
     * @return the hierarchy level of the last written object
     */
    private Integer writeObjectXml(Context context, TransformerHandler handler, String objectId, String fromChildRelationshipName, Properties props, Integer hierarchyLevel,
            ConvertionOptions convertOptions) throws Exception {
        // The object stays open for every query below and is closed only after all of its
        // descendants are written.
        DomainObject obj = new DomainObject(objectId);
        obj.open(context);

        // These names decide which relationships are expanded as children of this object's type.
        TreeSet<String> availableRelationshipNames = convertOptions.getParentRelationShipNames(obj.getTypeName());
        // Holds the level of the last written element. It starts at this object's own level, so
        // the first child is nested inside it.
        int previousLevel = hierarchyLevel.intValue();
        // object export
        if (writeObjAndAttributes(context, handler, obj, props, hierarchyLevel, convertOptions)) {
            // check relationShip all sens
            TreeSet<String> from = convertOptions.getFromRelationShipNames(obj.getTypeName());
            if (from != null && !from.isEmpty()) {
                writeObjectRelationShips(context, handler, obj, "to", convertOptions);
            }
            TreeSet<String> to = convertOptions.getToRelationShipNames(obj.getTypeName());
            if (to != null && !to.isEmpty()) {
                writeObjectRelationShips(context, handler, obj, "from", convertOptions);
            }
        }
        StringList relObjectSelects = new StringList();
        relObjectSelects.add("id[connection]");
        relObjectSelects.add(DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER);
        // TreeOrder is selected so the sort below can use it.
        relObjectSelects.add("attribute[TreeOrder]");

        // Children with availableRelationshipNames
        for (String crn : availableRelationshipNames) {
            // The relationship this object was reached by is skipped, so a child does not expand
            // it again. Deeper entries over that relationship come from the level values of the
            // parent's query.
            if (!crn.equals(fromChildRelationshipName)) {
                MapList objMapsList;
                // When a compiled configuration form is set, the expansion is filtered through it.
                if (convertOptions.getConfCompiledForm() != null) {
                    objMapsList = obj.getRelatedObjects(context, crn, "*", ID_OBJECT_SELECTS, relObjectSelects, false, true, (short) 0, "", "", (short) 0, false, false, (short) 0, null,
                            null, null, null, convertOptions.getConfCompiledForm());
                } else {
                    objMapsList = obj.getRelatedObjects(context, crn, "*", ID_OBJECT_SELECTS, relObjectSelects, false, true, (short) 0, "", "", 0);
                }

                // Sorts by relationship name as a string, then TreeOrder and sequence order as
                // reals. A single result needs no sort.
                if(objMapsList.size()>1){
                    objMapsList.sortStructure(context, "relationship,attribute[TreeOrder],"
                            + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER, ",", "string,real,real", ",");
                }
                for (Object objChildren : objMapsList) {
                    Map<String, String> objChildrenMap = (Map<String, String>)objChildren;
                    String levelStr = objChildrenMap.get("level");
                    int level = hierarchyLevel.intValue() + Integer.parseInt(levelStr);
                    // Ends Object elements from the child's level up to the last written level.
                    // Example: if the last write was at level 2 and this child is at level 1, two
                    // elements are ended. If the last level is 3 and the child is at 4, none are
                    // ended and the child nests.
                    for( int il = level; il <= previousLevel; il++) {
                        handler.endElement(null, "Object", "Object");
                    }
                    // The recursion returns the level of its last written descendant, which drives
                    // the closing for the next sibling.
                    previousLevel = writeObjectXml(context, handler, objChildrenMap.get("id"), crn, props, level, convertOptions);
                }
            }
        }
        // Children (Reverse) with reverseChildRelationship
        for (ChildRelationship cr : convertOptions.getReverseChildRelationships()) {
            if (obj.getTypeName().equals(cr.getTo())) {
                MapList objMapsList;
                if (convertOptions.getConfCompiledForm() != null) {
                    objMapsList = obj.getRelatedObjects(context, cr.getName(), cr.getFrom(), ID_OBJECT_SELECTS, relObjectSelects, true, false, (short) 0, "", "", (short) 0, false, false,
                            (short) 0, null, null, null, null, convertOptions.getConfCompiledForm());
                } else {
                    objMapsList = obj.getRelatedObjects(context, cr.getName(), cr.getFrom(), ID_OBJECT_SELECTS, relObjectSelects, true, false, (short) 0, "", "", 0);
                }
                if(objMapsList.size()>1){
                    objMapsList.sortStructure(context, "relationship,attribute[TreeOrder],"
                            + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER, ",", "string,real,real", ",");
                }
                for (Object objChildren : objMapsList) {
                    Map<String, String> objChildrenMap = (Map<String, String>)objChildren;
                    String levelStr = objChildrenMap.get("level");
                    int level = hierarchyLevel.intValue() + Integer.parseInt(levelStr);
                    for( int il = level; il <= previousLevel; il++) {
                        handler.endElement(null, "Object", "Object");
                    }
                    // The spec's name is passed down so the child does not expand that
                    // relationship again.
                    previousLevel = writeObjectXml(context, handler, objChildrenMap.get("id"), cr.getName(), props, level, convertOptions);
                }
            }
        }
        // Closed only after all child queries, which use this open handle.
        if (obj != null) {
            obj.closeObject(context, obj.isOpen());
        }
        // Returns the deepest level written last, or this object's level when no child was
        // written. The caller uses it to end the remaining open elements.
        return previousLevel;
    }
}
