/*
 * Lets a storage that addresses files by id expose that id.
 */
package com.ixdaria.afc.cloud;

/**
 * A file attribute of a storage that addresses its files by id: the id the service gave the file.
 */
public interface FileIdAttribute
{
	String getFileId();
}
