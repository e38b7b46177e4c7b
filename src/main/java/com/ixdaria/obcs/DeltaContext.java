/*
 * An abstract hook with a single method; a subclass decides how the option and input stream yield
 * DeltaChanges, and it may return null.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.delta.DeltaChanges;
import com.ixdaria.afc.delta.DeltaOption;

import java.io.InputStream;

/**
 * What a delta stream may learn from the backup it belongs to: the ranges known to have changed
 * since the previous version, read from the previous version's stream, or null when none are
 * known.
 */
public abstract class DeltaContext
{
	protected abstract DeltaChanges changes(DeltaOption option, InputStream IN);
}
