package com.lanvebex.enopad.services;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.common.ENOPADException.ErrorType;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

/**
 * The ENOPAD services on the product structure database: settings, navigation, search and
 * authoring. Each takes the context of the web service call and its JSON input, and answers JSON.
 * Bad input is an {@link ENOPADException} of type 400, an id that the database lacks one of type
 * 404.
 */
public class ENOPADServices {

	/**
	 * The default settings of each application: app to {settings:{intent:{...}}, columns:[...]}.
	 */
	private static JsonObject _defaults;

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
		if (settings == null || input.getBoolean("reset", false)) {
			settings = defaults(app);
		}
		final JsonValue value = settings.getJsonObject("settings").get(intent);
		if (value == null) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "Unknown intent: " + intent);
		}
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
		final JsonObject defaults = defaults(app);
		final JsonObject settings = userSettings(database(context), app);
		return Json.createObjectBuilder()
				.add("value", Json.createObjectBuilder()
						.add("columns", (settings == null ? defaults : settings).getJsonArray("columns")))
				.build();
	}

	public JsonObject lightExpand(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("lightExpand");
	}

	public JsonObject lightFetch(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("lightFetch");
	}

	public JsonObject lightRefresh(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("lightRefresh");
	}

	public JsonObject fetch(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("fetch");
	}

	public JsonObject editability(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("editability");
	}

	public JsonObject navigate(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("navigate");
	}

	public JsonObject getStreamURL(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("getStreamURL");
	}

	public JsonObject insertExisting(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("insertExisting");
	}

	public JsonObject reParent(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("reParent");
	}

	public JsonObject unparent(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("unparent");
	}

	public JsonObject replace(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("replace");
	}

	public JsonObject reorder(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("reorder");
	}

	public JsonObject modify(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("modify");
	}

	public JsonObject composite(final ENOPADContext context, final JsonObject input) throws Exception {
		throw new UnsupportedOperationException("composite");
	}

	/**
	 * @return the database session of the context
	 */
	private static matrix.db.Context database(final ENOPADContext context) {
		return (matrix.db.Context) context.get(ENOPADContext.MATRIX_CONTEXT);
	}

	/**
	 * @return the value of a key of the input
	 * @throws ENOPADException of type 400 when the input or the key is missing, or the value is not of the type
	 */
	private static JsonValue param(final JsonObject input, final String key, final ValueType type)
			throws ENOPADException {
		final JsonValue value = (input == null) ? null : input.get(key);
		if (value == null || value.getValueType() != type) {
			throw new ENOPADException(ErrorType.BAD_REQUEST, "'" + key + "' parameter missing or not of type " + type);
		}
		return value;
	}

	private static String string(final JsonObject input, final String key) throws ENOPADException {
		return ((JsonString) param(input, key, ValueType.STRING)).getString();
	}

	private static String settingsId(final matrix.db.Context db, final String app) throws Exception {
		return "settings." + db.getUser() + "." + app;
	}

	/**
	 * @return the settings that the user stored for the app, or null
	 */
	private static JsonObject userSettings(final matrix.db.Context db, final String app) throws Exception {
		final JsonObject stored = db.getObject(settingsId(db, app));
		return (stored == null) ? null : stored.getJsonObject("value");
	}

	/**
	 * @return the default settings of the app
	 * @throws ENOPADException of type 400 on an unknown app
	 */
	private static synchronized JsonObject defaults(final String app) throws ENOPADException {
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
