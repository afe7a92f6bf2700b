package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.commonservices.ENOPADTimer;
import com.lanvebex.enopaditf.factories.ENOPADFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * It's a part of ENOVIA for Pads REST web service API, it provides the following services.
 * <p>
 * expand (POST:<i>/resources/enopad/api/expand/</i>) return paths for 3D Expand capability
 * </p>
 */
@Path("/api")
public class PADExternalAPIs {
	
	/**
	 * One logger name for all resources in this API.
	 */
	private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	
	private final ENOPADTimer _timer = ENOPADTimer.getInstance();
	private String _serviceid = "PADExternalAPIs";
	
	// JSon keyword
    private static final String ROOTIDS         = "rootids";
    private static final String LEVEL           = "level";
    /**
     * The intent sent to the expand service. It is not a key of the incoming request.
     */
    private static final String INTENT          = "expandCAA";
    private static final String PATHS           = "paths";
    private static final String ITERATIONS      = "iterations";
    private static final String WITHITERATIONS  = "with_iterations";

	public PADExternalAPIs() {
		super();
	}
	
	/**
	 * Generate a error 500 as JSON format
	 * @param errMsg error message
	 * @return Response HTTP 500-Exception
	 */
	private Response genError(final String errMsg){

		// Logs at SEVERE, and the message goes into the JSON body as {"error": errMsg}.
		_log.severe("ERROR while calling the expand Java API.\n" + errMsg);
    	return Response
    				.serverError()
    				.entity(Json.createObjectBuilder()
    				.add("error", errMsg)
    				.build().toString()).build();
	}

	/**
	 * Generate a bad request error 400 as JSON format
	 * @param errMsg error message
	 * @return Response HTTP 400-Bad Request
	 */
	private Response genBadRequest(final String errMsg){

		// Client errors are logged at SEVERE too, with the same prefix as server errors.
		_log.severe("ERROR while calling the expand Java API.\n" + errMsg);
    	return Response
    				.status(Response.Status.BAD_REQUEST)
    				.entity(Json.createObjectBuilder()
    				.add("error", errMsg)
    				.build().toString()).build();
	}

	/**
	 * @param request  HTTP servlet request of the web service call
	 * @param jsonParam Json parameter
	 * @return Response the expanded paths (and iterations) as JSON, or an error.
	 */
	@Path("/expand")
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response expand(@Context final HttpServletRequest request,
			final InputStream jsonParam) {
		
		_log.entering(this.getClass().getName(), "expand");

		// Timing starts before parsing and context creation, so the total covers the whole
		// request. It is ended and flushed after the try, on every path.
		_serviceid = _timer.startService("EXPAND");
    	_timer.start(_serviceid,"Expand WebAPI");

    	JsonObject jsonInput = null;
 
    	//Read the JSON parameters

		try {
	    	final  JsonReader reader = Json.createReader(jsonParam);
			// If parsing fails, jsonInput stays null. The first containsKey call then throws, and
			// the outer catch answers with genError, a 500 rather than a 400.
			jsonInput = reader.readObject();
		} catch (Exception e) {
        	_log.fine("ERROR while parsing JSON input parameters.");
		}

		Response response = null;
        
        _log.fine("Creating the context.");

        // createContext reads _serviceid, so the startService call above must come first.
        try (ENOPADContext context = createContext(request)) {
	        _log.fine("Get the context.");
	        _log.fine("context." + context);

	    	_log.fine("Calling the expand Java API.");
	        // -----------------------------------------------
	        //
	        // Process the root Objects
	        //
	        // -----------------------------------------------
	        
	        // 1. Have we to return this error code : 
	        // ---------------------------------------
	        //     - 400 Bad Request (Invalid or malformed request – e.g. rootids or level absent)
	        if (!jsonInput.containsKey(ROOTIDS)) {
	            // Validation runs in a fixed order: rootids, then level, then with_iterations.
	            // Only the first failure is reported.
	            response = genBadRequest("Missing '" + ROOTIDS + "' parameter");
	        }
	        else {
		        JsonArray rootIdArray = null;
		        JsonArrayBuilder rootIdArrayBuilder = Json.createArrayBuilder();
	   	
	        	// Process the ids
				JsonArray paramRootidsArray  = null;
				try {
					paramRootidsArray = jsonInput.getJsonArray(ROOTIDS);
				} catch (ClassCastException e) {
					response = genBadRequest("'" + ROOTIDS + "' parameter should be an array");
				}
		        if (paramRootidsArray != null) {
			        int roots = paramRootidsArray.size();
			        for (int i = 0; i < roots; i++) {

			        	// Each root id must be a string, or getString throws. For example,
			        	// ["A","B"] becomes [{"id":"A"},{"id":"B"}].
			        	rootIdArrayBuilder.add(Json.createObjectBuilder()
			        			.add("id", paramRootidsArray.getString(i))
			        			.build());
			        }
			        rootIdArray = rootIdArrayBuilder.build();
		        }
		     
		        // rootIdArray stays null when "rootids" is not an array. Then every branch is
		        // skipped and response keeps the 400 above.
		        if ((response == null) && (rootIdArray != null)) {
		    		// Process the level parameter
		    		
		    		int expandLevel = 0;

	    			if (!jsonInput.containsKey(LEVEL)) {
	    	            response = genBadRequest("Missing '" + LEVEL + "' parameter");
	    			}
	    			else {
	    				try {
	    					// getInt throws when the value is not a JSON number. That case becomes
	    					// a 400 below.
	    					expandLevel = jsonInput.getInt(LEVEL);

	    					// Extra control on the level value
	    					if ((expandLevel < -1) || (expandLevel == 0)){
	    						response = genBadRequest("'" + LEVEL + "' parameter should be stricly positive or equal to '-1'");
	    					}
	    				}
	    				catch (Exception e) {
    						response = genBadRequest("'" + LEVEL + "' parameter should be an integer value");
	    				}

						// 2. Process 'with_iterations' parameter
						// -----------------------------------------------
						// Optional boolean parameters set to 'false' by default
						
						boolean withIterations = false;
						
						// with_iterations is read only after level is valid. When it is absent, it
						// stays false.
						if (response == null){
							if (jsonInput.containsKey(WITHITERATIONS)) {
								try {
									withIterations = jsonInput.getBoolean(WITHITERATIONS);
								} catch (Exception e2) {
									response = genBadRequest("'" + WITHITERATIONS + "' parameter should be a boolean value");
								}
							}
							
							if (response == null){

								// -----------------------------------------------
					            // Create the JSON call to 'ExpandCAA' NXINT
					            // -----------------------------------------------
					
					            // Create the attribute list
					        	JsonArrayBuilder attributeBuilder = Json.createArrayBuilder()
					        			.add("pad:id");
					        	// The iteration attribute is requested only when the caller asked
					        	// for it. This keeps the expand lighter by default.
					        	if (withIterations == true){
					        		attributeBuilder.add("pad:iterations");
					        	}
					 
					        	// Create the property JSON object for service 
					        	JsonObject jsonSelectable = Json.createObjectBuilder()
					        			.add("properties", attributeBuilder.build())
					        			.build();        	
					 
					        	// Create the whole JSON for the service call
					        	JsonObjectBuilder jsonRequestBuilder = Json.createObjectBuilder()
					        			.add("roots", rootIdArray)
					        			.add("intent", INTENT)
					        			.add("params", jsonSelectable);
					        	// The level is sent as a string, for example "-1" or "3", not as a
					        	// JSON number.
					        	jsonRequestBuilder.add("level", Integer.toString(expandLevel));      	        	

					        	JsonObject jsonRequest = jsonRequestBuilder.build();
					        	
					 
					            // -----------------------------------------------
					            // Call the 'ExpandCAA' service
					            // -----------------------------------------------
					            JsonObject jsonResult = ENOPADFactory.CreateServiceOnSourceAbstractor("3DSPACE.DB_EXPAND")
					            		.execute(context, jsonRequest);
					 
					            // -----------------------------------------------
					            // Process the result
					            // -----------------------------------------------
					            if (jsonResult != null) {
					                JsonArrayBuilder pathArrayBuilder = Json.createArrayBuilder();	// Array containing the returned paths
					            	Map<String, String> iterationsMap = null;	

					            	if (withIterations == true){
					            		// Keyed by Rep physical id. If a Rep shows up on several
					            		// paths, its last reported iteration wins.
					            		iterationsMap = new HashMap<String, String>();	// Map containing the pairs <id of Rep, last iter>
					            	}

					            	// A result with no "results" array still succeeds, with an
					            	// empty "paths" list.
					            	JsonArray jsonArrayResult = jsonResult.getJsonArray("results");
					                if (jsonArrayResult != null) {
					        	        int arrayLength = jsonArrayResult.size();
					        	        for (int objIndex = 0; objIndex < arrayLength; objIndex++) {
					        	        
					        	        	JsonObject jsonObjResult = jsonArrayResult.getJsonObject(objIndex);
					        	        	if (jsonObjResult != null){
						        	        	JsonArray pathArray = jsonObjResult.getJsonArray("path");
						
						        	        	if (pathArray != null) {
						        	        		// Each path array is copied as it stands. Entries
						        	        		// without a "path" are skipped, but their attributes
						        	        		// are still read.
						        	        		pathArrayBuilder.add(pathArray);
						        	        	}

						        	        	if (iterationsMap != null){
						        	                JsonArray attributes = jsonObjResult.getJsonArray("attributes");
						                
						        	                if (attributes != null) {
						        	                	
						        	    	            String repId = null;
						        	    	            String lastIter = null;
						        	    			
						        	    	            for (JsonValue it : attributes) {
						        	    		            if (it.getValueType() == JsonValue.ValueType.OBJECT) {
						        	    			            JsonObject obj = (JsonObject) it;
						        	    			            // getString throws if an attribute object has no
						        	    			            // "name" key or a value that is not a string. That
						        	    			            // ends the whole request with a 500.
						        	    			            if ("physicalid".equals(obj.getString("name"))) {
						        	    				            repId = obj.getString("value");
						        	    			            }
						        	    			            if ("lastIteration".equals(obj.getString("name"))) {
						        	    				            lastIter = obj.getString("value");
						        	    			            }
						        	    		            }
						        	    	            }

						        	    	            // Keep the last iteration of the representation
						        	                    if ((repId != null) && (lastIter != null) && (!lastIter.isEmpty())) {
						        	                    	iterationsMap.put(repId, lastIter);	        	                    	
						        	                    }
						        	                }
						        	        	}
					        	        	}
					        	        	else {
					        	        		// error on this path - ignore
					        	        	}
					        	        }
					                }
					        	
					            	_timer.start(_serviceid,"Expand WebAPI - Json to Str");
					                // Generate back the JSON format
					                JsonObjectBuilder mainbuilder = Json.createObjectBuilder();
					                	mainbuilder.add(PATHS, pathArrayBuilder.build());
					                	// The "iterations" object appears only when iterations
					                	// were asked for and at least one was found. Clients must
					                	// cope with it being absent.
					                	if ((iterationsMap != null) && (!iterationsMap.isEmpty())){
					                		JsonObjectBuilder iterBuilder = Json.createObjectBuilder();
					                		for (Map.Entry<String, String> itRepLastIter : iterationsMap.entrySet()) {
					                			iterBuilder.add(itRepLastIter.getKey(), itRepLastIter.getValue());
					        				}
					                		mainbuilder.add(ITERATIONS, iterBuilder.build());
					                	}
					                String resultJson = mainbuilder.build().toString();
					                _timer.end(_serviceid,"Expand WebAPI - Json to Str");
					        	
					                response = Response.ok(resultJson).build();
					            }
					            else {
							        // A null service result is answered as a 500 with no body, not
							        // through genError.
							        response = Response.serverError().build();
					            }
							}
			    		}
	    			}
		        }
	        }
		} catch (Exception e) {
			_log.fine("Exception: " + e.getMessage());
	        // Only the exception class name reaches the client. The message is logged at FINE
	        // only.
	        response = genError(e.getClass().toString());
		}
		
		_timer.end(_serviceid,"Expand WebAPI");
		_timer.flush(_serviceid);

		_log.exiting(this.getClass().getName(), "expand");
		return response;
	}
	
	/**
	 * Create the Context used by the ExpandCAA\NXInt Java API.
	 * @param request Http servlet request
	 * @return Context
	 */
	private ENOPADContext createContext(final HttpServletRequest request) throws IOException{
		ENOPADContext ctx = null;
		_log.entering(this.getClass().getName(), "createContext");
    	_timer.start(_serviceid,"Create context");
		
		// -----------------------------------------------
		// Create the context used when calling services 
		// -----------------------------------------------
		
		ctx = new ENOPADContext(request);			
        String odt_URI = request.getScheme() + "://" + request.getServerName() 
        		+ ":" + request.getLocalPort()
        		+ "/" + System.getenv("ODTEnoviaRootURI");
        ctx.put("odt_URI", odt_URI);

        // -----------------------------------------------
        // Set the source locator on the context
		// -----------------------------------------------
		ENOPADFactory.CreateSourceLocator(ctx);

	    ctx.put("service_id", _serviceid);

    	_timer.end(_serviceid,"Create context");
		_log.exiting(this.getClass().getName(), "createContext");

        return ctx;
	}
}
