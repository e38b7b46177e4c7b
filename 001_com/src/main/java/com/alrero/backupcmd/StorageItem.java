package com.alrero.backupcmd;

/**
 * The storage item represents an item in the storage, e.g. a folder or a file.
 **/
public class StorageItem
{
    /**
     * Returns the name of the item.
     * 
     * @return The name of the item.
     */
    public final String getName()
    {
        return null;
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
        return null;
    }

    /**
     * Returns the id of the item.
     * 
     * @return The id of the item.
     */
    public final String getId()
    {
        return null;
    }

    /**
     * Returns the size of the item.
     * 
     * @return The size of the item.
     */
    public final long getSize()
    {
        return 0;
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
        return 0;
    }

    /**
     * Returns the owner of the item.
     * 
     * @return The owner of the item.
     */
    public final String getOwner()
    {
        return null;
    }

    /**
     * Returns the checksum of the item.
     * 
     * @return The checksum of the item.
     */
    public final String getChecksum()
    {
        return null;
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
        return null;
    }

    /**
     * Returns the string representation of the item.
     * 
     * @return The string representation of the item.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getName());

        String type = null;
        if ("folder".equals(type))
        {
            sb.append("/");
        }
        sb.append(" id: " + type + "\n");
        return sb.toString();
    }
}
