package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * Modeler Rest Service.
 */
@ApplicationPath("/resources/Reqtify")
public class ReqtifyRESTModeler extends ModelerBase {

	/**
	 * Gives the list of {@link RestService} class which are accessible in this {@link ReqtifyRESTModeler}.
	 */
	@Override
	public Class<?>[] getServices() {
		// Only the connector classes listed here are exposed under /resources/Reqtify.
		return new Class<?>[] { ContextReqtifyRESTConnector.class, DOReqtifyRESTConnector.class, AuthoringReqtifyRESTConnector.class };
	}
}
