/*
 * Declares a delta builder: it prepares checksums with initChecksum, takes the new content either
 * as the execute argument or through setContentStream, and reports whether comparison is skipped.
 */
package com.ixdaria.afc.delta;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the delta of a new version of a file against the checksums of its previous version.
 */
public interface DeltaBuilder
{
	void initChecksum() throws DeltaProcessException;

	void execute(InputStream pContentStream) throws DeltaProcessException, IOException;

	void setContentStream(InputStream pContentStream);

	boolean isSkipComparison();
}
