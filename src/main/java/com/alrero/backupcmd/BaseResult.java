/*
 * Base type for service results; it carries an optional metadata object, holding the error message
 * and code of a failed request, which getMetadata returns and which may be null.
 */
package com.alrero.backupcmd;

/**
 * The base result.
 **/
public class BaseResult
{
    /**
     * Returns the metadata of the result (the error message and code of a failed request).
     * <p>
     * 
     * Note: This field is optional.
     * 
     * @return The metadata of the result, or null.
     */
    public final ResultMetadata getMetadata()
    {
        return metadata;
    }

    private ResultMetadata metadata;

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
