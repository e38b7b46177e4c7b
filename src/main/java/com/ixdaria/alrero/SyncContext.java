/*
 * Carries the settings of one term store sync as plain public fields. The constructor sets the
 * original item and the id mapping; tracker stays null and both flags stay false until a caller
 * sets them.
 */
package com.ixdaria.alrero;

import java.util.Map;

/**
 * What a term store sync writes: the original (backed up) item whose values are pushed onto the
 * target, how labels and names are matched, and the mapping of original to target term ids.
 */
public class SyncContext
{
    /** Told when the request of one item starts and ends (the label language, or null). */
    public interface Tracker
    {
        void start( String name );

        void finish();
    }

    public TaxonomyItem original;
    public Tracker tracker;
    public boolean skipNameUpdate;
    /**
     * The mapping has the original-to-target shape that TaxonomyItem.mapCustomSortOrder takes.
     */
    public boolean matchSynonymsByPosition;
    public Map<String, String> idMapping;

    public SyncContext( TaxonomyItem original, Map<String, String> idMapping )
    {
        this.original = original;
        this.idMapping = idMapping;
    }
}
