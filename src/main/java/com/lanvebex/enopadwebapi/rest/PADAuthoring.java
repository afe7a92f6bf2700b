package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopad.services.ENOPADServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It's a part of ENOVIA for Pads REST web service API, it provides the following services.
 * <p>
 * reparent (POST:<i>/resources/enopad/authoring/reparent</i>) move a part or
 * group of parts along with their product structure from one parent to
 * another.
 * </p>
 * <p>
 * reorder (POST:<i>/resources/enopad/authoring/reorder</i>) reorder sibling
 * products or instances.
 * </p>
 * <p>
 * replace (POST:<i>/resources/enopad/authoring/replace</i>) replace a part
 * Rep, by another one.
 * </p>
 * <p>
 * unparent (POST:<i>/resources/enopad/authoring/unparent</i>) remove a part or
 * group of parts along with their product structure from one parent.
 * </p>
 * <p>
 * modify (POST:<i>/resources/enopad/authoring/modify</i>) modify linked parts
 * along with their product structure from one parent.
 * </p>
 * <p>
 * insertexisting (POST:<i>/resources/enopad/authoring/insertexisting</i>) link
 * parts along with their product structure to a parent product.
 * </p>
 * <p>
 * composite (POST:<i>/resources/enopad/authoring/composite</i>) allows to
 * compose together several operations </p>
 */
@Path("/authoring")
public class PADAuthoring {
	
	/**
	 * Every authoring endpoint follows the same pattern. The context opens in try-with-resources,
	 * the body is read as one JSON object, ENOPADServices is called, and any exception becomes a
	 * 500 with no body.
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	/**
	 * The timer is a shared singleton. Only insertExisting and composite time their calls; the
	 * other endpoints never touch it.
	 */
	private final ENOPADTimer _timer = ENOPADTimer.getInstance();
	/**
	 * Default id, replaced by the id that startService returns whenever a timed endpoint runs.
	 */
	private String _serviceid = "PADAuthoring";
	
	public PADAuthoring() {
		super();
	}

	/**
	 * re-parent a part or a group of parts along with their product structure from one parent to another.
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the re-parent parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/reparent")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response reParent(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "reparent";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			// A malformed body, or a body that is not a JSON object, throws here and is answered
			// with a 500.
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.reParent(context, jsonInput);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during reParent", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}
	
	/**
	 * insertexisting (POST:<i>/resources/enopad/authoring/insertexisting</i>) link parts along with their product structure to a parent product.
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the link parts parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/insertexisting")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response insertExisting(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "insertExisting";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			// startService has to run before start, end and flush, because those calls are keyed
			// by the id it returns.
			_serviceid = _timer.startService("INSERTEXISTING");
			//Perform the timing on WebAPI Call.
			_timer.start(_serviceid,"insertExisting WebAPI");
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//Pass the service id to the next tasks.
			context.put("service_id", _serviceid);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.insertExisting(context, jsonInput);
			// end and flush run only on the success path. If the service throws, this timing entry
			// is never closed or flushed.
			_timer.end(_serviceid,"insertExisting WebAPI");
			_timer.flush(_serviceid);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during insertExisting", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * modify (POST:<i>/resources/enopad/authoring/modify</i>) modify linked parts along with their product structure from one parent.
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the modify parts parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/modify")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response modify(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "modify";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.modify(context, jsonInput);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during modify", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * unparent (POST:<i>/resources/enopad/authoring/unparent</i>) remove a part or 
	 * group of parts along with their product structure from one parent.
	 * 
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the unparent parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/unparent")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response unparent(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "unparent";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.unparent(context, jsonInput);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during unparent", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * replace (POST:<i>/resources/enopad/authoring/replace</i>)  replace a part Rep, by another one.
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the replace parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/replace")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response replace(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "replace";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.replace(context, jsonInput);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during replace", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * reorder (POST:<i>/resources/enopad/authoring/reorder</i>) reorder sibling products or instances.
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the reorder parts parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/reorder")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response reorder(@Context final HttpServletRequest request,
			final InputStream jsonParam){
		
		final String method = "reorder";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.reorder(context, jsonInput);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during reorder", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}

	/**
	 * composite (POST:<i>/resources/enopad/authoring/composite</i>) allows to compose together several operations
	 * @param request HTTP servlet request of the web service call
	 * @param jsonParam Json parameter describing the composite parameters.
	 * @return Response the serialized service result.
	 */
	@Path("/composite")
	@POST
    @Produces({"application/json", "application/ds-json"})
	public Response composite(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		final String method = "composite";
		Response response = null;
		//Instantiate the context, closed once the service has returned.
		try (ENOPADContext context = new ENOPADContext(request)) {
			_log.entering(this.getClass().getName(), method);
			// Same timing protocol as insertExisting: start the service first, then time the call,
			// then end and flush on success.
			_serviceid = _timer.startService("COMPOSITE");
			//Perform the timing on WebAPI Call.
			_timer.start(_serviceid,"composite WebAPI");
			//Read the JSON parameters
			final  JsonReader reader = Json.createReader(jsonParam);
			final JsonObject jsonInput = reader.readObject();
			_log.fine("Get the context.");
			// Set before the log line, so the logged context already contains the service id.
			context.put("service_id", _serviceid);
			_log.fine("context." + context);
			//execute the services.
			final ENOPADServices padservices = new ENOPADServices(); 
			final JsonObject result = padservices.composite(context, jsonInput);
			_timer.end(_serviceid,"composite WebAPI");
			_timer.flush(_serviceid);
			//Serialize the result and return it.
			response = Response.ok(result.toString()).build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during composite", e);
			response = Response.serverError().build();
		} finally {
			_log.exiting(this.getClass().getName(), method);
		}
		return response;
	}
}
