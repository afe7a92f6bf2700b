package com.lanvebex.enopaditf.common;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/**
 * An error of the ENOPAD services, with the type that sets its HTTP status.
 */
public class ENOPADException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Error types, each with its HTTP status.
	 */
	public enum ErrorType {
		/**
		 * Each number is the HTTP status returned by getExceptionValue.
		 */
		BAD_REQUEST(400),
		NOT_FOUND(404);

		private final int _value;

		ErrorType(final int value) {
			_value = value;
		}

		/**
		 * @return the HTTP status of the error
		 */
		public int getExceptionValue() {
			return _value;
		}
	}

	private final ErrorType _errorType;

	/**
	 * @param errorType the type of the error, or null
	 * @param message what failed
	 */
	public ENOPADException(final ErrorType errorType, final String message) {
		super(message);
		// The type may be null, so callers of getErrorType must handle null.
		_errorType = errorType;
	}

	/**
	 * @return the type of the error, or null
	 */
	public ErrorType getErrorType() {
		return _errorType;
	}

	/**
	 * @return the error body: {"results":[],"error":{"errorMessage":...}}
	 */
	public JsonObject getErrorResponse() {
		// results is always an empty array, so an error body keeps the shape of a success answer.
		return Json.createObjectBuilder()
				.add("results", Json.createArrayBuilder())
				.add("error", Json.createObjectBuilder().add("errorMessage", getMessage()))
				.build();
	}
}
