package com.ixdaria.afc.delta;

/**
 * Size ranges for content-defined chunking. Every size is a power of two of the given bit size.
 */
public enum DeltaConstants$CDCRange
{
	// MinBitSize, ExpectedBitSize, MaxBitSize, NormalizationBitSize
	RANGE_256K_1024K( 18, 19, 20, 2 ),
	RANGE_512K_2048K( 19, 20, 21, 2 ),
	RANGE_1024K_4096K( 20, 21, 22, 2 ),
	;

	int iMinBitSize;
	int iExpectedBitSize;
	int iMaxBitSize;

	int iMinSize;
	int iExpectedSize;
	int iMaxSize;
	int iNormalizationLevel;

	/**
	 * Each bit size b becomes 1 << b, so 19 gives 524288 (512 KiB). The normalization bit size 2
	 * gives a level of 4.
	 */
	DeltaConstants$CDCRange( int iMinBitSize, int iExpectedBitSize, int iMaxBitSize, int iNormalizationBitSize )
	{
		this.iMinBitSize = iMinBitSize;
		this.iExpectedBitSize = iExpectedBitSize;
		this.iMaxBitSize = iMaxBitSize;
		this.iMinSize = 1 << iMinBitSize;
		this.iExpectedSize = 1 << iExpectedBitSize;
		this.iMaxSize = 1 << iMaxBitSize;
		this.iNormalizationLevel = 1 << iNormalizationBitSize;

	}

	/**
	 * Finds the range by its exact minimum size in bytes. -1 selects the 512K-2048K range, and any
	 * other unmatched value returns null.
	 */
	public static DeltaConstants$CDCRange getCDCRangeUsingMinSize( int iMinSize )
	{
		if ( RANGE_256K_1024K.iMinSize == iMinSize )
		{
			return DeltaConstants$CDCRange.RANGE_256K_1024K;
		}
		else if ( RANGE_512K_2048K.iMinSize == iMinSize || -1 == iMinSize )
		{
			return DeltaConstants$CDCRange.RANGE_512K_2048K;
		}
		else if ( RANGE_1024K_4096K.iMinSize == iMinSize )
		{
			return DeltaConstants$CDCRange.RANGE_1024K_4096K;
		}
		else
		{
			return null;
		}

	}

	public int getMinSize()
	{
		return iMinSize;
	}

	public int getExpectedSize()
	{
		return iExpectedSize;
	}

	public int getMaxSize()
	{
		return iMaxSize;
	}

	public int getMinBitSize()
	{
		return iMinBitSize;
	}

	public int getExpectedBitSize()
	{
		return iExpectedBitSize;
	}

	public int getMaxBitSize()
	{
		return iMaxBitSize;
	}

	public int getNormalizationLevel()
	{
		return iNormalizationLevel;
	}
}
