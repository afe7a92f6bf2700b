/*
 * Stand-in for the file server of the database host, which can't be had here (see README): makes
 * the URL of each file that a database object holds.
 */
package com.matrixone.fcs.mcs;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * File URLs of database objects.
 */
public class FileURL {

	/**
	 * Makes one URL a proxy, in order: baseURL/fcs/boid/format/filename.
	 * @param context database session
	 * @param baseURL URL of the server
	 * @param proxies the files
	 * @param policy the policy
	 * @return the URLs
	 * @throws MatrixException when an object lacks the file, or the session has ended
	 */
	public static String[] getFileURLs(Context context, String baseURL, ArrayList<BusinessObjectProxy> proxies,
			FileURLDefaultPolicy policy) throws MatrixException {
		String[] urls = new String[proxies.size()];
		for (int i = 0; i < urls.length; i++) {
			BusinessObjectProxy proxy = proxies.get(i);
			JsonObject object = context.getObject(proxy.getBoid());
			boolean held = false;
			if (object != null) {
				for (JsonValue file : object.getOrDefault("files", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()) {
					held |= proxy.getFormat().equals(file.asJsonObject().getString("format", null))
							&& proxy.getFileName().equals(file.asJsonObject().getString("filename", null));
				}
			}
			if (!held) {
				throw new MatrixException("No file " + proxy.getFileName() + " of format " + proxy.getFormat()
						+ " on object " + proxy.getBoid());
			}
			urls[i] = baseURL + "/fcs/" + encode(proxy.getBoid()) + "/" + encode(proxy.getFormat()) + "/"
					+ encode(proxy.getFileName());
		}
		return urls;
	}

	private static String encode(String part) {
		return URLEncoder.encode(part, StandardCharsets.UTF_8);
	}
}
