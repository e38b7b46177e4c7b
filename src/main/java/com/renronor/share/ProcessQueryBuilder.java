/*
 * Callers build one request body from these string helpers, putting action lines and object path
 * lines inside openRequest and closeRequest. Each action names an object path by id, and each path
 * may name its parent by id. createRequest pairs the body with a client and options, and
 * processQuery posts it and turns a reported error into an exception. The reply is then read as a
 * list in which each result id is followed by its value: findResult locates that value and
 * children unpacks a collection's items.
 */
package com.renronor.share;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the XML of a client-side object model ProcessQuery request (actions, then the object paths
 * they name) and sends it. The depth argument of each builder only indents the line.
 */
public class ProcessQueryBuilder
{
    public static final String TRUE_VALUE = "true";
    public static final String FALSE_VALUE = "false";

    /** One ProcessQuery call: the request body and the client and service it is sent with. */
    protected static class Request
    {
        final SharePointClient client;
        final String body;
        /**
         * Supplies the path appended to the site URL when posting.
         */
        final QueryOptions options;

        Request( SharePointClient client, String body, QueryOptions options )
        {
            this.client = client;
            this.body = body;
            this.options = options;
        }
    }

    /** The retries are the caller's (the policy and name are those it retries with). */
    protected static Request createRequest( SharePointClient client, String siteURL, String query, QueryOptions options, RetryPolicy retryPolicy, String requestName )
    {
        return new Request( client, query, options );
    }

    /** Sends the request; a reply whose header carries an ErrorInfo throws its message. */
    protected static QueryResponse processQuery( String siteURL, Request request ) throws Exception
    {
        // The site URL is followed directly by the options' path with no separator added, so one
        // of them must supply the slash.
        QueryResponse response = new QueryResponse( request.client.post( siteURL + request.options.getPath(), request.body ) );
        // The check runs before any result is read, so callers only ever get replies without an
        // error message.
        String error = response.getErrorMessage();
        if ( error != null )
        {
            throw new Exception( error );
        }
        return response;
    }

    /** Index of the value that follows the result id in the reply, or -1. */
    protected static int findResultIndex( QueryResponse response, int resultId )
    {
        // Starts at 1, so item 0 is never taken for an id, and stops one short of the end, since
        // an id is only useful with a value after it; for a reply [header, 5, value] and id 5 it
        // returns 2.
        for ( int i = 1; i + 1 < response.size(); i++ )
        {
            // The first match wins when an id occurs more than once.
            if ( response.isId( i, resultId ) )
            {
                return i + 1;
            }
        }
        return -1;
    }

    /** The value that follows the result id in the reply: null when absent or the object is null. */
    protected static ResponseItem findResult( QueryResponse response, int resultId )
    {
        int index = findResultIndex( response, resultId );
        if ( index < 0 )
        {
            return null;
        }
        ResponseItem item = response.getItem( index );
        // A value whose IsNull field is the string "true" stands for a null object and is reported
        // as null too.
        return "true".equals( item.getString( "IsNull" ) ) ? null : item;
    }

    /** The child items of a collection's value (none for null). */
    protected static List<ResponseItem> children( ResponseItem item )
    {
        List<ResponseItem> ret = new ArrayList<ResponseItem>();
        // A null item, or one without _Child_Items_, gives an empty list, never null.
        if ( item != null && item.has( "_Child_Items_" ) )
        {
            QueryResponse items = item.getList( "_Child_Items_" );
            for ( int i = 0; i < items.size(); i++ )
            {
                ret.add( items.getItem( i ) );
            }
        }
        return ret;
    }

    private static String line( int depth, String text )
    {
        // Depth 2 gives two tabs before the text and a negative depth gives none; every line ends
        // in a newline.
        return "\t".repeat( Math.max( 0, depth ) ) + text + "\n";
    }

    protected static String openRequest( int depth )
    {
        // The request element's namespace and version attributes are fixed here for every request.
        return line( depth, "<Request xmlns=\"http://schemas.microsoft.com/sharepoint/clientquery/2009\" SchemaVersion=\"15.0.0.0\" LibraryVersion=\"16.0.0.0\" ApplicationName=\"Javascript Library\">" );
    }

    protected static String closeRequest( int depth )
    {
        return line( depth, "</Request>" );
    }

    protected static String openActions( int depth )
    {
        return line( depth, "<Actions>" );
    }

    protected static String closeActions( int depth )
    {
        return line( depth, "</Actions>" );
    }

    protected static String openObjectPaths( int depth )
    {
        return line( depth, "<ObjectPaths>" );
    }

    protected static String closeObjectPaths( int depth )
    {
        return line( depth, "</ObjectPaths>" );
    }

    protected static String objectPathAction( int objectPathId, int id, int depth )
    {
        // Id is this action's own id; ObjectPathId names the path it works on, which must be
        // written under ObjectPaths with that id.
        return line( depth, "<ObjectPath Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\" />" );
    }

    protected static String identityQueryAction( int objectPathId, int id, int depth )
    {
        return line( depth, "<ObjectIdentityQuery Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\" />" );
    }

    protected static String methodAction( int objectPathId, int id, String name, List<QueryArgument> arguments, int depth )
    {
        // The method name is written unescaped; only the parameter values are escaped.
        return line( depth, "<Method Name=\"" + name + "\" Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\">" + parameters( arguments ) + "</Method>" );
    }

    protected static String setPropertyAction( int objectPathId, int id, String name, String type, String value, int depth )
    {
        // A property set carries exactly one parameter, built from the type and value.
        return line( depth, "<SetProperty Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\" Name=\"" + name + "\">" + parameter( new QueryArgument( type, value ) ) + "</SetProperty>" );
    }

    protected static String queryAction( int objectPathId, int id, boolean selectAll, List<String> properties, int depth )
    {
        // With selectAll false, only the listed properties are asked for.
        return line( depth, "<Query Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\">" + select( "Query", selectAll, properties ) + "</Query>" );
    }

    /** A query of the object and of its child items, each with its own selection. */
    protected static String childItemsQueryAction( int objectPathId, int id, boolean selectAll, List<String> properties, boolean childSelectAll, List<String> childProperties, int depth )
    {
        // The first selection applies to the object itself, the second to each of its child items.
        return line( depth, "<Query Id=\"" + id + "\" ObjectPathId=\"" + objectPathId + "\">" + select( "Query", selectAll, properties ) + select( "ChildItemQuery", childSelectAll, childProperties ) + "</Query>" );
    }

    protected static String staticMethodPath( String typeAndName, int id, int depth )
    {
        // typeAndName is copied into the tag unchanged, so it must already be attribute text; no
        // arguments are written, so the element closes itself.
        return objectPath( "StaticMethod", id, typeAndName, null, depth );
    }

    protected static String propertyPath( int parentId, int id, String name, int depth )
    {
        // A property path closes itself: parent 1, id 4 and name Web give <Property Id="4"
        // ParentId="1" Name="Web" />.
        return objectPath( "Property", id, "ParentId=\"" + parentId + "\" Name=\"" + name + "\"", null, depth );
    }

    protected static String methodPath( int parentId, int id, String name, List<QueryArgument> arguments, int depth )
    {
        return objectPath( "Method", id, "ParentId=\"" + parentId + "\" Name=\"" + name + "\"", arguments, depth );
    }

    /** An object path element of the given kind; attributes is written into the tag as it is. */
    protected static String objectPath( String kind, int id, String attributes, List<QueryArgument> arguments, int depth )
    {
        String head = "<" + kind + " Id=\"" + id + "\" " + attributes;
        // Null arguments give a self-closing tag; an empty list gives an open and a close tag with
        // nothing between, since parameters returns "".
        return line( depth, arguments == null ? head + " />" : head + ">" + parameters( arguments ) + "</" + kind + ">" );
    }

    private static String parameters( List<QueryArgument> arguments )
    {
        // Writes no Parameters element at all for null or empty, rather than an empty one.
        if ( arguments == null || arguments.isEmpty() )
        {
            return "";
        }
        StringBuilder sb = new StringBuilder( "<Parameters>" );
        for ( QueryArgument argument : arguments )
        {
            sb.append( parameter( argument ) );
        }
        return sb.append( "</Parameters>" ).toString();
    }

    private static String parameter( QueryArgument argument )
    {
        // The value is escaped with XmlUtils.escape; the type is written as it is.
        return "<Parameter Type=\"" + argument.getType() + "\">" + XmlUtils.escape( argument.getValue() ) + "</Parameter>";
    }

    private static String select( String tag, boolean selectAll, List<String> properties )
    {
        // Concatenating the boolean writes true or false as the attribute's text.
        StringBuilder sb = new StringBuilder( "<" + tag + " SelectAllProperties=\"" + selectAll + "\"><Properties>" );
        if ( properties != null )
        {
            for ( String property : properties )
            {
                // Property names go in unescaped, and each is marked scalar.
                sb.append( "<Property Name=\"" ).append( property ).append( "\" ScalarProperty=\"true\" />" );
            }
        }
        return sb.append( "</Properties></" + tag + ">" ).toString();
    }
}
