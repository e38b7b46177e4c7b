package com.alrero.backup;

/**
 * A boundary key of a linked tree element (its start and end position, e.g. a LongKey).
 */
public interface EventNotifier
{
}
