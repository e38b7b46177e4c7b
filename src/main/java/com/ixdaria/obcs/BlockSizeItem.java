/*
 * Pairs a block size with its label, so code that shows items by toString() displays the text
 * while getBlockSize() gives the number.
 */
package com.ixdaria.obcs;

/** A choice of deduplication block size: the size in bytes (-1 for Auto) and its text. */
public class BlockSizeItem
{
	private final int blockSize;
	private final String text;

	public BlockSizeItem(int blockSize, String text)
	{
		this.blockSize = blockSize;
		this.text = text;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/** The index of the item of the given size, or -1. */
	public static int indexOf(BlockSizeItem[] items, int blockSize)
	{
		// Linear search by size: the first match wins, and a size that is not in the array gives
		// -1.
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].blockSize == blockSize)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
