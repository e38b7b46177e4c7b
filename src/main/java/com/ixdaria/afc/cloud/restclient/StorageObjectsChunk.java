/*
 * Holds one page of a listing and whether more pages remain, in one of two modes. In offset
 * paging, a list longer than the chunk size is cut to size and marked incomplete. In marker
 * paging, a non-null next marker marks it incomplete. The stored list is always a new ArrayList
 * filled from the objects given.
 */
package com.ixdaria.afc.cloud.restclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StorageObjectsChunk
{
    private static final int DEFAULT_CHUNK_SIZE = 500;

    private List<StorageObject> storageObjects; // list of storage objects
    private boolean bListingCompleted; // complete or not

    private int iChunkSize;
    private int iCurrentOffset;

    private String sLastMarker; // for container listing
    private String sNextMarker; // for container listing

    /**
     * Chains down to offset 1, chunk size 500 and an empty list, which counts as a complete
     * listing.
     */
    protected StorageObjectsChunk()
    {
        this(1);
    }

    private StorageObjectsChunk(int currentOffset)
    {
        this(1, DEFAULT_CHUNK_SIZE);
    }

    private StorageObjectsChunk(int currentOffset, int iChunkSize)
    {
        this(currentOffset, Math.max(DEFAULT_CHUNK_SIZE, 100), new ArrayList<StorageObject>());
    }

    protected StorageObjectsChunk(int currentOffset, int iChunkSize, Collection<StorageObject> originalObjects)
    {
        this.iCurrentOffset = currentOffset;
        this.iChunkSize = iChunkSize;
        this.storageObjects = new ArrayList<StorageObject>();

        // Add StorageObjects from original list
        this.storageObjects.addAll(originalObjects);

        // Add Mark for last offset
        this.bListingCompleted = true;

        // Example: chunk size 500 with 501 objects removes the last one, leaving 500 and an
        // incomplete listing; exactly 500 objects stay complete.
        if(this.storageObjects.size() > iChunkSize)
        {
            this.bListingCompleted = false;

            while(this.storageObjects.size() > iChunkSize)
            {
                this.storageObjects.remove(this.storageObjects.size() - 1);
            }
        }
    }

    /**
     * Marker mode leaves offset and chunk size at 0, so getNextOffset returns 0 for such a chunk.
     */
    protected StorageObjectsChunk(String lastMarker, Collection<StorageObject> objects, String nextMarker)
    {
        this.sLastMarker = lastMarker;
        this.sNextMarker = nextMarker;
        this.storageObjects = new ArrayList<StorageObject>();

        // Add StorageObjects from original list
        this.storageObjects.addAll(objects);

        this.bListingCompleted = nextMarker == null;
    }

    public List<StorageObject> getObjects()
    {
        // Returns the internal list itself, so changes made by the caller change this chunk.
        return storageObjects;
    }

    public boolean isListingComplete()
    {
        return bListingCompleted;
    }

    public final int getNextOffset()
    {
        // Example: offset 500 and chunk size 500 give 1000, whether or not the listing is
        // complete.
        return this.iCurrentOffset + this.iChunkSize;
    }

    public final int getCurrentOffset()
    {
        return this.iCurrentOffset;
    }

    public final int getChunkSize()
    {
        return this.iChunkSize;
    }

    public final String getLastMarker()
    {
        return sLastMarker;
    }

    public final String getNextMarker()
    {
        return sNextMarker;
    }
}
