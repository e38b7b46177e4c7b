package com.alrero.backupcmd;

import java.util.Map;

/**
 * Records of a statistics log kept in memory, by key.
 */
public interface RecordCache extends Map
{
}
