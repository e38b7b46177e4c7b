/*
 * Declares no methods; it only gives implementers the DEBUG flag from CloudConstants.
 */
package com.ixdaria.afc.cloud;

/**
 * A folder listing of a cloud storage, read page by page from the service.
 */
public interface ICloudFolderIterator
{
	public static final boolean DEBUG = CloudConstants.debugEnabled;
}
