package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopad.services.ENOPADServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * REST web services exposed under /navigate
 */
@Path("/navigate")
public class PADNavigate {

	private final Logger _log;
	private final ENOPADTimer _timer;
	private String _serviceid;

	/**
	 * Default constructor
	 */
	public PADNavigate() {
		_log = Logger.getLogger("com.lanvebex.enopad.services");
		_timer = ENOPADTimer.getInstance();
		// Placeholder id until a service method calls startService and replaces it.
		_serviceid = "PADNavigate";
	}

	@Path("/expand")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	/**
	 * Deprecated expand web service: always answers with an error asking to use
	 * /lwc/ instead of /navigate/.
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @param in          : the body of the HTTP request
	 * @return Response
	 */
	public Response expand(@Context HttpServletRequest httpRequest, InputStream in) {
		// Always returns a 500 with an error body, whatever the request holds.
		_log.severe("WebCore Web services are depreacated, please use /lwc/ instead of /navigate/ in your WS URL");
		return Response.serverError()
				.entity(Json.createObjectBuilder()
						.add("error",
								"Web service WebCore depreacated, please replace navigate by lwc in your WS URL")
						.build().toString())
				.build();
	}

	@Path("/fetch")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	/**
	 * Implements the fetch web service of the Java Server to get search data. This
	 * is the deprecated Java API but the Java Server is still used by the client.
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @param in          : the body of the HTTP request
	 * @return Response
	 */
	public Response fetch_post(@Context HttpServletRequest httpRequest, InputStream in) {
		Response rep;
		_log.entering(this.getClass().getName(), "fetch_post");
		// The id must be set before createContext runs, because createContext times its work under
		// _serviceid and copies it into the context as "service_id".
		_serviceid = _timer.startService("FETCH_POST");
		JsonObject jsonin = null;
		// A body that is not a JSON object leaves jsonin null. In fetch_post that sends the call
		// to the deprecated-service error below.
		try (JsonReader jsonReader = Json.createReader(in)) {
			jsonin = jsonReader.readObject();
		} catch (Exception e) {
			// nothing to do here, test on jsonin == null is done just after this try block
			_log.fine("ERROR while parsing JSON input parameters.");
		}
		// ensure this is a 2D stream call
		if (jsonin != null && jsonin.get("intent") != null && jsonin.getString("intent").equals("stream_2D")) {
			JsonObject jsonout = null;
			// try-with-resources closes the context after the fetch, including when fetch throws.
			try (ENOPADContext ctx = createContext(httpRequest)) {
				_log.fine("Get the context.");
				_log.fine("context." + ctx);
				ENOPADServices serv = new ENOPADServices();
				jsonout = serv.fetch(ctx, jsonin);
				if (jsonout != null) {
					_log.fine("Fetch response : " + jsonout.toString());
					rep = Response.ok(jsonout.toString()).build();
				} else {
					// A null result from the service gives a 500 with no body.
					rep = Response.serverError().build();
				}
			} catch (Exception e) {
				_log.severe("ERROR while calling the fetch Java API.\n" + e.getMessage());
				// Errors thrown by the service become a 500 whose body keeps the usual "results"
				// array, left empty, plus an "error" object.
				rep = Response
						.serverError().entity(Json
								.createObjectBuilder().add("results", Json.createArrayBuilder()).add("error",
										Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
								.build().toString())
						.build();
			}
			_log.exiting(this.getClass().getName(), "fetch_post");
			return rep;
		} else {
			// Reached when the body is missing, is not JSON, or has an intent other than
			// "stream_2D".
			_log.severe("WebCore Web services are depreacated, please use /lwc/ instead of /navigate/ in your WS URL");
			return Response.serverError()
					.entity(Json.createObjectBuilder()
							.add("error",
									"Web service WebCore depreacated, please replace navigate by lwc in your WS URL")
							.build().toString())
					.build();
		}
	}

	/**
	 * Implements the fetch web service of the Java Server. This is the deprecated
	 * Java API but still used by the Java Server.
	 * 
	 * @param httpRequest  : the HTTP request received by the web service
	 * @param query        : the search string used to search items in PAD
	 * @param intent       : the intent of the fetch, only stream_2D is served
	 * @param orderBy      : the order parameters used to sort the returned items
	 * @param orderField   : the order parameters used to sort the returned items
	 * @param nresults     : the number the search results to return
	 * @param tenant_id    : the tenant ID to query
	 * @param authored     : boolean used to search items created/updated by the
	 *                     current user
	 * 
	 * @return Response
	 */
	@Path("/fetch")
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response fetch(@Context HttpServletRequest httpRequest, @QueryParam("query") String query,
			@QueryParam("intent") String intent, @QueryParam("order_by") String orderBy,
			@QueryParam("order_field") String orderField, @QueryParam("nresults") Integer nresults,
			@QueryParam("tenant_id") String tenant_id, @QueryParam("authored") Boolean authored) {

		// ensure this is a 2D stream call
		if (intent != null && intent.equals("stream_2D")) {
			_log.entering(this.getClass().getName(), "fetch");
			_serviceid = _timer.startService("FETCH");
			Response rep;

			// Fetch parameters from headers
			// They have lower priority than query parameters
			// ----------------------------------
			// Get locale for search
			String locale = httpRequest.getHeader("Accept-Language");

			// Query parameters take priority. A header is read only when the matching query
			// parameter is absent.
			if (orderBy == null) {
				orderBy = httpRequest.getHeader("order_by");
			}
			if (orderField == null) {
				orderField = httpRequest.getHeader("order_field");
			}
			// With neither an nresults query parameter nor a header, parseInt receives null and
			// throws NumberFormatException. Nothing here catches it, so the request fails before
			// any context is created.
			if (nresults == null) {
				// Something must be in the {nresults} otherwise it will fail
				nresults = Integer.parseInt(httpRequest.getHeader("nresults"));
			}
			if (tenant_id == null) {
				tenant_id = httpRequest.getHeader("tenant_id");
			}
			if (authored == null) {
				// parseBoolean returns true only for "true" in any letter case. A missing header
				// or any other value gives false.
				authored = Boolean.parseBoolean(httpRequest.getHeader("authored"));
			}
			// ---------------------------------

			// Rebuild json in for fetch API
			JsonObjectBuilder jbuilder = Json.createObjectBuilder().add("nresults", nresults).add("authored", authored);
			for (String[] param : new String[][] { { "query", query }, { "locale", locale }, { "order_by", orderBy },
					{ "order_field", orderField }, { "tenant_id", tenant_id } }) {
				if (param[1] != null) {
					jbuilder.add(param[0], param[1]);
				}
			}
			if (intent != null) {
				jbuilder.add("intent", intent);
			}
			// optional params
			if (httpRequest.getHeader("start") != null) {
				// start and page come only from headers, and only when present. A value that is
				// not numeric throws NumberFormatException here, before the fetch call.
				jbuilder.add("start", Integer.parseInt(httpRequest.getHeader("start")));
			}
			if (httpRequest.getHeader("page") != null) {
				jbuilder.add("page", Integer.parseInt(httpRequest.getHeader("page")));
			}

			// The JSON builder would not accept a null value, so query, locale, order_by,
			// order_field and tenant_id are set only when they have one.
			JsonObject jsonin = jbuilder.build();
			JsonObject jsonout = null;

			_log.fine("Rebuilt input param:" + jsonin.toString());

			try (ENOPADContext ctx = createContext(httpRequest)) {
				_log.fine("Get the context.");
				_log.fine("context." + ctx);
				ENOPADServices serv = new ENOPADServices();
				jsonout = serv.fetch(ctx, jsonin);

			} catch (Exception e) {
				_log.fine("ERROR while calling the fetch Java API.\n" + e.getMessage());
				e.printStackTrace();
			}

			// Exceptions above are only logged, so any failure reaches this point with jsonout
			// null. It then gives a bare 500, without the error body the POST variant returns.
			if (jsonout != null) {
				_log.fine("Fetch response : " + jsonout.toString());
				rep = Response.ok(jsonout.toString()).build();

			} else {
				rep = Response.serverError().build();
			}
			_log.exiting(this.getClass().getName(), "fetch");
			return rep;
		} else {
			// The GET variant serves only intent "stream_2D". Any other intent, or none, gets this
			// 500 error.
			_log.severe("WebCore Web services are depreacated, please use /lwc/ instead of /navigate/ in your WS URL");
			return Response.serverError()
					.entity(Json.createObjectBuilder()
							.add("error",
									"Web service WebCore depreacated, please replace navigate by lwc in your WS URL")
							.build().toString())
					.build();
		}
	}

	@Path("/refresh")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response refresh(@Context HttpServletRequest httpRequest, InputStream in) {
		// Always returns a 500 with an error body, like expand.
		_log.severe("WebCore Web services are depreacated, please use /lwc/ instead of /navigate/ in your WS URL");
		return Response.serverError()
				.entity(Json.createObjectBuilder()
						.add("error",
								"Web service WebCore depreacated, please replace navigate by lwc in your WS URL")
						.build().toString())
				.build();
	}

	@Path("/editability")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	/**
	 * Implements the editability web service of the Java Server
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @param in          : the body of the HTTP request
	 * @return Response
	 */
	public Response editability(@Context HttpServletRequest httpRequest, InputStream in) {
		Response rep;
		_log.entering(this.getClass().getName(), "editability");
		_serviceid = _timer.startService("EDITABILITY");
		// Opens the outer timing section. The end call below runs on both the success and the
		// error path, before flush.
		_timer.start(_serviceid, "Editability WebAPI");
		JsonObject jsonin = null;
		// A parse failure leaves jsonin null, and null is still passed to the editability service.
		try (JsonReader jsonReader = Json.createReader(in)) {
			jsonin = jsonReader.readObject();
		} catch (Exception e) {
			_log.fine("ERROR while parsing JSON input parameters.");
		}

		JsonObject jsonout = null;
		String strout = null;
		try (ENOPADContext ctx = createContext(httpRequest)) {
			_log.fine("Get the context.");
			_log.fine("context." + ctx);
			_log.fine("Calling the editability Java API.");
			ENOPADServices serv = new ENOPADServices();
			jsonout = serv.editability(ctx, jsonin);

			if (jsonout != null) {
				// Serialization is timed on its own, apart from the service call.
				_timer.start(_serviceid, "Editability WebAPI - Json to Str");
				strout = jsonout.toString();
				_timer.end(_serviceid, "Editability WebAPI - Json to Str");
				rep = Response.ok(strout).build();
			} else {
				rep = Response.serverError().build();
			}
		} catch (Exception e) {
			_log.severe("ERROR while calling the editability Java API.\n" + e.getMessage());
			rep = Response
					.serverError().entity(Json
							.createObjectBuilder().add("results", Json.createArrayBuilder()).add("error",
									Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
							.build().toString())
					.build();
		}
		_timer.end(_serviceid, "Editability WebAPI");
		// Flush comes after every section of this service has ended, so the recorded timings are
		// complete.
		_timer.flush(_serviceid);

		_log.exiting(this.getClass().getName(), "editability");
		return rep;
	}

	@Path("/navigate")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	/**
	 * Implements the navigate web service of the Java Server
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @param in          : the body of the HTTP request
	 * @return Response
	 */
	public Response navigate(@Context HttpServletRequest httpRequest, InputStream in) {
		Response rep;
		_log.entering(this.getClass().getName(), "navigate");
		_serviceid = _timer.startService("NAVIGATE");
		// Outer section, closed after the try/catch so that errors are also timed.
		_timer.start(_serviceid, "Navigate WebAPI");
		JsonObject jsonin = null;
		// A parse failure leaves jsonin null, and null is still passed to the navigate service.
		try (JsonReader jsonReader = Json.createReader(in)) {
			jsonin = jsonReader.readObject();
		} catch (Exception e) {
			_log.fine("ERROR while parsing JSON input parameters.");
		}

		JsonObject jsonout = null;
		String strout = null;
		try (ENOPADContext ctx = createContext(httpRequest)) {
			_log.fine("Get the context.");
			_log.fine("context." + ctx);
			_log.fine("Calling the navigate Java API.");
			ENOPADServices serv = new ENOPADServices();
			jsonout = serv.navigate(ctx, jsonin);

			if (jsonout != null) {
				_timer.start(_serviceid, "Navigate WebAPI - Json to Str");
				strout = jsonout.toString();
				_timer.end(_serviceid, "Navigate WebAPI - Json to Str");
				rep = Response.ok(strout).build();
			} else {
				rep = Response.serverError().build();
			}
		} catch (Exception e) {
			_log.severe("ERROR while calling the navigate Java API.\n" + e.getMessage());
			rep = Response
					.serverError().entity(Json
							.createObjectBuilder().add("results", Json.createArrayBuilder()).add("error",
									Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
							.build().toString())
					.build();
		}
		_timer.end(_serviceid, "Navigate WebAPI");
		_timer.flush(_serviceid);

		_log.exiting(this.getClass().getName(), "navigate");
		return rep;
	}

	@Path("/getstreamurl")
	@POST
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	/**
	 * Implements the get stream url web service of the Java Server
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @param in          : the body of the HTTP request
	 * @return Response
	 */
	public Response getStreamURL(@Context HttpServletRequest httpRequest, InputStream in) {
		Response rep;
		_log.entering(this.getClass().getName(), "getStreamURL");
		_serviceid = _timer.startService("GETSTREAMURL");
		// Outer section, closed after the try/catch so that errors are also timed.
		_timer.start(_serviceid, "getStreamURL WebAPI");
		JsonObject jsonin = null;
		// A parse failure leaves jsonin null, and null is still passed to the getStreamURL
		// service.
		try (JsonReader jsonReader = Json.createReader(in)) {
			jsonin = jsonReader.readObject();
		} catch (Exception e) {
			_log.fine("ERROR while parsing JSON input parameters.");
		}

		JsonObject jsonout = null;
		String strout = null;
		try (ENOPADContext ctx = createContext(httpRequest)) {
			_log.fine("Get the context.");
			_log.fine("context." + ctx);
			_log.fine("Calling the get stream URL Java API.");
			ENOPADServices serv = new ENOPADServices();
			// Times the service call separately from JSON serialization.
			_timer.start(_serviceid, "getStreamURL WebAPI - call Java API");
			jsonout = serv.getStreamURL(ctx, jsonin);
			_timer.end(_serviceid, "getStreamURL WebAPI - call Java API");

			if (jsonout != null) {
				_timer.start(_serviceid, "getStreamURL WebAPI - Json to Str");
				strout = jsonout.toString();
				_timer.end(_serviceid, "getStreamURL WebAPI - Json to Str");
				rep = Response.ok(strout).build();
			} else {
				rep = Response.serverError().build();
			}
		} catch (Exception e) {
			_log.severe("ERROR while calling the getStreamURL Java API.\n" + e.getMessage());
			rep = Response
					.serverError().entity(Json
							.createObjectBuilder().add("results", Json.createArrayBuilder()).add("error",
									Json.createObjectBuilder().add("errorMessage", String.valueOf(e.getMessage())))
							.build().toString())
					.build();
		}
		_timer.end(_serviceid, "getStreamURL WebAPI");
		_timer.flush(_serviceid);

		_log.exiting(this.getClass().getName(), "getStreamURL");
		return rep;
	}

	/**
	 * Create the PADS context from the HTTP request and its security headers
	 * 
	 * @param httpRequest : the HTTP request received by the web service
	 * @return an instance of ENOPADContext
	 * @throws IOException
	 */
	private ENOPADContext createContext(HttpServletRequest httpRequest) throws IOException {
		_log.entering(this.getClass().getName(), "createContext");
		// Times context creation under the current service id. This nests inside the outer WebAPI
		// timing of the calling method.
		_timer.start(_serviceid, "Create context");
		ENOPADContext ctx = new ENOPADContext(httpRequest);
		ctx.put("odt_URI", httpRequest.getScheme() + "://" + httpRequest.getServerName() + ":"
				+ httpRequest.getLocalPort() + "/" + System.getenv("ODTEnoviaRootURI"));
		ctx.put("service_id", _serviceid);
		// Empty or missing security headers are not copied, so the context holds no key for them
		// rather than an empty value.
		if (httpRequest.getHeader("securitycontext") != null && !httpRequest.getHeader("securitycontext").isEmpty()) {
			ctx.put("securitycontext", httpRequest.getHeader("securitycontext"));
		}
		if (httpRequest.getHeader("securitytoken") != null && !httpRequest.getHeader("securitytoken").isEmpty()) {
			ctx.put("securitytoken", httpRequest.getHeader("securitytoken"));
		}
		_timer.end(_serviceid, "Create context");
		_log.exiting(this.getClass().getName(), "createContext");
		return ctx;
	}

}
