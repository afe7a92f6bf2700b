/*
 * Answers a POST whose JSON body lists business-object file entries with the file URLs that
 * FileURL.getFileURLs returns for them. getFcsUrls first calls parseInput, which fills the
 * businessObjectProxyList field that the later query reads, so the instance carries state between
 * the steps and parseInput must run first. A frame context is taken from the matrix context held
 * by an ENOPADContext built from the request, and both are released in a finally block whatever
 * the outcome. The reply holds the URLs under "results" and the millisecond timings of the three
 * phases under "infos"; bad input gives 400 and any later failure gives 500.
 */
package com.lanvebex.enopadwebapi.rest;

import com.lanvebex.enopad.commonservices.ENOPADContext;
import com.lanvebex.enopad.util.FetchMyAppsURL;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDefaultPolicy;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.logging.Logger;

import matrix.db.BusinessObjectProxy;
import matrix.util.MatrixException;

/**
 * Web API
 * Get the list of FCS URLs
 */
@Path("/getfcsurls")
public class PADGetFCSURLs {

	private final Logger _log= Logger.getLogger("com.lanvebex.enopad.services");	

	/**
	 * Filled by parseInput with one proxy per input element, in input order, and passed whole to
	 * FileURL.getFileURLs.
	 */
	private ArrayList<BusinessObjectProxy> businessObjectProxyList;
	/**
	 * Millisecond timings of parsing, query and result building, each set right after its phase
	 * and echoed under "infos".
	 */
	private long inputParsingDuration;
	private long queryProcessingDuration;
	private long resultsBuildingDuration;
	
	@POST
	@Produces({"application/json", "application/ds-json"})
	public Response getFcsUrls(
			@Context HttpServletRequest request,
			InputStream body) {
		this._log.entering(this.getClass().getName(), "getFcsUrls");
		
		Response response = null;
		matrix.db.Context mxContext = null;
		ENOPADContext penopadContext = null;
		
		//
		// Parse input parameters
		//
		Instant start = Instant.now();
		
		// Any parsing exception ends here with a 400 whose description is fixed. This covers
		// malformed JSON, a missing "boproxies" array or a bad element. The exception message goes
		// only to the log.
		try {
			this.parseInput(body);			
		} catch (Exception e1) {
			this._log.severe("Invalid input exception: "+e1.getMessage());
			final JsonObjectBuilder entityBuilder = Json.createObjectBuilder()
	        		.add("error", "GENERIC_ERROR")
	        		.add("error_code", "GENERIC_ERROR")
	        		.add("error_description", "Invalid input exception");
	        
	        response = Response.status(Response.Status.BAD_REQUEST)
					.entity(entityBuilder.build().toString())
					.build();	
	        
	        return response;
		}
		
		Instant end = Instant.now();
		Duration duration  = Duration.between(start, end);
		
		this.inputParsingDuration = duration.toMillis();
		this._log.fine("inputParsingDuration = "+this.inputParsingDuration);
		
		
		//
		// Query process
		//
		try {
			this._log.finest("sorting attributes list");
			
			//Get the context
			penopadContext = new ENOPADContext(request, true);
			// The stored MatrixContext is not used directly: a frame context is taken from it, and
			// that frame is what the finally block shuts down.
			mxContext = ((matrix.db.Context) penopadContext.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"))
					.getFrameContext("PADGetFCSURLs");
			
			String myAppsURL = FetchMyAppsURL.getMyAppsURL(mxContext);

			this._log.fine("Real Server Path ["+myAppsURL+"]");
			
			start = Instant.now();
			// Timed on its own so query_processing_duration covers only this call.
			String[] bo_urls = FileURL.getFileURLs(mxContext, myAppsURL, this.businessObjectProxyList, new FileURLDefaultPolicy());
			end = Instant.now();
			duration  = Duration.between(start, end);
			
			this.queryProcessingDuration = duration.toMillis();
			this._log.fine("queryProcessingDuration = "+this.queryProcessingDuration);
						
			//
			// Build result
			//
			start = Instant.now();
			
			JsonArrayBuilder jabContent = Json.createArrayBuilder();
			
			// Each returned string becomes one array entry in the same order; an empty result
			// gives "results": [].
			for(int ii=0;ii<bo_urls.length;ii++) {
				jabContent.add(bo_urls[ii]);
			}
			
			JsonArray jagContent = jabContent.build();
			
			end = Instant.now();
			duration  = Duration.between(start, end);
			
			this.resultsBuildingDuration = duration.toMillis();
			this._log.fine("resultsBuildingDuration = "+this.resultsBuildingDuration);
			
			JsonObjectBuilder jobInfos = Json.createObjectBuilder();
						
			// The builder itself is added at the next step, unbuilt: build() would empty it, and
			// the three durations would not appear under "infos".
			jobInfos
				.add("input_parsing_duration", this.inputParsingDuration)
				.add("query_processing_duration", this.queryProcessingDuration)
				.add("results_building_duration", this.resultsBuildingDuration);
								
			final JsonObjectBuilder entityBuilder = Json.createObjectBuilder()
					.add("infos", jobInfos)
					.add("results", jagContent);
	        
			response = Response.status(Response.Status.OK)
					.entity(entityBuilder.build().toString())
					.build();
			
			this._log.fine("response "+response.toString());
		}
		catch (Exception e) {
		    // String.valueOf keeps a null exception message from failing the builder; the
		    // description then reads "null".
		    final JsonObjectBuilder entityBuilder = Json.createObjectBuilder()
	        		.add("error", "GENERIC_ERROR")
	        		.add("error_code", "GENERIC_ERROR")
	        		.add("error_description", String.valueOf(e.getMessage()));
	        
	        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(entityBuilder.build().toString())
					.build();	            
		} finally {
			//Clean up context
			if(null!=penopadContext) penopadContext.close();
			// A failing shutdown is only logged, so the response already chosen is still returned;
			// if the ENOPADContext constructor threw, both references are still null and nothing
			// is released.
			if(null!=mxContext) {
				try {
					mxContext.shutdown();
				} catch (MatrixException e) {
					this._log.severe(e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Parse the input body (parameters) and store parameter in class attributes for later usage. 
	 * @param body
	 * @return Nothing. Store parsed parameters in class attributes.
	 * @throws Exception
	 */
	private void parseInput(InputStream body) throws Exception {
		this._log.finest("Parsing input object ");

		String errorMsg = null;
		//Parsing Json
		JsonReader jsonReader = null;
		
		JsonObject jsonInput = null;
		
		try {
			// readObject fails unless the body is a JSON object; the reader is closed in the
			// finally block either way and the exception is rethrown unchanged.
			jsonReader = Json.createReader(body);
			jsonInput = jsonReader.readObject();
		}
		catch (Exception e) { 
			errorMsg = "ERROR while parsing JSON input parameters:"+e.getMessage();
			this._log.severe(errorMsg);
			throw e;
		}
		finally {
			if (null!=jsonReader)
				jsonReader.close();
		}
		
		// getJsonArray gives null when the "boproxies" key is absent, which is turned into an
		// exception here.
		JsonArray jsArrayBo = jsonInput.getJsonArray("boproxies");
		if(null == jsArrayBo) {
			throw new Exception("missing bo_proxies key");
		}
		
		this.businessObjectProxyList = new ArrayList<BusinessObjectProxy> ();
		
		String boid;
		String format;
		String fileName;
		JsonObject jo;
		// Each element is read as {"boid": ..., "format": ..., "filename": ...}. A missing or
		// non-string field, or an element that is not an object, makes the JSON accessors throw,
		// which fails the whole request with 400.
		for(int ii=0;ii<jsArrayBo.size();ii++) {
			jo = jsArrayBo.getJsonObject(ii);
			boid = jo.getString("boid");
			if(null == boid) {
				throw new Exception("missing boid key for element "+ii);
			}
			
			format = jo.getString("format");
			if(null == format) {
				throw new Exception("missing format key for element "+ii);
			}
			
			fileName = jo.getString("filename");
			if(null == fileName) {
				throw new Exception("missing filename key for element "+ii);
			}
			
			this.businessObjectProxyList.add(
					new BusinessObjectProxy(
							boid,
							format,
							fileName,
							false,
							false));
		}
		
		
		this._log.finest("Parsing done. ");
	}


}
