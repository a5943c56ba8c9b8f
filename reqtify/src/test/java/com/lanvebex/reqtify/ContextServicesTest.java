/*
 * Checks the sign-in and the per-user context services through HTTP. Each test reloads the data so
 * the debug trace, the errors log and the location start empty. Most calls go through Host as the
 * default user, and requests built by hand send no credentials or someone else's.
 */
package com.lanvebex.reqtify;

import static com.lanvebex.reqtify.Host.basic;
import static com.lanvebex.reqtify.Host.get;
import static com.lanvebex.reqtify.Host.post;
import static com.lanvebex.reqtify.Host.request;
import static com.lanvebex.reqtify.Host.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The context services and the sign-in, through HTTP. */
class ContextServicesTest {
	private static final String VIEWER = "ctx::VPLMViewer.Company Name.Common Space";

	@BeforeEach
	void reset() throws Exception {
		Host.reset();
	}

	@Test
	void versionAnswersWithoutCredentials() throws Exception {
		// version is the one service tried that answers without any Authorization header.
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(Host.base() + "/version")));
		assertEquals(200, r.statusCode());
		assertEquals("24136", r.body());
	}

	@Test
	void connectedUser() throws Exception {
		assertEquals("jdoe", get("/getConnectedUser").body());
	}

	@Test
	void missingOrWrongCredentialsAnswer401() throws Exception {
		HttpResponse<String> none = send(HttpRequest.newBuilder(URI.create(Host.base() + "/getConnectedUser")));
		assertEquals(401, none.statusCode());
		assertEquals("Unauthorised Access", none.body());
		// A wrong password and an unknown user both answer 401.
		HttpResponse<String> wrong = send(request("/getSecurityContexts").setHeader("Authorization", basic("jdoe", "nope")));
		assertEquals(401, wrong.statusCode());
		HttpResponse<String> unknown = send(request("/getSecurityContexts").setHeader("Authorization", basic("nobody", "jdoe123")));
		assertEquals(401, unknown.statusCode());
	}

	@Test
	void debugTraceOverGetAndPost() throws Exception {
		assertEquals(200, get("/setDebug/true").statusCode());
		get("/getSecurityContexts");
		String trace = get("/getDebugInformation").body();
		assertTrue(trace.contains("getSecurityContexts()"), trace);
		// Reading the trace empties it, so the second read returns "".
		assertEquals("", get("/getDebugInformation").body(), "the trace is read once");
		assertEquals(200, post("/setDebug/false", "").statusCode());
		get("/getSecurityContexts");
		assertEquals("", get("/getDebugInformation").body());
	}

	@Test
	void errorsLogIsReadOnceAfterItStarts() throws Exception {
		// The log starts empty, and restarting it keeps the log readable once more.
		assertEquals(200, get("/startErrorsLog").statusCode());
		HttpResponse<String> log = get("/getErrorsLog");
		assertEquals(200, log.statusCode());
		assertEquals("", log.body());
		get("/startErrorsLog");
		// The a action with an unknown attribute name puts that name, non-ASCII text included,
		// into the errors log.
		post("/runActions", "a/##/2001.1.1.1/##/3003.1.1.1/##/Specification Structure/##/false/##/Größe/##/1");
		assertTrue(get("/getErrorsLog").body().contains("Größe"), "non-ASCII text");
	}

	@Test
	void securityContextsOfThePerson() throws Exception {
		assertEquals("[\"ctx::VPLMProjectLeader.Company Name.Common Space\",\"" + VIEWER + "\"]", get("/getSecurityContexts").body());
	}

	@Test
	void countryNamesAreTheAttributeChoices() throws Exception {
		assertEquals("[\"France\",\"Germany\",\"India\",\"Japan\",\"United States\"]", get("/getCountryNames").body());
	}

	@Test
	void locationKeepsTheLoginCountryAfterAMove() throws Exception {
		assertEquals("France", get("/getCurrentLocation").body());
		// A country set after sign-in does not change the reported current location.
		assertEquals(200, post("/setCountryLocation", "Germany").statusCode());
		assertEquals("France", get("/getCurrentLocation").body());
		// A user with no location answers NO_LOCATION_DEFINED.
		HttpResponse<String> other = send(request("/getCurrentLocation").setHeader("Authorization", basic("asmith", "asmith123")));
		assertEquals("NO_LOCATION_DEFINED", other.body());
	}

	@Test
	void securityContextSwitchByHeaderOrBasicUser() throws Exception {
		assertEquals(200, send(request("/getConnectedUser").header("securitycontext", VIEWER)).statusCode());
		// The context can also ride inside the basic user name after "@SC@", with ":"
		// percent-encoded.
		HttpResponse<String> scUser = send(request("/getConnectedUser")
				.setHeader("Authorization", basic("jdoe@SC@" + VIEWER.replace(":", "%3A"), "jdoe123")));
		assertEquals(200, scUser.statusCode());
		assertEquals("jdoe", scUser.body());
		// A context the user does not hold answers 500 with an "Authenticate:" body, whether it
		// comes through the header or the user name.
		HttpResponse<String> notHeld = send(request("/getConnectedUser").header("securitycontext", "ctx::VPLMProjectLeader.Other.Space"));
		assertEquals(500, notHeld.statusCode());
		assertTrue(notHeld.body().startsWith("Authenticate:"), notHeld.body());
		HttpResponse<String> notHeldByOther = send(request("/getConnectedUser").setHeader("Authorization",
				basic("asmith@SC@ctx%3A%3AVPLMProjectLeader.Company Name.Common Space", "asmith123")));
		assertEquals(500, notHeldByOther.statusCode());
	}
}
