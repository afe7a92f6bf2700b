package com.lanvebex.enopadwebapi.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Configures a JAX-RS endpoint. 
 */
@ApplicationPath("/resources/enopad")
public class ENOPADServicesConfig extends Application {
	
	/**
	 * Gets the set of resource classes exposed under "/resources/enopad".
	 *
	 * @return  set of resource classes.
	 */
	@Override
    public Set<Class<?>> getClasses() {
		
		// A HashSet gives no registration order, so the numbered groups below only organise the
		// source. Each class is registered once, and any resource left out of this set is not
		// served under "/resources/enopad".
		Set<Class<?>> services = new HashSet<Class<?>>();
		//Add Resources Declarations.
		// 1. Read Navigation services.
		services.add(PADNavigate.class);
		
		// 2. Read Authoring services.
		services.add(PADAuthoring.class);
		
		// 3. Read Settings services.
		services.add(PADAdminSettings.class);
		
		// 4. Public APIs
		services.add(PADExternalAPIs.class);

		// 5. Other services
		services.add(PADLWC.class);
		services.add(PADGetFCSURLs.class);
 
        return services;
    }

	
}
