package com.lanvebex.enopaditf.factories;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopaditf.services.ENOPADSourceService;

/**
 * Locates the sources of a context and makes the services that run on them.
 */
public final class ENOPADFactory {

	private ENOPADFactory() {
	}

	/**
	 * Puts on the context the sources that it reaches.
	 * @param context context of the call
	 */
	public static void CreateSourceLocator(final ENOPADContext context) {
		throw new UnsupportedOperationException("CreateSourceLocator");
	}

	/**
	 * @param name "SOURCE.SERVICE"
	 * @return the service
	 * @throws Exception on an unknown service
	 */
	public static ENOPADSourceService CreateServiceOnSourceAbstractor(final String name) throws Exception {
		throw new UnsupportedOperationException("CreateServiceOnSourceAbstractor");
	}
}
