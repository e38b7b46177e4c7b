/*
 * Ties a plan to the CDC restore job it belongs to; the job is stored but has no getter.
 */
package com.ixdaria.obx.core.restore.file;

import com.ixdaria.obx.core.restore.file.cdc.RestoreJob;

/**
 * The plan of one pass of a CDC restore job (RestoreFileSet.createPlan); the restore names it but
 * does not use it yet.
 */
public class RestorePlan
{
	private final RestoreJob job;

	public RestorePlan(RestoreJob job)
	{
		this.job = job;
	}
}
