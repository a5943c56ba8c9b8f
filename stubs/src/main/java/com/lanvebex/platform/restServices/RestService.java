// Stand-in for the PLM platform: not part of the product.
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotAuthorizedException;
import matrix.db.Context;
import standin.Db;

/** Base of the REST services: signs the request in (HTTP Basic against the persons of the data). */
public class RestService {
	/** A new context of the person who signed the request in, with no role and no transaction. */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean session) {
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			String user = colon < 0 ? decoded : decoded.substring(0, colon);
			user = user.split("@SC@")[0];
			Db.Person person = Db.get().persons.get(user);
			if (person != null && colon >= 0 && decoded.substring(colon + 1).equals(person.password))
				return new Context(user);
		}
		throw new NotAuthorizedException("Basic realm=\"platform\"");
	}

	/** Names the service in the host's log. */
	protected void declareServiceName(String name) {
	}
}
