/*
 * Drives the authoring resource through its edits (linking existing objects under a parent,
 * moving, removing, replacing and reordering instances, modifying attributes, and running several
 * edits in one composite call), then reads the structure back through PADNavigate and PADLWC to
 * check the effect. All calls are made as alice. Edits go into the static object map of
 * matrix.db.Context and outlive each test, so each test works on a separate part of the tree.
 */
package com.lanvebex.enopadwebapi.rest;

import static com.lanvebex.enopadwebapi.rest.Requests.body;
import static com.lanvebex.enopadwebapi.rest.Requests.json;
import static com.lanvebex.enopadwebapi.rest.Requests.signedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

/**
 * Each test changes its own part of the structure, so that they hold in any order.
 */
class PADAuthoringTest {

	private final PADAuthoring authoring = new PADAuthoring();

	/**
	 * Adapts any resource method taking a request and a body as a method reference; the body has
	 * single quotes turned into double quotes.
	 */
	private static Response call(final BiFunction<HttpServletRequest, InputStream, Response> service, final String json) {
		return service.apply(signedIn("alice"), body(json));
	}

	/** @return the child instances of a Reference, as navigate gives them */
	private static String children(final String id) {
		// Asks navigate about one id and joins the instance ids of its children with ";" after
		// each one. An empty string therefore means no children, and endsWith checks the last
		// positions.
		final StringBuilder children = new StringBuilder();
		for (JsonObject child : json(call(new PADNavigate()::navigate, "{'ids':['" + id + "']}")).getJsonArray("results")
				.getJsonObject(0).getJsonArray("children").getValuesAs(JsonObject.class)) {
			children.append(child.getString("instance")).append(';');
		}
		return children.toString();
	}

	@Test
	void insertExistingLinksEachChildAfterTheLast() {
		// Linking rep-spare and ref-frame under ref-bell creates two instances, returned in order.
		// The second is named "Frame." plus the first one's order plus one, so an order of 4 gives
		// "Frame.5".
		final JsonArray created = json(call(authoring::insertExisting, "{'parent':'ref-bell','children':['rep-spare','ref-frame']}"))
				.getJsonArray("results");
		assertEquals("Frame." + (created.getJsonObject(0).getInt("order") + 1), created.getJsonObject(1).getString("name"));
		// The two new instances must be the last two children of ref-bell, in the order they were
		// given.
		assertEquals(true, children("ref-bell").endsWith(
				created.getJsonObject(0).getString("id") + ";" + created.getJsonObject(1).getString("id") + ";"));
		// At level 1 the last path from ref-bell is expected to be root, new instance, ref-frame,
		// so index 2 is the linked child.
		final JsonArray paths = json(call(new PADLWC()::expand, "{'roots':['ref-bell'],'level':1}")).getJsonArray("results");
		assertEquals("ref-frame", paths.getJsonObject(paths.size() - 1).getJsonArray("path").getString(2));
	}

	@Test
	void reParentMovesTheInstanceAfterTheLast() {
		// The result's "from" field is expected to name ref-bell, the new parent. Afterwards
		// ref-frame has no children left, and the moved instance is ref-bell's last child.
		assertEquals("ref-bell", json(call(authoring::reParent, "{'instances':['inst-frame-shape'],'parent':'ref-bell'}"))
				.getJsonArray("results").getJsonObject(0).getString("from"));
		assertEquals("", children("ref-frame"));
		assertEquals(true, children("ref-bell").endsWith("inst-frame-shape;"));
	}

	@Test
	void unparentRemovesTheInstances() {
		// inst-wheel-shape links ref-wheel to rep-wheel, so the result's "to" names rep-wheel and
		// ref-wheel is left without children.
		assertEquals("rep-wheel", json(call(authoring::unparent, "{'instances':['inst-wheel-shape']}"))
				.getJsonArray("results").getJsonObject(0).getString("to"));
		assertEquals("", children("ref-wheel"));
	}

	@Test
	void replaceTakesAnObjectOfTheSameType() {
		// Replacing the object under inst-frame-shape by rep-spare succeeds. rep-frame is not of
		// the type of the object that inst-frame links, so that replacement answers 500.
		assertEquals("rep-spare", json(call(authoring::replace, "{'instance':'inst-frame-shape','by':'rep-spare'}"))
				.getJsonArray("results").getJsonObject(0).getString("to"));
		assertEquals(500, call(authoring::replace, "{'instance':'inst-frame','by':'rep-frame'}").getStatus());
	}

	@Test
	void reorderTakesExactlyTheChildInstances() {
		// The new order persists in the shared store. A list that leaves out a child, or names one
		// twice, answers 500 even when it has as many entries as there are children.
		call(authoring::reorder, "{'parent':'ref-bike','instances':['inst-wheel-2','inst-frame','inst-wheel-1']}");
		assertEquals("inst-wheel-2;inst-frame;inst-wheel-1;", children("ref-bike"));
		assertEquals(500, call(authoring::reorder, "{'parent':'ref-bike','instances':['inst-frame','inst-wheel-1']}").getStatus());
		assertEquals(500, call(authoring::reorder,
				"{'parent':'ref-bike','instances':['inst-frame','inst-wheel-1','inst-wheel-1']}").getStatus());
	}

	@Test
	void modifySetsAttributesButKeepsTheIdentity() {
		// name and description change, but owner stays alice even though bob is asked for, and
		// modifiedBy is alice, as Context.setObject stamps the session's user.
		final JsonObject bike = json(call(authoring::modify,
				"{'objects':[{'id':'ref-bike','attributes':{'name':'Race Bike','owner':'bob','description':'fast'}}]}"))
				.getJsonArray("results").getJsonObject(0);
		assertEquals("Race Bike/alice/fast/alice", bike.getString("name") + "/" + bike.getString("owner") + "/"
				+ bike.getString("description") + "/" + bike.getString("modifiedBy"));
	}

	@Test
	void compositeRunsInOrderUntilTheFirstFailure() {
		// Two operations give two results, one for each.
		assertEquals(2, json(call(authoring::composite, "{'operations':[{'operation':'insertexisting','parent':'ref-bell',"
				+ "'children':['rep-frame']},{'operation':'modify','objects':[{'id':'rep-frame','attributes':{'step':1}}]}]}"))
				.getJsonArray("results").size());
		// The unparent of an unknown instance stops the run, so step 3 never happens. The fetch
		// below still reads step 2, so the operations done before the failure are kept, not
		// undone.
		assertEquals(500, call(authoring::composite, "{'operations':[{'operation':'modify','objects':[{'id':'rep-frame',"
				+ "'attributes':{'step':2}}]},{'operation':'unparent','instances':['unknown']},"
				+ "{'operation':'modify','objects':[{'id':'rep-frame','attributes':{'step':3}}]}]}").getStatus());
		assertEquals(2, json(call(new PADLWC()::fetch_post, "{'ids':['rep-frame']}")).getJsonArray("results")
				.getJsonObject(0).getInt("step"));
	}

	@Test
	void noReferenceBecomesItsOwnAncestor() {
		// ref-frame sits under ref-bike through inst-frame, so linking ref-bike under ref-frame,
		// or ref-frame under itself, would make a Reference its own ancestor, and each answers
		// 500.
		assertEquals(500, call(authoring::insertExisting, "{'parent':'ref-frame','children':['ref-bike']}").getStatus());
		assertEquals(500, call(authoring::insertExisting, "{'parent':'ref-frame','children':['ref-frame']}").getStatus());
		// Moving inst-frame, which links ref-frame, under ref-frame would put ref-frame under
		// itself; an unknown instance also answers 500.
		assertEquals(500, call(authoring::reParent, "{'instances':['inst-frame'],'parent':'ref-frame'}").getStatus());
		assertEquals(500, call(authoring::reParent, "{'instances':['unknown'],'parent':'ref-bell'}").getStatus());
	}
}
