/*
 * Exposes three POST endpoints, fetch, expand and refresh. Each reads a JSON body, builds an
 * ENOPADContext from the request and hands both to the matching ENOPADServices light call,
 * returning its JSON result as the reply. A body that fails to parse is only logged, and the
 * service is then called with a null query. The context is opened in try-with-resources, so it is
 * closed after each call. The _serviceid field set at the start of each endpoint is read by
 * createContext, so startService must run first. A null result yields a bare 500, and exceptions a
 * 500 with an empty "results" array and an "error" object, though expand can use the status and
 * body of an ENOPADException.
 */
package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopad.services.ENOPADServices;
import com.lanvebex.enopaditf.common.ENOPADException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Web API entry point for the ENOVIA on PAD Services
 */
@Path("/lwc")
public class PADLWC  {
	
	/**
	 * Receives the query log line and the profiler output of expand.
	 */
	static final XLogger loggerProfiling = XLoggerFactory.getXLogger(PADLWC.class);
	
	private final Logger _log= Logger.getLogger("com.lanvebex.enopad.services");	
	
	/**
	 * Measures are named by the service id plus a label, and each label passed to start is passed
	 * unchanged to the matching end.
	 */
	private final ENOPADTimer _timer = ENOPADTimer.getInstance();
	/**
	 * Overwritten by each endpoint with the id from startService; createContext reads it for its
	 * timer entries and stores it as "service_id" in the context.
	 */
	private String _serviceid="PADLWC";
	
	@Path( "/fetch" )
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response fetch_post(
			@Context HttpServletRequest request,
			InputStream body) {
		this._log.entering(this.getClass().getName(), "fetch_post");
		// Only the service id is taken here; unlike expand and refresh, no timed section or flush
		// follows in this endpoint.
		this._serviceid = this._timer.startService("FETCH_POST");
		JsonObject jsonObject = null;
		
		//Parsing Json
		JsonReader jsonReader = null;
		try {
			jsonReader = Json.createReader(body);
			jsonObject = jsonReader.readObject();
		}
		catch (Exception e) { 
			// Parse errors are swallowed: jsonObject stays null and is still passed to lightFetch
			// below.
			String errorMsg = "ERROR while parsing JSON input parameters.";
			this._log.fine(errorMsg);
		} 
		finally { 
			if (null!=jsonReader)
				jsonReader.close();
		}

		Response response;
		//Process the query
		try (final ENOPADContext context = this.createContext(request)) {
			this._log.fine("Get the context.");
			this._log.fine("context."+context);
			JsonObject queryResult = new ENOPADServices().lightFetch(context, jsonObject);
			// A null result from lightFetch gives a 500 with no body.
			if (null != queryResult) {
				this._log.fine("Fetch response : "+queryResult.toString());
				response = Response.ok(queryResult.toString()).build();
			} else {
				response = Response.serverError().build();
			}
		}
		catch (Exception e) {
			//global exception handler
			String errorMsg = "ERROR while calling the fetch Java API.\n" + e.getMessage();
			this._log.severe(errorMsg);
			response = Response.serverError()
					.entity(									
							Json.createObjectBuilder()
							.add("results", Json.createArrayBuilder())
							.add("error", Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
							.build().toString())
					.build();
		}
		
		this._log.exiting(this.getClass().getName(), "fetch_post");
		return response;
	}
	
	@Path( "/expand" )
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response expand(
			@Context HttpServletRequest request,
			InputStream body) {

		// The profiler is registered in the thread's ProfilerRegistry so nested sections started
		// during the call attach to it; it is stopped and logged at the end of the method.
		Profiler profiler = new Profiler(PADLWC.class.toString()+ " ["+Thread.currentThread().getName()+']');
		ProfilerRegistry profilerRegistry = ProfilerRegistry.getThreadContextInstance();

		if (profiler != null){
			profiler.setLogger(loggerProfiling);
			profiler.registerWith(profilerRegistry);
		}

		this._log.entering(this.getClass().getName(), "expand");
		this._serviceid = this._timer.startService("EXPAND");
		// The outer "Expand WebAPI" section is closed and the timer flushed after the try block,
		// so both happen on success and after every caught failure.
		this._timer.start(this._serviceid,"Expand WebAPI");
		
		JsonObject jsonObject = null;
			
		//Parsing Json
		JsonReader jsonReader = null;
		try {
			jsonReader = Json.createReader(body);
			jsonObject = jsonReader.readObject();
		}
		catch (Exception e) { 
			String errorMsg = "ERROR while parsing JSON input parameters.";
			this._log.fine(errorMsg);
		}
		finally { 
			if (null!=jsonReader)
				jsonReader.close();
		}

		// Logs the parsed query, or "null" when parsing failed.
		loggerProfiling.info("Expand Query= " + jsonObject);
	
		Response response=null;
		
		//Process the query
		try (final ENOPADContext context = this.createContext(request)) {
			this._log.fine("Get the context.");
			this._log.fine("context."+context);
			this._log.fine("Calling the expand Java API.");
			
			ENOPADServices myServices = new ENOPADServices();
			
			// Only lightExpand is timed as a nested profiler section; it ends when profiler.stop()
			// runs.
			if (profiler != null)profiler.startNested("ENOPADServices::lightExpand");
			
			JsonObject queryResult = myServices.lightExpand(context,jsonObject);
			if (null != queryResult) {
				// Times only the conversion of the result to a string.
				this._timer.start(this._serviceid,"Expand WebAPI - Json to Str");
				String resultStr = queryResult.toString();
				this._timer.end(this._serviceid,"Expand WebAPI - Json to Str");
				
				response = Response.ok(resultStr).build();
			} else {
				response = Response.serverError().build();
			}
		}
		catch (ENOPADException e) {
			String errorMsg = "ERROR while calling the expand Java API.\n" + e.getMessage();
			this._log.severe(errorMsg);
			// An ENOPADException with an error type sets the HTTP status from getExceptionValue
			// and the body from getErrorResponse; without one it falls back to the generic 500
			// body with the exception message.
			if(null != e.getErrorType()) {
				
				response = Response.status(e.getErrorType().getExceptionValue())
						.entity(e.getErrorResponse().toString())
						.build();
				
			}else {
				response = Response.serverError()
						.entity(									
								Json.createObjectBuilder()
								.add("results", Json.createArrayBuilder())
								.add("error", Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
								.build().toString())
						.build();
			}			
		}
		catch (Exception e) {
			// Other exceptions get a fixed error message in the body; the real message and stack
			// trace go only to the log and standard error.
			response = Response.serverError()
					.entity(									
							Json.createObjectBuilder()
							.add("results", Json.createArrayBuilder())
							.add("error", Json.createObjectBuilder().add("errorMessage", "Unexpected error at expand"))
							.build().toString())
					.build();
			// global exception handler
			String errorMsg = "ERROR while calling the expand Java API.\n" + e.getMessage();
			this._log.severe(errorMsg);
			e.printStackTrace();
		}
		
		this._timer.end(this._serviceid,"Expand WebAPI");
		this._timer.flush(this._serviceid);
		
		this._log.exiting(this.getClass().getName(), "expand");

		if (profiler != null )profiler.stop().log();

		return response;
	}
	
	@Path( "/refresh" )
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response refresh(
			@Context HttpServletRequest request,
			InputStream body) {
		this._log.entering(this.getClass().getName(), "refresh");
		this._serviceid = this._timer.startService("REFRESH");
		this._timer.start(this._serviceid,"refresh WebAPI");
		
		JsonObject jsonObject = null;
			
		//Parsing Json
		JsonReader jsonReader = null;
		try {
			jsonReader = Json.createReader(body);
			jsonObject = jsonReader.readObject();
		}
		catch (Exception e) { 
			String errorMsg = "ERROR while parsing JSON input parameters.";
			this._log.fine(errorMsg);
		} 
		finally { 
			if (null!=jsonReader)
				jsonReader.close();
		}
		
		Response response;
		//Process the query
		try (final ENOPADContext context = this.createContext(request)) {
			this._log.fine("Get the context.");
			this._log.fine("context."+context);
			// Same flow as fetch, inside a timed "refresh WebAPI" section; a null jsonObject from
			// a failed parse is still passed on.
			JsonObject queryResult = new ENOPADServices().lightRefresh(context, jsonObject);
			if(null != queryResult) {
				this._log.fine("Refresh response : "+queryResult.toString());
				response = Response.ok(queryResult.toString()).build();
			} else {
				response = Response.serverError().build();
			}
		}
		catch (Exception e) {
			//global exception handler
			String errorMsg = "ERROR while calling the refresh Java API.\n" + e.getMessage();
			this._log.severe(errorMsg);
			response = Response.serverError()
					.entity(									
							Json.createObjectBuilder()
							.add("results", Json.createArrayBuilder())
							.add("error", Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
							.build().toString())
					.build();
		}
		
		this._timer.end(this._serviceid,"refresh WebAPI");
		this._timer.flush(this._serviceid);
		
		this._log.exiting(this.getClass().getName(), "refresh");
		return response;
	}

	/**
	 * Builds the per-request ENOPADContext and adds the entries the service layer reads from it.
	 */
	private ENOPADContext createContext(HttpServletRequest request) throws IOException  {
		this._log.entering(this.getClass().getName(), "createContext");
		
		this._timer.start(this._serviceid,"Create context");
		
		ENOPADContext context = new ENOPADContext(request);
				
		context.put("odt_URI", request.getScheme() + "://" + request.getServerName() + ":" + request.getLocalPort() + "/"+ System.getenv("ODTEnoviaRootURI"));
		context.put("service_id",this._serviceid);

		// Forward the security headers of the request to the context
		if (request.getHeader("securitycontext") != null && !request.getHeader("securitycontext").isEmpty()) {
			context.put("securitycontext", request.getHeader("securitycontext"));
		}
		if (request.getHeader("securitytoken") != null && !request.getHeader("securitytoken").isEmpty()) {
			context.put("securitytoken",request.getHeader("securitytoken"));
		}

		// If the ENOPADContext constructor throws, this end call is skipped and the IOException
		// reaches the endpoint's catch.
		this._timer.end(this._serviceid,"Create context");
		
		this._log.exiting(this.getClass().getName(), "createContext");
		return context;
	}

}
