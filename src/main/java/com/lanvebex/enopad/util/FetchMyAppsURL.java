package com.lanvebex.enopad.util;

import matrix.util.MatrixException;

/**
 * Reads the URL of the server from the database.
 */
public final class FetchMyAppsURL {

	private FetchMyAppsURL() {
	}

	/**
	 * @param context database session
	 * @return the "myapps_url" setting of the database
	 * @throws MatrixException when it is unset
	 */
	public static String getMyAppsURL(final matrix.db.Context context) throws MatrixException {
		final String url = context.getSetting("myapps_url");
		// An unset setting fails here, so no file URL is made without a server URL.
		if (url == null) {
			throw new MatrixException("The myapps_url setting is not set");
		}
		return url;
	}
}
