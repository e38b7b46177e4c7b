/*
 * Immutable record of one uploaded segment: the object name it was stored under and its byte
 * count.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * One uploaded segment of a large object: its object name and the bytes sent.
 */
public class SegmentInfo
{
	private final String name;
	private final long size;

	public SegmentInfo(String name, long size)
	{
		this.name = name;
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}
}
