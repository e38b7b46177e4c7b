/*
 * Holds no settings: the private constructor leaves from as the only way in, and from ignores its
 * configuration.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;

/**
 * The client's settings for a VM migration. The migration of a run-direct VM onto its host's
 * datastore takes none of them.
 */
public final class MigrateConfig
{
	private MigrateConfig()
	{
	}

	public static MigrateConfig from(AppConfig config)
	{
		return new MigrateConfig();
	}
}
