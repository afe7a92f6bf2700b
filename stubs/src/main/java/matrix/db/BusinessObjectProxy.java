/*
 * Stand-in for the product database host, which can't be had here (see README): names one file
 * of a database object, for the file server stand-in.
 */
package matrix.db;

/**
 * One file (format and file name) of a database object.
 */
public class BusinessObjectProxy {

	private final String _boid;
	private final String _format;
	private final String _fileName;

	/**
	 * @param boid id of the object holding the file
	 * @param format format of the file
	 * @param fileName name of the file
	 * @param lock the host's flag, which the stand-in has no use for
	 * @param append the host's flag, which the stand-in has no use for
	 */
	public BusinessObjectProxy(String boid, String format, String fileName, boolean lock, boolean append) {
		_boid = boid;
		_format = format;
		_fileName = fileName;
	}

	public String getBoid() {
		return _boid;
	}

	public String getFormat() {
		return _format;
	}

	public String getFileName() {
		return _fileName;
	}
}
