package com.alrero.backup;

import java.util.ArrayList;

/**
 * The journal files a block database configuration names (BlockDBConfig.JournalConfigEntry), in
 * the order they were configured.
 */
public class JournalConfigList extends ArrayList
{
}
