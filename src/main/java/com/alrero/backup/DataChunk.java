/*
 * Declares read access to a chunk's name, bytes and size.
 */
package com.alrero.backup;

public interface DataChunk {

	public String getName();

	public byte[] getData();

	public int getSize();

}
