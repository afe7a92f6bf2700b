/*
 * Checks that getFcsUrls turns each entry of boproxies into a file-server URL of the form
 * base/fcs/boid/format/filename, in request order, and how it reports failures. The base comes
 * from the scheme, server name and local port that Requests.signedIn mocks.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class PADGetFCSURLsTest {

	@Test
	void givesTheUrlOfEachFileInOrder() {
		// The two URLs come back in the order of the proxies, and infos carries a processing
		// duration.
		final JsonObject result = json(new PADGetFCSURLs().getFcsUrls(signedIn("alice"), body("{'boproxies':["
				+ "{'boid':'rep-spare','format':'generic','filename':'spare.stp'},"
				+ "{'boid':'rep-frame','format':'thumbnail','filename':'frame.png'}]}")));
		assertEquals(Json.createArrayBuilder().add("http://localhost:8080/enopad/fcs/rep-spare/generic/spare.stp")
				.add("http://localhost:8080/enopad/fcs/rep-frame/thumbnail/frame.png").build(), result.getJsonArray("results"));
		assertTrue(result.getJsonObject("infos").containsKey("query_processing_duration"));
	}

	@Test
	void aMissingFileAnswers500AndAMissingListAnswers400() {
		// rep-frame holds no generic wheel.stp, so FileURL.getFileURLs throws a MatrixException.
		// Its message becomes error_description of a 500 answer.
		final Response missing = new PADGetFCSURLs().getFcsUrls(signedIn("alice"),
				body("{'boproxies':[{'boid':'rep-frame','format':'generic','filename':'wheel.stp'}]}"));
		assertEquals(500, missing.getStatus());
		assertEquals("No file wheel.stp of format generic on object rep-frame", json(missing).getString("error_description"));
		// A body without boproxies, here named proxies, is rejected with 400 before any lookup.
		assertEquals(400, new PADGetFCSURLs().getFcsUrls(signedIn("alice"), body("{'proxies':[]}")).getStatus());
	}
}
