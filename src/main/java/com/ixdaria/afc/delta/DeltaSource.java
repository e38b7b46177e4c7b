package com.ixdaria.afc.delta;

/**
 * Where a delta stream takes its settings from.
 */
public interface DeltaSource
{
}
