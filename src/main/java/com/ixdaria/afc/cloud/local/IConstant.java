/*
 * Holds LogType, the kind of change ReplicateLog stores in logType.
 */
package com.ixdaria.afc.cloud.local;

/**
 * Constants of the local and replicated storage.
 */
public interface IConstant
{
	/** The kind of change a change log entry records. */
	enum LogType
	{
		NEW, UPDATE, DELETE, MOVE
	}
}
