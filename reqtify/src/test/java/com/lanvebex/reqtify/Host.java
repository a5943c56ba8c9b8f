package com.lanvebex.reqtify;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;

import standin.Db;
import standin.Start;

/** The host started once in the test JVM on a free port, and HTTP calls to the connector as the requirements tool makes them. */
public final class Host {
	/**
	 * Started on the first reset and kept for the whole JVM; later resets only reload the data.
	 */
	private static Server server;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private Host() {
	}

	/** Starts the host if needed, and loads the shipped data file then the given data (JSON texts) afresh. */
	public static synchronized void reset(String... data) throws Exception {
		List<InputStream> files = new ArrayList<>();
		for (String d : data)
			files.add(new ByteArrayInputStream(d.getBytes(StandardCharsets.UTF_8)));
		// Port 0 lets the server take a free port; base() reads the actual port back from the
		// server.
		if (server == null)
			server = Start.start(0, "com.lanvebex.reqtify.restconnector.ReqtifyRESTModeler", files);
		else {
			// On reload, the shipped data.json goes first in the list so the given texts come
			// after it.
			files.add(0, Start.class.getResourceAsStream("data.json"));
			Db.load(files);
		}
	}

	public static String base() {
		return "http://127.0.0.1:" + server.getURI().getPort() + "/resources/Reqtify";
	}

	/** A query parameter value, URL-encoded. */
	public static String q(String value) {
		// URLEncoder turns a space into +; the replace makes it %20, so "Specification Structure"
		// becomes "Specification%20Structure".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** A request as the person jdoe. */
	public static HttpRequest.Builder request(String path) {
		// Every request carries Basic credentials of the default user; tests for another user
		// replace them with setHeader.
		return HttpRequest.newBuilder(URI.create(base() + path)).header("Authorization", basic("jdoe", "jdoe123"));
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return send(request(path));
	}

	/** A POST of a raw text body. */
	public static HttpResponse<String> post(String path, String body) throws Exception {
		return send(request(path).header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/** A POST of a form, given as name, value, name, value... */
	public static HttpResponse<String> form(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields come in pairs, and an odd count throws ArrayIndexOutOfBoundsException at fields[i
		// + 1]. Only values are encoded, so names must already be URL-safe.
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}
}
