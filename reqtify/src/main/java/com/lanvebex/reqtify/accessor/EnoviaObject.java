/*
 * Holds the basic properties of one business object, filled from a map of select keys to values
 * that is either read by id through DomainObjectUtils or passed in by the caller. Both filling
 * constructors go through initAttributes and print rather than rethrow its failures, so fields not
 * yet set stay null. createInstances builds one object per map of a query result, with no relation
 * id.
 */
package com.lanvebex.reqtify.accessor;

import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.DomainObjectUtils;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;

public class EnoviaObject
{
    /**
     * Fields are package-private, so Effectivity in the same package fills them directly.
     */
    String id;
    String physicalid;
    String name;
    String type;
	private String title;
    String revision;
    String owner;
    String locker;
    String description;
    String state;
    String modified;
    String locked;
    String icon;
    String relationId;

    public EnoviaObject() {
    	super();
    	
    }
    /**
     * Reads the object's values by id; if that fails, only id is set.
     */
    public EnoviaObject(Context context, String objectId){
    	
    	super();
    	this.id=objectId;
    	try {
    		Map<String,String> objectValues = DomainObjectUtils.basicGetObjectContents(context, objectId);
			initAttributes(context, objectValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    }
    /**
     * id comes from the map's id select key, and relationId records the link through which the
     * object was reached.
     */
    public EnoviaObject(Context context, Map<String,String> objectValues, String relationId){
        super();
        
        this.id=objectValues.get(DomainConstants.SELECT_ID);
        this.relationId=relationId;
        try {
            initAttributes(context, objectValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getId()
    {
        return id;
    }

    public String getPhysicalId()
    {
        return physicalid;
    }
    
    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }
    
    public String getTitle()
    {
        return title;
    }

    public String getRevision()
    {
        return revision;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getLocker()
    {
        return locker;
    }

    public String getDescription()
    {
        return description;
    }

    public String getState()
    {
        return state;
    }

    public String getModified()
    {
        return modified;
    }

    public String getLocked()
    {
        return locked;
    }
    
    public String getIcon()
    {
        return icon;
    }

	public void setTitle(String currVal) {
		this.title=currVal;
	}
    
    public String getRelationId() {
		return relationId;
	}
    public void setRelationId(String relationId) {
		this.relationId = relationId;
	}
    private void initAttributes(Context context, Map<String,String> objectValues)
    {
        this.name = objectValues.get(DomainConstants.SELECT_NAME);
        this.type = objectValues.get(DomainConstants.SELECT_TYPE);
        // The title falls back in order: PLMEntity.V_Name, PLMEntity.PLM_ExternalID, the title
        // select key, then the plain title attribute key; a key that is present wins even when its
        // value is null.
        if(objectValues.containsKey("attribute[PLMEntity.V_Name]")) {
    		this.setTitle(objectValues.get("attribute[PLMEntity.V_Name]"));
        }
        else if(objectValues.containsKey("attribute[PLMEntity.PLM_ExternalID]")) { 
    		this.setTitle(objectValues.get("attribute[PLMEntity.PLM_ExternalID]"));
        }
        else {
    		this.setTitle(objectValues.getOrDefault(DomainConstants.SELECT_ATTRIBUTE_TITLE, objectValues.get(DomainConstants.ATTRIBUTE_TITLE)));
        }
        this.revision = objectValues.get(DomainConstants.SELECT_REVISION);
        this.owner = objectValues.get(DomainConstants.SELECT_OWNER);
        this.locker = objectValues.get("locker");
        this.description = objectValues.get(DomainConstants.SELECT_DESCRIPTION);
        this.state = objectValues.get(DomainConstants.SELECT_CURRENT);
        this.modified = objectValues.get(DomainConstants.SELECT_MODIFIED);
        this.locked = objectValues.get("locked");
        this.physicalid=objectValues.get("physicalid");
		try {
			// An Icon value in the map wins; otherwise the icon is looked up from the type in the
			// context's vault, and a lookup failure leaves icon null.
			this.icon=(objectValues.containsKey("Icon"))?objectValues.get("Icon"):ConnectorUtils.getImageNameOfType(context, new BusinessType(this.type, context.getVault()));
		} catch (MatrixException e) {
			e.printStackTrace();
		}
    }
    
    public static EnoviaObject[] createInstances(Context context, MapList objectList)
    {
        EnoviaObject[] objs = new EnoviaObject[objectList.size()];
        
        for (int i = 0; i < objectList.size(); i++)
        {
        	// Each list element is cast to a string map, and relationId is left null.
        	objs[i] = new EnoviaObject(context, (Map<String,String>) objectList.get(i), null);
        }
        
        return objs;
    }
}
