package com.alrero.backupcmd;

/**
 * The base result.
 **/
public class BaseResult
{
    /**
     * Returns the metadata fork of the file.
     * <p>
     * 
     * Note: This field is optional.
     * 
     * @return The metadata fork of the file.
     */
    public final DataFork getMetadata()
    {
        return null;
    }

    /**
     * Returns the string representation of the result.
     * 
     * @return The string representation of the result.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
