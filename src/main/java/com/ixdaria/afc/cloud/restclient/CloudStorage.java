/*
 * Marker interface that only brings CloudConstants into the types that implement it.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CloudConstants;

public interface CloudStorage extends CloudConstants
{

}
