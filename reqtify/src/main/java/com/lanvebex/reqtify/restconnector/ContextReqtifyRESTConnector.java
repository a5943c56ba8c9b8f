package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.ClassBased;
import com.lanvebex.reqtify.utils.ContextUtils;
import com.lanvebex.reqtify.utils.Debug;
import com.lanvebex.reqtify.utils.WebServiceVersion;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * The WebServices connector for context and debug services.
 */

@ClassBased
public class ContextReqtifyRESTConnector extends ReqtifyRESTConnector {

	private Response setDebug(@Context HttpServletRequest request, boolean debugRequirementFile) {
		// Every endpoint here follows the same pattern: 401 when authentication returns no
		// context, and 500 with the exception message for any failure.
		declareServiceName("Reqtify/setDebug");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				Debug.setDebug(ctx, debugRequirementFile);
				return Response.ok().build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * Method to set the debug file on.
	 * 
	 * @param request the HttpServletRequest.
	 * @param debugRequirementFile will the generated file will be the requirments file or not.
	 * @return a response with no content expected
	 * @throws Exception when something bad happened.
	 */
	@POST
	@Path("/setDebug/{value}")
	public Response setDebugPost(@Context HttpServletRequest request,
	    @PathParam("value") boolean debugRequirementFile) throws Exception {
		// The GET and POST mappings share one implementation so either verb can toggle the
		// setting.
		return setDebug(request, debugRequirementFile);
	}

	/**
	 * Method to set the debug file on.
	 * 
	 * @param request the HttpServletRequest.
	 * @param debugRequirementFile will the generated file will be the requirments file or not.
	 * @return a response with no content expected
	 * @throws Exception when something bad happened.
	 */
	@GET
	@Path("/setDebug/{value}")
	public Response setDebugGet(@Context HttpServletRequest request,
	    @PathParam("value") boolean debugRequirementFile) throws Exception {
		return setDebug(request, debugRequirementFile);
	}

	/**
	 * Method to start the errors log.
	 * 
	 * @param request the HttpServletRequest.
	 * @return a response with no content expected
	 * @throws Exception when something bad happened.
	 */
	@GET
	@Path("/startErrorsLog")
	public Response startErrorsLog(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/startErrorsLog");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				// Unlike the other endpoints, this passes only the user name, not the whole
				// context.
				Debug.startErrorsLog(ctx.getUser());
				return Response.ok().build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param req the HttpServletRequest.
	 * @return the debug information.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getDebugInformation")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getDebugInformation(@Context HttpServletRequest req) throws Exception {
		declareServiceName("Reqtify/getDebugInformation");
		try {
			matrix.db.Context ctx = myAuthenticate(req);
			if (ctx != null) {
				return Response.ok(Debug.getDebugInformation(ctx)).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @return the errors log.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getErrorsLog")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getErrorsLog(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getErrorsLog");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				return Response.ok(Debug.getErrorsLog(ctx)).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @return all security contexts for current connected user.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getSecurityContexts")
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response getSecurityContexts(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getSecurityContexts");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				return Response.ok(ContextUtils.getSecurityContexts(ctx)).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @return all the country's name from where we login.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getCountryNames")
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response getCountryNames(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getCountryNames");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				return Response.ok(ContextUtils.getCountryNames(ctx)).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @param location from where the security context will be filtered.
	 * @return a response with no content expected
	 * @throws Exception when something bad happened.
	 */
	@Path("/setCountryLocation")
	@POST
	public Response setCountryLocation(@Context HttpServletRequest request, String location) throws Exception {
		declareServiceName("Reqtify/setCountryLocation");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				// The raw request body is passed through as the location with no parsing.
				ContextUtils.setCountryLocation(ctx, location);
				return Response.ok().build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @return the name of the connected user.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getConnectedUser")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getConnectedUser(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getConnectedUser");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				return Response.ok(ctx.getUser()).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	/**
	 * @param request the HttpServletRequest.
	 * @return the current Location of the ctx user.
	 * @throws Exception when something bad happened.
	 */
	@Path("/getCurrentLocation")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response getCurrentLocation(@Context HttpServletRequest request) throws Exception {
		declareServiceName("Reqtify/getCurrentLocation");
		try {
			matrix.db.Context ctx = myAuthenticate(request);
			if (ctx != null) {
				return Response.ok(ContextUtils.getCurrentLocation(ctx)).build();
			}
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).entity("Unauthorised Access").build();
		} catch (Exception e) {
			return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}
	
  /**
   * @param req the HttpServletRequest.
   * @return the web service version.
   */
  @Path("/version") 
  @GET 
  @Produces(MediaType.TEXT_PLAIN)
  public String version(@Context HttpServletRequest req) { 
    	declareServiceName("Reqtify/version");
    	// The only endpoint that skips authentication, so it answers without credentials.
    	return WebServiceVersion.get();
  }
}
