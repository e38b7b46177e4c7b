/*
 * Jackson-bound record of one item from the storage service's JSON. Each field is mapped from a
 * plain or snake_case property name and exposed through read-only getters. Times are kept as the
 * raw strings the service sends, and a type value of "folder" marks folders, which toString shows
 * with a trailing slash.
 */
package com.alrero.backupcmd;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The storage item represents an item in the storage, e.g. a folder or a file.
 **/
public class StorageItem
{
    @JsonProperty("id") private String id;
    @JsonProperty("name") private String name;
    @JsonProperty("path") private String path;
    /**
     * size and count are primitives, so they read 0 when the JSON omits them.
     */
    @JsonProperty("size") private long size;
    @JsonProperty("count") private int count;
    /**
     * Only toString looks at this value, comparing it with "folder"; nothing else here interprets
     * it.
     */
    @JsonProperty("type") private String type;
    @JsonProperty("checksum") private String checksum;
    /**
     * Bound from the snake_case key mime_type, as are created_time and updated_time below.
     */
    @JsonProperty("mime_type") private String mimeType;
    @JsonProperty("created_time") private String createdTime;
    @JsonProperty("updated_time") private String updatedTime;

    /**
     * Returns the name of the item.
     * 
     * @return The name of the item.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Returns the path of the item.
     * <p>
     * 
     * Note: This field is optional.
     * 
     * @return The path of the item.
     */
    public final String getPath()
    {
        return path;
    }

    /**
     * Returns the id of the item.
     * 
     * @return The id of the item.
     */
    public final String getId()
    {
        return id;
    }

    /**
     * Returns the size of the item.
     * 
     * @return The size of the item.
     */
    public final long getSize()
    {
        return size;
    }

    /**
     * Returns the number of children in this item.
     * <p>
     * 
     * Note: This field is optional.
     * 
     * @return The number of children in this item.
     */
    public final int getChildCount()
    {
        return count;
    }

    /**
     * Returns the owner of the item.
     * 
     * @return The owner of the item.
     */
    public final String getOwner()
    {
        return type;
    }

    /**
     * Returns the checksum of the item.
     * 
     * @return The checksum of the item.
     */
    public final String getChecksum()
    {
        return checksum;
    }

    /**
     * Returns the mime type of the item if this is file.
     * <p>
     * 
     * Note: This field is optional.
     * 
     * @return The mime type of the item.
     */
    public final String getMimeType()
    {
        return mimeType;
    }

    /** The creation time as the service writes it (e.g. 2014-03-01T09:30:00+0000). */
    public final String getCreatedDate()
    {
        return createdTime;
    }

    /** The last update time as the service writes it. */
    public final String getModifiedDate()
    {
        return updatedTime;
    }

    /**
     * Returns the string representation of the item.
     * 
     * @return The string representation of the item.
     */
    @Override
    public String toString()
    {
        // Example: a folder named docs with id 42 gives "docs/ id: 42" and a newline; a missing
        // name prints as "null".
        StringBuilder sb = new StringBuilder();
        sb.append(getName());

        String type = this.type;
        if ("folder".equals(type))
        {
            sb.append("/");
        }
        sb.append(" id: " + id + "\n");
        return sb.toString();
    }
}
