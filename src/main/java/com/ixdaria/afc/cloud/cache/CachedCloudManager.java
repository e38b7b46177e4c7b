/*
 * Declares the one clearCache hook of a manager that keeps its listings.
 */
package com.ixdaria.afc.cloud.cache;

/**
 * A destination manager that keeps the listings it read: clearCache drops them, so the next
 * listing reads the destination again.
 */
public interface CachedCloudManager
{
	void clearCache();
}
