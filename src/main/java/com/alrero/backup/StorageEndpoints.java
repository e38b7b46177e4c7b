/*
 * Maps Rackspace region codes to storage host names in a static table filled once when the class
 * loads and then made unmodifiable. getEndpoint returns null for an unknown code, which
 * RackspaceManager.login treats as an invalid location. Lookup is case-sensitive, so "ord" yields
 * null.
 */
package com.alrero.backup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <b>This class obtains the endpoint available on Rackspace server.</b>
 * 
 */
public final class StorageEndpoints {

    private static Map<String, String> endpoints = new HashMap<>();

    static {

        endpoints.put("ORD", "storage101.ord1.clouddrive.com");
        endpoints.put("DFW", "storage101.dfw1.clouddrive.com");
        endpoints.put("HKG", "storage101.hkg1.clouddrive.com");
        endpoints.put("LON", "storage101.lon3.clouddrive.com");
        endpoints.put("IAD", "storage101.iad3.clouddrive.com");
        endpoints.put("SYD", "storage101.syd2.clouddrive.com");
        // Later put calls on the table throw UnsupportedOperationException.
        endpoints = Collections.unmodifiableMap(endpoints);

    }

    public static String getEndpoint(String regionCode) {
        return endpoints.get(regionCode);
    }
}
