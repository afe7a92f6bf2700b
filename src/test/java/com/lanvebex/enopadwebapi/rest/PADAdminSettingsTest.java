/*
 * Checks the settings resource on one shared PADAdminSettings instance: reading a settings
 * section, loading the column layout, falling back to defaults, resetting stored values, answering
 * 500 on bad arguments, and ending every database session a call opens. Each request is a mocked
 * request from Requests.signedIn, and each answer's entity is parsed as JSON. matrix.db.Context
 * keeps objects in a static map for the life of the JVM, so a reset made for alice stays for later
 * tests in the same JVM.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

class PADAdminSettingsTest {

	private final PADAdminSettings settings = new PADAdminSettings();

	@Test
	void userWithoutStoredSettingsGetsTheDefaults() {
		// bob has no stored settings, so the expected values are the defaults: 20 results per page
		// and three columns.
		assertEquals(20, json(settings.read(signedIn("bob"), "search", "ENOPAD", null)).getInt("nresults"));
		assertEquals(3, json(settings.loadSettings(signedIn("bob"), "ENOPAD")).getJsonArray("columns").size());
	}

	@Test
	void storedSettingsUntilResetBringsBackTheDefaults() {
		// alice starts with a stored layout of two columns, so the defaults of three can only come
		// back through the reset below.
		assertEquals(2, json(settings.loadSettings(signedIn("alice"), "ENOPAD")).getJsonArray("columns").size());
		// The last argument of read acts as a reset flag: "false" keeps alice's stored descending
		// order, while "TRUE" stores the defaults, whose order is ascending, so the flag is read
		// without regard to case.
		assertEquals("desc", json(settings.read(signedIn("alice"), "search", "ENOPAD", "false")).getString("order_by"));
		assertEquals("asc", json(settings.read(signedIn("alice"), "search", "ENOPAD", "TRUE")).getString("order_by"));
		// The defaults are stored for alice now.
		assertEquals(true, json(settings.read(signedIn("alice"), "navigation", "ENOPAD", null)).getBoolean("showReps"));
		// After the reset, loadSettings returns the default three columns instead of alice's
		// stored two.
		assertEquals(3, json(settings.loadSettings(signedIn("alice"), "ENOPAD")).getJsonArray("columns").size());
	}

	@Test
	void badRequestsEndInServerErrors() {
		// A null or unknown product name, an unknown section and a missing user all answer 500,
		// not a client error.
		assertEquals(500, settings.read(signedIn("alice"), "search", null, null).getStatus());
		assertEquals(500, settings.read(signedIn("alice"), "search", "OTHER", null).getStatus());
		assertEquals(500, settings.read(signedIn("alice"), "unknown", "ENOPAD", null).getStatus());
		assertEquals(500, settings.loadSettings(signedIn("alice"), "OTHER").getStatus());
		// signedIn(null) makes getRemoteUser return null; Context's constructor looks up
		// String.valueOf(null), which is "null", and throws "Unknown person: null" unless the
		// database lists that person.
		assertEquals(500, settings.loadSettings(signedIn(null), "ENOPAD").getStatus());
	}

	@Test
	void eachCallEndsItsDatabaseSession() throws Exception {
		// mockConstruction turns every matrix.db.Context built inside the block into a mock, so
		// two calls yielding two sessions means each call opens exactly one, and each must have
		// shutdown called on it.
		try (MockedConstruction<matrix.db.Context> sessions = mockConstruction(matrix.db.Context.class)) {
			settings.read(signedIn("bob"), "search", "ENOPAD", null);
			settings.loadSettings(signedIn("bob"), "ENOPAD");
			assertEquals(2, sessions.constructed().size());
			for (matrix.db.Context session : sessions.constructed()) {
				verify(session).shutdown();
			}
		}
	}
}
