package com.alrero.backup;

/**
 * Row cache of the block database tables; the same bounded cache as AttributeCache.
 */
public interface Cache extends AttributeCache
{
}
