/*
 * Wraps an org.json array and reads it by position: element 0 is the header checked for errors,
 * and later elements are ids or values. Objects in it are handed out as ResponseItem views. The
 * same class also wraps a nested array taken from a ResponseItem, so index 0 is only a header for
 * a top-level reply.
 */
package com.renronor.share;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ProcessQuery reply (a JSON array: the header, then each result id followed by its value), or a
 * list of child items within one result.
 */
public class QueryResponse
{
    private final JSONArray array;

    public QueryResponse( String json )
    {
        this( new JSONArray( json ) );
    }

    QueryResponse( JSONArray array )
    {
        this.array = array;
    }

    /** The message of the header's ErrorInfo, or null when the request succeeded. */
    String getErrorMessage()
    {
        // Throws JSONException when the array is empty or its first element is not an object.
        JSONObject error = array.getJSONObject( 0 ).optJSONObject( "ErrorInfo" );
        return error == null ? null : error.optString( "ErrorMessage", "Unknown error" );
    }

    boolean isId( int index, int id )
    {
        Object value = array.get( index );
        return value instanceof Number && ( (Number) value ).intValue() == id;
    }

    public int size()
    {
        return array.length();
    }

    public ResponseItem getItem( int index )
    {
        return new ResponseItem( array.getJSONObject( index ) );
    }

    /** The value as text (numbers as written), or null for a null value. */
    public String getString( int index )
    {
        return array.isNull( index ) ? null : String.valueOf( array.get( index ) );
    }

    @Override
    public String toString()
    {
        return array.toString();
    }
}
