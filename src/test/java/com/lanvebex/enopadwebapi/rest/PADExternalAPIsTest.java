/*
 * Checks the external expand resource, which takes rootids, a level and an optional
 * with_iterations flag, and answers an array of id paths plus an iterations map when the flag asks
 * for one. Every call is made as alice on a new resource instance.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class PADExternalAPIsTest {

	private Response expand(final String json) {
		return new PADExternalAPIs().expand(signedIn("alice"), body(json));
	}

	@Test
	void expandGivesThePathsAndTheLastIterations() {
		// Level -1 expands the whole tree: seven paths, where path 2 alternates References and
		// instances down to rep-frame, and iterations maps each Representation to its number as a
		// string.
		final JsonObject all = json(expand("{'rootids':['ref-bike'],'level':-1,'with_iterations':true}"));
		assertEquals(7, all.getJsonArray("paths").size());
		assertEquals(Json.createArrayBuilder().add("ref-bike").add("inst-frame").add("ref-frame").add("inst-frame-shape")
				.add("rep-frame").build(), all.getJsonArray("paths").get(2));
		assertEquals(Json.createObjectBuilder().add("rep-frame", "2").add("rep-wheel", "3").build(), all.getJsonObject("iterations"));

		// Level 1 over two roots gives five paths, and with the flag absent there is no iterations
		// key at all.
		final JsonObject first = json(expand("{'rootids':['ref-bike','ref-bell'],'level':1}"));
		assertEquals(5, first.getJsonArray("paths").size());
		assertFalse(first.containsKey("iterations"));
	}

	@Test
	void badRequestsAnswer400() {
		// A missing rootids or level, a level of 0 or below -1, a level given as text, and the
		// flag given as text each answer 400. The body text is the failure message.
		for (String json : new String[] {"{'level':1}", "{'rootids':['ref-bike']}", "{'rootids':['ref-bike'],'level':0}",
				"{'rootids':['ref-bike'],'level':-2}", "{'rootids':['ref-bike'],'level':'1'}",
				"{'rootids':['ref-bike'],'level':1,'with_iterations':'yes'}"}) {
			assertEquals(400, expand(json).getStatus(), json);
		}
		// An unknown root passes validation and fails later with 500, where PADLWC expand answers
		// 404.
		assertEquals(500, expand("{'rootids':['unknown'],'level':1}").getStatus());
	}
}
