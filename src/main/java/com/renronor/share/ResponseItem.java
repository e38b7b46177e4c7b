/*
 * Wraps one JSON object and reads its properties by name, treating absent and JSON-null properties
 * alike; nested objects and arrays come back wrapped as ResponseItem and QueryResponse.
 */
package com.renronor.share;

import org.json.JSONObject;

/**
 * One object of a ProcessQuery reply: its properties as the server sent them.
 */
public class ResponseItem
{
    private final JSONObject object;

    public ResponseItem()
    {
        this( new JSONObject() );
    }

    ResponseItem( JSONObject object )
    {
        this.object = object;
    }

    public boolean has( String name )
    {
        return object.has( name ) && !object.isNull( name );
    }

    /** The property as text (numbers and booleans as written), or null when absent. */
    public String getString( String name )
    {
        return has( name ) ? String.valueOf( object.get( name ) ) : null;
    }

    /**
     * Unlike getItem, this does not check has first, so an absent or non-array property throws
     * JSONException instead of returning null.
     */
    public QueryResponse getList( String name )
    {
        return new QueryResponse( object.getJSONArray( name ) );
    }

    public ResponseItem getItem( String name )
    {
        return has( name ) ? new ResponseItem( object.getJSONObject( name ) ) : null;
    }

    public java.util.Set<String> names()
    {
        return object.keySet();
    }

    @Override
    public String toString()
    {
        return object.toString();
    }
}
