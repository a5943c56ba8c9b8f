/*
 * Extends the implement-link navigation modeler. The connection-creation, relation add and delete,
 * and entity-delete overrides pass their arguments straight to the base class unchanged.
 * getConnections limits the inherited connection lookup to the "RFLPLMImplementConnection" type
 * and returns the connection array held by the reference entity that lookup returns.
 */
package com.lanvebex.reqtify.modeler.implementLink;

import com.lanvebex.vplm.implementLinkNav.implementation.VPLMImplementLinkNav;
import com.lanvebex.vplm.modeler.PLMxConnectionTemplate;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxSemanticRelation;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public class VPLMReqtifyImplementLinkAuthoring extends VPLMImplementLinkNav {

	@Override
	public PLMxConnectionEntity createPLMConnectionEntity(PLMxConnectionTemplate iTp, String iFatherID) throws PLMxModelerException {
		return super.createPLMConnectionEntity(iTp, iFatherID);
	}

	@Override
	public void addRelationsOnExistingConnection(String iConnectionPLMID, PLMxSemanticRelation[] iRelations) throws PLMxModelerException {
		super.addRelationsOnExistingConnection(iConnectionPLMID, iRelations);
	}

	@Override
	public void deleteRelationsOnExistingConnection(String iConnectionPLMID, PLMxSemanticRelation[] iRelations) throws PLMxModelerException{
		super.deleteRelationsOnExistingConnection(iConnectionPLMID, iRelations);
	}

	@Override
	public void delete(PLMxEntityDef entityDef) throws PLMxModelerException {
		super.delete(entityDef);
	}
	
	/**
	 * A new one-element filter array is built on each call. The cast assumes the base call returns
	 * a reference entity.
	 */
	public PLMxConnectionEntity[] getConnections(PLMxReferenceEntity ref) throws PLMxModelerException {
		PLMxReferenceEntity entity = (PLMxReferenceEntity) super.getConnections(ref, new String[] { "RFLPLMImplementConnection" });
		return entity.getConnections();
	}

}
