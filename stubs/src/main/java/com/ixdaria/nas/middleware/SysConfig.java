// Stand-in for the NAS system configuration of the NAS package (settings of the NAS platform that
// the web login page reads, e.g. USER_BASE, APP_DEBUG_MODE). Values come from the system property
// "nas.<KEY>" or the environment variable "NAS_<KEY>"; a key set in neither reads as "".
package com.ixdaria.nas.middleware;

public class SysConfig {

	public String getValue(String key) {
		String v = System.getProperty("nas." + key);
		if (v == null) {
			v = System.getenv("NAS_" + key);
		}
		return (v == null) ? "" : v;
	}
}
