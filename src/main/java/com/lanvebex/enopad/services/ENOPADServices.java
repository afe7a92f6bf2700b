package com.lanvebex.enopad.services;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopad.util.FetchMyAppsURL;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.common.ENOPADException.ErrorType;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDefaultPolicy;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectProxy;

/**
 * The ENOPAD services on the product structure database: settings, navigation, search and
 * authoring. Each takes the context of the web service call and its JSON input, and answers JSON.
 * Bad input is an {@link ENOPADException} of type 400, an id that the database lacks one of type
 * 404.
 */
public class ENOPADServices {

	/**
	 * Attributes that modify leaves as they are.
	 */
	private static final Set<String> KEPT_ATTRIBUTES = Set.of("id", "type", "from", "to", "owner", "modified", "modifiedBy");

	/**
	 * The default settings of each application: app to {settings:{intent:{...}}, columns:[...]}.
	 */
	private static JsonObject _defaults;

	private final ENOPADTimer _timer = ENOPADTimer.getInstance();

	public ENOPADServices() {
		super();
	}

	/**
	 * Reads the settings of the signed-in user for an intent of an application: the stored ones,
	 * else the defaults.
	 * @param context context of the call
	 * @param input intent, app, commit (store the settings for the user) and reset (back to the defaults)
	 * @return {"value": settings of the intent}
	 * @throws Exception on an unknown app or intent
	 */
	public JsonObject readSettings(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final String app = string(input, "app");
		final String intent = string(input, "intent");
		JsonObject settings = userSettings(db, app);
		// With reset the stored settings are ignored, and with commit as well the defaults then
		// overwrite them.
		if (settings == null || input.getBoolean("reset", false)) {
			settings = defaults(app);
		}
		// The intent is looked up in the whole settings of the app. An unknown intent fails before
		// commit, so nothing is stored.
		final JsonValue value = settings.getJsonObject("settings").get(intent);
		if (value == null) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "Unknown intent: " + intent);
		}
		// Commit stores the settings of the whole app, every intent and the columns, under one id
		// per user and app.
		if (input.getBoolean("commit", false)) {
			db.setObject(Json.createObjectBuilder()
					.add("id", settingsId(db, app))
					.add("type", "Settings")
					.add("owner", db.getUser())
					.add("value", settings)
					.build());
		}
		return Json.createObjectBuilder().add("value", value).build();
	}

	/**
	 * Reads the column settings of the signed-in user for an application: the stored ones, else
	 * the defaults.
	 * @param context context of the call
	 * @param input app
	 * @return {"value": {"columns": [...]}}
	 * @throws Exception on an unknown app
	 */
	public JsonObject loadColumns(final ENOPADContext context, final JsonObject input) throws Exception {
		final String app = string(input, "app");
		// The defaults are read first, so an unknown app fails even when the user has stored
		// settings.
		final JsonObject defaults = defaults(app);
		final JsonObject settings = userSettings(database(context), app);
		return Json.createObjectBuilder()
				.add("value", Json.createObjectBuilder()
						.add("columns", (settings == null ? defaults : settings).getJsonArray("columns")))
				.build();
	}

	/**
	 * Expands the product structure from roots down to a level.
	 * @param context context of the call
	 * @param input roots (ids) and level (n &gt;= 1, or -1 for all levels)
	 * @return {"results": [{"path": [ids]}]}, see {@link #walk(matrix.db.Context, List, int)}
	 * @throws Exception of type 400 on bad input, of type 404 on an unknown root
	 */
	public JsonObject lightExpand(final ENOPADContext context, final JsonObject input) throws Exception {
		final int level = number(input, "level");
		// Level 0 is refused; -1 reaches every level in walk.
		if ((level < -1) || (level == 0)) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "'level' parameter should be strictly positive or equal to '-1'");
		}
		return results(walk(database(context), ids(input, "roots"), level));
	}

	/**
	 * @param context context of the call
	 * @param input ids
	 * @return {"results": [objects]}
	 * @throws Exception on an unknown id
	 */
	public JsonObject lightFetch(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (String id : ids(input, "ids")) {
			// The first unknown id fails the whole call, with no partial results.
			results.add(object(db, id, null));
		}
		return results(results);
	}

	/**
	 * @param context context of the call
	 * @param input ids
	 * @return {"results": [objects still held], "deleted": [ids no longer held]}
	 * @throws Exception on bad input
	 */
	public JsonObject lightRefresh(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final JsonArrayBuilder results = Json.createArrayBuilder();
		final JsonArrayBuilder deleted = Json.createArrayBuilder();
		for (String id : ids(input, "ids")) {
			// Unlike lightFetch, an unknown id is no error here; it is listed under "deleted".
			final JsonObject object = db.getObject(id);
			if (object != null) {
				results.add(object);
			} else {
				deleted.add(id);
			}
		}
		return Json.createObjectBuilder().add("results", results).add("deleted", deleted).build();
	}

	/**
	 * Searches the objects, Instances aside, whose name holds the query.
	 * @param context context of the call
	 * @param input query ("*" or empty: all), nresults, and optional order_field, order_by ("desc"
	 * for descending), authored (keep those owned or last modified by the signed-in user), start
	 * or page; locale, tenant_id and intent have nothing to act on here
	 * @return {"results": [objects], "total": number of objects found}
	 * @throws Exception on bad input
	 */
	public JsonObject fetch(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		// An empty query matches every name, since every string contains "". Objects without a
		// name are never found.
		final String query = string(input, "query").toLowerCase(Locale.ROOT);
		final int nresults = number(input, "nresults");
		final boolean authored = input.getBoolean("authored", false);
		final String user = db.getUser();
		final List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject object : db.getObjects()) {
			final String name = object.getString("name", null);
			if ((name != null) && !"Instance".equals(object.getString("type", null))
					&& ("*".equals(query) || name.toLowerCase(Locale.ROOT).contains(query))
					&& (!authored || user.equals(object.getString("owner", null))
							|| user.equals(object.getString("modifiedBy", null)))) {
				found.add(object);
			}
		}
		if (input.containsKey("order_field")) {
			final String field = string(input, "order_field");
			// Objects lacking the field, or holding a non-string value in it, sort as "", first
			// when ascending. The sort is stable, so ties keep database order.
			final Comparator<JsonObject> order = Comparator.comparing(object -> object.getString(field, ""));
			// Any order_by other than "desc" (case ignored) sorts ascending.
			found.sort("desc".equalsIgnoreCase(input.getString("order_by", "asc")) ? order.reversed() : order);
		}
		// start wins over page; pages count from 1, so page 3 with nresults 10 starts at 20.
		int start = 0;
		if (input.containsKey("start")) {
			start = number(input, "start");
		} else if (input.containsKey("page")) {
			start = (number(input, "page") - 1) * nresults;
		}
		// A negative start reads from 0, and a start past the end gives an empty page. nresults of
		// 0 or less gives no results. With 25 found, page 3 of 10 gives items 20 to 24, and total
		// stays 25.
		final int from = Math.min(Math.max(start, 0), found.size());
		return Json.createObjectBuilder()
				.add("results", Json.createArrayBuilder(found.subList(from, Math.min(from + Math.max(nresults, 0), found.size()))))
				.add("total", found.size())
				.build();
	}

	/**
	 * @param context context of the call
	 * @param input ids
	 * @return {"results": [{"id", "editable"}]}, editable when the signed-in user owns the object
	 * @throws Exception on an unknown id
	 */
	public JsonObject editability(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : ids(input, "ids")) {
			results.add(Json.createObjectBuilder()
					.add("id", id)
					.add("editable", db.getUser().equals(object(db, id, null).getString("owner", null))));
		}
		return Json.createObjectBuilder().add("results", results).build();
	}

	/**
	 * @param context context of the call
	 * @param input ids
	 * @return {"results": [{"id", "parents": [{"instance", "parent"}], "children": [{"instance", "child"}]}]},
	 * children in order
	 * @throws Exception on an unknown id
	 */
	public JsonObject navigate(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : ids(input, "ids")) {
			// This is called only to fail with 404 on an unknown id; its result is unused.
			object(db, id, null);
			final JsonArrayBuilder parents = Json.createArrayBuilder();
			for (JsonObject instance : instances(db, "to", id)) {
				parents.add(Json.createObjectBuilder().add("instance", instance.getString("id")).add("parent", instance.getString("from")));
			}
			final JsonArrayBuilder children = Json.createArrayBuilder();
			for (JsonObject instance : instances(db, "from", id)) {
				children.add(Json.createObjectBuilder().add("instance", instance.getString("id")).add("child", instance.getString("to")));
			}
			results.add(Json.createObjectBuilder().add("id", id).add("parents", parents).add("children", children));
		}
		return Json.createObjectBuilder().add("results", results).build();
	}

	/**
	 * Makes the URL of each file of Reps on the file server.
	 * @param context context of the call
	 * @param input ids of Reps
	 * @return {"results": [{"id", "format", "filename", "url"}]}, a file each
	 * @throws Exception on an unknown id or one not of a Rep
	 */
	public JsonObject getStreamURL(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final ArrayList<BusinessObjectProxy> proxies = new ArrayList<BusinessObjectProxy>();
		for (String id : ids(input, "ids")) {
			for (JsonValue file : object(db, id, "Rep").getJsonArray("files")) {
				proxies.add(new BusinessObjectProxy(id, file.asJsonObject().getString("format"),
						file.asJsonObject().getString("filename"), false, false));
			}
		}
		final String[] urls = FileURL.getFileURLs(db, FetchMyAppsURL.getMyAppsURL(db), proxies, new FileURLDefaultPolicy());
		final JsonArrayBuilder results = Json.createArrayBuilder();
		// URLs are matched to proxies by position: the i-th URL is taken as the file of the i-th
		// proxy.
		for (int i = 0; i < urls.length; i++) {
			results.add(Json.createObjectBuilder()
					.add("id", proxies.get(i).getBoid())
					.add("format", proxies.get(i).getFormat())
					.add("filename", proxies.get(i).getFileName())
					.add("url", urls[i]));
		}
		return Json.createObjectBuilder().add("results", results).build();
	}

	/**
	 * Links existing objects under a Reference, each by a new Instance after the last, timing each
	 * step under the context's service_id.
	 * @param context context of the call
	 * @param input parent (a Reference) and children (ids)
	 * @return {"results": [new Instances]}
	 * @throws Exception on an unknown id, or a Reference that would become its own ancestor
	 */
	public JsonObject insertExisting(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final String serviceid = (String) context.get("service_id");
		final String parent = object(db, string(input, "parent"), "Reference").getString("id");
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (String id : ids(input, "children")) {
			_timer.start(serviceid, "insertExisting " + id);
			final JsonObject child = object(db, id, null);
			// The check comes before the Instance is made. A failing child stops the loop, and
			// children already linked stay linked.
			checkNotAncestor(db, id, parent);
			// The next order is read again for each child, after the previous Instance is stored.
			// With a last order of 3, two children take 4 and 5.
			final int order = nextOrder(db, parent);
			results.add(db.setObject(Json.createObjectBuilder()
					.add("type", "Instance")
					.add("name", child.getString("name", id) + "." + order)
					.add("owner", db.getUser())
					.add("from", parent)
					.add("to", id)
					.add("order", order)
					.build()));
			// A step that throws never reaches its end, so flush leaves its section out.
			_timer.end(serviceid, "insertExisting " + id);
		}
		return results(results);
	}

	/**
	 * Moves Instances under another Reference, after its last.
	 * @param context context of the call
	 * @param input instances (ids) and parent (a Reference)
	 * @return {"results": [moved Instances]}
	 * @throws Exception on an unknown id, or a Reference that would become its own ancestor
	 */
	public JsonObject reParent(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final String parent = object(db, string(input, "parent"), "Reference").getString("id");
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (String id : ids(input, "instances")) {
			final JsonObject instance = object(db, id, "Instance");
			// The child of the Instance must not be the new parent or one of its ancestors.
			checkNotAncestor(db, instance.getString("to"), parent);
			// Every attribute is copied; only from and order change. Moving under the same parent
			// puts the Instance after the last, itself included.
			results.add(db.setObject(Json.createObjectBuilder(instance)
					.add("from", parent)
					.add("order", nextOrder(db, parent))
					.build()));
		}
		return results(results);
	}

	/**
	 * Removes Instances.
	 * @param context context of the call
	 * @param input instances (ids)
	 * @return {"results": [the removed Instances, as they were]}
	 * @throws Exception on an unknown id
	 */
	public JsonObject unparent(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (String id : ids(input, "instances")) {
			// The Instance is read before it is deleted, so the result holds it as it was. An
			// unknown id stops the loop, with earlier Instances already removed.
			results.add(object(db, id, "Instance"));
			db.deleteObject(id);
		}
		return results(results);
	}

	/**
	 * Points an Instance to another object, of the same type as its former child.
	 * @param context context of the call
	 * @param input instance and by (ids)
	 * @return {"results": [the Instance]}
	 * @throws Exception on an unknown id, another type, or a Reference that would become its own ancestor
	 */
	public JsonObject replace(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final JsonObject instance = object(db, string(input, "instance"), "Instance");
		// The type to match is read from the Instance's current child, so by must be of that type.
		final String by = object(db, string(input, "by"), object(db, instance.getString("to"), null).getString("type"))
				.getString("id");
		// The new child must not be the Instance's parent or one of its ancestors.
		checkNotAncestor(db, by, instance.getString("from"));
		return results(List.of(db.setObject(Json.createObjectBuilder(instance).add("to", by).build())));
	}

	/**
	 * Orders the child Instances of a Reference as listed.
	 * @param context context of the call
	 * @param input parent (a Reference) and instances (ids of all its child Instances)
	 * @return {"results": [the Instances, in order]}
	 * @throws Exception when the list does not hold exactly the child Instances
	 */
	public JsonObject reorder(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final String parent = object(db, string(input, "parent"), "Reference").getString("id");
		final List<String> order = ids(input, "instances");
		final Set<String> children = new HashSet<String>();
		for (JsonObject instance : instances(db, "from", parent)) {
			children.add(instance.getString("id"));
		}
		// The size check catches duplicates that the set comparison hides: with children {a, b},
		// the list [a, b, b] gives an equal set but size 3 against 2.
		if ((order.size() != children.size()) || !children.equals(new HashSet<String>(order))) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "'instances' parameter should list each child instance of " + parent + " once");
		}
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (int i = 0; i < order.size(); i++) {
			// Orders are renumbered 1 to n in list order, which closes any gaps.
			results.add(db.setObject(Json.createObjectBuilder(db.getObject(order.get(i))).add("order", i + 1).build()));
		}
		return results(results);
	}

	/**
	 * Sets attributes of objects; id, type, from, to, owner, modified and modifiedBy stay.
	 * @param context context of the call
	 * @param input objects: [{id, attributes}]
	 * @return {"results": [the objects]}
	 * @throws Exception on an unknown id
	 */
	public JsonObject modify(final ENOPADContext context, final JsonObject input) throws Exception {
		final matrix.db.Context db = database(context);
		final List<JsonObject> results = new ArrayList<JsonObject>();
		for (JsonValue change : param(input, "objects", ValueType.ARRAY).asJsonArray()) {
			final JsonObjectBuilder object = Json.createObjectBuilder(object(db, string(change.asJsonObject(), "id"), null));
			for (Map.Entry<String, JsonValue> attribute : param(change.asJsonObject(), "attributes", ValueType.OBJECT)
					.asJsonObject().entrySet()) {
				// Kept attributes are silently dropped. Other keys are added or replaced, so
				// attributes are overwritten but never removed.
				if (!KEPT_ATTRIBUTES.contains(attribute.getKey())) {
					object.add(attribute.getKey(), attribute.getValue());
				}
			}
			results.add(db.setObject(object.build()));
		}
		return results(results);
	}

	/**
	 * Runs operations in order, each timed under the context's service_id; the first failure ends
	 * the call.
	 * @param context context of the call
	 * @param input operations: [{operation: insertexisting, reparent, unparent, replace, reorder or modify, ...its keys}]
	 * @return {"results": [the objects of every operation]}
	 * @throws Exception on the first failure
	 */
	public JsonObject composite(final ENOPADContext context, final JsonObject input) throws Exception {
		final String serviceid = (String) context.get("service_id");
		final List<JsonObject> results = new ArrayList<JsonObject>();
		final JsonArray operations = param(input, "operations", ValueType.ARRAY).asJsonArray();
		// All operations share the context and its session. Changes of earlier operations stay
		// when a later one fails. The index in each label keeps it unique when an operation
		// repeats.
		for (int i = 0; i < operations.size(); i++) {
			final JsonObject operation = operations.getJsonObject(i);
			final String name = string(operation, "operation");
			_timer.start(serviceid, "composite " + i + " " + name);
			final JsonObject result = switch (name) {
				case "insertexisting" -> insertExisting(context, operation);
				case "reparent" -> reParent(context, operation);
				case "unparent" -> unparent(context, operation);
				case "replace" -> replace(context, operation);
				case "reorder" -> reorder(context, operation);
				case "modify" -> modify(context, operation);
				default -> throw new ENOPADException(ErrorType.BAD_REQUEST, "Unknown operation: " + name);
			};
			_timer.end(serviceid, "composite " + i + " " + name);
			// The results of each operation are appended in turn.
			results.addAll(result.getJsonArray("results").getValuesAs(JsonObject.class));
		}
		return results(results);
	}

	/**
	 * @return the database session of the context
	 */
	private static matrix.db.Context database(final ENOPADContext context) {
		// The first call opens the session through ENOPADContext.get; a failed open is an
		// UncheckedIOException.
		return (matrix.db.Context) context.get(ENOPADContext.MATRIX_CONTEXT);
	}

	/**
	 * @return the value of a key of the input
	 * @throws ENOPADException of type 400 when the input or the key is missing, or the value is not of the type
	 */
	private static JsonValue param(final JsonObject input, final String key, final ValueType type)
			throws ENOPADException {
		// A null input counts as a missing key, giving 400.
		final JsonValue value = (input == null) ? null : input.get(key);
		if (value == null || value.getValueType() != type) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "'" + key + "' parameter missing or not of type " + type);
		}
		return value;
	}

	private static String string(final JsonObject input, final String key) throws ENOPADException {
		return ((JsonString) param(input, key, ValueType.STRING)).getString();
	}

	private static int number(final JsonObject input, final String key) throws ENOPADException {
		// intValue drops the fraction, so 2.9 reads as 2.
		return ((JsonNumber) param(input, key, ValueType.NUMBER)).intValue();
	}

	/**
	 * @return the ids listed under a key of the input
	 * @throws ENOPADException of type 400 when they are missing or not strings
	 */
	private static List<String> ids(final JsonObject input, final String key) throws ENOPADException {
		final List<String> ids = new ArrayList<String>();
		// An empty array gives an empty list, so the service changes nothing and answers no
		// results.
		for (JsonValue id : param(input, key, ValueType.ARRAY).asJsonArray()) {
			if (id.getValueType() != ValueType.STRING) {
				throw new ENOPADException(ErrorType.BAD_REQUEST, "'" + key + "' parameter should list ids");
			}
			ids.add(((JsonString) id).getString());
		}
		return ids;
	}

	/**
	 * @param type the type that the object must have, or null for any
	 * @return the object of the id
	 * @throws ENOPADException of type 404 when the database lacks it, of type 400 when it is of another type
	 */
	private static JsonObject object(final matrix.db.Context db, final String id, final String type) throws Exception {
		final JsonObject object = db.getObject(id);
		if (object == null) {
			throw new ENOPADException(ErrorType.NOT_FOUND, "Unknown id: " + id);
		}
		// An object without a type fails any typed check.
		if ((type != null) && !type.equals(object.getString("type", null))) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, id + " is not a " + type);
		}
		return object;
	}

	/**
	 * @param end "from" for the child instances of the object, "to" for its parent instances
	 * @return the instances, in order
	 */
	private static List<JsonObject> instances(final matrix.db.Context db, final String end, final String id) throws Exception {
		final List<JsonObject> instances = new ArrayList<JsonObject>();
		for (JsonObject object : db.getObjects()) {
			// Every call scans all the objects of the database.
			if ("Instance".equals(object.getString("type", null)) && id.equals(object.getString(end, null))) {
				instances.add(object);
			}
		}
		// A missing order counts as 0 and sorts first; the sort is stable, so ties keep database
		// order.
		instances.sort(Comparator.comparingInt(instance -> instance.getInt("order", 0)));
		return instances;
	}

	private static JsonObject results(final List<JsonObject> results) {
		return Json.createObjectBuilder().add("results", Json.createArrayBuilder(results)).build();
	}

	/**
	 * @return the order after the last child Instance of the parent
	 */
	private static int nextOrder(final matrix.db.Context db, final String parent) throws Exception {
		final List<JsonObject> children = instances(db, "from", parent);
		// Children with orders 1, 2 and 5 give 6; no children gives 1.
		return children.isEmpty() ? 1 : children.get(children.size() - 1).getInt("order", 0) + 1;
	}

	/**
	 * Refuses to link a child under a parent when the child is the parent or one of its ancestors.
	 * @throws ENOPADException of type 400 when it is
	 */
	private static void checkNotAncestor(final matrix.db.Context db, final String child, final String parent) throws Exception {
		if (child.equals(parent)) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, child + " would become its own ancestor");
		}
		// The check climbs through every parent Instance, up to the objects that have none.
		for (JsonObject instance : instances(db, "to", parent)) {
			checkNotAncestor(db, child, instance.getString("from"));
		}
	}

	/**
	 * Walks the product structure from each root down to a level (-1: all levels).
	 * @param db database session
	 * @param roots ids of the roots
	 * @param level number of levels below the roots
	 * @return every node reached, as {"path": [ids]}: its root first, then each Instance and its child in turn
	 * @throws Exception of type 404 on an unknown root
	 */
	public static List<JsonObject> walk(final matrix.db.Context db, final List<String> roots, final int level) throws Exception {
		final List<JsonObject> paths = new ArrayList<JsonObject>();
		for (String root : roots) {
			// An unknown root fails the whole walk, and the paths of earlier roots are lost with
			// it.
			object(db, root, null);
			walk(db, List.of(root), level, paths);
		}
		return paths;
	}

	private static void walk(final matrix.db.Context db, final List<String> path, final int level,
			final List<JsonObject> paths) throws Exception {
		// Each node is added before its children: depth first, in child order.
		paths.add(Json.createObjectBuilder().add("path", Json.createArrayBuilder(path)).build());
		// The level counts down: -1 goes to -2, -3 and so on, never 0, so every level is reached.
		// Level 1 gives the root and its children, with paths like [root, instance, child].
		if (level != 0) {
			for (JsonObject instance : instances(db, "from", path.get(path.size() - 1))) {
				final List<String> child = new ArrayList<String>(path);
				child.add(instance.getString("id"));
				child.add(instance.getString("to"));
				walk(db, child, level - 1, paths);
			}
		}
	}

	private static String settingsId(final matrix.db.Context db, final String app) throws Exception {
		// User "u1" and app "pad" give "settings.u1.pad".
		return "settings." + db.getUser() + "." + app;
	}

	/**
	 * @return the settings that the user stored for the app, or null
	 */
	private static JsonObject userSettings(final matrix.db.Context db, final String app) throws Exception {
		final JsonObject stored = db.getObject(settingsId(db, app));
		// The settings sit under "value", as readSettings stores them on commit.
		return (stored == null) ? null : stored.getJsonObject("value");
	}

	/**
	 * @return the default settings of the app
	 * @throws ENOPADException of type 400 on an unknown app
	 */
	private static synchronized JsonObject defaults(final String app) throws ENOPADException {
		// The method is synchronized, so concurrent first calls read the file once; it is then
		// kept for the life of the class. settings.json resolves next to this class's package.
		if (_defaults == null) {
			try (JsonReader reader = Json.createReader(ENOPADServices.class.getResourceAsStream("settings.json"))) {
				_defaults = reader.readObject();
			}
		}
		final JsonObject defaults = _defaults.getJsonObject(app);
		if (defaults == null) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "Unknown app: " + app);
		}
		return defaults;
	}
}
