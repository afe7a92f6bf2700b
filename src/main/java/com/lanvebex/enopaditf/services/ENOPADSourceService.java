package com.lanvebex.enopaditf.services;

import com.lanvebex.enopad.commonservices.ENOPADContext;

import jakarta.json.JsonObject;

/**
 * A service that runs on a source located on the context, made by
 * {@link com.lanvebex.enopaditf.factories.ENOPADFactory#CreateServiceOnSourceAbstractor(String)}.
 */
public interface ENOPADSourceService {

	/**
	 * @param context context of the call, on which the sources were located
	 * @param request the request of the service
	 * @return the result of the service
	 * @throws Exception when the context locates no source of the service, or the request fails
	 */
	JsonObject execute(ENOPADContext context, JsonObject request) throws Exception;
}
