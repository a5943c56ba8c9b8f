package com.lanvebex.reqtify.restconnector;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.reqtify.exception.ReqtifyReqCentralConnectorException;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.util.Mime64;

/**
 * The abstract root REST connector
 */
public abstract class ReqtifyRESTConnector extends RestService {

	/**
	 * @param request the HttpServletRequest.
	 * @return the matrix {@link Context}
	 * @throws ReqtifyReqCentralConnectorException when something bad happened.
	 */
	Context myAuthenticate(@jakarta.ws.rs.core.Context HttpServletRequest request)
			throws ReqtifyReqCentralConnectorException {
		Context ret = null;

		try {
			ret = getAuthenticatedContext(request, false);
			// The security context is only applied when the session has no role yet; an existing
			// role is never replaced.
			if (ret != null && "".equals(ret.getRole())) {
				// if no role has been used
				String secContext = request.getHeader("securitycontext");
				if (secContext == null) {
					// search for a custom security context in the basic authentication
					String authorization = request.getHeader("authorization");
					if (authorization != null
							&& "Basic ".equalsIgnoreCase(authorization.substring(0, "Basic ".length()))) {
						String b64Info = authorization.substring("Basic ".length());
						String authInfo = new String(Mime64.decode(b64Info));
						String[] parts = authInfo.split(":");
						// In the decoded user part, "%3A" is turned back into ':' before the
						// "@SC@" split. With "jdoe@SC@ctx:pw", the user is "jdoe@SC@ctx" and the
						// security context is "ctx".
						String user = parts[0].replaceAll("%3A", ":");
						String[] userparts = user.split("@SC@");
						if (userparts.length > 1) {
							secContext = userparts[1];
						}
					}
				}
				// we are looking for security context, switch context if found
				if (secContext != null) {
					ret.resetRole(secContext);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A 401 failure is swallowed and null is returned, so callers answer 401 instead of
			// 500.
			if (!"HTTP 401 Unauthorized".equals(e.getMessage()))
				throw new ReqtifyReqCentralConnectorException(e, "Authenticate:" + e.getMessage());
		}
		return ret;
	}
}
