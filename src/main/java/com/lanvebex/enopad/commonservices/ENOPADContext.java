package com.lanvebex.enopad.commonservices;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.util.MatrixException;

/**
 * Values of one web service call, and the database session of its signed-in user, kept under
 * {@link #MATRIX_CONTEXT}. The session opens at once or on first use, and {@link #close()} shuts
 * it down.
 */
public class ENOPADContext extends HashMap<String, Object> implements AutoCloseable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the database session of the user.
	 */
	public static final String MATRIX_CONTEXT = "com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext";

	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	private final String _user;

	/**
	 * Creates the context of the signed-in user; the database session opens on first use.
	 * @param request HTTP servlet request of the web service call
	 * @throws IOException when no user is signed in
	 */
	public ENOPADContext(final HttpServletRequest request) throws IOException {
		this(request, false);
	}

	/**
	 * Creates the context of the signed-in user.
	 * @param request HTTP servlet request of the web service call
	 * @param open true to open the database session at once, false to open it on first use
	 * @throws IOException when no user is signed in, or the session cannot be opened
	 */
	public ENOPADContext(final HttpServletRequest request, final boolean open) throws IOException {
		super();
		_user = request.getRemoteUser();
		// This is checked before any session opens, so a call with no signed-in user never reaches
		// the database.
		if (_user == null) {
			throw new IOException("No user signed in");
		}
		if (open) {
			openSession();
		}
	}

	private void openSession() throws IOException {
		try {
			put(MATRIX_CONTEXT, new matrix.db.Context(_user));
		} catch (MatrixException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Gets a value; the database session opens when it is first asked for.
	 */
	@Override
	public Object get(final Object key) {
		// The session opens only when this key is asked for and not yet held, so later calls
		// return the same session. get cannot throw a checked exception, so a failed open surfaces
		// as an UncheckedIOException.
		if (MATRIX_CONTEXT.equals(key) && !containsKey(MATRIX_CONTEXT)) {
			try {
				openSession();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return super.get(key);
	}

	/**
	 * Shuts down the database session, when one was opened.
	 */
	@Override
	public void close() {
		// The session is removed before it is shut down, so a second close finds nothing and does
		// nothing. A later get of MATRIX_CONTEXT opens a fresh session.
		final matrix.db.Context session = (matrix.db.Context) remove(MATRIX_CONTEXT);
		if (session != null) {
			try {
				session.shutdown();
			} catch (MatrixException e) {
				// A failed shutdown is only logged, so close never throws.
				_log.log(Level.WARNING, "Error while closing the context", e);
			}
		}
	}
}
