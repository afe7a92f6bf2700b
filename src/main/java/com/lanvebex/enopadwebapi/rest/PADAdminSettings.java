package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.services.ENOPADServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It's a part of ENOVIA for Pads REST web service API, it provides the following services.
 * <p>
 * readsettings (GET:<i>/resources/enopad/admin/readsettings</i>) return the 
 * ENOPAD application settings.
 * </p>
 * <p>
 * readsettings v2 (GET:<i>/resources/enopad/admin/readsettings/v2</i>) return the 
 * ENOPAD application columns settings.
 * </p>
 */
@Path("/admin")
public class PADAdminSettings {
	
	/**
	 * Same logger name as the other resource classes, so a single log level setting covers all of
	 * them.
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	public PADAdminSettings() {
		super();
	}
	
	
	/**
	 * Get back all settings of ENOPAD.
	 * @param request HTTP servlet request of the web service call
	 * @param intent Journey to be treated by ENOPAD
	 * @param app Name of the application
	 * @param reset Boolean is set to false by default, but allows to reset the user settings.
	 * @return Response the settings as JSON, or an error 500.
	 */
	@Path("/readsettings")
	@GET
    @Produces({"application/json", "application/ds-json"})
	public Response read(@Context final HttpServletRequest request,
			@QueryParam("intent") final String intent,
			@QueryParam("app") final String app,
			@QueryParam("reset") final String reset) {
		// Also names the entering and exiting log records.
		final String method = "readsettings";
		Response response = null;
		try {
			_log.entering(this.getClass().getName(), method);
			//Create the JSON Object
			JsonObjectBuilder jsonInputBuilder = Json.createObjectBuilder().add("intent", intent);
			jsonInputBuilder.add("app", app);
			// "commit" is always true for this endpoint; callers cannot change it.
			jsonInputBuilder.add("commit", true);
			// Only a case-insensitive "true" turns reset on. Any other text, or a missing
			// parameter, sends false.
			if (reset != null){
				jsonInputBuilder.add("reset", reset.toLowerCase().equals("true"));
			}else{
				jsonInputBuilder.add("reset", false);
			}


			final JsonObject jsonInput = jsonInputBuilder.build();
			JsonObject jsonResult = null;
			ENOPADContext context = null;
			try {
				context = new ENOPADContext(request);
				final ENOPADServices padservices = new ENOPADServices(); 
				final JsonObject result = padservices.readSettings(context, jsonInput);
				//Get the value of the returned json created by the upper treatment.
				jsonResult = (JsonObject)result.get("value");
				context.close();
				context = null;
			} catch (Exception e) {
				//Context closed in case of exception too
				if (context != null) {
					context.close();
				}
				context = null;
				throw e;
			}

			// A null result means the service answered without a "value" key. That is reported as
			// a 500 with an empty body, not as an empty 200.
			if (jsonResult != null) {
				_log.fine("Read settings response : " + jsonResult.toString());
				response = Response.ok(jsonResult.toString()).build();
			} else {
				_log.fine("ERROR - Invalid result : NO 'value' key found");
				response = Response.serverError().build();
			}
		} catch (Exception e) {
			// exception threw Error 500.
			_log.log(Level.SEVERE, "Error during readsettings", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * Get back the columns settings of ENOPAD.
	 * @param request HTTP servlet request of the web service call
	 * @param app Name of the application
	 * @return Response the settings as JSON, or an error 500.
	 */
	@Path("/readsettings/v2")
	@GET
	@Produces({"application/json", "application/ds-json"})
	public Response loadSettings(@Context final HttpServletRequest request,
							@QueryParam("app") final String app) {
		// Same label as version 1, so the entering and exiting log records of the two endpoints
		// look alike.
		final String method = "readsettings";
		Response response = null;
		try {
			_log.entering(this.getClass().getName(), method);
			//Create the JSON Object
			JsonObjectBuilder jsonInputBuilder = Json.createObjectBuilder();
			// The only input here is "app"; a missing "app" fails in the builder and ends as a
			// 500.
			jsonInputBuilder.add("app", app);
			final JsonObject jsonInput = jsonInputBuilder.build();
			JsonObject jsonResult = null;
			ENOPADContext context = null;
			try {
				context = new ENOPADContext(request);
				final ENOPADServices padservices = new ENOPADServices();
				// Version 2 reads the column settings through loadColumns rather than
				// readSettings.
				final JsonObject result = padservices.loadColumns(context, jsonInput);
				//Get the value of the returned json created by the upper treatment.
				jsonResult = (JsonObject)result.get("value");
				context.close();
				context = null;
			} catch (Exception e) {
				//Context closed in case of exception too
				if (context != null) {
					context.close();
				}
				context = null;
				throw e;
			}

			if (jsonResult != null) {
				_log.fine("Read settings V2 response : " + jsonResult.toString());
				response = Response.ok(jsonResult.toString()).build();
			} else {
				_log.fine("ERROR - Invalid result : NO 'value' key found");
				response = Response.serverError().build();
			}
		} catch (Exception e) {
			// exception threw Error 500.
			_log.log(Level.SEVERE, "Error during readsettings", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}
}
