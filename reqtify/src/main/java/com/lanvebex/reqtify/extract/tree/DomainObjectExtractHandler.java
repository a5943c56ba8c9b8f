/*
 * Exports an object tree from the database as an XML file and stores it as a new document.
 * createXmlTreeAndGetRichTextFormat sets up the conversion options and an optional effectivity
 * filter, then calls writeObjectXml on the root, which expands every level below it into a Root
 * element with nested Object elements. writeObjAndAttributes writes each element's header. Only
 * the first time an id enters the options' converted set does it also write attributes, with
 * Relationship entries coming from writeObjectRelationShips. Elements stay open until a later row
 * sits at the same or a shallower level, so the returned level is needed to close the rest.
 */
package com.lanvebex.reqtify.extract.tree;

import com.lanvebex.reqtify.accessor.ChildRelationship;
import com.lanvebex.reqtify.accessor.ConvertionOptions;
import com.lanvebex.reqtify.accessor.Effectivity;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Constants;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.lanvebex.reqtify.utils.XmlUtils;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.MapList;

import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Attribute;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DomainObjectExtractHandler extends Tree {

  public DomainObjectExtractHandler(Context context) {
    super(context);
  }

  /**
   * Generate Object XML code
   * 
   * @param handler Transformer handler
   * @param objectId Objec id if the first one is starting
   * @param map Map object to handle
   * @param reqtifyData optional map with reqtify data (key is physicalid, content is a date)
   * @param level current level
   * @param convert convetion structure to handle
   * @throws Exception
   */
  private Integer writeObjectXml(TransformerHandler handler, String objectId, Map<String, ?> map,
      Properties reqtifyData,
      Integer level, ConvertionOptions convert) throws Exception {
    // Writes one element and leaves it open; only the root call (level 0) expands the structure,
    // while nested calls return their own level. The return value is the deepest level whose
    // Object is still open, with exactly one open Object for each level from 1 to that value.
    String objectType = null;
    boolean hasChildren = false;
    // The root arrives with no row map, so its type is read by opening the object; every other
    // call gets a row from the expansion and takes type and id from it.
    if (map == null) {
      DomainObject domObj = new DomainObject(objectId);
      domObj.open(context);
      objectType = domObj.getTypeName();
      hasChildren = writeObjAndAttributes(handler, domObj, reqtifyData, level, convert);
      domObj.close(context);
    } else {
      objectType = map.get(DomainConstants.SELECT_TYPE).toString();
      objectId = map.get(DomainConstants.SELECT_ID).toString();
      hasChildren = writeObjAndAttributes(handler, map, reqtifyData, level, convert);
    }

    // Relationship entries are written only the first time an object is converted, so a repeated
    // object gets a bare element. From-relationship names are written in "to" mode and
    // to-relationship names in "from" mode.
    if (hasChildren) {
      Set<String> relList = convert.getFromRelationShipNames(objectType);
      if (relList != null && !relList.isEmpty()) {
        writeObjectRelationShips(handler, objectId, objectType, "to", convert);
      }
      relList = convert.getToRelationShipNames(objectType);
      if (relList != null && !relList.isEmpty()) {
        writeObjectRelationShips(handler, objectId, objectType, "from", convert);
      }
    }
    Integer maxReachedLevel = level;
    // Expansion happens once, from the root. Recurse level 0 returns every depth in one list, and
    // each row carries its depth under the level key. isFromTo sets getFrom and its negation sets
    // getTo.
    if (level == 0) {
      MapList subList;
      if (convert.getConfCompiledForm() != null) {
        // filter effectivity
        subList = (new DomainObject(objectId)).getRelatedObjects(context,
            convert.getChildRelationshipNamesPattern(), DomainConstants.QUERY_WILDCARD,
            convert.getObjectsSelect(), convert.getRelationSelect(), !convert.isFromTo(),
            convert.isFromTo(), (short) 0, DomainConstants.EMPTY_STRING,
            DomainConstants.EMPTY_STRING, (short) 0, false, false, (short) 0, null, null, null,
            null, convert.getConfCompiledForm());
      } else {
        // no filter effectivity
        subList = (new DomainObject(objectId)).getRelatedObjects(context,
            convert.getChildRelationshipNamesPattern(), DomainConstants.QUERY_WILDCARD,
            convert.getObjectsSelect(), convert.getRelationSelect(), !convert.isFromTo(),
            convert.isFromTo(), (short) 0, DomainConstants.EMPTY_STRING,
            DomainConstants.EMPTY_STRING, 0);
      }
      // Sorts by relationship name, then the tree-order attribute, then sequence order, compared
      // as string, real and real; a single row needs no sort.
      if (subList.size() > 1) {
        subList.sortStructure(context,
            "relationship," + convert.getTreeOrderSelectAttributeName() + ","
                + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER,
            "," /*
                 * separator between val of fields for different levels of sort
                 */,
            "string,real,real" /* types */, ",");
      }
      final Iterator<Map<String, ?>> subListIt = subList.iterator();
      while (subListIt.hasNext()) {
        Map<String, ?> currentMapValue = subListIt.next();
        int subLevel = Integer.parseInt(currentMapValue.get("level").toString());
        // Closes the open elements from this row's level down to the deepest one before opening
        // the row. Example: with levels up to 3 open, a row at level 2 closes the level 3 and
        // level 2 Objects and then opens its own level 2 Object. A row at level 4 closes nothing
        // and nests inside level 3.
        if (subLevel <= maxReachedLevel) {
          int i = subLevel;
          do {
            handler.endElement(null, "Object", "Object");
            i++;
          } while (i <= maxReachedLevel);
        }
        // The nested call writes the row and returns its own level, which becomes the deepest open
        // level.
        maxReachedLevel = writeObjectXml(handler, null, currentMapValue, reqtifyData, subLevel,
            convert);
        // search objects linked through reverse child relationships
        Integer maxSubReachedLevel = maxReachedLevel;
        String childId = currentMapValue.get(DomainConstants.SELECT_ID).toString();
        for (final ChildRelationship reverseRel : convert.getReverseChildRelationships()) {
          // Reverse child relationships are queried from each child whose type is their to-type.
          if (currentMapValue.get(DomainConstants.SELECT_TYPE).equals(reverseRel.getTo())) {
            MapList subsubList;
            if (convert.getConfCompiledForm() != null) {
              // Follows the reverse relationship from the child's to side, keeping only objects of
              // its from-type. It uses getRelObjectSelect for relation selects and applies the
              // same effectivity filter when one is set.
              subsubList = (new DomainObject(childId)).getRelatedObjects(context, reverseRel.getName(),
                  reverseRel.getFrom(), convert.getObjectsSelect(), convert.getRelObjectSelect(),
                  true, false, (short) 0, DomainConstants.EMPTY_STRING, DomainConstants.EMPTY_STRING,
                  (short) 0, false, false, (short) 0, null, null, null, null,
                  convert.getConfCompiledForm());
            } else {
              subsubList = (new DomainObject(childId)).getRelatedObjects(context, reverseRel.getName(),
                  reverseRel.getFrom(), convert.getObjectsSelect(), convert.getRelObjectSelect(),
                  true, false, (short) 0, DomainConstants.EMPTY_STRING, DomainConstants.EMPTY_STRING, 0);
            }
            if (subsubList.size() > 1) {
              subsubList.sortStructure(context,
                  "relationship," + convert.getTreeOrderSelectAttributeName() + ","
                      + DomainConstants.SELECT_ATTRIBUTE_SEQUENCE_ORDER,
                  "," /*
                       * separator between val of fields for different levels of sort
                       */,
                  "string,real,real" /* types */, ",");
            }
            final Iterator<Map<String, ?>>  subsubListIt = subsubList.iterator();
            while (subsubListIt.hasNext()) {
              Map<String, ?> reverseMapValue = subsubListIt.next();
              // Each related row goes under the child, at the child's level plus its own.
              int subsubLevel = subLevel + Integer.parseInt((String) reverseMapValue.get("level"));
              // Same closing rule as above, counted against the deepest level opened under this
              // child. Example: a child at level 2 and a reverse row at depth 1 give level 3; with
              // only the child open (maximum 2) nothing is closed, so the row nests inside the
              // child.
              for (int i = subsubLevel; i <= maxSubReachedLevel; i++) {
                handler.endElement(null, "Object", "Object");
              }
              maxSubReachedLevel = writeObjectXml(handler, null, reverseMapValue, reqtifyData,
                  subsubLevel, convert);
            }
          }
        }
        // The next row closes the related rows too.
        maxReachedLevel = maxSubReachedLevel;
      }
    }
    return maxReachedLevel;
  }

  /**
   * @param handler Transformer handler
   * @param objectId Objec id if the first one is starting
   * @param convert convetion structure to handle
   * @throws Exception
   */
  private void writeObjectRelationShips(TransformerHandler handler, String objectId,
      String objectType, String from_to, ConvertionOptions convert) throws Exception {
    // Writes one Relationship element per connection of the listed relationship names, carrying
    // the far end's id, name, type and revision, followed by nested Attribute and LinkAttribute
    // elements. Attribute names get the prefix target in "to" mode and source in "from" mode.
    Set<String> relList = null;
    String env = null;
    String name = null;
    String type = null;
    String rev = null;
    String externalId = null;
    StringList selects = null;
    boolean expFrom = true;
    boolean expTo = false;
    DomainRelationship rel_dom;

    if ("to".equals(from_to)) {
      relList = convert.getFromRelationShipNames(objectType);
      env = "target";
      name = "to.name";
      type = "to.type";
      rev  = "to.revision";
      // With external covers on, the far end's id goes under targetid (or sourceid); otherwise it
      // goes under plain target (or source).
      if (convert.isToExternalCovers()) {
        externalId = "id";
      } else {
        externalId = "";
      }
      selects = new StringList(Constants.RELATION_SELECTS_WITH_TO);
      expFrom = false;
      expTo = true;
    } else {
      relList = convert.getToRelationShipNames(objectType);
      env = "source";
      name = "from.name";
      type = "from.type";
      rev  = "from.revision";
      if (convert.isFromExternalCovers()) {
        externalId = "id";
      } else {
        externalId = "";
      }
      selects = new StringList(Constants.RELATION_SELECTS_WITH_FROM);
    }
    // Each target attribute is selected both by its bare name and with the to. or from. prefix;
    // only the prefixed value is read below.
    if (convert.getRelationShipTargetAttributeNames() != null) {
      selects.addAll(Arrays.asList(convert.getRelationShipTargetAttributeNames()));
      for (String attributeName : convert.getRelationShipTargetAttributeNames()) {
        selects.add("" + from_to + ".attribute[" + attributeName + "]");
      }
    }
    for(Object adom: relList) {
    	final StringList slAdom = selects;
      // Expands one level only, over any type. Each row must carry id[connection], id and the
      // name, type and revision selects, because their values are read with toString.
      MapList subList =
          (new DomainObject(objectId)).getRelatedObjects(context, (String) adom, DomainConstants.QUERY_WILDCARD, 
              Constants.ID_OBJECT_SELECTS, slAdom, expFrom, expTo, (short) 1,
              DomainConstants.EMPTY_STRING, DomainConstants.EMPTY_STRING, 0);
      final Iterator<Map<String, ?>> subListIt = subList.iterator();
      while(subListIt.hasNext()) {
        final Map<String, ?> phym = subListIt.next();
        final AttributesImpl atts = new AttributesImpl();
        atts.addAttribute(null, null, DomainConstants.SELECT_ID, null,
              phym.get("id[connection]").toString());
        atts.addAttribute(null, null, "typename", null, (String)adom);
        atts.addAttribute(null, null, ""+env+externalId, null, phym.get(DomainConstants.SELECT_ID).toString());
        atts.addAttribute(null, null, ""+env+"name", null,phym.get(name).toString());
        atts.addAttribute(null, null, ""+env+"type", null,phym.get(type).toString());
        atts.addAttribute(null, null, ""+env+"revision", null,phym.get(rev).toString());
        handler.startElement(null, "Relationship", "Relationship", atts);
        // add attribute of target or link
        if (convert.getRelationShipTargetAttributeNames() != null) {
          for (String attributeName : convert.getRelationShipTargetAttributeNames()) {
            final AttributesImpl attAtts = new AttributesImpl();
            attAtts.addAttribute(null, null, "name", null, attributeName);
            attAtts.addAttribute(null, null, "value", null, phym.get(from_to +
                ".attribute[" + attributeName + "]").toString());
            handler.startElement(null, "Attribute", "Attribute", attAtts);
            handler.endElement(null, "Attribute", "Attribute");
          }
        }
        // Link attributes are read one by one from the opened connection, and an empty value
        // produces no element.
        if (convert.getLinkAttributeNames().size() > 0) {
          rel_dom = DomainRelationship.newInstance(context, phym.get("id[connection]").toString());
          rel_dom.open(context);
          for (String attributeName : convert.getLinkAttributeNames()) {
            String value = rel_dom.getAttributeValue(context, attributeName);
            if (!value.isEmpty()) {
              final AttributesImpl attAtts = new AttributesImpl();
              attAtts.addAttribute(null, null, "name", null, attributeName);
              attAtts.addAttribute(null, null, "value", null, value);
              handler.startElement(null, "LinkAttribute", "LinkAttribute", attAtts);
              handler.endElement(null, "LinkAttribute", "LinkAttribute");
            }
          }
          rel_dom.close(context);
        }
      handler.endElement(null, "Relationship", "Relationship");
      }
    }

  }

  /**
   * @param handler Transformer handler
   * @param obj domain object
   * @param reqtifyData optional map with reqtify data (key is physicalid, content is a date)
   * @param level current level
   * @param convert covertion structure to handle
   * @return true if the object was not converted yet
   * @throws Exception
   */
  private Boolean writeObjAndAttributes(TransformerHandler handler, DomainObject obj, 
      Properties reqtifyData, Integer level, ConvertionOptions convert) throws Exception {
    // Element header: id, name, type and physicalid, plus last export data from reqtifyData unless
    // the options turn it off.
    final AttributesImpl atts = new AttributesImpl();
    atts.addAttribute(null, null, "externalId", null, obj.getId(context));
    atts.addAttribute(null, null, "name", null, obj.getInfo(context, DomainConstants.SELECT_NAME));
    atts.addAttribute(null, null, "businessType", null,
        obj.getInfo(context, DomainConstants.SELECT_TYPE));
    atts.addAttribute(null, null, "physicalid", null,
        obj.getInfo(context, "physicalid"));
    if (!convert.isWithoutReqtifyDataFileInfo()) {
      XmlUtils.completeAttributesWithLastExportData(atts, obj.getId(context), reqtifyData);
    }
    // Level 0 is the tree's Root and deeper levels are Object elements; the element is left open
    // for the caller to close.
    if (level == 0) {
      handler.startElement(null, "Root", "Root", atts);
    } else {
      handler.startElement(null, "Object", "Object", atts);
    }
    // Attributes are written only the first time this id is met; later occurrences stay
    // header-only and the method returns false.
    if (!convert.convertedIds.contains(obj.getId(context))) {
      convert.convertedIds.add(obj.getId(context));
      // print attributes
      for (String att : convert.getAttributeNames()) {
        try {
          // Names match case-insensitively. Basic properties use their own getters and continue to
          // the next name, and an empty name is skipped.
          switch (att.toLowerCase(Locale.ENGLISH)) {
            case "":
              continue;
            case "physicalid":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getInfo(context, "physicalid"), convert);
              continue;
            case "logicalid":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getInfo(context, "logicalid"), convert);
              continue;
            case "revision":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getRevision(), convert);
              continue;
            case "owner":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getOwner(context).getName(), convert);
              continue;
            case "locker":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getLocker(context).getName(), convert);
              continue;
            case "description":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getDescription(context), convert);
              continue;
            case "locked":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  Boolean.toString(obj.isLocked(context)), convert);
              continue;
            case "modified":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getModified(context), convert);
              continue;
            case "originated":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getCreated(context), convert);
              continue;
            case "state":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getInfo(context, DomainConstants.SELECT_CURRENT), convert);
              continue;
            case "policy":
              XmlUtils.basicAddAttribute(handler, "Attribute", att,
                  obj.getPolicy(context).getName(), convert);
              continue;
            // The content type value is recorded in the options' text formats, and html content
            // with rco files enabled lists each rco file as an rco element. There is no continue,
            // so control falls through to the break and the value is written after the switch, as
            // for content text and content data.
            case "content type":
              String value = obj.getAttributeValue(context, att);
              convert.addTextFormat(value);
              if ("html".equals(value) && convert.provideRcoFiles()) {
                // html content: list its rco files
                FileList rcoList = obj.getFiles(context, "rco");
                for (int j = 0; j < rcoList.size(); j++) {
                  final AttributesImpl rcoAtts = new AttributesImpl();
                  rcoAtts.addAttribute(null, null, "name", null,
                      ((File) rcoList.get(j)).getName());
                  handler.startElement(null, "rco", "rco", rcoAtts);
                  handler.endElement(null, "rco", "rco");
                }
              }
            case "content text":
            case "content data":
              break; // content value is added after the switch
            // Any other name is read as an attribute, and each of its values is written as a
            // separate Attribute element; a null result writes nothing.
            default:
              Attribute attributeValues = obj.getAttributeValues(context, att);
              if (attributeValues != null) {
                StringList values = attributeValues.getValueList();
                for (int j = 0; j < values.size(); j++) {
                  XmlUtils.basicAddAttribute(handler, "Attribute", att, values.get(j).toString(), convert);
                }
              }
              continue;
          }
          // Reached only by content type, content text and content data.
          XmlUtils.basicAddAttribute(handler, "Attribute", att,
              obj.getAttributeValue(context, att), convert);
        } catch (MatrixException e) {
          Debug.errorMessage(context, "writeObjAndAttributes:" + e.getMessage());
        }
      }
      // add optional parameter attributes
      if (DomainObjectUtils.isParameter(context, obj)) {
        writeObjParametersAttributes(handler, obj.getId(context));
      }
      return true;
    }
    return false;
  }

  /**
   * @param handler Transformer handler
   * @param map MapList of object to analyse
   * @param reqtifyData optional map with reqtify data (key is physicalid, content is a date)
   * @param level current level
   * @param convert covertion structure to handle
   * @return true if the object was not converted yet
   * @throws Exception
   */
  private Boolean writeObjAndAttributes(TransformerHandler handler, Map map,
      Properties reqtifyData, Integer level, ConvertionOptions convert) throws Exception {
    // Row version: the header also carries the relationship name and connection id from the
    // expansion, so the row must include relationship, id[connection] and physicalid. Attribute
    // values come from the row's selects, not from the database.
    final AttributesImpl atts = new AttributesImpl();
    String objectId = map.get(DomainConstants.SELECT_ID).toString();
    // externalId should remain DomainConstants.SELECT_ID
    atts.addAttribute(null, null, "externalId", null, objectId);
    atts.addAttribute(null, null, "name", null, map.get(DomainConstants.SELECT_NAME).toString());
    String objectType = map.get(DomainConstants.SELECT_TYPE).toString();
    atts.addAttribute(null, null, "businessType", null, objectType);
    atts.addAttribute(null, null, "relationType", null, map.get("relationship").toString());
    atts.addAttribute(null, null, "relationId", null,
        map.get("id[connection]").toString());
    atts.addAttribute(null, null, "physicalid", null, map.get("physicalid")
        .toString());
    if (!convert.isWithoutReqtifyDataFileInfo()) {
      XmlUtils.completeAttributesWithLastExportData(atts, objectId, reqtifyData);
    }
    if (level == 0) {
      handler.startElement(null, "Root", "Root", atts);
    } else {
      handler.startElement(null, "Object", "Object", atts);
    }
    // Follows the same once-only rule as the object version, through isAlreadyConverted and
    // addConvertedObjectId.
    if (!convert.isAlreadyConverted(objectId)) {
      convert.addConvertedObjectId(objectId);
      // print attributes
      writeAttributes(handler, map, "Attribute", convert);
      writeAttributes(handler, map, "RelationAttribute", convert);
      // add optional parameter attributes
      if (DomainObjectUtils.isParameter(context, objectId, objectType)) {
        writeObjParametersAttributes(handler, objectId);
      }
      return true;
    }
    return false;
  }
  
  /**
   * For RelationAttribute, the relation selects serve both as map keys and as written names. For
   * Attribute, the attribute names are the keys and getAttMapping gives the written name. A
   * StringList value yields one element per item, and a missing key writes nothing.
   */
  private static void
  writeAttributes(TransformerHandler handler, @SuppressWarnings("rawtypes") Map map, final String tagname, ConvertionOptions convert)
          throws SAXException {
    boolean isRelAtt = tagname.equals("RelationAttribute");
    for (String key : (isRelAtt) ? convert.getRelationSelect().toList() : convert.getAttNames()) {
      Object value = map.get(key);
      if (value != null) {
        if (value instanceof StringList) {
          for (int i = 0; i < ((StringList) value).size(); i++) {
            XmlUtils.basicAddAttribute(handler, tagname, (isRelAtt) ? key : convert.getAttMapping(key),
                ((StringList) value).get(i).toString(), convert);
          }
        } else {
          XmlUtils.basicAddAttribute(handler, tagname, (isRelAtt) ? key : convert.getAttMapping(key), //
                  map.get(key).toString(), convert);
        }
      }
    }
  }
  
  /**
   * export objects and relationships controlled by parameters
   */
  @Override
  public String[] createXmlTreeAndGetRichTextFormat(String rootId, String[] childRelationshipNames,
      String[] reverseChildRelationshipNames, String[] attributeNames, String[] toRelationshipNames,
      String[] fromRelationshipNames, String[] linkAttributeNames, String[] relationAttributeNames,
      String reqtifyDataDocId, String[] optionArgs, String[] configurationFilterIds,
      String genericDocumentType) throws Exception {
    Debug.debugMessage(context, "createXmlTree", rootId, Arrays.toString(childRelationshipNames),
        Arrays.toString(attributeNames), Arrays.toString(toRelationshipNames),
        Arrays.toString(fromRelationshipNames), Arrays.toString(linkAttributeNames), reqtifyDataDocId,
        Arrays.toString(optionArgs), Arrays.toString(configurationFilterIds), genericDocumentType);
    // The start instant is logged at the end together with the root id.
    Instant start = Instant.now();
    // tree.xml is written in a fresh workspace, which the finally block deletes whether or not the
    // export succeeds.
    String pathDir = context.createWorkspace()+System.getProperty("file.separator");
    java.io.File fileout = new java.io.File(pathDir + "tree.xml");
    FileOutputStream fileos = new FileOutputStream(fileout);
    // convertion options
    String docId = null;
    ConvertionOptions convert = null;
    // With no reqtify data document id, the root id stands in for the last export data lookup.
    if(reqtifyDataDocId.isEmpty()) {
    	reqtifyDataDocId = rootId;
    }
    try {
      // Builds the per-export state: names to export, relation selects, converted ids and the text
      // formats found.
      convert = new ConvertionOptions(context, optionArgs, attributeNames, childRelationshipNames,
    		  reverseChildRelationshipNames, toRelationshipNames, fromRelationshipNames, linkAttributeNames,
    		  relationAttributeNames);
      // Only the first configuration filter id is used as the effectivity filter; with none,
      // expansions run unfiltered.
      if(configurationFilterIds != null && configurationFilterIds.length > 0) {
        Effectivity eff = new Effectivity(context);
        convert.setConfCompiledForm(eff.getConfigurationFilterCompiledForm(configurationFilterIds[0], convert.getFilterMode()));
      }
      // get reqtify extract list
      Properties reqtifyData = extractReqtifyData(reqtifyDataDocId, pathDir, convert);
      // init xml
      TransformerHandler handler = XmlUtils.xmlGeneratorHandler("UTF-8");
      handler.setResult(new StreamResult(fileos));
      handler.startDocument();
      // The root call returns the deepest level still open, leaving one Object open per level from
      // 1 to maxLevel, so closing that many Objects and then Root balances the document. Example:
      // a last row at level 3 leaves three Objects to close.
      int maxLevel = writeObjectXml(handler, rootId, null, reqtifyData, 0, convert);
      for (int i = 1; i <= maxLevel; i++) {
        handler.endElement(null, "Object", "Object");
      }
      handler.endElement(null, "Root", "Root");
      handler.endDocument();
      fileos.close();
      // Stores the finished file as a document of the given type and keeps its id.
      docId = ConnectorUtils.createDocument(context, "tree.xml", fileout, genericDocumentType);

    } catch (Exception e) {
      Debug.errorMessage(context, "createXmlTree:" + e.getMessage());
      // Any failure is logged and rethrown as the connector exception, carrying the method name
      // and message.
      throw new ReqtifyReqCentralConnectorException(e, "createXmlTree:" + e.getMessage());
    } finally {
      fileos.close();
      context.deleteWorkspace();
    }
    // Result array: the document id at index 0, then each text format recorded from content type
    // values, hence the size plus one.
    Set<String> txtFmtList = convert.getTextFormat();
    String txtFmtArray[] = new String[txtFmtList.size()+1];
    int index = 0;
    txtFmtArray[index++] = docId;
    for(String f : txtFmtList) {
      txtFmtArray[index++] = f;
    }
    Debug.debugMessage(context, "createXmlTree", start, rootId);
    return txtFmtArray;
  }
}
