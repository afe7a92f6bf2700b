package com.lanvebex.enopaditf.factories;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.services.ENOPADServices;
import com.lanvebex.enopaditf.services.ENOPADSourceService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the sources of a context and makes the services that run on them.
 */
public final class ENOPADFactory {

	/**
	 * Prefix of the context keys of the located sources, followed by the name of the source.
	 */
	public static final String SOURCE = "com.lanvebex.enopaditf.factories.ENOPADFactory.Source.";

	private ENOPADFactory() {
	}

	/**
	 * Puts on the context the sources that it reaches: "3DSPACE", the database session of the
	 * context.
	 * @param context context of the call
	 */
	public static void CreateSourceLocator(final ENOPADContext context) {
		// The get opens the session when it is not yet open, so locating the source opens it; a
		// failed open is an UncheckedIOException.
		context.put(SOURCE + "3DSPACE", context.get(ENOPADContext.MATRIX_CONTEXT));
	}

	/**
	 * Makes a service on a source. One service: "3DSPACE.DB_EXPAND", the expand of the product
	 * structure from {"roots": [{"id"}], "level": "n", "params": {"properties": [...]}}, giving
	 * each path with its "physicalid" and, when "pad:iterations" is asked, a Rep's "lastIteration".
	 * @param name "SOURCE.SERVICE"
	 * @return the service, failing when the context locates no such source
	 * @throws IllegalArgumentException on an unknown service
	 */
	public static ENOPADSourceService CreateServiceOnSourceAbstractor(final String name) {
		// The name is checked when the service is made, not on each run.
		if (!"3DSPACE.DB_EXPAND".equals(name)) {
			throw new IllegalArgumentException("Unknown service: " + name);
		}
		return (context, request) -> {
			final matrix.db.Context db = (matrix.db.Context) context.get(SOURCE + "3DSPACE");
			// The source is looked up on each run, so CreateSourceLocator must run on the context
			// first.
			if (db == null) {
				throw new IllegalStateException("No 3DSPACE source located on the context");
			}
			final List<String> roots = new ArrayList<String>();
			for (JsonValue root : request.getJsonArray("roots")) {
				roots.add(root.asJsonObject().getString("id"));
			}
			// Properties are compared as JSON values, so only the exact string "pad:iterations"
			// counts.
			final boolean iterations = request.getJsonObject("params").getJsonArray("properties")
					.contains(Json.createValue("pad:iterations"));
			final JsonArrayBuilder results = Json.createArrayBuilder();
			// The level comes as a string: "2" gives two levels, "-1" every level. 0 is not
			// refused here and gives the roots alone; a non-number throws NumberFormatException.
			for (JsonObject path : ENOPADServices.walk(db, roots, Integer.parseInt(request.getString("level")))) {
				final JsonArray ids = path.getJsonArray("path");
				// The last id of a path is its node: the root, or the child of its last Instance.
				final JsonObject node = db.getObject(ids.getString(ids.size() - 1));
				final JsonArrayBuilder attributes = Json.createArrayBuilder()
						.add(attribute("physicalid", node.getString("id")));
				final JsonArray nodeIterations = node.getJsonArray("iterations");
				// lastIteration is the last entry of "iterations", and only Reps with a non-empty
				// array get it.
				if (iterations && "Rep".equals(node.getString("type")) && (nodeIterations != null) && !nodeIterations.isEmpty()) {
					attributes.add(attribute("lastIteration", nodeIterations.getString(nodeIterations.size() - 1)));
				}
				// Each result keeps its "path" and adds "attributes".
				results.add(Json.createObjectBuilder(path).add("attributes", attributes));
			}
			return Json.createObjectBuilder().add("results", results).build();
		};
	}

	private static JsonObject attribute(final String name, final String value) {
		return Json.createObjectBuilder().add("name", name).add("value", value).build();
	}
}
