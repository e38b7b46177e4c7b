/*
 * An immutable result pair. Nothing here checks that the block and the offset agree, so callers
 * test getOffset for -1 themselves.
 */
package com.alrero.backup;

import com.ixdaria.afc.db.bdb2.ABlock;

/**
 * A block of a block database file found by a lookup, with the offset it was found at (-1: none).
 */
public final class BlockHandle
{
	private final ABlock block;
	private final long offset;

	public BlockHandle(ABlock block, long offset)
	{
		this.block = block;
		this.offset = offset;
	}

	public ABlock getBlock()
	{
		return block;
	}

	public long getOffset()
	{
		return offset;
	}
}
