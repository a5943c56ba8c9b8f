/*
 * Narrows the inherited functional navigation calls to the "RFLPLMFunctional" filter. The
 * connection and instance lookups get a reference entity back from the base class and return the
 * array held in it, while getPorts and getPortType hand back the base result as it is.
 */
package com.lanvebex.reqtify.modeler.functional;

import com.lanvebex.vplm.functionalNav.implementation.VPLMFunctionalNav;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public class VPLMReqtifyFunctionalNav extends VPLMFunctionalNav {

	/**
	 * Shared by getConnections and getPorts, so changing it changes both lookups.
	 */
	private final String[] cnxFilter = { "RFLPLMFunctional" };

	public VPLMReqtifyFunctionalNav() {
	}

	public PLMxConnectionEntity[] getConnections(PLMxReferenceEntity ref) throws PLMxModelerException {
		// The cast assumes the base call returns a reference entity; its connection array is what
		// the caller receives.
		PLMxReferenceEntity entity = (PLMxReferenceEntity) super.getConnections(ref, cnxFilter);
		return entity.getConnections();
	}

	public PLMxEntityDef getPorts( PLMxReferenceEntity ref) throws PLMxModelerException {
		PLMxEntityDef port = super.getPorts(ref, cnxFilter);
		return port;
	}

	public PLMxRefInstanceEntity[] getInstances( PLMxReferenceEntity iCurrentReferenceEntity  ) throws PLMxModelerException
	{
		// Passes a null filter and false to the base lookup, then reads the instances off the
		// returned reference.
		PLMxReferenceEntity tmpRef = super.getInstances(iCurrentReferenceEntity, null, false);
		return tmpRef.getRefInstances();
	}

	@Override
	public PLMxRefInstanceEntity[] getPortType(PLMxPortEntity port) throws PLMxModelerException {
		return super.getPortType(port);
	}
}
