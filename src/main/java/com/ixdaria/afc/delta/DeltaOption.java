/*
 * Declares the settings that a delta process reads; DefaultDeltaOption holds them as fixed values.
 */
package com.ixdaria.afc.delta;

/**
 * Settings of a delta: the block size, and which unused data of a virtual disk is left out.
 */
public interface DeltaOption extends DeltaSource
{
	int getBlockSize();

	boolean isSkipUnusedCluster();

	boolean isSkipSwapFile();
}
