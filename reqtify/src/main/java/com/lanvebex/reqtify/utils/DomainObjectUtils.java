package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/** This class aims to provide simple services on DomainObject(s) */
public class DomainObjectUtils {

    /**
     * The cache is keyed by type name, and is a static unsynchronized HashMap shared across
     * contexts.
     */
    private static Map<String, Boolean> parameterTypeNames = new HashMap<>();


    public static boolean isParameter(Context context, String objectId, String typeName) throws MatrixException {
        boolean isParameter = false;
        // A null type name skips the cache, and every such call queries the object again.
        if (typeName != null) {
            Boolean cachedResult = parameterTypeNames.get(typeName);
            if (cachedResult != null) {
                isParameter = cachedResult;
            } else {
                DomainObject dom = DomainObject.newInstance(context, objectId);
                isParameter = isParameter(context, dom);
                parameterTypeNames.put(typeName, isParameter);
            }
        } else {
            DomainObject dom = DomainObject.newInstance(context, objectId);
            isParameter = isParameter(context,dom);
        }
        return isParameter;
    }
    
    public static boolean isParameter(Context context, DomainObject dom) throws MatrixException {
        return dom.isKindOf(context, ReqSchemaUtil.getParameterType(context));
    }

    public static Map<String, String> basicGetAttributeMap(Context context, DomainObject dom, String[] selectedAttributes) throws MatrixException {
        // The fixed keys below overwrite any attribute of the same name; selected attributes are
        // written last and override them all.
        Map<String, String> attributeMap = dom.getAttributeMap(context);

        attributeMap.put("id", dom.getObjectId());

        String type = dom.getTypeName();
        attributeMap.put("type", type);
        // Any type name starting with "VPLMtyp" and followed by at least one character uses V_Name
        // when it is non-empty.
        if (type.matches("VPLMtyp.+")) {    // VPM objects may carry a different name in the V_Name attribute
            String custom = dom.getAttributeValue(context, "PLMEntity.V_Name");
            attributeMap.put("name", "".equals(custom) ? dom.getName() : custom);
        } else {
            attributeMap.put("name", dom.getName());
        }

        attributeMap.put("revision", dom.getRevision());
        attributeMap.put("owner", dom.getOwner(context).getName());
        attributeMap.put("locker", dom.getLocker(context).getName());
        attributeMap.put("description", dom.getDescription(context));
        attributeMap.put("current", dom.getInfo(context, "current"));
        attributeMap.put("modified", dom.getModified(context));
        attributeMap.put("locked", dom.getInfo(context, "locked"));
        attributeMap.put("physicalid", dom.getPhysicalId(context));
        // Add Icon information
        attributeMap.put("Icon", ConnectorUtils.getImageNameOfType(context, dom.getBusinessType(context)));

        // To optimize API connector performance we should be able to be asked for only specific attributes
        if (selectedAttributes != null) {
            for (String attributeName : selectedAttributes) {
                attributeMap.put(attributeName, dom.getAttributeValue(context, attributeName));
            }
        }
        return attributeMap;
    }

    public static Map<String, String> basicGetAttributeMap(Context context, DomainObject dom) throws MatrixException {
        return basicGetAttributeMap(context, dom, null);
    }

    public static Map<String, String> basicGetObjectContents(Context context, String objectId) throws Exception {
        DomainObject dom = null;
        try {
            dom = new DomainObject(objectId);
            dom.open(context);
            return basicGetAttributeMap(context, dom);
        } catch (FrameworkException e) {
            throw new ReqtifyReqCentralConnectorException(e, "basicGetObjectContents:" + e.getMessage());
        } catch (MatrixException e) {
            throw new ReqtifyReqCentralConnectorException(e, "basicGetObjectContents:" + e.getMessage());
        } finally {
            if (dom != null) {
                dom.closeObject(context, dom.isOpen());
            }
        }
    }

    /**
     * Method to store last opened object in order to avoid get twice objects (first of all Requirement and its vPLMItf counterpart)
     * @param context
     * @param domainObjectA (last opened object in order to reuse it)
     * @param toOpenId (object Id to open)
     * @return domainObject of toOpenId (the same object if last opened and toOpenId are equals, otherwise a new domain object instance which has been opened)
     * @throws Exception 
     */
    public static DomainObject checkAndSetOpenedObj(Context context, DomainObject domainObjectA, String toOpenId) throws Exception {
        // Ids are compared ignoring case; a different id closes the old object before the new one
        // is opened.
        if (domainObjectA != null && !domainObjectA.getId(context).equalsIgnoreCase(toOpenId)){
            closeOpenedObject(context, domainObjectA);
            domainObjectA = null;
        }
        if(domainObjectA == null){
            domainObjectA= new DomainObject(toOpenId);
            domainObjectA.open(context);
        }
        return domainObjectA;
    }
    
    public static void closeOpenedObject(Context context, DomainObject domainObjectA) throws Exception {
        if(domainObjectA!=null){
            domainObjectA.closeObject(context, domainObjectA.isOpen());
            // Only the local parameter is cleared, so the caller's reference still points to the
            // closed object.
            domainObjectA =null;
        }
    }
}
