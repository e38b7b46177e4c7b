/*
 * The states a job passes through and the outcomes it can end with.
 */
package com.alrero.backupcmd;

/**
 * The state or outcome of a job.
 */
public enum JobStatus
{
	RUNNING,
	STOPPING,
	STOPPED,
	ABORTED,
	SUCCESS,
	SUCCESSFUL,
	SUCCESS_WITH_WARNING,
	SUCCESS_WITH_ERROR,
	WARNING,
	ERROR,
	SKIPPED,
	MISSED
}
