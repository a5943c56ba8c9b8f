/*
 * Declares a JAX-RS application at the /resources/Reqtify path whose getServices returns exactly
 * one service class, ReqtifyRESTConnectorWithVPM.
 */
package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/resources/Reqtify")
public class ReqtifyRESTModeler extends ModelerBase {
	public Class<?>[] getServices() {		
        return (new Class[] {
        		ReqtifyRESTConnectorWithVPM.class
        });
	}
}
