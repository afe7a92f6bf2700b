/*
 * Checks PADLWC's expand, fetch_post and refresh as bob against the shared object store, reading
 * each answer's entity as JSON, including the status and error body each one gives for unknown
 * ids.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class PADLWCTest {

	private final PADLWC lwc = new PADLWC();

	@Test
	void expandGivesEveryPathDownToTheLevel() {
		// Two roots at level 1 give six paths, and entry 1 is expected to run from ref-wheel
		// through inst-wheel-shape to rep-wheel.
		final JsonObject result = json(lwc.expand(signedIn("bob"), body("{'roots':['ref-wheel','ref-bike'],'level':1}")));
		assertEquals(6, result.getJsonArray("results").size());
		assertEquals(Json.createArrayBuilder().add("ref-wheel").add("inst-wheel-shape").add("rep-wheel").build(),
				result.getJsonArray("results").getJsonObject(1).getJsonArray("path"));
	}

	@Test
	void expandAnswers404OnAnUnknownRootAnd400OnBadInput() {
		// One unknown root among known ones turns the whole call into 404, with the message under
		// error.errorMessage, even at level -1.
		final Response unknown = lwc.expand(signedIn("bob"), body("{'roots':['ref-bike','unknown'],'level':-1}"));
		assertEquals(404, unknown.getStatus());
		assertEquals("Unknown id: unknown", json(unknown).getJsonObject("error").getString("errorMessage"));
		// Level 0, or missing roots, answers 400.
		assertEquals(400, lwc.expand(signedIn("bob"), body("{'roots':['ref-bike'],'level':0}")).getStatus());
		assertEquals(400, lwc.expand(signedIn("bob"), body("{'level':1}")).getStatus());
	}

	@Test
	void fetchGivesTheObjectsAndFailsOnAnUnknownId() {
		// Results follow the order of the ids, so entry 1 is rep-frame, named "Frame Shape".
		final JsonObject result = json(lwc.fetch_post(signedIn("bob"), body("{'ids':['ref-bike','rep-frame']}")));
		assertEquals("Frame Shape", result.getJsonArray("results").getJsonObject(1).getString("name"));
		// Unlike expand, an unknown id here answers 500, though with the same message.
		final Response unknown = lwc.fetch_post(signedIn("bob"), body("{'ids':['ref-bike','unknown']}"));
		assertEquals(500, unknown.getStatus());
		assertEquals("Unknown id: unknown", json(unknown).getJsonObject("error").getString("errorMessage"));
	}

	@Test
	void refreshTellsTheHeldFromTheDeleted() {
		// refresh does not fail on an unknown id. Of three ids, the two found come back as
		// results, and "gone" is listed under deleted.
		final JsonObject result = json(lwc.refresh(signedIn("bob"), body("{'ids':['ref-bike','gone','ref-bell']}")));
		assertEquals(2, result.getJsonArray("results").size());
		assertEquals(Json.createArrayBuilder().add("gone").build(), result.getJsonArray("deleted"));
	}
}
