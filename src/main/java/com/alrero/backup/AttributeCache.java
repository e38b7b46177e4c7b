/*
 * Map-shaped operations keyed by Object; how the bound is kept and which entries go first is left
 * to implementations.
 */
package com.alrero.backup;

/**
 * Bounded key/value cache the cloud managers and folder iterators share: listed entries are put
 * under their full path so that later exists/lastModified calls need no round trip.
 */
public interface AttributeCache
{
	Object put(Object key, Object value);

	Object get(Object key);

	Object remove(Object key);

	void clear();

	int size();
}
