/*
 * Narrows the inherited logical navigation calls to the "RFLVPMLogical" filter, in the same way as
 * the functional navigation class. The connection and instance lookups take the reference entity
 * returned by the base class and return the array held in it, while getPorts and getPortType
 * return the base result unchanged.
 */
package com.lanvebex.reqtify.modeler.logical;

import com.lanvebex.vplm.logicalNav.implementation.VPLMLogicalNav;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public class VPLMReqtifyLogicalNav extends VPLMLogicalNav {

	/**
	 * Shared by getConnections and getPorts, so editing it affects both lookups.
	 */
	private final String[] cnxFilter = { "RFLVPMLogical" };

	public VPLMReqtifyLogicalNav() {
	}

	public PLMxConnectionEntity[] getConnections( PLMxReferenceEntity iCurrentReferenceEntity ) throws PLMxModelerException {
		// The cast assumes the base call returns a reference entity, whose connection array is
		// returned.
		PLMxReferenceEntity entity = (PLMxReferenceEntity) super.getConnections(iCurrentReferenceEntity, cnxFilter);
		return entity.getConnections();
	}

	public PLMxEntityDef getPorts( PLMxReferenceEntity ref) throws PLMxModelerException {
		PLMxEntityDef port = super.getPorts(ref, cnxFilter);
		return port;
	}

	public PLMxRefInstanceEntity[] getInstances( PLMxReferenceEntity iCurrentReferenceEntity  ) throws PLMxModelerException
	{
		// Passes a null filter and false to the base lookup, then returns the instances held by
		// the returned reference.
		PLMxReferenceEntity tmpRef = super.getInstances(iCurrentReferenceEntity, null, false);
		return tmpRef.getRefInstances();
	}

	@Override
	public PLMxRefInstanceEntity[] getPortType(PLMxPortEntity port) throws PLMxModelerException {
		return super.getPortType(port);
	}
}
