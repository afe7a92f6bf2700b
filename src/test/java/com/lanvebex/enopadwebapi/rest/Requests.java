package com.lanvebex.enopadwebapi.rest;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * What the tests hand to the resource classes, and read from their answers.
 */
final class Requests {

	private Requests() {
	}

	/**
	 * @return a request signed in as the user (none when null)
	 */
	static HttpServletRequest signedIn(final String user) {
		// The mock answers only these calls; other getters give Mockito's defaults of null, 0 or
		// false until a test adds its own with when.
		final HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRemoteUser()).thenReturn(user);
		when(request.getScheme()).thenReturn("http");
		when(request.getServerName()).thenReturn("localhost");
		when(request.getLocalPort()).thenReturn(8080);
		return request;
	}

	/**
	 * @return the JSON text as a request body, with ' for "
	 */
	static InputStream body(final String json) {
		// Every single quote becomes a double quote, so no JSON value in a test can hold an
		// apostrophe.
		return new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the body of the answer as JSON
	 */
	static JsonObject json(final Response response) {
		// Only a String entity can be read; any other entity type throws ClassCastException.
		return Json.createReader(new StringReader((String) response.getEntity())).readObject();
	}
}
