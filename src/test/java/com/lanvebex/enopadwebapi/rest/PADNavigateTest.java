package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;

class PADNavigateTest {

	private final PADNavigate navigate = new PADNavigate();

	@Test
	void navigateGivesParentsAndOrderedChildren() {
		final JsonArray results = json(navigate.navigate(signedIn("bob"), body("{'ids':['ref-wheel','ref-bike']}")))
				.getJsonArray("results");
		final JsonObject wheel = results.getJsonObject(0);
		assertEquals(2, wheel.getJsonArray("parents").size());
		assertEquals("ref-bike", wheel.getJsonArray("parents").getJsonObject(1).getString("parent"));
		assertEquals("rep-wheel", wheel.getJsonArray("children").getJsonObject(0).getString("child"));
		final JsonArray bikeChildren = results.getJsonObject(1).getJsonArray("children");
		assertEquals("inst-frame", bikeChildren.getJsonObject(0).getString("instance"));
		assertEquals("inst-wheel-2", bikeChildren.getJsonObject(2).getString("instance"));
	}

	@Test
	void editableWhenTheUserOwnsTheObject() {
		final JsonArray results = json(navigate.editability(signedIn("alice"), body("{'ids':['ref-bike','ref-wheel']}")))
				.getJsonArray("results");
		assertEquals(true, results.getJsonObject(0).getBoolean("editable"));
		assertEquals(false, results.getJsonObject(1).getBoolean("editable"));
	}
}
