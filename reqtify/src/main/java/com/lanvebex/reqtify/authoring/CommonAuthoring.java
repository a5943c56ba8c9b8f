/*
 * Base for authoring handlers that chooses, per request, whether edits run under a change action
 * or under plain save points. initAuthoringParameters reads two request headers, one that can turn
 * on the revision export flag and one that gives the change mode, and a ChangeAction is built only
 * when ConnectorUtils returns a change id for the context. The save point, abort and stamp methods
 * then branch on whether that ChangeAction exists, and the stamp methods do nothing without it.
 * initAuthoringParameters or initChange has to run before the others for change tracking to take
 * effect.
 */
package com.lanvebex.reqtify.authoring;

import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.ConnectorUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.IdUtils;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class CommonAuthoring
{
    private Debug debug = new Debug();
    private ChangeAction change = null;
	private boolean withRevision = false; 
	
    public CommonAuthoring(Context context, @jakarta.ws.rs.core.Context HttpServletRequest httpRequest)
    {
        debug = new Debug();
    }    

    public CommonAuthoring(Context context, @jakarta.ws.rs.core.Context HttpServletRequest httpRequest, Debug debug)
    {
        this.debug = debug;
    }
    
    public void initAuthoringParameters(Context context, @jakarta.ws.rs.core.Context HttpServletRequest httpRequest)
    {
        String exportType = httpRequest.getHeader("Reqtify-ExportType");
        String changeModeHdr = httpRequest.getHeader("Reqtify-ChangeMode");
		// Any header value that contains withRevision sets the flag, and nothing on this instance
		// clears it again.
		if (exportType != null && exportType.contains("withRevision"))
			withRevision = true;

    	initChange(context, changeModeHdr);
    }
    
    public Debug getDebug()
    {
        return debug;
    }

    public void initChange(Context context, String changeMode)
    {
    	String changeId = ConnectorUtils.getChangeId(context);
    	if (changeId != null)
    		try {
				// If the constructor throws, for example on a change mode that is not a number,
				// change stays null and the handler falls back to save point mode instead of
				// failing.
				change = new ChangeAction(debug, changeId, changeMode);
			} catch (Exception e) {
				change = null;
				e.printStackTrace();
			}
    }
    

	public boolean isChangeEnabled() {
		return change != null;
	}

	/*
	 * Set the current save point for current context, so that working operation can be undone or aborted if needed.
	 */
    public void setSavePoint(Context context) throws ReqtifyReqCentralConnectorException, FrameworkException {
        // Without a change action, an active transaction gets a save point named Reqtify and an
        // inactive one is started. With a change action in mode 0, pending work is committed and a
        // new context started, so each step is committed on its own; other modes do nothing here.
        if (!isChangeEnabled()) {
           if(ContextUtil.isTransactionActive(context)) {
              ContextUtil.setSavePoint(context, "Reqtify");
           } else {
        	  ConnectorUtils.startContext(context);
           }
        } else if (change.getChangeMode() == 0 ) {
		    ConnectorUtils.commitContext(context, getDebug());
			ConnectorUtils.startContext(context);
        }
	} 
      
    public void abortSavePoint(Context context) throws ReqtifyReqCentralConnectorException
    {   	
        // Save point mode rolls back to the Reqtify save point and only prints a failure. Change
        // mode aborts the whole transaction, forgets logged stamps so they can be stamped again,
        // and starts a new context.
        if(!isChangeEnabled())
        {
        	try {
				ContextUtil.abortSavePoint(context, "Reqtify"); 
        	} catch (MatrixException e) {
        		e.printStackTrace();
        	}        		
        } else
        {
        	ContextUtil.abortTransaction(context);
        	change.clearLoggedChanges();
        	ConnectorUtils.startContext(context);        	
        }
    }
    
    public void stampObjectToChange(Context context, DomainObject object, ChangeAction.UserFact userFact, ChangeAction.Operation operation) throws Exception
    {
        if (isChangeEnabled()) {
        	String objectId = IdUtils.getPhysicalId(context, new DomainObject(object));
        	change.stampObjectToChange(context, objectId, userFact, operation);
        }
    }

	public void stampRelationToChange(Context context, DomainRelationship relationship, DomainObject from, DomainObject to, ChangeAction.UserFact userFact, ChangeAction.Operation operation) throws Exception
    {
        if (isChangeEnabled()) {
        	// The relationship is resolved by its name, with true passed to IdUtils, to get the
        	// physical id used as the stamp key.
        	String relationshipId = IdUtils.getPhysicalId(context, relationship.getName(), true);
        	String fromId = IdUtils.getPhysicalId(context, from);
        	String toId = IdUtils.getPhysicalId(context, to);
        	change.stampRelationToChange(context, relationshipId, fromId, toId, null, userFact, operation);
        }
    }

	public void stampRelationToChange(Context context, String relationshipName, DomainObject from, DomainObject to, ChangeAction.UserFact userFact, ChangeAction.Operation operation) throws Exception
    {	/* No stamp with export of revision,
	 *  nor for value updates
	 */
        if (isChangeEnabled() && !(withRevision) && !(operation==ChangeAction.Operation.Update) ) { 
        	String relationshipId = IdUtils.getPhysicalId(context, relationshipName, true);
        	String fromId = IdUtils.getPhysicalId(context, from);
        	String toId = IdUtils.getPhysicalId(context, to);
        	change.stampRelationToChange(context, relationshipId, fromId, toId, null, userFact, operation);
        }
    }


}
