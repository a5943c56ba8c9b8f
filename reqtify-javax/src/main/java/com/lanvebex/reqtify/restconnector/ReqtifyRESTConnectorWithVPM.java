package com.lanvebex.reqtify.restconnector;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.reqtify.modeler.FLAuthoringModelersUtils;
import com.lanvebex.reqtify.modeler.FLNavModelersUtils;
import com.lanvebex.reqtify.modeler.implementLink.VPLMReqtifyImplementLinkAuthoring;
import com.lanvebex.vplm.FLBase.implementation.VPLMFLBaseAdapter;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMQLNULL;
import com.lanvebex.vplm.data.PLMxJExpandNode;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.PLMxJReverseExpandNode;
import com.lanvebex.vplm.data.interfaces.IPLMxExpandNode;
import com.lanvebex.vplm.data.interfaces.PLMIDInterface;
import com.lanvebex.vplm.data.stream.PLMxStreamException;
import com.lanvebex.vplm.data.stream.PLMxStreamStorage;
import com.lanvebex.vplm.implementLinkNav.interfaces.IVPLMImplementLinkNav;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxConnectionTemplate;
import com.lanvebex.vplm.modeler.PLMxRefInstanceTemplate;
import com.lanvebex.vplm.modeler.PLMxTemplateFactory;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxEntityPath;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.service.PLMIDService;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Methods not declared in this class (authentication, id lookup, locking, object creation,
 * attribute editing, document creation, debug logging, commitContext) are inherited, so the batch
 * and export code here depends on their behaviour.
 */
@ClassBased()
public class ReqtifyRESTConnectorWithVPM extends ReqtifyRESTConnector {
 
    
  // Action ids 
  //A : update attribute name/value (objectId attributeName attributeValue)
  //B : lock object(object id)
  //C : Connect object (parentId childeId relationshipName) 
  //E : create parameter (objectId name value description)
  //F : create and Connect VPLM child Object (objectname parentDask type description sequenceOrder isFunctional topLevelObjName)
  //G : modify parameter (objectId oldParameterName newParamterName modifiedValue newDescription)
  //H : create extension for object and update attribute (objectId extensionName attributeName attributeValue)
  //I : create and Connect object (objectId searchWhereClause type relationshipName reversedConnection)
  //J : create and Connect object using findObjects (objectId name type relationshipName reversedConnection)
  //K : create and Connect object (parentId childeId relationshipName reversedConnection)
  //L : create and Connect VPLM child Object (parentId childeId relationshipName reversedConnection)
  //N : create and Connect object using findObjects (objectId dask type parentDask description topLevelObjName)
  //O : create VPLM Reference (objectId dask refName description)
  //P : promote object(objectId policy)
  //Q : create and Connect object using findObjects (objectId dask type refName description) 
  //R : revise object(id newTitleParam)
  //U : connect implement link (sourceUUID  targetUUID isConnect)
  //a : update connection (sourceuuid targeturui)
  //b : unlock object
  //c : deconnect object (parentId childeId relationshipName)
  //d : disconnect and delete object (parentId childeId relationshipName  )
  //e : delete parameter (objectId name value description)
  //g : modify parameter (objectId oldParameterName newParamterName modifiedValue newDescription)
  //h : copy attributes and update attributes (from to attributesToCopy newAttributes)
  //i : delete and disconnect object (objectId searchWhereClause type relationshipName reversedConnection)
  //j : delete and disconnect object using findObjects (objectId name type relationshipName reversedConnection)
  //l : disconnect and delete VPLM child Object (parentId childeId relationshipName reversedConnection)
  //n : delete and disconnect object using findObjects (objectId dask type parentDask description topLevelObjName)
  //o : delete objects (nbIds id1...idN)
  //p : demote object(objectId policy)
  //q : delete and disconnect object using findObjects (objectId dask type refName description)
  //r : revise object(id newTitleParam titleParam)
  //S : use role (role)
  //T : commit
  //U : remove connect implement link (sourceUUID  targetUUID isConnect)
  //v : delete VPLM Object (nbIds [F] id1...idN) or [L] id1 parrentId
  //x : delete objects not identified (nbIds id1...idN)

  public String[] runActions(Context context, String actions[]) throws Exception {
    // Each action token's first character selects the case; its arguments follow it. A case either
    // consumes them with ++ia or reads them as actions[ia + k] and then skips them with ia += n,
    // so that the loop's own ia++ lands on the next action letter. For example, tokens [A, id,
    // attr, value] leave ia on id after ++ia, read attr and value at ia+1 and ia+2, and ia += 2
    // leaves ia on value, after which the loop moves it to the next action.
    debugMessage(context, "runActions", actions);
    // Maps client keys, and the old ids of revised objects, to the ids created or found during
    // this batch; getEnoviaId consults it so that later actions can name objects created earlier,
    // and it becomes the returned result.
    Map<String, String> mapIds = new HashMap<String, String>();
    // Cache of PLM ids keyed by client key, UUID or M1 id, filled as ids are converted so that
    // repeated references within one batch can skip another conversion through the session.
    Map<String, String> mapPLMIds = new HashMap<String, String>();
    // Old ids replaced by a revision; their mapIds entries are left out of the returned pairs
    // while the client key of the new revision is kept.
    Set<String> revisedIds = new HashSet<String>();
    // Last business object returned by an attribute, parameter or get-or-create helper;
    // closeOpenedObject is called on it before actions that touch objects through other paths, and
    // again in the finally block.
    DomainObject bo = null;
    try {
      // A transaction is opened before the first action; every savepoint below lives inside it,
      // and action 'T' commits and starts a new one.
      context.start(true, true, true);
      for(int ia = 0;  ia < actions.length; ia++){
        // Only the first character of the token is used, so an empty token makes charAt(0) throw;
        // the outer catch wraps that and the batch stops.
        switch(actions[ia].charAt(0)) {
        
        // Action 'A' : update objectId attributeName attributeValue
        case 'A':
        {
            // Savepoint before the edit, so that a connector exception in this action rolls back
            // only this action's changes through abortSavePoint while earlier work in the
            // transaction stays.
            ContextUtil.setSavePoint(context, "reqtify");
            // The id is resolved through mapIds first, so a client key created earlier in the
            // batch becomes its database id.
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // A value that is not an M1 id is treated as a UUID: it is looked up in mapIds
                // once more, and only when the lookup returns the same string is it converted
                // through a modeler session.
                if(!isM1Id(objectId)){
                    String objectUUID = objectId;
                    objectId = getEnoviaId(objectUUID, mapIds);
                    if(objectId.equals(objectUUID)){
                        objectId = getM1IDFromUUID(context, objectUUID);
                    }
                }
                // getM1IDFromUUID yields null when the UUID converts to no PLM id, and in that
                // case the attribute update is skipped without an error.
                if(objectId != null){
                    bo = setEntityAttribute(context, bo, objectId, actions[ia + 1], actions[ia + 2]);
                }
            }
            catch (ReqtifyReqCentralConnectorException e) {
                // The business object may be left half-edited after the failure, so it is dropped
                // instead of being reused by a later action.
                bo = null;
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            // Skips the attribute name and value tokens read at ia+1 and ia+2.
            ia += 2;
        }
        break;
        
        // Action 'B' : lock object (id)
        case 'B':
            // The lock id is used exactly as sent, without a mapIds lookup, so it cannot refer to
            // an object created earlier in the batch by client key.
            lockObject(context, actions[++ia], true);
        break;
        
        // Action 'C' : parentId childeId relationshipName
        case 'C':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String parentId = getEnoviaId(actions[++ia], mapIds);
            String objectId = getEnoviaId(actions[++ia], mapIds);
            // Connect is requested with true; this case has no catch of its own, so a failure ends
            // the whole batch through the outer catch.
            objectRelationshipConnect(context, parentId, objectId, actions[++ia], true);
        }
        break;
        
        // Action 'E' : objectId
        case 'E':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // Four tokens follow the object id (name, value, description) and the last
                // argument is null, which distinguishes creation from the modification done by
                // 'G'.
                createParameter(context, objectId, actions[++ia], actions[++ia],actions[++ia] , null);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
        }
        break;
      
        // Action 'F' : objectname parentDask type description sequenceOrder isFunctional topLevelObjName
        case 'F':
        {
            // Tokens: ia+1 client key, ia+2 name, ia+3 type, ia+4 parent, ia+5 sequence order or
            // previous sibling, ia+6 functional flag, ia+7 description; ia += 8 also skips the
            // token at ia+8, which is not read here.
            closeOpenedObject(context, bo);
            // The parent is resolved through mapIds before anything is created, so it may be a
            // reference created by an earlier action in the same batch.
            String parentId = getEnoviaId(actions[ia + 4], mapIds); // must identified a VPLM reference
            // This session is only used for the parent id conversion and is closed before
            // createVPLMObjectReference opens its own session.
            PLMCoreModelerSession session = getAndOpenSession(context);
            String parentPLMId = parentId;
            // An M1 id and a UUID need different converters; both store nothing themselves, so the
            // result is cached in mapPLMIds on the next line.
            if(isM1Id(parentId)){
                parentPLMId = getPLMIDfromM1ID(context, parentId, mapPLMIds, session);
            } else {
                parentPLMId = getPLMIDfromUUID(context, parentId, mapPLMIds, session);
            }
            mapPLMIds.put(parentId, parentPLMId);
            session.closeSession(true);
            // An empty flag token defaults to functional, so "" and "true" give true while "false"
            // or any other text gives false.
            Boolean isFunct = actions[ia + 6].isEmpty() || Boolean.parseBoolean(actions[ia + 6]);
            // The name format is passed to the reference creator and the description comes from
            // ia+7; the returned value is the new reference's PLM id.
            String refPLMId = createVPLMObjectReference(context, actions[ia + 3], actions[ia + 2], actions[ia + 7], "{0} ({1})", isFunct);
            // The client key is mapped to the PLM id first, then mapIds receives the UUID, so
            // later actions and the response see the UUID while PLM id lookups by key or UUID
            // still hit the cache.
            mapPLMIds.put(actions[ia + 1], refPLMId);
            // Get UUID for mapIds
            session = getAndOpenSession(context);
            String uuid = getUUIDfromPLMID(context, refPLMId, mapPLMIds, session);
            mapIds.put(actions[ia + 1], uuid);
            mapPLMIds.put(uuid, refPLMId);
            if(parentId != null){
                String previousIdOrOder = actions[ia + 5];
                // A value ending in ".0", such as "3.0", is kept as a sequence order; any other
                // value is resolved through mapIds so that a client key of a sibling created
                // earlier becomes its id.
                if(!previousIdOrOder.endsWith(".0")){
                    // sequence order ?
                    previousIdOrOder = getEnoviaId(previousIdOrOder, mapIds);
                }
                // The instance is created under the parent with the same name;
                // createVPLMObjectInstance places it after the previous sibling or at the given
                // tree order.
                createVPLMObjectInstance(context, refPLMId, actions[ia + 2], parentPLMId, isFunct, previousIdOrOder);
            }
            ia += 8;
        }
        break;
       
        // Action 'G' : objectId oldParameterName newParamterName modifiedValue newDescription
        case 'G':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // Unlike 'E', the fifth argument is the new description, so the helper modifies an
                // existing parameter instead of creating one.
                createParameter(context,objectId, actions[++ia], actions[++ia],actions[++ia] ,actions[++ia] );
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
        }
        break;
      
        // Action 'H' : objectId extensionName attributeName attributeValue
        case 'H':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // Same UUID fallback as action 'A': a mapped value is used as is, otherwise the
                // UUID is converted to an M1 id through a session.
                if(!isM1Id(objectId)){
                    String objectUUID = objectId;
                    objectId = getEnoviaId(objectUUID, mapIds);
                    if(objectId.equals(objectUUID)){
                        objectId = getM1IDFromUUID(context, objectUUID);
                    }
                }
                // Arguments are the extension name, attribute name and attribute value at ia+1 to
                // ia+3.
                setExtensionAndAttribute(context, objectId, actions[ia + 1], actions[ia + 2], actions[ia + 3]);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                bo = null;
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            // Skips the three tokens read by offset above.
            ia += 3;
        }
        break;
      
        // Action 'I' : objectId searchWhereClause type relationshipName reversedConnection
        case 'I':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // Tokens: ia+1 source, ia+2 attribute name, ia+3 attribute value, ia+4 type, ia+5
            // relationship, ia+6 reversed flag; after the four ++ia the relationship and flag are
            // at ia+1 and ia+2.
            String sourceId = getEnoviaId(actions[++ia], mapIds);
            String targetAttributeName = actions[++ia];
            String targetAttributeValue = actions[++ia];
            EnoviaObject instances[] = null;
            // Objects of the given type are searched by attribute name and value, and when several
            // match, the last element of the returned array is used as the target.
            instances = getEnoviaObjectInstances(context, actions[++ia], targetAttributeName, targetAttributeValue);
            if(instances.length > 0){
                String targetId = instances[instances.length - 1].id;
                if(targetId != null){
                    // With "true" the found object becomes the source and the given object the
                    // target, so the relationship direction flips without changing the search.
                    if(Boolean.parseBoolean(actions[ia + 2])){
                        // reverse connection
                        String tmp = sourceId;
                        sourceId = targetId;
                        targetId = tmp;
                    }
                    try {
                        objectRelationshipConnect(context, sourceId, targetId, actions[ia + 1], true);
                    }
                    catch (ReqtifyReqCentralConnectorException e) {
                        debugErrorMessage(context, e.getMessage());
                        ContextUtil.abortSavePoint(context, "reqtify");
                    }
                }
            }
            else{
                // A missing target is only logged; no savepoint is aborted and the batch continues
                // with the next action.
                debugErrorMessage(context, "Object with '" + targetAttributeName + "'=='" + targetAttributeValue + "' not found.");
            }
            ia += 2;
        }
        break;
        
        // Action 'J' : objectId name type relationshipName reversedConnection
        case 'J':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // Tokens: ia+1 source, ia+2 target M1 id or name, ia+3 type, ia+4 relationship, ia+5
            // reversed flag.
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = actions[ia + 2];
            Boolean add = true;
            // A target that is not an M1 id is treated as a name and searched by type, with every
            // other search field a wildcard and objects whose policy is Version excluded.
            if(!isM1Id(targetId)){
                // we need to look at the object using the name & type
                MapList maps = DomainObject.findObjects(context,
                                                   actions[ia + 3],
                                                   targetId,
                                                   "*",
                                                   "*",
                                                   "*",
                                                   "(policy != \"Version\")",
                                                   true,
                                                   new StringList(new String[]{"id", "name", "revision"}));
                // No match turns the connect into a no-op while the flag swap below still happens.
                if(maps.isEmpty()){
                    add = false;
                } else {
                    // take the id corresponding to the revision sorted reverse order  
                    maps.sortStructure("name,revision", "descending", "String,String");
                    targetId = (String)((Map)maps.get(0)).get("id");
                }
            }
            if(Boolean.parseBoolean(actions[ia + 5])){
                // reverse connection
                String tmp = sourceId;
                sourceId = targetId;
                targetId = tmp;
            }
            if(add){
                try {
                    objectRelationshipConnect(context, sourceId, targetId, actions[ia + 4], true);
                }
                catch (ReqtifyReqCentralConnectorException e) {
                    debugErrorMessage(context, e.getMessage());
                    ContextUtil.abortSavePoint(context, "reqtify");
                }
            }
            ia += 5;
        }
        break;
        
        // Action 'K' : parentId childeId relationshipName reversedConnection previousIdOrSequenceOrder
        case 'K':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Tokens: ia+1 source, ia+2 target, ia+3 relationship, ia+4 reversed flag, ia+5
            // previous sibling id or sequence order, all except the flag resolved through mapIds.
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = getEnoviaId(actions[ia + 2], mapIds);
            String previousIdOrSequenceOrder = getEnoviaId(actions[ia + 5], mapIds);
            if(Boolean.parseBoolean(actions[ia + 4])){
                // reverse connection
                String tmp = sourceId;
                sourceId = targetId;
                targetId = tmp;
            }
            try {
                // The extra argument lets the connector place the new relationship after a
                // previous sibling or at a sequence order.
                objectRelationshipConnect(context, sourceId, targetId, actions[ia + 3], true, previousIdOrSequenceOrder);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            ia += 5;
        }
        break;
        
        // Action 'L' : parentId childeId relationshipName reversedConnection
        case 'L':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = getEnoviaId(actions[ia + 2], mapIds);
            try {
                // An M1 source means a plain business-object relationship; any other source is
                // taken as a UUID of a VPLM reference and handled through instance re-parenting.
                if(isM1Id(sourceId)) {
                    if(Boolean.parseBoolean(actions[ia + 4])){
                        // reverse connection
                        String tmp = sourceId;
                        sourceId = targetId;
                        targetId = tmp;
                    }
                    objectRelationshipConnect(context, sourceId, targetId, actions[ia + 3], true);
                } else {
                    // VPLM reference
                    PLMCoreModelerSession session = getAndOpenSession(context);
                    // Both UUIDs are converted in one session, which is closed before the update
                    // because updateVPLMObjectInstanceParent opens its own.
                    String sourcePLMId = getPLMIDfromUUID(context, sourceId, mapPLMIds, session);
                    String targetPLMId = getPLMIDfromUUID(context, targetId, mapPLMIds, session);
                    session.closeSession(true);
                    mapPLMIds.put(sourceId, sourcePLMId);
                    mapPLMIds.put(targetId, targetPLMId);
                    // In this branch the token at ia+3 (the relationship slot) is reused as order
                    // or previous id, and ia+4 is read as the functional flag instead of the
                    // reversed flag.
                    String orderOrPreviousId = actions[ia + 3];
                    Boolean isFunct = actions[ia + 4].isEmpty() || Boolean.parseBoolean(actions[ia + 4]);
                    // With add set to true this creates a new instance of the source reference
                    // under the target, positioned by orderOrPreviousId.
                    updateVPLMObjectInstanceParent(context, sourcePLMId, targetPLMId, isFunct, true, orderOrPreviousId);
                }
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            ia += 4;
        }
        break;
        
        // Action 'M' : objectId parentDask previousDask policy revision
        case 'M':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // Tokens: object, parent and previous sibling, all resolved through mapIds, then
            // policy and revision passed through as sent.
            String objectId = getEnoviaId(actions[++ia], mapIds);
            String parentId = getEnoviaId(actions[++ia], mapIds);
            String previousId = getEnoviaId(actions[++ia], mapIds);
            moveObject(context, objectId, parentId, previousId, actions[++ia], actions[++ia]);
        }
        break;
      
        // Action 'N' : objectId dask type parentDask description sequenceOrder topLevelObjName
        case 'N':
        {
            // Any object held from an earlier action is closed before getOrCreateObject opens
            // another one into bo.
            closeOpenedObject(context, bo);
            String parentId = getEnoviaId(actions[ia + 4], mapIds);
            String previousId = getEnoviaId(actions[ia + 5], mapIds);
            // Tokens: ia+1 client key, ia+2 name, ia+3 type, ia+4 parent, ia+5 previous sibling,
            // ia+6 description, ia+7 top-level name; the literal text "(null)" in that last token
            // is turned into a Java null.
            bo = getOrCreateObject(context, actions[ia + 3], actions[ia + 2], actions[ia + 6], parentId, previousId, true, "{0} ({1})", actions[ia + 7].equalsIgnoreCase("(null)") ? null : actions[ia + 7]);
            // The object's id is recorded under the client key so that later actions in the batch
            // and the response can use it.
            mapIds.put(actions[ia + 1], bo.getId(context));
            ia += 7;
        }
        break;
        
        // Action 'O' : objectId type refName description isFunct
        case 'O' :
        {
          closeOpenedObject(context, bo);
          // create Reference VPLM
          Boolean isFunct = actions[ia + 5].isEmpty() || Boolean.parseBoolean(actions[ia + 5]);
          // Only type (ia+3) and title (ia+2) are passed, with an empty description and no name
          // format; tokens at ia+4 and ia+6 are skipped by ia += 6 without being read.
          String newId = createVPLMObjectReference(context, actions[ia + 3], actions[ia + 2], "", null, isFunct);
          PLMCoreModelerSession session = getAndOpenSession(context);
          // Get UUID for mapIds
          String uuid = getUUIDfromPLMID(context, newId, mapPLMIds, session);
          session.closeSession(true);
          mapIds.put(actions[ia + 1], uuid);
          mapPLMIds.put(actions[ia + 1], newId);
          mapPLMIds.put(uuid, newId);
          ia += 6;
        }
        break;
      
        // Action 'P' : objectId policy
        case 'P':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String objectId = getEnoviaId(actions[++ia], mapIds);
            // True selects promotion; 'p' passes false for demotion with the same two tokens.
            promoteDemote(context, objectId, actions[++ia], true);
        }
        break;
        
        // Action 'Q' :objectId dask type refName description
        case 'Q':
        {
            closeOpenedObject(context, bo);
            String parentId = getEnoviaId(actions[ia + 4], mapIds);
            // Same as 'N' but with no previous sibling (an empty string) and no name format; ia+5
            // is the description and ia+6 the top-level name, "(null)" meaning none.
            bo = getOrCreateObject(context, actions[ia + 3], actions[ia + 2], actions[ia + 5], parentId, "", true, null, actions[ia + 6].equalsIgnoreCase("(null)") ? null : actions[ia + 6]);
            mapIds.put(actions[ia + 1], bo.getId(context));
            ia += 6;
        }
        break;
        
        // Action 'R' : id newTitleParam
        case 'R':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Tokens: ia+1 client key for the new revision, ia+2 id to revise (used as sent,
            // without a mapIds lookup), ia+3 boolean flag for the title.
            String objectId = actions[ia + 2];
            String newId = reviseObject(context, objectId, Boolean.valueOf(actions[ia + 3])).getObjectId(context); 
            // Mapping the old id lets later actions that still name it reach the new revision;
            // adding it to revisedIds keeps that pair out of the response while the client-key
            // pair stays.
            mapIds.put(objectId, newId);
            mapIds.put(actions[ia + 1], newId);
            revisedIds.add(objectId);
            ia += 3;
        }
        break;
              
        // Action 'S' : role
        case 'S':
        {
            String aRole = actions[++ia];
            if(context.isConnected()){
                // An empty role or the literal "(null)" falls back to the user's default security
                // context before the role is applied.
                if(aRole.isEmpty() || aRole.equals("(null)")){
                    aRole = PersonUtil.getDefaultSecurityContext(context);
                }
                if(!aRole.isEmpty()){
                    // The role is applied with the "ctx::" prefix, e.g. a role token R becomes
                    // "ctx::R".
                    context.resetRole("ctx::" + aRole);
                }
            } 
            else {
                // Setting a role without a connected context is not skipped: the exception stops
                // the batch.
                throw new ReqtifyReqCentralConnectorException("Can't set role, context not connected : " + aRole);
            }
        }
        break;
      
        // Action 'T' commit
        case 'T':
            // Commits everything done so far and restarts the transaction so that the following
            // actions still run inside one.
            commitContext(context);
            context.start(true, false, false);
        break;
        
        // Action 'U' : sourceUUID  targetUUID isConnect
        case 'U':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Tokens: ia+1 source, ia+2 target, ia+3 connect flag; both ids go through mapIds and
            // are then converted to PLM ids by their own kind.
            String sourceId = getEnoviaId(actions[++ia], mapIds);
            String targetId = getEnoviaId(actions[++ia], mapIds);
            try {
                PLMCoreModelerSession session = getAndOpenSession(context);
                String sourcePLMId = sourceId;
                if(isM1Id(sourceId)){
                    sourcePLMId = getPLMIDfromM1ID(context, sourceId, mapPLMIds, session);
                } else {
                    sourcePLMId = getPLMIDfromUUID(context, sourceId, mapPLMIds, session);
                }
                String targetPLMId = targetId;
                if(isM1Id(targetId)){
                    targetPLMId = getPLMIDfromM1ID(context, targetId, mapPLMIds, session);
                } else {
                    targetPLMId = getPLMIDfromUUID(context, targetId, mapPLMIds, session);
                }
                // The conversion session is closed before the link helpers open their own
                // sessions.
                session.closeSession(true);
                // Update map
                mapPLMIds.put(sourceId, sourcePLMId);
                mapPLMIds.put(targetId, targetPLMId);                
                // "true" creates an implement link from source to target; any other value removes
                // existing links between them.
                if(Boolean.parseBoolean(actions[ia + 1])) {
                    createImplementLinks(context, sourcePLMId, targetPLMId);
                } else {
                    deleteImplementLinks(context, sourcePLMId, targetPLMId);
                }
            } 
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            // Skips the connect flag token read at ia+1.
            ia++;
        }
        break;
        
        // Action 'a' :  sourceuuid  targeturui
        case 'a':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Tokens: ia+1 source, ia+2 target, ia+3 relationship, ia+4 reversed flag, ia+5 and
            // ia+6 passed through to setRelationshipAttribute.
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = getEnoviaId(actions[ia + 2], mapIds);
            if(Boolean.parseBoolean(actions[ia + 4])){
                // reverse connection
                String tmp = sourceId;
                sourceId = targetId;
                targetId = tmp;
            }
            try {
                this.setRelationshipAttribute(context, sourceId, targetId, actions[ia + 3], actions[ia + 5], actions[ia + 6]);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            ia += 6;
        }
        break;
        
        // Action 'b' : unlock object (id)
        case 'b':
            // Unlocks with the id exactly as sent, mirroring action 'B'.
            lockObject(context, actions[++ia], false);
        break;
                
        // Action 'c' : parentId childeId relationshipName
        case 'c':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String parentId = getEnoviaId(actions[++ia], mapIds);
            String objectId = getEnoviaId(actions[++ia], mapIds);
            // The false flag disconnects the relationship; like 'C', a failure here ends the
            // batch.
            objectRelationshipConnect(context, parentId, objectId, actions[++ia], false);
        }
        break;
      
        // Action 'd' : parentId childeId relationshipName  
        case 'd':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String parentId = getEnoviaId(actions[++ia], mapIds);
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // Disconnect first; the savepoint set again afterwards gives the delete a rollback
                // point of its own.
                objectRelationshipConnect(context, parentId, objectId, actions[++ia], false);
                // delete object but this in not a transaction
                ContextUtil.setSavePoint(context, "reqtify");
                deleteObjects(context, new String[]{objectId}, false);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                // A failure in either step is swallowed without a log message and rolled back to
                // the named savepoint, and the batch continues.
                ContextUtil.abortSavePoint(context, "reqtify");
            }
        }
        break;
      
        // Action 'e' : objectId name value description
        case 'e':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            String objectId = getEnoviaId(actions[++ia], mapIds);
            try {
                // Three tokens after the id identify the parameter to delete; the returned object
                // replaces bo so that it is closed later.
                bo = deleteParameter(context, bo, objectId, actions[++ia], actions[++ia],actions[++ia]);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                bo = null;
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
        }
        break;
      
        // Action 'f' : docId > delete document file
        case 'f':
            // Two tokens are read and passed to deleteDocumentFile as sent, with no mapIds lookup.
            deleteDocumentFile(context, actions[++ia], actions[++ia]);
        break;
      
        // Action 'g' : objectId oldParameterName newParamterName modifiedValue newDescription
        case 'g':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // An empty id token is passed on as null instead of being looked up.
            String objectId = actions[++ia].length() > 0 ? getEnoviaId(actions[ia], mapIds) : null;
            try {
                bo = modifyParameter(context, bo, objectId, actions[++ia], actions[++ia], actions[++ia], actions[++ia]);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            // After the four arguments of modifyParameter, one more token is skipped without being
            // read.
            ia++;
        }
        break;
        
        // Action 'h' : from to attributesToCopy newAttributes
        case 'h':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // The source id is taken as sent; the target id goes through mapIds straight away, and
            // both then go through the UUID fallback.
            String fromObjectId = actions[++ia];
            String toObjectId = getEnoviaId(actions[++ia], mapIds);
            try {
                if(!isM1Id(fromObjectId)){
                    String objectUUID = fromObjectId;
                    fromObjectId = getEnoviaId(objectUUID, mapIds);
                    if(fromObjectId.equals(objectUUID)){
                        fromObjectId = getM1IDFromUUID(context, objectUUID);
                    }
                }
                if(!isM1Id(toObjectId)){
                    String objectUUID = toObjectId;
                    toObjectId = getEnoviaId(objectUUID, mapIds);
                    if(toObjectId.equals(objectUUID)){
                        toObjectId = getM1IDFromUUID(context, objectUUID);
                    }
                }
                // The attribute list to copy and the new attributes are the two tokens after the
                // target id, passed through unparsed.
                copyAttributes(context, fromObjectId, toObjectId, actions[ia + 1], actions[ia + 2]);
            }
            catch (ReqtifyReqCentralConnectorException e) {
                bo = null;
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            ia += 2;
        }
        break;
      
        // Action 'i' : objectId searchWhereClause type relationshipName reversedConnection
        case 'i':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Same token layout and target search as 'I', but the relationship is removed instead
            // of created.
            String sourceId = getEnoviaId(actions[++ia], mapIds);
            String targetAttributeName = actions[++ia];
            String targetAttributeValue = actions[++ia];
            EnoviaObject instances[] = null;
            instances = getEnoviaObjectInstances(context, actions[++ia], targetAttributeName, targetAttributeValue);
            if(instances.length > 0){
                String targetId = instances[instances.length - 1].id;
                if(targetId != null){
                    if(Boolean.parseBoolean(actions[ia + 2])){
                        // reverse connection
                        String tmp = sourceId;
                        sourceId = targetId;
                        targetId = tmp;
                    }
                    try {
                        objectRelationshipConnect(context, sourceId, targetId, actions[ia + 1], false);
                    }
                    catch (ReqtifyReqCentralConnectorException e) {
                        debugErrorMessage(context, e.getMessage());
                        ContextUtil.abortSavePoint(context, "reqtify");
                    }
                }
            }
            else{
                debugErrorMessage(context, "Object with '" + targetAttributeName + "'=='" + targetAttributeValue + "' not found.");
            }
            ia += 2;
        }
        break;
        
        // Action 'j' : objectId name type relationshipName reversedConnection
        case 'j':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            // Same lookup by name, type and highest string revision as 'J', followed by a
            // disconnect.
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = actions[ia + 2];
            Boolean del = true;
            if(!isM1Id(targetId)){
                // we need to look at the object using the name & type
                MapList maps = DomainObject.findObjects(context,
                                                   actions[ia + 3],
                                                   targetId,
                                                   "*",
                                                   "*",
                                                   "*",
                                                   "(policy != \"Version\")",
                                                   true,
                                                   new StringList(new String[]{"id", "name", "revision"}));
                if(maps.isEmpty()){
                    del = false;
                } else {
                    // take the id corresponding to the revision sorted reverse order  
                    maps.sortStructure("name,revision", "descending", "String,String");
                    targetId = (String)((Map)maps.get(0)).get("id");
                }
            }
            if(Boolean.parseBoolean(actions[ia + 5])){
                // reverse connection
                String tmp = sourceId;
                sourceId = targetId;
                targetId = tmp;
            }
            if(del){
                try {
                    objectRelationshipConnect(context, sourceId, targetId, actions[ia + 4], false);
                }
                catch (ReqtifyReqCentralConnectorException e) {
                    debugErrorMessage(context, e.getMessage());
                    ContextUtil.abortSavePoint(context, "reqtify");
                }
            }
            ia += 5;
        }
        break;
      
        // Action 'l' : parentId childeId relationshipName reversedConnection
        case 'l':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String sourceId = getEnoviaId(actions[ia + 1], mapIds);
            String targetId = getEnoviaId(actions[ia + 2], mapIds);
            try {
                // Mirrors 'L': a plain relationship removal for M1 ids, otherwise removal of the
                // instance linking the two references.
                if(isM1Id(sourceId)) {
                    if(Boolean.parseBoolean(actions[ia + 4])){
                        // reverse connection
                        String tmp = sourceId;
                        sourceId = targetId;
                        targetId = tmp;
                    }
                    objectRelationshipConnect(context, sourceId, targetId, actions[ia + 3], false);
                } else {
                    // VPLM reference
                    PLMCoreModelerSession session = getAndOpenSession(context);
                    String sourcePLMId = getPLMIDfromUUID(context, sourceId, mapPLMIds, session);
                    String targetPLMId = getPLMIDfromUUID(context, targetId, mapPLMIds, session);
                    session.closeSession(true);
                    mapPLMIds.put(sourceId, sourcePLMId);
                    mapPLMIds.put(targetId, targetPLMId);
                    Boolean isFunct = actions[ia + 4].isEmpty() || Boolean.parseBoolean(actions[ia + 4]);
                    // With add set to false, updateVPLMObjectInstanceParent deletes an instance
                    // and ignores the null order argument.
                    updateVPLMObjectInstanceParent(context, sourcePLMId, targetPLMId, isFunct, false, null);
                }
            }
            catch (ReqtifyReqCentralConnectorException e) {
                debugErrorMessage(context, e.getMessage());
                ContextUtil.abortSavePoint(context, "reqtify");
            }
            ia += 4;
        }
        break;
        
        // Action 'n' : objectId dask type parentDask description sequenceOrder topLevelObjName
        case 'n':
        {
            closeOpenedObject(context, bo);
            String parentId = getEnoviaId(actions[ia + 4], mapIds);
            String previousId = getEnoviaId(actions[ia + 5], mapIds);
            // Same layout as 'N' with one more token at ia+8 passed to the longer
            // getOrCreateObject overload.
            bo = getOrCreateObject(context, actions[ia + 3], actions[ia + 2], actions[ia + 6], parentId, previousId, true, "{0} ({1})", actions[ia + 7].equalsIgnoreCase("(null)") ? null : actions[ia + 7], actions[ia + 8]);
            mapIds.put(actions[ia + 1], bo.getId(context));
            ia += 8;
        }
        break;
        
        // Action 'o' : nbIds id1...idN
        case 'o':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // The count token must be an integer; anything else throws NumberFormatException and
            // the outer catch ends the batch.
            Integer nbElements = Integer.parseInt(actions[++ia]);
            String tab[] = new String[nbElements];
            for(int nb=0; nb < nbElements; nb++){
                // The ids are taken as sent, without a mapIds lookup, so objects created in this
                // batch cannot be named here by client key.
                tab[nb] = actions[++ia];
            }
            // False is the flag that 'x' sets to true, with the same token layout.
            deleteObjects(context, tab, false);
        }
        break;
      
        // Action 'p' : objectId policy
        case 'p':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String objectId = getEnoviaId(actions[++ia], mapIds);
            promoteDemote(context, objectId, actions[++ia], false);
        }
        break;
        
        // Action 'q' : objectId dask type refName description
        case 'q':
        {
            closeOpenedObject(context, bo);
            String parentId = getEnoviaId(actions[ia + 4], mapIds);
            // Same as 'Q' with one more token at ia+7 passed to the longer overload.
            bo = getOrCreateObject(context, actions[ia + 3], actions[ia + 2], actions[ia + 5], parentId, "", true, null, actions[ia + 6].equalsIgnoreCase("(null)") ? null : actions[ia + 6], actions[ia + 7]);
            mapIds.put(actions[ia + 1], bo.getId(context));
            ia += 7;
        }
        break;
        
        // Action 'r' : id newTitleParam titleParam
        case 'r':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            closeOpenedObject(context, bo);
            String objectId = actions[ia + 2];
            // Same as 'R' with a title token at ia+4 passed to the longer reviseObject overload.
            String newId = reviseObject(context, objectId, Boolean.valueOf(actions[ia + 3]), actions[ia + 4]).getObjectId(context);
            mapIds.put(objectId, newId);
            mapIds.put(actions[ia + 1], newId);
            revisedIds.add(objectId);
            ia += 4;
        }
        break;

        // Action 'v' : nbIds ([F] | [L] id) id1...idN
        case 'v':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            // Tokens: ia+1 count, ia+2 selector F or L, then the ids; e.g. "v","2","F","u1","u2"
            // fills tab with u1 and u2, and ia += 2 + 2 leaves ia on "u2".
            Integer nbElements = Integer.parseInt(actions[ia + 1]);
            String tab[] = new String[nbElements];
            for(int nb=0; nb < nbElements; nb++){
                tab[nb] = actions[ia + 3 + nb];
            }
            // The kind of the first id decides for all: M1 ids are deleted as business objects;
            // anything else goes to deleteVPLMObject. The count must be at least 1, because tab[0]
            // is read.
            if(isM1Id(tab[0])){
                // Linked to a BO to delete it (hard deletion)
                deleteObjects(context, tab, false);
            } else {
                // 'F' in the selector picks the functional modeler; any other character picks the
                // logical one.
                deleteVPLMObject(context, tab, actions[ia + 2].charAt(0));
            }
            ia += 2 + nbElements;
        }
        break;
      
        // Action 'x' : nbIds id1...idN
        case 'x':
        {
            ContextUtil.setSavePoint(context, "reqtify");
            Integer nbElements = Integer.parseInt(actions[++ia]);
            String tab[] = new String[nbElements];
            for(int nb=0; nb < nbElements; nb++){
                tab[nb] = actions[++ia];
            }
            deleteObjects(context, tab, true);
        }
        break;
      
        default :
            // An unknown letter stops the batch and is reported through the outer catch with the
            // offending token.
            throw new ReqtifyReqCentralConnectorException("Unknown action: " + actions[ia]);
        }
      }
    }
    catch (Exception e) {
      // Every failure, including connector exceptions already carrying a message, is wrapped again
      // with a "runActions:" prefix.
      throw new ReqtifyReqCentralConnectorException(e,"runActions:" + e.getMessage());
    }
    finally{
        // Runs on success and failure alike: the held object is closed and commitContext is
        // called, so the end of the transaction does not depend on which action failed.
        closeOpenedObject(context, bo);
        commitContext(context);
    }
    
    // remove revised objects
    String result[] = new String[2 * (mapIds.size() - revisedIds.size())];
    int i = 0;
    // HashMap iteration order is unspecified, so callers have to read the result as key/value
    // pairs, not by position.
    for( Map.Entry<String, String> entry : mapIds.entrySet()){
        String key = entry.getKey();
        if(!revisedIds.contains(key)){
            result[i++] = key;
            result[i++] = entry.getValue();
        }
    }
    return result;
  }
  
  /**
   * Sets the context's application to "VPLM" before fetching the session bound to the context,
   * then opens it; every caller closes it in its own finally block.
   */
  private PLMCoreModelerSession getAndOpenSession(Context context) throws Exception {
      context.setApplication("VPLM");
      PLMCoreModelerSession session = PLMCoreModelerSession
                                      .getPLMCoreModelerSessionFromContext(context);
      session.openSession();
      return session;
  }
  
  /**
   * A commit whose global status is FAILED becomes a connector exception carrying the report text;
   * the flag decides whether the session is closed by the commit.
   */
  private void manageCommitSession(Context context, PLMCoreModelerSession session, boolean closeSessionAfterCommit) throws PLMxModelerException, ReqtifyReqCentralConnectorException {
      CommitReport commitSession = session.commitSession(closeSessionAfterCommit);
      if ( commitSession.getGlobalStatus().equals(CommitReport.FAILED) ) {
          throw new ReqtifyReqCentralConnectorException("CommitSession failed:" + commitSession.toString());
      }
  }
  
  /**
   * Returns whether new typing is active in the dictionary; only then does it ask the dictionary
   * for a policy and set it on the template context. A null rule context or a null execution
   * context throws before the dictionary is queried.
   */
  private static boolean setDefaultPolicy(IPLMDictionaryPublicClassItf iType, IPLMTemplateContext iBRContext) throws PLMxModelerException {
      IPLMDictionaryPublicItf oDictionaryPublic = (new IPLMDictionaryPublicFactory()).getDictionary();
      
      if (iBRContext == null)
        throw new PLMxModelerException("PLMPolicySetter", "iBRContext null");
      
      // The rule context's execution context is cast to the database Context expected by the
      // dictionary calls.
      Context ctx = (Context) iBRContext.getExecuteRuleCtx();
    
      if (ctx == null)
        throw new PLMxModelerException("PLMPolicySetter", "Context null");
      
      boolean bNewTyping = false;
      try {
          // A MatrixException from this check or from the policy lookup is printed and turned into
          // a modeler exception, so callers see a failure instead of an unset policy.
          bNewTyping = oDictionaryPublic.isNewTypingActivated(ctx);
          if (bNewTyping)
          {
            String sDefaultPolicy = "";
            java.util.List<String> otherPolicies = new ArrayList<String>();
            
            
            try {
                // The policy method is looked up by reflection with a (Context, entity, List)
                // signature; if it is missing or the call fails, the exception is printed and the
                // policy stays unset while the method still returns true.
                Method method = IPLMDictionaryPublicItf.class.getMethod("computeNewPolicyToUse2", 
                                 new Class[] {Context.class, IPLMDictionaryPublicEntityItf.class, List.class});
                IPLMDictionaryPublicItf.class.getDeclaredMethods();
                Object invoke = method.invoke(oDictionaryPublic, new Object[] {ctx, iType, otherPolicies});
      
                // Only a String result is applied as the policy; null or other types leave the
                // template context unchanged.
                if (invoke instanceof String)
                {
                  sDefaultPolicy = (String)invoke;
                  iBRContext.setPolicy(sDefaultPolicy);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
          }
      } catch (MatrixException e) {
          e.printStackTrace();
          throw new PLMxModelerException("PLMPolicySetter", "dictionary failed");
      }
      
      return bNewTyping;
    }
  
  /**
   * Create VPLM Object Reference
   * 
   * @param context
   *          Context object
   * @param type
   *          String type
   * @param title
   *          String title
   * @param description
   *          String description
   * @param newNameFormat
   *          format used to create the reference name                                                                        
   * @return plmid identifier
   * @throws Exception
   *           if the operation fails
   */
  private String createVPLMObjectReference(Context context, String type, String title, String description, String newNameFormat, Boolean isFunctional) throws Exception {
      // Opens its own session, builds a reference template of the given dictionary type, creates
      // the system through the functional or logical authoring utilities, commits, and returns the
      // new reference's PLM identifier. Any failure is wrapped in a connector exception, so the
      // method never returns normally with a null id.
      debugMessage(context, "createVPLMObjectReference", type, title, description, isFunctional.toString());
      String id = null;
      PLMCoreModelerSession session = null;
      try {       
          session = getAndOpenSession(context);
          // The authoring utilities pick functional or logical behaviour from the flag and supply
          // the template context used for the policy and the template.
          FLAuthoringModelersUtils flAuthoringModelers = new FLAuthoringModelersUtils(isFunctional, session);
                    
          Hashtable publicAttr = new Hashtable();
          // Descriptions longer than 256 characters are cut, e.g. a 300-character text keeps its
          // first 256.
          publicAttr.put("V_description", description.length() > 256 ? description.substring(0, 256) : description);
          
          // Set policy
          IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
          IPLMDictionaryPublicClassItf iFuncType = dico.getClass(context, type);
          // The policy has to be set on the template context before createTemplate, since that
          // context is handed to the template factory.
          ReqtifyRESTConnectorWithVPM.setDefaultPolicy(iFuncType, flAuthoringModelers.getBrContext());
          debugErrorMessage(context, "setDefaultPolicy=" + flAuthoringModelers.getBrContext().getPolicy());
                    
          IPLMReferenceTemplate tpl = (IPLMReferenceTemplate)PLMxTemplateFactory.createTemplate(context, 
                                                    iFuncType,
                                                    flAuthoringModelers.getBrContext());
          if (tpl != null) {
            publicAttr.put("V_Name", title);
            // The external id is the type, a dash and a random UUID with its dashes removed (32
            // hex characters), so two references with the same title still get distinct external
            // ids.
            publicAttr.put("PLM_ExternalID", type + "-" + UUID.randomUUID().toString().replaceAll("-", ""));
            tpl.setAttributes(publicAttr);
            PLMxReferenceEntity curRef = flAuthoringModelers.createSystem(tpl);
            // Commit and close are requested here; the finally block calls closeSession again for
            // the failure paths.
            manageCommitSession(context, session, true);
            // Read from the created entity after the commit and returned to the caller as a PLM
            // id.
            id = curRef.getPLMIdentifier(); // Return PLM Identifier
          }
          else {
              throw new Exception("createVPLMObjectReference failed");
          }
      }
      catch (Exception e) {
          throw new ReqtifyReqCentralConnectorException(e, "createVPLMObjectReference:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  // An exception thrown from finally replaces any exception already being thrown
                  // from the try block.
                  throw new ReqtifyReqCentralConnectorException(e, "createVPLMObjectReference:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
      return id;
  }
  
  /**
   * Create VPLM Object Instance
   * 
   * @param context
   *          Context object
   * @param refId
   *          String reference plm id
   * @param name
   *          String instance name
   * @param parentId
   *          String parent plm id
   * @param isFunctional
   *          String isFunctional
   * @param orderOrPreviousId
   *          String order / previous id
   * @return UUID identifier 
   * @throws Exception
   *           if the operation fails
   */
  private String createVPLMObjectInstance(Context context, String refId, String name, String parentId, Boolean isFunctional, String orderOrPreviousId) throws Exception {
      // Opens its own session, creates an instance of refId under parentId with a computed tree
      // order, commits, and returns the new instance's UUID. If either reference cannot be loaded,
      // nothing is created, the session is still committed and null is returned.
      debugMessage(context, "createVPLMObjectInstance", refId, name, parentId, isFunctional.toString(), orderOrPreviousId);
      String id = null;
      PLMCoreModelerSession session = null;
      try {
          session = getAndOpenSession(context);
          
          PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
          // Both ids are PLM ids; getRefEntityForPLMId returns null when no row is found, which
          // the check below relies on.
          PLMxReferenceEntity plmTopRef = (PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, parentId);
          PLMxReferenceEntity plmRef = (PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, refId);
          if(plmRef != null && plmTopRef != null) {
              FLAuthoringModelersUtils flAuthoringModelers = new FLAuthoringModelersUtils(isFunctional, session);
              
              Hashtable publicAttr = new Hashtable();
              if ( name == null ) {
                  // With no name given, the instance takes the reference's V_Name, or its
                  // PLM_ExternalID when the name is empty or "NULL".
                  name = getPLMxObjectName(plmRef);
              }
              publicAttr.put("V_Name", name);
              publicAttr.put("PLM_ExternalID", name);
              
              // Check Sequence Order
              if(!orderOrPreviousId.equals("")){
                  String previousPlmIds[] = null;
                  if(isM1Id(orderOrPreviousId)){
                      // An M1 id or a UUID of the previous sibling's reference is converted to a
                      // PLM id; any other text is parsed as the tree order itself, e.g. "3.0"
                      // gives 3.0.
                      previousPlmIds = coreAccess.convertM1IDinPLMID(new String[]{orderOrPreviousId});
                  } else if(isUUID(orderOrPreviousId)){
                      // isUUID accepts only uppercase hex longer than 20 characters, so lower-case
                      // UUIDs fall through to the number parse and throw.
                      previousPlmIds = coreAccess.convertUUIDinPLMID(Collections.singletonList(orderOrPreviousId));
                  } else {
                      // Sequence Order
                      publicAttr.put("V_TreeOrder", new Double(orderOrPreviousId));
                  }
                  if(previousPlmIds != null && previousPlmIds.length > 0){
                      // The parent's current child instances supply both the previous sibling's
                      // tree order and the sorted set of all orders.
                      PLMxRefInstanceEntity[] refInstances = coreAccess.getChildrenInstances(plmTopRef, false).getRefInstances();
                      if(refInstances != null){
                          Double previousTreeOrder = null;
                          Double nextTreeOrder = null;
                          TreeMap<Double, PLMxRefInstanceEntity> sortedMap = new TreeMap<Double, PLMxRefInstanceEntity>();
                          for (PLMxRefInstanceEntity refInstance:refInstances) {
                              // The previous sibling is matched by its reference's PLM id, not by
                              // an instance id.
                              if(previousPlmIds[0].equals(refInstance.getRefPLMIdentifier())){
                                  // previous instance found
                                  previousTreeOrder = Double.valueOf((String)refInstance.getAttributes().get("V_TreeOrder"));
                              }
                              // Orders arrive as strings; equal orders overwrite each other in the
                              // map, which does not affect finding the next larger one.
                              sortedMap.put(Double.valueOf((String)refInstance.getAttributes().get("V_TreeOrder")), refInstance);
                          }
                          if(previousTreeOrder != null){
                              // Adding 1e-14 keeps the previous order itself out of ceilingKey,
                              // which returns the next larger order or null.
                              nextTreeOrder =  sortedMap.ceilingKey(previousTreeOrder + 1e-14);
                              // With orders 1.0, 2.0, 3.0 and previous 2.0, the next is 3.0 and
                              // the new order is 2.5; with previous 3.0 there is no next, so the
                              // order is 4.0.
                              Double treeOrder = nextTreeOrder != null ? (previousTreeOrder + nextTreeOrder) / 2 : previousTreeOrder + 1;
                              publicAttr.put("V_TreeOrder", treeOrder);
                          }
                      }
                  }
              }
              String type = flAuthoringModelers.getType();
              IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
              // The instance relation class is looked up by the modeler's type, then with a
              // "VPLMrel/" prefix, and if both fail, through the class's KweNew_ReturnedType
              // property with the same two attempts.
              IPLMDictionaryPublicRelationClassItf iFuncType = dico.getRelationClass(context, type);
              if(iFuncType == null){
                  iFuncType = dico.getRelationClass(context, "VPLMrel/" + type);
              }
              if(iFuncType == null){
                  IPLMDictionaryPublicClassItf classItf = dico.getClass(context, type); 
                  String instanceType = classItf.getPropertyValue(context, "KweNew_ReturnedType");
                  iFuncType = dico.getRelationClass(context, instanceType);
                  if(iFuncType == null){
                      iFuncType = dico.getRelationClass(context, "VPLMrel/" + instanceType);
                  }
              }
              PLMxRefInstanceEntity curRef = null;
              PLMxRefInstanceTemplate instTemplate = (PLMxRefInstanceTemplate)PLMxTemplateFactory.createInstanceTemplate(context,
                      iFuncType,
                      plmRef,
                      plmTopRef,
                      flAuthoringModelers.getBrContext());
              instTemplate.setAttributes(publicAttr);
              // The instance is created from the template under the parent; its PLM identifier is
              // converted to a UUID before the commit.
              curRef = flAuthoringModelers.instantiateSystem(plmTopRef, plmRef, instTemplate);
              id = session.getVPLMAccess().convertPLMIDinUUID(Collections.singletonList(curRef.getPLMIdentifier()))[0]; // Return UUID identifier
          }
          manageCommitSession(context, session, true);
      }
      catch (Exception e) {
          throw new ReqtifyReqCentralConnectorException(e, "createVPLMObjectInstance:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  throw new ReqtifyReqCentralConnectorException(e, "createVPLMObjectInstance:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
      return id;
  }
  
  /**
   * Get FLBase Adapter Modeler
   * 
   * @param session
   *          PLMCoreModelerSession
   * @param isFunctional
   *          isFunctional
   * @return VPLMFLBaseAdapter
   * @throws Exception
   *           if the operation fails
   */
  private VPLMFLBaseAdapter getFLBaseAdapterModeler(PLMCoreModelerSession session, Boolean isFunctional) throws Exception {
      // Picks the functional or the logical authoring modeler by class name from the session; both
      // are used through the same adapter type.
      VPLMFLBaseAdapter flAdapter = null;
      if ( isFunctional ) {
          flAdapter = (VPLMFLBaseAdapter) session.getModeler("com.lanvebex.vplm.functionalAuthoring.implementation.VPLMFunctionalAuthoring");
      } else {
          flAdapter  = (VPLMFLBaseAdapter) session.getModeler("com.lanvebex.vplm.logicalAuthoring.implementation.VPLMLogicalAuthoring");
      }
      return flAdapter;
  }
  
  /**
   * Update VPLM Object Instance Parent
   * 
   * @param context
   *          Context object
   * @param refId
   *          String reference plm id or instance id
   * @param parentPLMId
   *          String parent plm id
   * @param isFunctional
   *          String isFunctional
   * @param add
   *          add or remove (if not specified)
   * @param orderOrPreviousId
   *          sequence order / previous id
   * @return plmid identifier 
   * @throws Exception
   *           if the operation fails
   */
  private String updateVPLMObjectInstanceParent(Context context, String refPLMId, String parentPLMId, Boolean isFunctional, Boolean add, String orderOrPreviousId) throws Exception {
      // With add false, opens a session and deletes an instance; with add true, delegates to
      // createVPLMObjectInstance, which manages its own session, so session stays null. Returns
      // the new instance's UUID when adding, otherwise null.
      debugMessage(context, "updateVPLMObjectInstanceParent", refPLMId, parentPLMId, isFunctional.toString(), add.toString());
      String id = null;
      PLMCoreModelerSession session = null;
      VPLMFLBaseAdapter flAdapter = null;
      try {
          // Removal path: up to two passes, stopping as soon as an instance has been deleted
          // (flAdapter no longer null).
          if ( !add ) {
              session = getAndOpenSession(context);
              PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
              
              // Get Instance
              for(int i=1; flAdapter==null && i<=2; i++){
                  // Instance reparentting case
                  PLMxReferenceEntity plmRef = (PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, i==1 ? parentPLMId : refPLMId);
                  // Pass 1 lists the parent's child instances and deletes the first one whose
                  // reference is refPLMId; pass 2 runs only if none matched and lists the children
                  // of refPLMId itself.
                  PLMxRefInstanceEntity[] refInstances = coreAccess.getChildrenInstances(plmRef, false).getRefInstances();
                  if(refInstances != null){
                        // In pass 2 a single child instance is deleted without checking its
                        // reference; with several children, one whose reference equals refPLMId is
                        // looked for.
                        if(i==2 && refInstances.length == 1){
                             // case only one instance investigated - check 
                          flAdapter = getFLBaseAdapterModeler(session, isFunctional);
                          flAdapter.deleteInstance(refInstances[0]);
                      } else {
                          for (PLMxRefInstanceEntity refInstance:refInstances) {
                              if(refInstance.getRefPLMIdentifier().equals(refPLMId)) {
                                  flAdapter = getFLBaseAdapterModeler(session, isFunctional);
                                  flAdapter.deleteInstance(refInstance);
                                  break;
                              }
                          }
                      }
                  }
              }
              // Commits and closes; if no instance matched in either pass, the commit carries no
              // deletion.
              manageCommitSession(context, session, true);
          } else {
              // Create instance (move instance case)
             id = createVPLMObjectInstance(context, refPLMId, null, parentPLMId, isFunctional, orderOrPreviousId);
          }
      }
      catch (Exception e) {
          throw new ReqtifyReqCentralConnectorException(e, "updateVPLMObjectInstanceParent:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  throw new ReqtifyReqCentralConnectorException(e, "updateVPLMObjectInstanceParent:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
      return id;
  }
  
  /**
   * Delete VPLM Object plmId 
   * 
   * @param context
   *          Context object
   * @param objectIds
   *          String[] objectIds
   * @param forL
   *          String F or L Object to delete
   * @throws Exception
   *           if the operation fails
   */
  private void deleteVPLMObject(Context context, String[] objectIds, char ForL) throws Exception {
      // Opens a session, resolves the ids to PLM ids and deletes only the entity of the first id:
      // a reference together with every instance of it, or a single instance. Any other or missing
      // entity leaves the database unchanged.
      debugMessage(context, "deleteVPLMObject", Arrays.toString(objectIds));
      PLMCoreModelerSession session = null;
      String plmId[] = null;
      try {
          session = getAndOpenSession(context);
          // 'F' selects the functional modeler; 'L' or any other character selects the logical
          // one.
          VPLMFLBaseAdapter flAdapter = getFLBaseAdapterModeler(session, ForL == 'F' );
          // A comma in the first id is taken to mean the ids are already PLM ids; otherwise all
          // ids are converted from UUIDs in one call.
          if ( !objectIds[0].contains(",") ) {
              plmId = session.getVPLMAccess().convertUUIDinPLMID(new StringList(objectIds));
          } else {
              plmId = objectIds;
          }
          PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
          PLMxEntityDef plmRef = getRefEntityForPLMId(coreAccess, plmId[0]);
          if ( plmRef instanceof PLMxReferenceEntity ) {
              // Delete the instances of the reference
              PLMxJExpandSet expand = flAdapter.whereUsed(plmRef.getPLMIdentifier(), 1);
              PLMxJReverseExpandNode expandNode = (PLMxJReverseExpandNode) expand.getRoot();
              Enumeration<PLMxJReverseExpandNode> expandRes = expandNode.getChildren();
              if(expandRes != null){
                  while(expandRes.hasMoreElements()){
                      PLMxJReverseExpandNode childExpandNode = expandRes.nextElement();
                      PLMxEntityDef entity = getRefEntityForPLMId(coreAccess, childExpandNode.getInstPLMID());
                      flAdapter.deleteInstance((PLMxRefInstanceEntity)entity);
                  }
              }
              // The instance deletions are committed with the session left open, so the reference
              // deletion runs in a second commit that closes it.
              manageCommitSession(context, session, false);
              // Delete Reference
              flAdapter.deleteReference((PLMxReferenceEntity)plmRef);
              manageCommitSession(context, session, true);
          } else if ( plmRef instanceof PLMxRefInstanceEntity ) {
              flAdapter.deleteInstance((PLMxRefInstanceEntity)plmRef);
              manageCommitSession(context, session, true);
          }
      }
      catch (Exception e) {
          throw new ReqtifyReqCentralConnectorException(e, "deleteVPLMObject:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  throw new ReqtifyReqCentralConnectorException(e, "deleteVPLMObject:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
  }
  
  private void createImplementLinks(Context context, String sourcePLMId, String targetPLMId) throws Exception {
      // Opens a session and creates one implement-link connection owned by the source reference,
      // with a source relation to sourcePLMId and a target relation to targetPLMId, then commits.
      debugMessage(context, "createImplementLinks", sourcePLMId, targetPLMId);
      PLMCoreModelerSession session = null;
      try {
          session = getAndOpenSession(context);
          PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
          Hashtable<String, String> publicAttributes = new Hashtable<String, String>();
          
          // Both PLM ids are converted to M1 ids only to build the name: concatenating ids "A" and
          // "B" gives "AB" as both external id and V_Name.
          String sourceId = (coreAccess.convertPLMIDinM1ID(new String[] { sourcePLMId }))[0];
          String targetId = (coreAccess.convertPLMIDinM1ID(new String[] { targetPLMId }))[0];
          publicAttributes.put("PLM_ExternalID", sourceId + targetId);
          publicAttributes.put("V_Name", sourceId + targetId);
          publicAttributes.put("V_description", "");
          
          PLMxReferenceEntity refSourceEntity = (PLMxReferenceEntity) getRefEntityForPLMId(coreAccess, sourcePLMId);
          VPLMReqtifyImplementLinkAuthoring implementLinkModeler = (VPLMReqtifyImplementLinkAuthoring) session.getModeler(VPLMReqtifyImplementLinkAuthoring.class.getName());
          // The template context is created from the implement-link modeler and receives the
          // policy for the implement-connection class before the template is built.
          IPLMTemplateContext brContext = PLMxTemplateFactory.newContext(implementLinkModeler);
          
          // Set Policy
          IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
          IPLMDictionaryPublicClassItf iConnectionType = dico.getClass(context, "RFLPLMImplementConnection");
          setDefaultPolicy(iConnectionType, brContext);
          
          PLMxConnectionTemplate connectionTemplate = (PLMxConnectionTemplate) PLMxTemplateFactory.createPortOrConnectionTemplate(iConnectionType, refSourceEntity, brContext);
          connectionTemplate.setAttributes(publicAttributes);
          // Each semantic relation names its role and points through an entity path to one PLM id;
          // both are added to the template before the connection is created.
          PLMxSemanticRelation sourceRelation = new PLMxSemanticRelation("PLM_ImplementLink_Source", "Reference5");
          sourceRelation.setPath(new PLMxEntityPath(sourcePLMId));
          PLMxSemanticRelation targetRelation = new PLMxSemanticRelation("PLM_ImplementLink_Target", "Reference3");
          targetRelation.setPath(new PLMxEntityPath(targetPLMId));
          connectionTemplate.addRelation(sourceRelation);
          connectionTemplate.addRelation(targetRelation);
          implementLinkModeler.createPLMConnectionEntity(connectionTemplate, refSourceEntity.getPLMIdentifier());
          // The template context is closed before the commit.
          brContext.close();
          manageCommitSession(context, session, true);
      }
      catch (Exception e) {
          throw new ReqtifyReqCentralConnectorException(e, "createImplementLinks:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  throw new ReqtifyReqCentralConnectorException(e, "createImplementLinks:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
  }
  
  private void deleteImplementLinks(Context context, String sourcePLMId, String targetPLMId) throws Exception
  {
      // Opens a session and deletes every implement-link connection on the source reference that
      // has a semantic relation whose path target equals targetPLMId, then commits.
      debugMessage(context, "deleteImplementLinks", sourcePLMId, targetPLMId);
    PLMCoreModelerSession session = null;
    try
    {
      session = getAndOpenSession(context);
    
      VPLMReqtifyImplementLinkAuthoring implementLinkModeler = (VPLMReqtifyImplementLinkAuthoring)session.getModeler(VPLMReqtifyImplementLinkAuthoring.class.getName());
      PLMCoreAccess coreAccess = (PLMCoreAccess)session.getVPLMAccess();
      PLMxReferenceEntity refSourceEntity = (PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, sourcePLMId);
      
      PLMxConnectionEntity[] cnxs = implementLinkModeler.getConnections(refSourceEntity);
      if (cnxs != null) 
      {
        for (PLMxConnectionEntity cnx : cnxs) 
        {
          PLMxSemanticRelation[] semRelations = cnx.getRelations();
          if (semRelations != null)
          {
            for (PLMxSemanticRelation semRelation : semRelations)
            {
              
              String targetEntityPathPLMId = semRelation.getEntityPath().getTarget();
              if (targetEntityPathPLMId.equals(targetPLMId))
              {
                  // The break only leaves the relation loop, so each matching connection is
                  // deleted once and scanning continues with the next connection.
                  implementLinkModeler.delete(cnx);
                  break;
              }
            }
          }
        }
      }
      manageCommitSession(context, session, true);
    }
    catch (Exception e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "deleteImplementLinks:" + e.getMessage());
    }
    finally
    {
      if (session != null) {
        try
        {
          session.closeSession(true);
        }
        catch (PLMxModelerException e)
        {
          throw new ReqtifyReqCentralConnectorException(e, "deleteImplementLinks:CloseSession:PLMxModelerException:" + e.getMessage());
        }
      }
    }
  }
  
  /**
   * Convert an M1 Id to PLM id 
   * 
   * @param context
   *          Context object
   * @param mapIds
   *          Map of correspondence
   * @param session
   *          PLMCoreModelerSession
   * @return PLM id 
   * @throws Exception
   *           if the converstion fails
   */
  private String getPLMIDfromM1ID(Context context, String id, Map<String, String> mapIds, PLMCoreModelerSession session) throws ReqtifyReqCentralConnectorException
  {
    try {
        // Null or a value that is not an M1 id is returned unchanged, so callers may pass a PLM id
        // through without a conversion.
        if(id == null || !isM1Id(id)) {
          return id;
        }
        String tmpId = id;
        if(mapIds != null) {
          // When mapIds is given and already maps the id, the mapped value is returned as the PLM
          // id without calling the session.
          id = getEnoviaId(tmpId, mapIds);
        }
        if(!id.equals(tmpId)) {
          return id;
        }
        // A session is opened here only when none is passed; callers in this class always pass
        // one.
        if ( session == null ) {
            session = getAndOpenSession(context);
        }
        // Only the first converted value is returned.
        String plmid[] = session.getVPLMAccess().convertM1IDinPLMID(new String[]{id});
        return plmid[0];
    }
    catch (Exception e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getPLMIDfromM1ID:" + e.getMessage());
    }
  }

  /**
   * Check if is VPLM uuid identifier 
   * 
   * @param Id
   *          String uuid
   * @return boolean true if UUID
   */
  private boolean isUUID(String id) {
    // True only for uppercase hex longer than 20 characters: "ABCDEF0123456789ABCDEF" (22
    // characters) passes, the same text in lower case or a 20-character value does not.
    if(id.length() > 20 && Pattern.matches("([0-9A-F]+)", id)) {
      return true;
    }
    return false;
  }
  /**
   * Convert a VPLM uuid Id to PLM id 
   * 
   * @param context
   *          Context object
   * @param mapIds
   *          Map of correspondence
   * @param session
   *          PLMCoreModelerSession
   * @return PLM id 
   * @throws Exception
   *           if the converstion fails
   */
  private String getPLMIDfromUUID(Context context, String id, Map<String, String> mapIds, PLMCoreModelerSession session) throws ReqtifyReqCentralConnectorException
  {
    try {
        // Same flow as getPLMIDfromM1ID, but recognises ids with isUUID and converts through the
        // UUID converter.
        if(id == null || !isUUID(id)) {
          return id;
        }
        String tmpId = id;
        if(mapIds != null) {
          id = getEnoviaId(tmpId, mapIds);
        }
        if(!id.equals(tmpId)) {
          return id;
        }
        if ( session == null ) {
            session = getAndOpenSession(context);
        }
        String plmid[] = session.getVPLMAccess().convertUUIDinPLMID(Collections.singletonList(id));
        return plmid[0];
    }
    catch (Exception e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getPLMIDfromUUID:" + e.getMessage());
    }
  }

  /**
   * Convert a PLM id to VPLM uuid 
   * 
   * @param context
   *          Context object
   * @param mapIds
   *          Map of correspondence
   * @param session
   *          PLMCoreModelerSession
   * @return uuid 
   * @throws Exception
   *           if the converstion fails
   */
  private String getUUIDfromPLMID(Context context, String id, Map<String, String> mapIds, PLMCoreModelerSession session) throws ReqtifyReqCentralConnectorException
  {
    try {
        // A PLM id is recognised by starting with "PLM" followed by at least one character;
        // anything else is returned unchanged.
        if(id == null || !Pattern.matches("(PLM.+)", id)) {
          return id;
        }
        String tmpId = id;
        // mapIds is dereferenced without a null check, so callers must pass a map; a mapped value
        // different from the id is returned as the UUID.
        id = getEnoviaId(tmpId, mapIds);
        if(!id.equals(tmpId)) {
          return id;
        }
        if ( session == null ) {
            session = getAndOpenSession(context);
        }
        String plmid[] = session.getVPLMAccess().convertPLMIDinUUID(Collections.singletonList(id));
        return plmid[0];
    }
    catch (Exception e)
    {
     throw new ReqtifyReqCentralConnectorException(e, "getUUIDfromPLMID:" + e.getMessage());
    }
  }  
  
  /**
   * Convert a UUID Id to M1 id 
   * 
   * @param context
   *          Context object
   * @param uuid
   *          uuid of the object
   * @return M1 id 
   * @throws Exception
   *           if the converstion fails
   */
  private String getM1IDFromUUID(Context context, String uuid) throws ReqtifyReqCentralConnectorException
  {
    // Uses its own session, closed in finally, to go from UUID to PLM id to M1 id; when the first
    // conversion returns no array, null is returned.
    String m1id = null;
    PLMCoreModelerSession session = null;
    try {
        session = getAndOpenSession(context);
        String plmid[] = session.getVPLMAccess().convertUUIDinPLMID(Collections.singletonList(uuid));
        if(plmid != null){
            m1id = session.getVPLMAccess().convertPLMIDinM1ID(plmid)[0];
        }
    }
    catch (Exception e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getM1IDFromUUID:" + e.getMessage());
    }
    finally
    {
      if (session != null) {
        try
        {
          session.closeSession(true);
        }
        catch (PLMxModelerException e)
        {
          throw new ReqtifyReqCentralConnectorException(e, "getM1IDFromUUID:CloseSession:PLMxModelerException:" + e.getMessage());
        }
      }
    }
    return m1id;
  }
  
  /**
   * Get Function tree in XML
   * 
   * @param context
   *          Context object
   * @param entityM1Id
   *          String - RFLFunctionalReference ID
   * @param attributes
   *          String[] - attributes of entity to retrieve
   * @param options
   *          String[] - conversion options
   * @return xml file 
   * @throws Exception
   *           if the operation fails
   */
  @SuppressWarnings("deprecation")
private String getFLXml(Context context, String entityM1Id, String[] attributeNames, String[] options) throws Exception{
    // Builds the XML of the tree under one reference inside a transaction: options are parsed, a
    // UTF-8 SAX handler writes into a byte buffer, and expandReferenceToXml emits the root element
    // and everything below it. The object is closed and commitContext is called in finally.
    debugMessage(context, "getFLXml",  entityM1Id, Arrays.toString(attributeNames), Arrays.toString(options));
    String xmlStr = "";
    DomainObject flObj = null;
    try{
      ConvertionOptions convertOptions = new ConvertionOptions(options);
      // Starts a transaction for the reads; the finally block ends it through commitContext.
      context.start(true);
      TransformerHandler handler = xmlGeneratorHandler("UTF-8");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      handler.setResult(new StreamResult(out));
      handler.startDocument();
        
      // The business object is opened so that its name can be read.
      flObj = new DomainObject(entityM1Id);
      flObj.open(context);
      AttributesImpl atts = new AttributesImpl();
      atts.addAttribute(null, null, "externalId", null, entityM1Id);
      atts.addAttribute(null, null, "name", null, flObj.getInfo(context, "name"));
      expandReferenceToXml(context, handler,  entityM1Id, attributeNames, convertOptions);
      handler.endDocument();
      // The buffer is decoded with the same UTF-8 encoding the handler was created with.
      xmlStr = new String(out.toByteArray(), "UTF-8");
    }
    catch (MatrixException e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:MatrixException:" + e.getMessage());
    }
    catch (TransformerConfigurationException e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:TransformerConfigurationException:" + e.getMessage());
    }
    catch (SAXException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:SAXException:" + e.getMessage());
    }
    catch (ReqtifyReqCentralConnectorException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:" + e.getMessage());
    }
    catch (UnsupportedEncodingException e) {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:UnsupportedEncodingException:" + e.getMessage());
    }
    catch (Exception e) {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXml:OtherException:" + e.getMessage());
    }
    finally {
      if(flObj != null){
        flObj.closeObject(context, flObj.isOpen());
      }
      commitContext(context);
    }
    return xmlStr;
  }
  
  /**
   * Get Function tree in XML
   * 
   * @param context
   *          Context object
   * @param entityM1Id
   *          String - RFLFunctionalReference ID
   * @param attributes
   *          String[] - attributes of entity to retrieve
   * @param options
   *          String[] - conversion options
   * @param genericDocumentType
   *          String document type
   * @return xml file 
   * @throws Exception
   *           if the operation fails
   */
  private String getFLXmlFile(Context context, String entityM1Id, String[] attributeNames, String[] options, String genericDocumentType) throws ReqtifyReqCentralConnectorException, MatrixException{
    // Writes the XML of getFLXml to "fl<id>.xml" in a fresh context workspace, stores it as a
    // document of the given type and returns the document's id; the workspace is deleted in
    // finally whether or not this succeeded.
    debugMessage(context, "getFLXmlFile", entityM1Id, Arrays.toString(attributeNames), Arrays.toString(options), genericDocumentType);
    String idDoc = null;
    try{
      String xmlStr = getFLXml(context, entityM1Id, attributeNames, options);
      String filename = "fl" + entityM1Id + ".xml";
      String dir = context.createWorkspace() + System.getProperty("file.separator");
      File flFile = new File (dir + filename);
      // try-with-resources closes the writer before createDocument reads the file; false
      // overwrites any file already there.
      try (Writer ws = new FileWriter(flFile, false)) {
        ws.write(xmlStr);
      }
      idDoc = createDocument(context, filename, flFile, genericDocumentType);
    }
    catch (Exception e) {
      throw new ReqtifyReqCentralConnectorException(e, "getFLXmlFile:" + e.getMessage());
    }
    finally {
      context.deleteWorkspace();
    }
    return idDoc;
  }
  
  /**
   * Get Implement Links in XML for a list of object
   * 
   * @param context
   *          Context object
   * @param uuids
   *          Array of String of Ids of objects
   * @param attributes
   *          String[] - attributes of entity to retrieve
   * @return xml string
   * @throws Exception
   *           if the operation fails
   */
  private String getImplementLinks(Context context, String[] ids, String[] attributeNames) throws Exception{
    // Writes an ImplementLinks element holding one Implemented element per link found for each
    // given id, tagged with that id as parentId. A MatrixException for one id is logged for the
    // user and that id is skipped, while other failures abort the whole export.
    debugMessage(context, "getImplementLinks", Arrays.toString(ids), Arrays.toString(attributeNames));
    String xmlStr = "";
    PLMCoreModelerSession session = null;
    String user = context.getUser();
    try{
        context.start(true);
        // An empty first name means no extra attributes, signalled downstream by null.
        if(attributeNames[0].isEmpty()){
            attributeNames = null;
        }
        session = getAndOpenSession(context);
        PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
        FLNavModelersUtils flNavModeler = new FLNavModelersUtils(session);
        
        TransformerHandler handler = xmlGeneratorHandler("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.setResult(new StreamResult(out));
        handler.startDocument();
        handler.startElement(null, "ImplementLinks", "ImplementLinks", null);

        for (String id : ids) {
            try{
                // get PLM Id
                List<PLMxEntityDef> entityPath = new ArrayList<PLMxEntityDef>();
                // Each id is converted on its own kind without the cache map; the entity path
                // holds only that entity, so links from the entity itself are listed.
                String plmId = isM1Id(id) ? getPLMIDfromM1ID(context, id, null, session) : getPLMIDfromUUID(context, id, null, session);
                // Check if have implement link in Ids
                PLMxEntityDef entity = getRefEntityForPLMId(coreAccess, plmId);
                entityPath.add(entity);
                printImplementLinksToXml(context,
                                false,
                                handler,
                                coreAccess,
                                flNavModeler.getImplementLinkModeler(),
                                (PLMxEntityDef[])entityPath.toArray(new PLMxEntityDef[0]),
                                attributeNames,
                                id);
            }
            catch (MatrixException e) {
                debugMessageSpecificUser(user, "getImplementLinks:MatrixException:" + e.getMessage());
            }
        }
        handler.endElement(null, "ImplementLinks", "ImplementLinks");
        handler.endDocument();
        xmlStr = new String(out.toByteArray(), "UTF-8");
    }
    catch (TransformerConfigurationException e)
    {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinks:TransformerConfigurationException:" + e.getMessage());
    }
    catch (SAXException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinks:SAXException:" + e.getMessage());
    }
    catch (ReqtifyReqCentralConnectorException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinks:" + e.getMessage());
    }
    catch (UnsupportedEncodingException e) {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinks:UnsupportedEncodingException:" + e.getMessage());
    }
    catch (Exception e) {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinks:OtherException:" + e.getMessage());
    }
    finally {
        if( session != null ){
            // Closed before commitContext, also when the export failed.
            session.closeSession(true);
        }
        commitContext(context);
    }
    return xmlStr;
  }
  
  /**
   * Get Implement Links in XML file
   * 
   * @param context
   *          Context object
   * @param uuids
   *          Array of String of Ids of objects
   * @param attributeNames
   *          String[] - attributes of entity to retrieve
   * @param genericDocumentType
   *          String document type
   * @return xml file id
   * @throws Exception
   *           if the operation fails
   */
  private String getImplementLinksFile(Context context, String[] ids, String[] attributeNames, String genericDocumentType) throws ReqtifyReqCentralConnectorException, MatrixException{
    // Same flow as getFLXmlFile but with getImplementLinks and the fixed file name
    // "ImplementLinks.xml".
    debugMessage(context, "getImplementLinksFile", Arrays.toString(ids), Arrays.toString(attributeNames), genericDocumentType);
    String idDoc = null;
    try{
      String xmlStr = getImplementLinks(context, ids, attributeNames);
      String filename = "ImplementLinks.xml";
      String dir = context.createWorkspace() + System.getProperty("file.separator");
      File flFile = new File (dir + filename);
      try (Writer ws = new FileWriter(flFile, false)) {
        ws.write(xmlStr);
      }
      idDoc = createDocument(context, filename, flFile, genericDocumentType);
    }
    catch (Exception e) {
      throw new ReqtifyReqCentralConnectorException(e, "getImplementLinksFile:" + e.getMessage());
    }
    finally {
      context.deleteWorkspace();
    }
    return idDoc;
  }
  
  /** 
   * Convert the references tree of an object to an XML string
   * 
   * @param context
   *          Context object
   * @param rootM1Id
   *          M1 Id of the root object
   * @param attributeNames
   *          String[] - attributes of entity to retrieve
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private void expandReferenceToXml(Context context, TransformerHandler handler, String rootM1Id, String[] attributeNames, ConvertionOptions convertionOptions) throws ReqtifyReqCentralConnectorException{
      // Opens a session, converts the root M1 id to a PLM id, expands the full tree and hands the
      // root node to printExpandNodeToXml with a path holding the root reference. When the
      // conversion returns nothing, no element is written.
      PLMCoreModelerSession session = null;
      try{
          session = getAndOpenSession(context);
          PLMCoreAccess coreAccess = (PLMCoreAccess) session.getVPLMAccess();
          // The navigation utilities get a functional flag only when the options carry structure
          // types; otherwise they receive null.
          FLNavModelersUtils flNavModeler = new FLNavModelersUtils((convertionOptions.flTypes() != null ? Boolean.valueOf(convertionOptions.isFunctional()) : null), session);

          String[] plmIds = coreAccess.convertM1IDinPLMID(new String[] {rootM1Id});
          // Check if entity exists
          if(plmIds.length > 0){
              List<PLMxEntityDef> path = new ArrayList<PLMxEntityDef>();
              path.add(getRefEntityForPLMId(coreAccess, plmIds[0]));
              // The expansion is filtered by the option's types; the root node it returns is the
              // top of the recursion.
              PLMxJExpandSet expandSet = coreAccess.expand(plmIds[0],
                                                convertionOptions.flTypes(),
                                                null,
                                                -1,
                                                -1);
              PLMxJExpandNode expandNode = (PLMxJExpandNode) expandSet.getRoot();
              printExpandNodeToXml(context, true, handler, expandNode, attributeNames, coreAccess, flNavModeler, path, convertionOptions);
          }
      }
      catch (PLMxModelerException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:PLMxModelerException:" + e.getMessage());
      }
      catch (ClassNotFoundException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:ClassNotFoundException:" + e.getMessage());
      }
      catch (InstantiationException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:InstantiationException:" + e.getMessage());
      }
      catch (IllegalAccessException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:IllegalAccessException:" + e.getMessage());
      }
      catch (MatrixException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:MatrixException:" + e.getMessage());
      }
      catch (SAXException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:SAXException:" + e.getMessage());
      }
      catch (Exception e) {
        throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:Exception:" + e.getMessage());
      }
      finally {
          if ( session != null ) {
              try {
                  session.closeSession(true);
              } catch (PLMxModelerException e) {
                  throw new ReqtifyReqCentralConnectorException(e, "ExpandReferenceToXml:CloseSession:PLMxModelerException:" + e.getMessage());
              }
          }
      }
  }
  /** 
   * Convert an expand node to an XML string
   * 
   * @param context
   *          Context object
   * @param isRoot
   *          is the root expandNode
   * @param handler
   *          TransformerHandler
   * @param expandNode
   *          expandNode
   * @param attributeNames
   *          attributes to convert
   * @param coreAccess
   *          PLMCoreAccess current core access
   * @param flNavModeler
   *          FLNavModelersUtils Authoring utilities modeler.
   * @param entityPath
   *          Entity ancestors path
   * @param convertionOptions
   *          conversion options, also holding the already converted ids
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private void printExpandNodeToXml(Context context,  Boolean isRoot, TransformerHandler handler, PLMxJExpandNode expandNode, String[] attributeNames, PLMCoreAccess coreAccess, FLNavModelersUtils flNavModeler, List<PLMxEntityDef> entityPath, ConvertionOptions convertionOptions) throws ReqtifyReqCentralConnectorException{
      // Writes one FLRootObject or Child element for a node. Only the first visit of a reference
      // writes its attributes, implement links, connections, ports, instances, icons and children,
      // so a reference used several times expands once and appears as an empty element afterwards.
      try {
          AttributesImpl atts = new AttributesImpl();
          String extId = expandNode.getInstPLMID();
          if(extId != null){
              atts.addAttribute(null, null, "externalId", null, extId);
          }
          String referenceId = expandNode.getPLMID();
          String referenceName = null;
          // Get M1 id
          String m1Id = coreAccess.convertPLMIDinM1ID(new String[]{referenceId})[0];
          DomainObject bo = null;
          if(m1Id != null){
              atts.addAttribute(null, null, "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(referenceId))[0]);
              atts.addAttribute(null, null, "externalId", null, m1Id);
              bo = new DomainObject(m1Id);
              bo.open(context);
              referenceName = bo.getAttributeValue(context, "PLMEntity.V_Name");
              if(referenceName.equals("")){
                  referenceName = bo.getName();
              }
          } else {
              atts.addAttribute(null, null, "externalId", null, referenceId);
          }
          // The text "NULL" in any case is taken as no instance name.
          String name = expandNode.getInstName();
          if(name != null && !"NULL".equalsIgnoreCase(name)){
              atts.addAttribute(null, null, "name", null, name);
          }
          // Without a business object the node's own name is used as the reference name.
          if(referenceName == null){
              referenceName = expandNode.getName();
          }
          if(referenceName != null){
              atts.addAttribute(null, null, "referenceName", null, referenceName);
          }
          String vplmType = expandNode.getVPLMType();
          if(vplmType != null){
              atts.addAttribute(null, null, "vplmType", null, vplmType);
          }
          if(isRoot) {
              handler.startElement(null, "FLRootObject", "FLRootObject", atts);
          }
          else {
              handler.startElement(null, "Child", "Child", atts);
          }
          // only convert referenced nodes
          if(!convertionOptions.convertedIds.contains(referenceId)) {
              convertionOptions.convertedIds.add(referenceId);
              ArrayList<String> l = new ArrayList<String>();
              l.add(referenceId);
              // The reference nature is read from the first row of a properties query on the
              // logical control-build extension and is written before the requested attributes.
              PLMxJResultSet res = coreAccess.getProperties(new String[]{referenceId}, "RFLVPMLogicalControlBuild");
              res.next();
              basicAddAttribute(handler, "V_CBReferenceNature", (String)res.getRowValue(res.getTableName() + ".Ext(RFLVPMLogicalControlBuild/CB_TerminalExtension).V_CBReferenceNature"), convertionOptions);
              // Requested attributes are written first from the expansion data, skipping nulls and
              // "NULL", then again from the business object when there is one.
              for (String attrName : attributeNames) {
                  Object refAttrValue = expandNode.getRefAttributeValue(attrName);
                  if(refAttrValue != null && !"NULL".equals(refAttrValue.toString())) {
                      basicAddAttribute(handler, attrName, (String)refAttrValue, convertionOptions);
                  }
              }
              if(bo != null){
                  for (String attrName : attributeNames) {
                      String val = bo.getAttributeValue(context, attrName);
                      basicAddAttribute(handler, attrName, val, convertionOptions);
                  }
                  bo.closeObject(context, bo.isOpen());
              }
              PLMxReferenceEntity refEntity =  (PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, referenceId);
              // Print Implement Links Object relationships
              printImplementLinksToXml(context,
                                       isRoot,
                                       handler,
                                       coreAccess,
                                       flNavModeler.getImplementLinkModeler(),
                                       (PLMxEntityDef[])entityPath.toArray(new PLMxEntityDef[0]),
                                       convertionOptions.getRelationShipTargetAttributeNames());
              printConnectionToXml(context, handler,  coreAccess, flNavModeler, refEntity);
              printPortToXml(context, handler,  coreAccess, flNavModeler, refEntity);
              printInstancesToXml(context, handler,  coreAccess, flNavModeler, refEntity, attributeNames);
              // At the root the path is replaced with an empty list so that each child's path
              // starts with its own instance; below the root, a second call lists links from the
              // reference alone with the reference flag set.
              if(isRoot){
                  entityPath = new ArrayList<PLMxEntityDef>();
              } else {
                  List<PLMxEntityDef> path = new ArrayList<PLMxEntityDef>();
                  path.add(refEntity);
                  // Print Implement Links Instance relationships
                  printImplementLinksToXml(context,
                                           true,
                                           handler,
                                           coreAccess,
                                           flNavModeler.getImplementLinkModeler(),
                                           (PLMxEntityDef[])path.toArray(new PLMxEntityDef[0]),
                                           convertionOptions.getRelationShipTargetAttributeNames());
              }
              // Get PNG icon
              if ( convertionOptions.withImages() && referenceId != null ) {
                  // With images enabled, each representation instance under the reference may add
                  // a PNGImage element.
                  PLMxRepInstanceEntity[] repInstances = coreAccess.getChildrenInstances(refEntity, true).getRepInstances();
                  for (PLMxRepInstanceEntity plMxRepInstanceEntity : repInstances) {
                      print2DPNGImageToXml(handler, coreAccess, plMxRepInstanceEntity.getRepPLMIdentifier());
                  }
              }
              // push children nodes
              Iterator<PLMJExpandNodeIF> children = expandNode.getChildrenSorted("V_TreeOrder", IPLMxExpandNode.SortOn.RELATIONSHIP);
              if(children != null){
                  while(children.hasNext()){
                      PLMxJExpandNode childExpandNode = (PLMxJExpandNode)children.next();
                      PLMxEntityDef entity = getRefEntityForPLMId(coreAccess, childExpandNode.getInstPLMID());
                      // Each child instance is pushed before recursing and removed after, so
                      // entityPath is the instance chain from the root: for root, i1, i2 the path
                      // while printing i2 is [i1, i2].
                      entityPath.add((PLMxRefInstanceEntity)entity);
                      printExpandNodeToXml(context, false, handler, childExpandNode, attributeNames, coreAccess, flNavModeler, entityPath, convertionOptions);
                      entityPath.remove(entity);
                  }
              }
          }
          if(isRoot) {
              // The closing tag matches the element opened above, including for already-converted
              // references that wrote no body.
              handler.endElement(null, "FLRootObject", "FLRootObject");
          }
          else {
              handler.endElement(null, "Child", "Child");
          }
      }
      catch (SAXException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printExpandNodeToXml:SAXException:" + e.getMessage());
      }
      catch (ReqtifyReqCentralConnectorException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printExpandNodeToXml:" + e.getMessage());
      }
      catch (Exception e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printExpandNodeToXml:Exception:" + e.getMessage());
      }
  }

  /** 
   * Return the name of object 
   * 
   * @param object
   *          PLMxEntity object
   * @throws Exception
   *         Exception raised 
   */
  private String getPLMxObjectName(PLMxEntityDef obj) throws Exception {
      // Falls back to PLM_ExternalID when V_Name is empty or "NULL", and returns "" when the
      // result is still "NULL".
      Hashtable atts = obj.getAttributes();
      String name = atts.get("V_Name").toString();
      if ( name == null || name.isEmpty() || "NULL".equals(name) ) {
          name = atts.get("PLM_ExternalID").toString();
      }
      return name != null && !name.equals("NULL") ? name : "";
  }

  /** 
   * Convert instances to XML
   * 
   * @param context
   *          Context object
   * @param handler
   *          TransformerHandler
   * @param coreAccess
   *          PLMCoreAccess
   * @param flNavModeler
   *          FLNavModelersUtils
   * @param ent
   *          PLMxEntity
   * @param attributeNames
   *          attributes to convert
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private void printInstancesToXml(Context context, TransformerHandler handler, PLMCoreAccess coreAccess, FLNavModelersUtils flNavModeler, PLMxReferenceEntity ent, String[] attributeNames) throws ReqtifyReqCentralConnectorException{
      try {
          // One Instance element per child instance: instance UUID, the reference's M1 id as
          // externalId, type, instance name and reference name.
          PLMxRefInstanceEntity[] instances = flNavModeler.getInstances(ent);
          if(instances != null){
              for(PLMxRefInstanceEntity instance:instances){
                  AttributesImpl atts = new AttributesImpl();
                  atts.addAttribute(null, "uuid", "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(instance.getPLMIdentifier()))[0]);
                  atts.addAttribute(null, "externalId", "externalId", null, coreAccess.convertPLMIDinM1ID(new String[]{instance.getRefPLMIdentifier()})[0]);
                  atts.addAttribute(null, "vplmType", "vplmType", null, instance.getPLMType());
                  atts.addAttribute(null, "name", "name", null, getPLMxObjectName(instance));
                  atts.addAttribute(null, "referenceName", "referenceName", null, getPLMxObjectName((PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, instance.getRefPLMIdentifier())));
                  handler.startElement(null, "Instance", "Instance", atts);
                  if(attributeNames != null){
                      Hashtable attTable = instance.getAttributes();
                      for (String attName : attributeNames) {
                          // "PLMEntity.X" is read as the instance attribute X and written as
                          // "PLMInstance.X"; e.g. "PLMEntity.V_description" reads V_description.
                          // Names without the prefix are used as they are.
                          String[] instanceAttName = attName.split("PLMEntity\\.");
                          Object value = attTable.get(instanceAttName.length > 1 ? instanceAttName[1] : attName);
                          // Attributes that are absent or hold the query-null marker are not
                          // written.
                          if(value != null && !(value instanceof PLMQLNULL)){
                              AttributesImpl attsImpl = new AttributesImpl();
                              attsImpl.addAttribute(null, null, "name", null, instanceAttName.length > 1 ? "PLMInstance."+instanceAttName[1] : attName);
                              attsImpl.addAttribute(null, null, "value", null, value.toString());
                              handler.startElement(null, "Attribute", "Attribute", attsImpl);
                              handler.endElement(null, "Attribute", "Attribute");
                          }
                      }
                  }
                  handler.endElement(null, "Instance", "Instance");
              }
          }
      }
      catch (SAXException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printInstancesToXml:SAXException:" + e.getMessage());
      }
      catch (PLMxModelerException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printInstancesToXml:PLMxModelerException:" + e.getMessage());
      }
      catch (Exception e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printInstancesToXml:Exception:" + e.getMessage());
      }
  }
  
  /** 
   * Convert ports to XML
   * 
   * @param context
   *          Context object
   * @param handler
   *          TransformerHandler
   * @param coreAccess
   *          PLMCoreAccess
   * @param flNavModeler
   *          FLNavModelersUtils
   * @param ent
   *          PLMxEntity
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private void printPortToXml(Context context, TransformerHandler handler, PLMCoreAccess coreAccess, FLNavModelersUtils flNavModeler, PLMxReferenceEntity ent) throws ReqtifyReqCentralConnectorException{
      try {
          // One Port element per port with its direction, and inside it one Flow element per
          // instance returned as the port's type.
          PLMxPortEntity[] ports = flNavModeler.getPortsEntity(ent);
          if(ports != null){
              for(PLMxPortEntity port:ports){
                  AttributesImpl atts = new AttributesImpl();
                  atts.addAttribute(null, "uuid", "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(port.getPLMIdentifier()))[0]);
                  atts.addAttribute(null, "externalId", "externalId", null, coreAccess.convertPLMIDinM1ID(new String[]{port.getPLMIdentifier()})[0]);
                  atts.addAttribute(null, "vplmType", "vplmType", null, port.getPLMType());
                  atts.addAttribute(null, "name", "name", null, getPLMxObjectName(port));
                  atts.addAttribute(null, "direction", "direction", null, port.getAttributes().get("V_Direction").toString());
                  handler.startElement(null, "Port", "Port", atts);
                  
                  PLMxRefInstanceEntity[] flows = flNavModeler.getPortType(port);
                  if(flows != null){
                      for(PLMxRefInstanceEntity flow:flows){
                          atts = new AttributesImpl();
                          atts.addAttribute(null, "uuid", "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(flow.getPLMIdentifier()))[0]);
                          atts.addAttribute(null, "externalId", "externalId", null, coreAccess.convertPLMIDinM1ID(new String[]{flow.getRefPLMIdentifier()})[0]);
                          atts.addAttribute(null, "vplmType", "vplmType", null, flow.getPLMType());
                          atts.addAttribute(null, "name", "name", null, getPLMxObjectName(flow));
                          atts.addAttribute(null, "referenceName", "referenceName", null, getPLMxObjectName((PLMxReferenceEntity)getRefEntityForPLMId(coreAccess, flow.getRefPLMIdentifier())));
                          handler.startElement(null, "Flow", "Flow", atts);
                          handler.endElement(null, "Flow", "Flow");
                      }
                  }
                  handler.endElement(null, "Port", "Port");
              }
          }
      }
      catch (SAXException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printPortToXml:SAXException:" + e.getMessage());
      }
      catch (PLMxModelerException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printPortToXml:PLMxModelerException:" + e.getMessage());
      }
      catch (Exception e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printPortToXml:Exception:" + e.getMessage());
      }
  }
  
  /** 
   * Convert connection to XML
   * 
   * @param context
   *          Context object
   * @param handler
   *          TransformerHandler
   * @param coreAccess
   *          PLMCoreAccess
   * @param flNavModeler
   *          FLNavModelersUtils
   * @param ent
   *          PLMxEntity
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private void printConnectionToXml(Context context, TransformerHandler handler, PLMCoreAccess coreAccess, FLNavModelersUtils flNavModeler, PLMxReferenceEntity ent) throws ReqtifyReqCentralConnectorException{
      try {
          // One Connection element per connection, holding one Relation element per semantic
          // relation with its id and, when the target entity loads, details about that target.
          PLMxConnectionEntity[] cnxs = flNavModeler.getConnections(ent);
          if(cnxs != null){
              for(PLMxConnectionEntity cnx:cnxs){
                  AttributesImpl atts = new AttributesImpl();
                  atts.addAttribute(null, "uuid", "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(cnx.getPLMIdentifier()))[0]);
                  atts.addAttribute(null, "externalId", "externalId", null, coreAccess.convertPLMIDinM1ID(new String[]{cnx.getPLMIdentifier()})[0]);
                  atts.addAttribute(null, "vplmType", "vplmType", null, cnx.getPLMType());
                  atts.addAttribute(null, "name", "name", null, getPLMxObjectName(cnx));
                  handler.startElement(null, "Connection", "Connection", atts);
                  
                  PLMxSemanticRelation[] semRelations = cnx.getRelations();
                  if (semRelations != null)
                  {
                    for (PLMxSemanticRelation semRelation : semRelations) {
                      atts = new AttributesImpl();
                      atts.addAttribute(null, "idRel", "idRel", null, Integer.toString(semRelation.getIdRel()));
                      String targetPLMId = semRelation.getEntityPath().getTarget();
                      PLMxEntityDef targetEnt = getRefEntityForPLMId(coreAccess, targetPLMId);
                      if (targetEnt != null)
                      {
                        String targetUuid = coreAccess.convertPLMIDinUUID(Collections.singletonList(targetEnt.getPLMIdentifier()))[0];
                        if (targetUuid != null) {
                          atts.addAttribute(null, "targetUuid", "targetUuid", null, targetUuid);
                        }
                        atts.addAttribute(null, "targetVplmType", "targetVplmType", null, targetEnt.getPLMType());
                        // A port target adds its direction; an instance target adds its direction
                        // if present, plus the UUID and M1 id of the reference it instantiates.
                        if ((targetEnt instanceof PLMxPortEntity)){
                          atts.addAttribute(null, "direction", "direction", null, targetEnt.getAttributes().get("V_Direction").toString());
                        } else if ((targetEnt instanceof PLMxRefInstanceEntity)) {
                          if (targetEnt.getAttributes().containsKey("V_Direction")) {
                            atts.addAttribute(null, "direction", "direction", null, targetEnt.getAttributes().get("V_Direction").toString());
                          }
                          atts.addAttribute(null, "refUuid", "refUuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(((PLMxRefInstanceEntity)targetEnt)
                                                                                                                 .getRefPLMIdentifier()))[0]);
                          atts.addAttribute(null, "externalId", "externalId", null, coreAccess.convertPLMIDinM1ID(new String[] { ((PLMxRefInstanceEntity)targetEnt)
                                                                                                                    .getRefPLMIdentifier() })[0]);
                        }
                      }
                      handler.startElement(null, "Relation", "Relation", atts);
                      handler.endElement(null, "Relation", "Relation");
                    }
                  }
                  handler.endElement(null, "Connection", "Connection");
              }
          }
      }
      catch (SAXException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printConnectionToXml:SAXException:" + e.getMessage());
      }
      catch (PLMxModelerException e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printConnectionToXml:PLMxModelerException:" + e.getMessage());
      }
      catch (Exception e) 
      {
        throw new ReqtifyReqCentralConnectorException(e, "printConnectionToXml:Exception:" + e.getMessage());
      }
  }
  
  /** 
   * Convert an Implement Link Modeler 
   * result in an XML string
   * 
   * @param context
   *          Context object
   * @param handler
   *          TransformerHandler
   * @param pathPlmIds
   *          entity ancestors
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  private Boolean printImplementLinksToXml(Context context, boolean isRoot, TransformerHandler handler, PLMCoreAccess coreAccess, IVPLMImplementLinkNav implementLinkModeler, PLMxEntityDef[] entityPath, String attributeNames[]) throws ReqtifyReqCentralConnectorException{
    // Same output without a parentId attribute.
    return printImplementLinksToXml(context, isRoot, handler, coreAccess, implementLinkModeler, entityPath, attributeNames, null);
  }
  
  /** 
   * Convert an Implement Link Modeler 
   * result in an XML string
   * 
   * @param context
   *          Context object
   * @param handler
   *          TransformerHandler
   * @param pathPlmIds
   *          entity ancestors
   * @throws ReqtifyReqCentralConnectorException 
   *         Exception raised during converstion
   */
  @SuppressWarnings("deprecation")
private Boolean printImplementLinksToXml(Context context, boolean isRoot, TransformerHandler handler, PLMCoreAccess coreAccess, IVPLMImplementLinkNav implementLinkModeler, PLMxEntityDef[] entityPath, String attributeNames[], String parentId) throws ReqtifyReqCentralConnectorException{
    // Asks the implement-link navigator for every complete path implemented from entityPath and
    // writes one Implemented element for the last entity of each path. Returns true as soon as one
    // element is written.
    DomainObject bo = null;
    Boolean hasImplementLinks = false;
    try{
      if(implementLinkModeler != null){
        PLMxEntityDef[][] implementedPaths = implementLinkModeler.getImplemented(IVPLMImplementLinkNav.implLinkNavPathMode.complete, entityPath);
        if(implementedPaths != null){
          for (PLMxEntityDef[] implementedPath : implementedPaths) {
            if(implementedPath[0] != null){
              for(int j=0; j < implementedPath.length; j++) {
                // Only the last position of each path is written; earlier positions are passed
                // over by this check.
                if(implementedPath[j] != null && j == implementedPath.length-1){
                  PLMxEntityDef entityDef = implementedPath[j];
                  AttributesImpl atts = new AttributesImpl();
                  String plmRefId = entityDef.getPLMIdentifier();
                  String m1Ids[];
                  // The M1 id depends on the case: with isRoot the entity's own id is converted; a
                  // type ending in "Instance" uses its reference; a relation-class PLM id opens
                  // the relationship and takes its 'to' object; anything else converts directly.
                  if(isRoot){
                      m1Ids = coreAccess.convertPLMIDinM1ID(new String[]{plmRefId});
                  } else if(entityDef.getPLMType().matches(".*(Instance)$")) {
                      m1Ids = coreAccess.convertPLMIDinM1ID(new String[]{((PLMxRefInstanceEntity)entityDef).getRefPLMIdentifier()});
                  } else {
                      // get 'to' object
                      PLMIDInterface plmidItf = PLMIDService.convertToPLMID(plmRefId);
                      if(plmidItf.getTypeName().startsWith("RelationClass")){
                          Relationship rel = new Relationship(plmidItf.getMid());
                          rel.open(context);
                          m1Ids = new String[]{rel.getTo().getObjectId(context)};
                          rel.close(context);
                      } else {
                          m1Ids = coreAccess.convertPLMIDinM1ID(new String[]{plmRefId});
                      }
                  }
                  if(m1Ids.length > 0) {
                    hasImplementLinks = true;
                    String m1Id = m1Ids[0];
                    atts.addAttribute(null, "m1Id", "m1Id", null, m1Id);
                    bo = new DomainObject(m1Id);
                    bo.open(context);
                    atts.addAttribute(null, "uuid", "uuid", null, coreAccess.convertPLMIDinUUID(Collections.singletonList(plmRefId))[0]);                    
                    atts.addAttribute(null, "vplmType", "vplmType", null, entityDef.getPLMType());
                    atts.addAttribute(null, "name", "name", null, bo.getName());

                    // Extra attributes are read in one getInfo call as "attribute[name]" selects
                    // and written under their plain names.
                    if(attributeNames != null){
                        StringList infos = new StringList();
                        for (String attName : attributeNames) {
                          infos.add("attribute[" + attName + "]");  
                        }
                        Map<String, String> infoMap = bo.getInfo(context, infos);
                        for (String attName : attributeNames){
                            atts.addAttribute(null, attName, attName, null, infoMap.get("attribute[" + attName + "]"));
                        }
                    }
                    if(parentId != null){
                      atts.addAttribute(null, "parentId", "parentId", null, parentId);
                    }
                    // Records whether the link was found from the reference itself rather than
                    // from an instance path.
                    atts.addAttribute(null, "linkFromReference", "linkFromReference", null, Boolean.toString(isRoot));
                    handler.startElement(null, "Implemented", "Implemented", atts);
                    handler.endElement(null, "Implemented", "Implemented");
                    if(bo != null){
                      bo.closeObject(context, bo.isOpen());
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    catch (PLMxModelerException e) 
    {
        throw new ReqtifyReqCentralConnectorException(e, "printImplementLinksToXml:PLMxModelerException:" + e.getMessage());
    }
    catch (SAXException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "printImplementLinksToXml:SAXException:" + e.getMessage());
    }
    catch (FrameworkException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "printImplementLinksToXml:FrameworkException:" + e.getMessage());
    }
    catch (MatrixException e) 
    {
      throw new ReqtifyReqCentralConnectorException(e, "printImplementLinksToXml:MatrixException:" + e.getMessage());
    }
    catch (Exception e) 
    {
        throw new ReqtifyReqCentralConnectorException(e, "printImplementLinksToXml:Exception:" + e.toString());
    }
    finally
    {
      if(bo != null){
        bo.closeObject(context, bo.isOpen());
      }
    }
    return hasImplementLinks;
  }
    
  /** 
  * Write the PNG image of a Representation Instance
  * as hexadecimal text
  * 
  * @param handler
  *      TransformerHandler
  * @param coreAccess
  *        access to PLM Core
  * @param plmId
  *      Representation Instance identfier      
  * @throws Exception
  *        error during computation
  * 
  */
  protected void print2DPNGImageToXml(TransformerHandler handler, PLMCoreAccess coreAccess, String plmId) throws Exception {
    // Reads the first entry of the "png" stream attached to a representation and writes it as hex
    // text. It only does so when the first byte is 0x89 (137), the PNG signature's first byte. Any
    // exception, including an empty stream giving a null buffer, is printed and swallowed so that
    // the export goes on without the image.
    try {

        byte buffer[] = null;
        
        // Get Image in Stream Storage
        PLMxStreamStorage storage = coreAccess.getAssociatedStream(plmId, "png");
        buffer = getImageBytes(storage);
        // Fill parts for this picture
        if (buffer[0] == (byte)137) { // magic png
            handler.startElement(null, "PNGImage", "PNGImage", null);
            final String imgStr = getHex(buffer);
            handler.characters(imgStr.toCharArray(), 0, imgStr.length());
            handler.endElement(null, "PNGImage", "PNGImage");
        }
    }
    catch (Exception e) {
      e.printStackTrace();
      // should be able to go without this 2D picture.
    }
  }
  
  /** 
   * Get the VPLM entity of a plm id
   * 
   * @param coreAccess
   *      PLM Core Access
   * @param plmId
   *      plm id of the reference      
   * @throws Exception
   *        error during computation
   * 
   */
  private PLMxEntityDef getRefEntityForPLMId(PLMCoreAccess coreAccess, String plmId) throws Exception {
    PLMxEntityDef plmObj = null;
    // Returns the entity from the first result row, or null when there is no result set or no row.
    PLMxJResultSet resultSet = coreAccess.getProperties(plmId);
    if ( resultSet != null && resultSet.next() ) {
        plmObj = resultSet.extractEntityFromRow();
    }
    return plmObj;
  }

  /**
   * Digit table for getHex, indexed by a nibble value 0 to 15.
   */
  static final String HEXES = "0123456789ABCDEF";
  
  private static String getHex( byte [] raw ) {
      if ( raw == null ) {
          return null;
      }
      final StringBuilder hex = new StringBuilder( 2 * raw.length );
      for ( final byte b : raw ) {
          // Each byte becomes two uppercase hex digits, high nibble first; masking with 0xF0 drops
          // the sign extension, so byte -1 gives "FF" and 137 gives "89".
          hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
      }
      return hex.toString();
  }
  
  private byte[] getImageBytes(PLMxStreamStorage strStor) throws PLMxStreamException, IOException {
    strStor.open("r");
    byte[] cts = null;
    // Only index 0 is read, and only when the stream has at least one index; otherwise null is
    // returned after the stream is closed.
    final int max1 = strStor.getIndexsize();
    if (max1 > 0) {
        cts = strStor.readStream(0);
    }
    strStor.close();
    return cts;
  }

    @Path("/runActions")
    @POST
    @Produces({"application/json; charset=utf-8"})
    public Response runActions(@javax.ws.rs.core.Context HttpServletRequest request, String actions)throws Exception {
      try {
        Context context = myAuthenticate(request);
        if(context != null){
          // The body is split on "/##/" with limit -1, so trailing empty tokens are kept, e.g.
          // "S/##/" gives ["S", ""] and the role action still finds its empty argument.
          return Response.ok(runActions(context, actions.split("/##/", -1))).build();
        }
        else{
          // A null context from authentication means the request is rejected with 401 before any
          // action runs.
          return Response.status(401).entity("Unauthorised Access").build();
        }
      }
      catch(Exception ex) {
        // Any failure, including the wrapped batch error, becomes a 500 whose body is the
        // exception message.
        return Response.status(500).entity(ex.getMessage()).build();
      }
    }
  
  @Path("/getFLXml")
  @POST
  @Produces({"text/plain"})
  public Response getFLXml(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("entityM1Id") String entityM1Id, @FormParam("attributeNames") String attributeNames, @FormParam("options") String options) throws Exception {
    try {
      Context context = myAuthenticate(request);
      if (context != null) {
        // Here split has no limit, so trailing empty tokens are dropped; a missing form field
        // gives a null and fails with 500.
        return Response.ok(getFLXml(context, entityM1Id, attributeNames.split("/##/"), options.split("/##/"))).build();
      }

      return Response.status(401).entity("Unauthorised Access").build();
    } 
    catch (Exception ex) {
      return Response.status(500).entity(ex.getMessage()).build();
    } 
  }
  
  @Path("/getFLXmlFile")
  @POST
  @Produces({"text/plain"})
  public Response getFLXmlFile(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("entityM1Id") String entityM1Id, @FormParam("attributeNames") String attributeNames, @FormParam("options") String options, @FormParam("genericDocumentType") String genericDocumentType )    throws Exception {
    try {
      Context context = myAuthenticate(request);
      if (context != null) {
        // Same flow as getFLXml; the response body is the id of the stored document.
        return Response.ok(getFLXmlFile(context, entityM1Id, attributeNames.split("/##/"), options.split("/##/"), genericDocumentType)).build();
      }
      return Response.status(401).entity("Unauthorised Access").build();
    } 
    catch (Exception ex) {
      return Response.status(500).entity(ex.getMessage()).build();
    } 
  }
  
  @Path("/getImplementLinksFile")
  @POST
  @Produces({"text/plain"})
  public Response getImplementLinksFile(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("uuids") String entityUUIDs, @FormParam("attributeNames") String attributeNames, @FormParam("genericDocumentType") String genericDocumentType )    throws Exception {
    try {
      Context context = myAuthenticate(request);
      if (context != null) {
        // The ids are split on "/##/" and may be M1 ids or UUIDs; the response body is the stored
        // document's id.
        return Response.ok(getImplementLinksFile(context, entityUUIDs.split("/##/"), attributeNames.split("/##/"), genericDocumentType)).build();
      }
      return Response.status(401).entity("Unauthorised Access").build();
    } 
    catch (Exception ex) {
      return Response.status(500).entity(ex.getMessage()).build();
    } 
  }

  @Path("/getImplementLinks")
  @POST
  @Produces({"text/plain"})
  public Response getImplementLinks(@javax.ws.rs.core.Context HttpServletRequest request, @FormParam("uuids") String entityUUIDs, @FormParam("attributeNames") String attributeNames )    throws Exception {
    try {
      Context context = myAuthenticate(request);
      if (context != null) {
        // Returns the implement-links XML text directly instead of storing it.
        return Response.ok(getImplementLinks(context, entityUUIDs.split("/##/"), attributeNames.split("/##/"))).build();
      }
      return Response.status(401).entity("Unauthorised Access").build();
    } 
    catch (Exception ex) {
      return Response.status(500).entity(ex.getMessage()).build();
    } 
  }
}
