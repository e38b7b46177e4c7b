/*
 * Bundles the parts a CDC restore passes around, as public final fields set once at construction.
 * tempDatabase is typed only as Object, and cacheManager may be null.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.obx.core.restore.file.cdc.cache.CacheManager;
import com.ixdaria.obx.core.restore.file.cdc.source.SourceSettings;

/**
 * What a CDC restore works in: the job it is part of, the temporary database its tables are kept
 * in, how its sources read, and the cache of shared sources (null: nothing is cached).
 */
public class RestoreContext
{
	public final RestoreJob job;
	public final Object tempDatabase;
	public final SourceSettings sourceSettings;
	public final CacheManager cacheManager;

	public RestoreContext(RestoreJob job, Object tempDatabase, SourceSettings sourceSettings, CacheManager cacheManager)
	{
		this.job = job;
		this.tempDatabase = tempDatabase;
		this.sourceSettings = sourceSettings;
		this.cacheManager = cacheManager;
	}
}
