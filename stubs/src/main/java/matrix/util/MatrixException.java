/*
 * Stand-in for the product database host, which can't be had here (see README): the error that
 * every call of a database session may throw.
 */
package matrix.util;

/**
 * A failure reported by the database host.
 */
public class MatrixException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public MatrixException(String message) {
		super(message);
	}
}
