/*
 * Checks PADNavigate: parent and child listings from navigate, editability by owner, search with
 * sorting and paging through fetch_post and through fetch with header fallbacks, stream URLs, the
 * error body when the underlying service throws, and the answers of the deprecated operations.
 * Requests are mocked by Requests.signedIn, and answers are read as JSON.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.lanvebex.enopad.services.ENOPADServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

class PADNavigateTest {

	private final PADNavigate navigate = new PADNavigate();

	@Test
	void navigateGivesParentsAndOrderedChildren() {
		// ref-wheel has two parent entries, the second from ref-bike, and its child entry names
		// rep-wheel. ref-bike's children come in stored order, with inst-frame first and
		// inst-wheel-2 third.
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
		// alice owns ref-bike but not ref-wheel, so only the first is editable.
		final JsonArray results = json(navigate.editability(signedIn("alice"), body("{'ids':['ref-bike','ref-wheel']}")))
				.getJsonArray("results");
		assertEquals(true, results.getJsonObject(0).getBoolean("editable"));
		assertEquals(false, results.getJsonObject(1).getBoolean("editable"));
	}

	/**
	 * Joins each result's name with ";" and appends the total, so "Frame;Frame Shape;7" means two
	 * names on this page out of seven matches.
	 */
	private static String names(final Response response) {
		final StringBuilder names = new StringBuilder();
		for (JsonObject object : json(response).getJsonArray("results").getValuesAs(JsonObject.class)) {
			names.append(object.getString("name")).append(';');
		}
		return names.append(json(response).getInt("total")).toString();
	}

	@Test
	void fetchSearchesSortsAndPages() {
		// "SHAPE" matches the three shape names without regard to case, sorted descending.
		assertEquals("Wheel Shape;Spare Shape;Frame Shape;3", names(navigate.fetch_post(signedIn("bob"),
				body("{'intent':'stream_2D','query':'SHAPE','order_field':'name','order_by':'desc','nresults':10}"))));
		// "*" matches all seven. With two per page in ascending order, page 2 holds the third and
		// fourth names.
		assertEquals("Frame;Frame Shape;7", names(navigate.fetch_post(signedIn("bob"),
				body("{'intent':'stream_2D','query':'*','order_field':'name','order_by':'asc','nresults':2,'page':2}"))));
		// An empty query also matches all seven. start 5 skips the first five ascending names,
		// leaving Wheel and Wheel Shape.
		assertEquals("Wheel;Wheel Shape;7", names(navigate.fetch_post(signedIn("bob"),
				body("{'intent':'stream_2D','query':'','order_field':'name','nresults':5,'start':5,'page':1}"))));
		// authored limits the matches to alice's three objects.
		assertEquals("Bike;Frame;Frame Shape;3", names(navigate.fetch_post(signedIn("alice"),
				body("{'intent':'stream_2D','query':'*','order_field':'name','nresults':10,'authored':true}"))));
	}

	@Test
	void fetchByGetTakesTheHeadersWhereTheQueryLacksParameters() {
		// Arguments left null fall back to the headers. Authored limits the matches to bob's two
		// shapes, sorted descending; start 1 skips the first, and nresults 1 leaves Spare Shape.
		final HttpServletRequest request = signedIn("bob");
		when(request.getHeader("Accept-Language")).thenReturn("en");
		when(request.getHeader("order_by")).thenReturn("desc");
		when(request.getHeader("order_field")).thenReturn("name");
		when(request.getHeader("nresults")).thenReturn("1");
		when(request.getHeader("tenant_id")).thenReturn("tenant");
		when(request.getHeader("authored")).thenReturn("true");
		when(request.getHeader("start")).thenReturn("1");
		assertEquals("Spare Shape;2", names(navigate.fetch(request, "shape", "stream_2D", null, null, null, null, null)));
		// Given arguments win over headers: ascending, five per page, authored off. start still
		// comes from the header as 1, so Frame Shape is skipped out of the three.
		assertEquals("Spare Shape;Wheel Shape;3", names(navigate.fetch(request, "shape", "stream_2D", "asc", null, 5, null, false)));
		// Neither the query nor the headers give locale, order_by, order_field or tenant_id.
		assertEquals("Frame Shape;Wheel Shape;3", names(navigate.fetch(signedIn("bob"), "shape", "stream_2D", null, null, 2, null, null)));
	}

	@Test
	void getStreamURLGivesAUrlAFile() {
		// Each file of each object is one entry, in object order: entry 1 is rep-frame's thumbnail
		// URL, and entry 2 is rep-wheel's wheel.stp.
		final JsonArray results = json(navigate.getStreamURL(signedIn("bob"), body("{'ids':['rep-frame','rep-wheel']}")))
				.getJsonArray("results");
		assertEquals(3, results.size());
		assertEquals("http://localhost:8080/enopad/fcs/rep-frame/thumbnail/frame.png", results.getJsonObject(1).getString("url"));
		assertEquals("wheel.stp", results.getJsonObject(2).getString("filename"));
	}

	@Test
	void errorWithoutMessageStillGetsTheErrorBody() {
		// Every ENOPADServices built inside the block is a mock whose navigate throws an exception
		// without a message. The answer must still be 500 with an empty results array.
		try (MockedConstruction<ENOPADServices> services = mockConstruction(ENOPADServices.class,
				(service, construction) -> when(service.navigate(any(), any())).thenThrow(new IllegalStateException()))) {
			final Response response = navigate.navigate(signedIn("bob"), body("{'ids':['ref-bike']}"));
			assertEquals(500, response.getStatus());
			assertEquals(0, json(response).getJsonArray("results").size());
		}
	}

	@Test
	void deprecatedServicesAnswerAnError() {
		// expand, refresh and a fetch_post whose intent is not stream_2D each answer this fixed
		// text under "error". A GET fetch with no intent answers 500.
		final String error = "Web service WebCore depreacated, please replace navigate by lwc in your WS URL";
		assertEquals(error, json(navigate.expand(signedIn("bob"), body("{}"))).getString("error"));
		assertEquals(error, json(navigate.refresh(signedIn("bob"), body("{}"))).getString("error"));
		assertEquals(error, json(navigate.fetch_post(signedIn("bob"), body("{'intent':'other','query':'*'}"))).getString("error"));
		assertEquals(500, navigate.fetch(signedIn("bob"), "*", null, null, null, 1, null, null).getStatus());
	}
}
