/*
 * Holds a functional or logical navigation modeler and an implement-link navigation modeler, all
 * taken from a modeler session. The query methods pass their argument to whichever navigation
 * modeler is set, checking the functional one first, and return null when neither is set. The
 * implement-link modeler is fetched once and cached in a field, and the no-argument getter just
 * reads that cache.
 */
package com.lanvebex.reqtify.modeler;

import com.lanvebex.reqtify.modeler.functional.VPLMReqtifyFunctionalNav;
import com.lanvebex.reqtify.modeler.logical.VPLMReqtifyLogicalNav;
import com.lanvebex.vplm.implementLinkNav.interfaces.IVPLMImplementLinkNav;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxConnectionEntity;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxPortEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRefInstanceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

public class FLNavModelersUtils  {


	private VPLMReqtifyFunctionalNav functionalNavModeler;
	private VPLMReqtifyLogicalNav logicalNavModeler;
	private IVPLMImplementLinkNav implLinkModeler;
	
	/**
	 * Loads only the Implement Link Modeler from the session
	 * @param session, plmCoreModelerSession
	 * @throws Exception 
	 */
	public FLNavModelersUtils( PLMCoreModelerSession session ) throws Exception {
		// The returned modeler is discarded; the call is made only to fill the implLinkModeler
		// field, so this constructor leaves both navigation fields null.
		getImplementLinkModeler(session);
	}
	
	/**
	 * Loads the functional or logical navigation modeler and the Implement Link Modeler; does nothing if functional is null
	 * @param functional, true if it functional, false if its logical
	 * @param session, plmCoreModelerSession
	 * @throws Exception 
	 */
	public FLNavModelersUtils( Boolean functional, PLMCoreModelerSession session ) throws Exception {
		/*
		 * Modeler for functional or logical
		 */
		if( functional != null ) {
			// True loads the functional navigation modeler and false the logical one, so at most
			// one of the two fields is set.
			if( functional ) 
				functionalNavModeler = (VPLMReqtifyFunctionalNav) session.getModeler("com.lanvebex.reqtify.modeler.functional.VPLMReqtifyFunctionalNav");
			else 
				logicalNavModeler = (VPLMReqtifyLogicalNav) session.getModeler("com.lanvebex.reqtify.modeler.logical.VPLMReqtifyLogicalNav");
			// When functional is null this is skipped, so the no-argument getImplementLinkModeler
			// returns null until this overload is called with a session.
			getImplementLinkModeler(session);
		}
	}

	
	/**
	 * Get Implement Link Modeler from Session provided in parameter
	 * @param session (PLMCoreModelerSession), session from context
	 * @return IVPLMImplementLinkNav
	 * @throws Exception
	 */
	public IVPLMImplementLinkNav getImplementLinkModeler(PLMCoreModelerSession session) throws Exception {
			// Lazy cache: once the field is set, later calls return the first modeler even when a
			// different session is passed.
			if( implLinkModeler == null )
				implLinkModeler = (IVPLMImplementLinkNav) session.getModeler("com.lanvebex.vplm.implementLinkNav.implementation.VPLMImplementLinkNav");
		return implLinkModeler;
	}

	/**
	 * Reads the cache only; it never contacts a session.
	 */
	public IVPLMImplementLinkNav getImplementLinkModeler() {
		return implLinkModeler;
	}

	/**
	 * Returns null when the object came from the session-only constructor, because both navigation
	 * fields are then null.
	 */
	public PLMxConnectionEntity[] getConnections(PLMxReferenceEntity ref) throws PLMxModelerException {
		if( functionalNavModeler != null )
			return functionalNavModeler.getConnections(ref) ;
		else if( logicalNavModeler != null )
			return logicalNavModeler.getConnections(ref) ;
		return null;
	}


	/**
	 * Returns the single entity definition from the filtered port lookup, unlike getPortsEntity,
	 * which returns a port array.
	 */
	public PLMxEntityDef getPorts( PLMxReferenceEntity ref) throws PLMxModelerException {
		if( functionalNavModeler != null )
			return functionalNavModeler.getPorts(ref);
		else if( logicalNavModeler != null )
			return logicalNavModeler.getPorts(ref) ;
		return null;
	}

	/**
	 * The functional modeler answers through getFunctionalPorts and the logical one through
	 * getLogicalPorts.
	 */
	public PLMxPortEntity[] getPortsEntity( PLMxReferenceEntity ref) throws PLMxModelerException {
		if( functionalNavModeler != null )
			return functionalNavModeler.getFunctionalPorts(ref);
		else if( logicalNavModeler != null )
			return logicalNavModeler.getLogicalPorts(ref) ;
		return null;
	}

	public PLMxRefInstanceEntity[] getPortType(PLMxPortEntity port) throws PLMxModelerException {
		if( functionalNavModeler != null )
			return functionalNavModeler.getPortType(port);
		else if( logicalNavModeler != null )
			return logicalNavModeler.getPortType(port) ;
		return null;
	}

	public PLMxRefInstanceEntity[] getInstances(PLMxReferenceEntity ref) throws PLMxModelerException {
		if( functionalNavModeler != null )
			return functionalNavModeler.getInstances(ref) ;
		else if( logicalNavModeler != null )
			return logicalNavModeler.getInstances(ref);
		return null;
	}

}
