package com.ixdaria.obc.core.profile;

/**
 * A backup set as the profile and the backup commands see it: the settings tree of
 * com.ixdaria.obx.cxp.cloud.BackupSet plus the run-time places and selections the commands ask for.
 * BackupSetType, the loaded set, extends it.
 */
public abstract class BackupSet extends com.ixdaria.obx.cxp.cloud.BackupSet
{
}
