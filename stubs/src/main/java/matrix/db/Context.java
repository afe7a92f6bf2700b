/*
 * Stand-in for the product database host, which can't be had here (see README): a user's session
 * on an in-memory database, kept for the life of the JVM and loaded once from the JSON file named
 * by the system property "matrix.db.file" (default stubs/pad-db.json).
 */
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * A session of one person on the database.
 */
public class Context {

	/** The database file: persons, settings and objects. */
	private static JsonObject _file;
	/** The objects by id, guarded by itself. */
	private static final Map<String, JsonObject> _objects = new LinkedHashMap<String, JsonObject>();

	private final String _user;
	private boolean _open = true;

	/**
	 * Opens a session.
	 * @param user a person that the database lists
	 * @throws MatrixException when the database does not list the person
	 */
	public Context(String user) throws MatrixException {
		if (!database().getJsonArray("persons").contains(Json.createValue(String.valueOf(user)))) {
			throw new MatrixException("Unknown person: " + user);
		}
		_user = user;
	}

	private static synchronized JsonObject database() {
		if (_file == null) {
			try (InputStream in = new FileInputStream(System.getProperty("matrix.db.file", "stubs/pad-db.json"));
					JsonReader reader = Json.createReader(in)) {
				_file = reader.readObject();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			synchronized (_objects) {
				for (JsonValue object : _file.getJsonArray("objects")) {
					_objects.put(object.asJsonObject().getString("id"), object.asJsonObject());
				}
			}
		}
		return _file;
	}

	private void check() throws MatrixException {
		if (!_open) {
			throw new MatrixException("The session has ended");
		}
	}

	/**
	 * @return the person of this session
	 * @throws MatrixException when the session has ended
	 */
	public String getUser() throws MatrixException {
		check();
		return _user;
	}

	/**
	 * Opens another session of the same person.
	 * @param name name of the frame
	 * @return the new session
	 * @throws MatrixException when the session has ended
	 */
	public Context getFrameContext(String name) throws MatrixException {
		check();
		return new Context(_user);
	}

	/**
	 * Ends the session; every later call throws.
	 * @throws MatrixException when the session has ended already
	 */
	public void shutdown() throws MatrixException {
		check();
		_open = false;
	}

	/**
	 * @param id id of an object
	 * @return the object, or null when the database lacks it
	 * @throws MatrixException when the session has ended
	 */
	public JsonObject getObject(String id) throws MatrixException {
		check();
		synchronized (_objects) {
			return _objects.get(id);
		}
	}

	/**
	 * @return every object
	 * @throws MatrixException when the session has ended
	 */
	public List<JsonObject> getObjects() throws MatrixException {
		check();
		synchronized (_objects) {
			return new ArrayList<JsonObject>(_objects.values());
		}
	}

	/**
	 * Creates or replaces an object by its id, stamped with the time and the person.
	 * @param object the object; one without an id gets a new one
	 * @return the stored object
	 * @throws MatrixException when the session has ended
	 */
	public JsonObject setObject(JsonObject object) throws MatrixException {
		check();
		JsonObject stored = Json.createObjectBuilder(object)
				.add("id", object.getString("id", UUID.randomUUID().toString()))
				.add("modified", Instant.now().toString())
				.add("modifiedBy", _user)
				.build();
		synchronized (_objects) {
			_objects.put(stored.getString("id"), stored);
		}
		return stored;
	}

	/**
	 * @param id id of the object to delete
	 * @throws MatrixException when the session has ended
	 */
	public void deleteObject(String id) throws MatrixException {
		check();
		synchronized (_objects) {
			_objects.remove(id);
		}
	}

	/**
	 * @param name name of a setting of the database
	 * @return its value, or null when unset
	 * @throws MatrixException when the session has ended
	 */
	public String getSetting(String name) throws MatrixException {
		check();
		return database().getJsonObject("settings").getString(name, null);
	}
}
