/*
 * Wraps either a functional or a logical authoring modeler taken from a modeler session, and
 * routes system creation and instantiation to it. The Boolean given to the constructor picks which
 * modeler is loaded, and the template context exposed by getBrContext is built from that same
 * modeler. Each later method checks the functional field first, then the logical one, and returns
 * null when neither is set.
 */
package com.lanvebex.reqtify.modeler;

import com.lanvebex.vplm.functionalAuthoring.implementation.VPLMFunctionalAuthoring;
import com.lanvebex.vplm.logicalAuthoring.implementation.VPLMLogicalAuthoring;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.PLMxRefInstanceTemplate;
import com.lanvebex.vplm.modeler.PLMxTemplateFactory;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;
import com.lanvebex.vplm.modeler.template.IPLMReferenceTemplate;
import com.lanvebex.vplm.modeler.template.IPLMTemplateContext;

public class FLAuthoringModelersUtils  {
	
	private VPLMFunctionalAuthoring functionalFactory;
	private VPLMLogicalAuthoring logicalFactory;
	private IPLMTemplateContext brContext;

	/**
	 * The Boolean is unboxed in the if test, so passing null throws a NullPointerException. Only
	 * one of the two factory fields is assigned here and the other stays null, which is what the
	 * null checks in the other methods rely on to pick a branch.
	 */
	public FLAuthoringModelersUtils( Boolean functional, PLMCoreModelerSession session ) throws Exception {
		if( functional ) {
			functionalFactory = (VPLMFunctionalAuthoring) session.getModeler("com.lanvebex.vplm.functionalAuthoring.implementation.VPLMFunctionalAuthoring");
			setBrContext(PLMxTemplateFactory.newContext(functionalFactory));
		} else {
			logicalFactory = (VPLMLogicalAuthoring) session.getModeler("com.lanvebex.vplm.logicalAuthoring.implementation.VPLMLogicalAuthoring");
			setBrContext(PLMxTemplateFactory.newContext(logicalFactory));
		}
	}

	public IPLMTemplateContext getBrContext() {
		return brContext;
	}

	public void setBrContext(IPLMTemplateContext brContext) {
		this.brContext = brContext;
	}


	/**
	 * Hands all three arguments unchanged to the functional or logical instantiate call, whichever
	 * factory was loaded.
	 */
	public PLMxRefInstanceEntity instantiateSystem(PLMxReferenceEntity plmTopRef, PLMxReferenceEntity plmRef, PLMxRefInstanceTemplate instTemplate) throws PLMxModelerException {
		if( functionalFactory != null ) {
			return functionalFactory.instantiateFunctionalSystem(plmTopRef, plmRef, instTemplate);
		} else if( logicalFactory != null ) {
			return logicalFactory.instantiateLogicalSystem(plmTopRef, plmRef, instTemplate);
		}
		return null;
	}

	/**
	 * Returns the reference type name that matches the loaded factory, for example
	 * "RFLVPMLogicalReference" when the object was built with functional set to false.
	 */
	public String getType() {
		if( functionalFactory != null )
			return "RFLPLMFunctionalReference";
		else if( logicalFactory != null )
			return "RFLVPMLogicalReference";
		return null;
	}

	/**
	 * Builds the new system from the given template through the loaded factory; null only if
	 * neither factory field is set.
	 */
	public PLMxReferenceEntity createSystem(IPLMReferenceTemplate template) throws PLMxModelerException {
		if( functionalFactory != null )
			return functionalFactory.createFunctionalSystem(template);
		else if( logicalFactory != null )
			return logicalFactory.createLogicalSystem(template);
		return null;
	}

}
