/*
 * Records object and relationship changes as user facts through LWCServices, each one a begin, a
 * log of a single event and an end call. A set of composite keys kept per instance stops the same
 * item, fact and operation from being stamped twice until clearLoggedChanges empties it. The
 * change mode text is parsed once in the constructor and read back as an int by the caller.
 */
package com.lanvebex.reqtify.authoring;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;
import com.lanvebex.reqtify.utils.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ChangeAction {
	public enum UserFact
	{
		ADD,
		MODIFY,
		REPLACEER,
		LogUnderAction
	};

	public enum Operation
	{
		Create,
		Update,
		Delete,
		Modify,
		NewVersion,
		ChangeStatus
	};

	public final String changeId;
	private int changeMode = 0;
    /**
     * Keys are plain concatenations of ids, names and enum names, so any later stamp with equal
     * parts counts as already logged.
     */
    Set<String> loggedChanges = new HashSet<String>();
    protected Debug debug = null;
    
    public ChangeAction(Debug debug, String changeId, String changeMode) throws Exception {
    	this.debug = debug;
    	this.changeId = changeId;
		// A null or empty mode keeps the default 0; text that is not a number makes parseInt throw
		// out of the constructor.
		if (changeMode != null && !changeMode.isEmpty())
			this.changeMode = Integer.parseInt(changeMode);
    }

	/**
	 * CommonAuthoring calls this after aborting a transaction, so the same changes can be stamped
	 * again in the new one.
	 */
	public void clearLoggedChanges() {
		loggedChanges.clear();
	}

	public void stampObjectToChange(Context context, String objectId, UserFact userFact, Operation operation)
			throws ReqtifyReqCentralConnectorException {
		StringBuilder uid = new StringBuilder(objectId).append(userFact.name()).append(operation.name());
		// prevent duplicated userfacts for same events
		if (!loggedChanges.contains(uid.toString()))
			try {
				// The key is stored before the LWCServices calls, so a stamp that fails is not
				// retried until the set is cleared.
				loggedChanges.add(uid.toString());
				debug.debugMessageStart(context, "stampObjectToChange", objectId, userFact.name(), operation.name());
				LWCServices.beginUserfact(context, userFact.name(), "");
				List<LWCEvent> list = new ArrayList<>(1);
				LWCEvent lwcEvent = new LWCEvent(objectId, false, operation.name(),"");
				list.add(lwcEvent);
				LWCServices.logEvents(context, list);
				LWCServices.endUserfact(context);
			}
			catch (MatrixException e) {
				throw new ReqtifyReqCentralConnectorException(e, "stampObjectToChange:" + e.getMessage());
			}
			finally {
				debug.debugMessageEnd(context);
			}
    }

	public void stampRelationToChange(Context context, String relPhysicalid, String relationName, String fromPhysicalId,
			String toPhysicalId, UserFact userFact, Operation operation) throws ReqtifyReqCentralConnectorException {
		// Without a relationship id, nothing is logged and no key is stored.
		if (relPhysicalid == null)
			return;

		StringBuilder uid = new StringBuilder(relPhysicalid).append(relationName).append(fromPhysicalId).append(toPhysicalId)
				.append(userFact.name()).append(operation.name());
		// prevent duplicated userfacts for same events
		if (!loggedChanges.contains(uid.toString()))
			try {
				debug.debugMessageStart(context, "stampRelationToChange", relPhysicalid, relationName, fromPhysicalId, toPhysicalId, userFact.name(), operation.name());

				loggedChanges.add(uid.toString());
				LWCServices.beginUserfact(context, userFact.name(), "");
				List<LWCEvent> list = new ArrayList<>(1);
				// Unlike object stamps, this event is built with true and also carries an owner,
				// an instance-of value and, when present, a derived-from id.
				LWCEvent lwcEvent = new LWCEvent(relPhysicalid, true, operation.name(),"");
				lwcEvent.setOwnerId(fromPhysicalId);
				lwcEvent.setInstanceOf(relationName);
				if (toPhysicalId != null)
					lwcEvent.setDerivedFromId(toPhysicalId);
				list.add(lwcEvent);

				LWCServices.logEvents(context, list);
				LWCServices.endUserfact(context);
			}
			catch (Exception e) {
				throw new ReqtifyReqCentralConnectorException(e, "stampRelationToChange:" + e.getMessage());
			}
			finally {
				debug.debugMessageEnd(context);
			}
    }
	public int getChangeMode() {
		return changeMode;
	}
}
