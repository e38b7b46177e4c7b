/*
 * Builds ProcessQuery request XML for a site's business data catalog with the ProcessQueryBuilder
 * helpers, and sends it through run. Each call chains object paths from the web to the catalog
 * (ids 1 to 3) and on to the wanted object. It then adds the actions that act on or query those
 * paths, and reads the result stored under the querying action's id. Results are wrapped as
 * LobSystem and ExternalContentType, and the delete methods reuse their response items.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.renronor.share.ProcessQueryBuilder;
import com.renronor.share.QueryArgument;
import com.renronor.share.QueryOptions;
import com.renronor.share.RequestContext;
import com.renronor.share.ResponseItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and changes the LOB systems and external content types of a site's business data catalog
 * (the web's GetAppBdcCatalog) through ProcessQuery.
 */
public class BusinessDataUtils extends ProcessQueryBuilder
{
    /**
     * Locator of the static property that heads every catalog chain as object path 1.
     */
    private static final String CURRENT = "TypeId=\"{3747adcd-a3c3-41b9-bfab-4a64dd2f1e0a}\" Name=\"Current\"";

    /**
     * Wraps each value as a String query argument, in the order given.
     */
    private static List<QueryArgument> args( String... values )
    {
        List<QueryArgument> ret = new ArrayList<QueryArgument>();
        for ( String value : values )
        {
            ret.add( new QueryArgument( "String", value ) );
        }
        return ret;
    }

    /** The path from the web to the catalog (ids 1 to 3); the next id is 4. */
    private static String catalog()
    {
        return objectPath( "StaticProperty", 1, CURRENT, null, 2 ) + propertyPath( 1, 2, "Web", 2 ) + methodPath( 2, 3, "GetAppBdcCatalog", null, 2 );
    }

    /**
     * Runs the actions on the paths and returns the value of the result id: null when absent or the
     * object is null.
     */
    private static ResponseItem run( SharePointClient client, String url, RequestContext req, String name, String actions, String paths, int resultId ) throws Exception
    {
        // Actions refer to object paths by id, so both go into the same request: actions first,
        // then the paths.
        String query = openRequest( 0 ) + openActions( 1 ) + actions + closeActions( 1 ) + openObjectPaths( 1 ) + paths + closeObjectPaths( 1 ) + closeRequest( 0 );
        // The result is picked by resultId, the id of the action whose answer is wanted; the retry
        // policy comes from the request context.
        return findResult( processQuery( url, createRequest( client, url, query, QueryOptions.PROCESS_QUERY, req.getRetryPolicy(), name ) ), resultId );
    }

    /** The catalog's LOB systems of that type. */
    public static List<LobSystem> listLobSystems( SharePointClient client, String url, int lobSystemType, RequestContext req ) throws Exception
    {
        List<QueryArgument> type = Arrays.asList( new QueryArgument( "Int32", String.valueOf( lobSystemType ) ) );
        // GetLobSystems is path 4 below the catalog, and the child-items query is action 5, so the
        // result id is 5; each child becomes a LobSystem.
        ResponseItem item = run( client, url, req, "listLobSystems", childItemsQueryAction( 4, 5, true, null, true, null, 2 ),
            catalog() + methodPath( 3, 4, "GetLobSystems", type, 2 ), 5 );
        List<LobSystem> ret = new ArrayList<LobSystem>();
        for ( ResponseItem i : children( item ) )
        {
            ret.add( new LobSystem( i ) );
        }
        return ret;
    }

    public static LobSystem getLobSystem( SharePointClient client, String url, String id, RequestContext req ) throws Exception
    {
        // A single-object query replaces the child-items one; the result is null when the catalog
        // has no such system.
        ResponseItem item = run( client, url, req, "getLobSystem", queryAction( 4, 5, true, null, 2 ), catalog() + methodPath( 3, 4, "GetLobSystem", args( id ), 2 ), 5 );
        return item == null ? null : new LobSystem( item );
    }

    public static List<ExternalContentType> listContentTypes( SharePointClient client, String url, LobSystem lobSystem, RequestContext req ) throws Exception
    {
        // The chain goes one step further, to the system's Entities property as path 5, so the
        // query is action 6; each child keeps the given LOB system.
        ResponseItem item = run( client, url, req, "listContentTypes", childItemsQueryAction( 5, 6, true, null, true, null, 2 ),
            catalog() + methodPath( 3, 4, "GetLobSystem", args( lobSystem.getId() ), 2 ) + propertyPath( 4, 5, "Entities", 2 ), 6 );
        List<ExternalContentType> ret = new ArrayList<ExternalContentType>();
        for ( ResponseItem i : children( item ) )
        {
            ret.add( new ExternalContentType( i, lobSystem ) );
        }
        return ret;
    }

    /** The content type of that id in the LOB system of that id, or null. */
    public static ExternalContentType getContentType( SharePointClient client, String url, String lobSystemId, String contentTypeId, RequestContext req ) throws Exception
    {
        ResponseItem item = run( client, url, req, "getContentType", queryAction( 4, 5, true, null, 2 ),
            catalog() + methodPath( 3, 4, "GetEntity", args( lobSystemId, contentTypeId ), 2 ), 5 );
        // Read on its own, the entity carries no LOB system.
        return item == null ? null : new ExternalContentType( item, null );
    }

    /**
     * Creates a content type in the LOB system with the names and description given and the
     * properties of the type given (its LOB system id is the new one's).
     */
    public static ExternalContentType createContentType( SharePointClient client, String url, LobSystem lobSystem, ExternalContentType type, int version, String externalName, String visibleName, String description, RequestContext req ) throws Exception
    {
        List<QueryArgument> create = args( externalName, visibleName, description );
        // The arguments of CreateEntity, in order: external name, visible name, description, then
        // the version as Int32.
        create.add( new QueryArgument( "Int32", String.valueOf( version ) ) );
        // Action 7 registers the new entity (path 5); the SetProperty calls then take ids 8 and
        // up.
        StringBuilder actions = new StringBuilder( objectPathAction( 5, 7, 2 ) );
        int actionId = 8;
        for ( TypeProperty property : type.getProperties() )
        {
            // lobSystemId is skipped because the new entity belongs to the LOB system given.
            if ( !"lobSystemId".equals( property.getName() ) )
            {
                actions.append( methodAction( 5, actionId++, "SetProperty", args( property.getName(), property.getValue() ), 2 ) );
            }
        }
        // The query, id 6, is placed after the SetProperty actions, so it reads the entity after
        // they run. Example: properties A, B and lobSystemId give actions 7, 8 (A), 9 (B), then 6.
        actions.append( queryAction( 5, 6, true, null, 2 ) );
        ResponseItem item = run( client, url, req, "createContentType", actions.toString(),
            catalog() + methodPath( 3, 4, "GetLobSystem", args( lobSystem.getId() ), 2 ) + methodPath( 4, 5, "CreateEntity", create, 2 ), 6 );
        // No result means the entity was not created, and this is thrown rather than returned as
        // null.
        if ( item == null )
        {
            throw new Exception( "Content type \"" + externalName + "\" was not created" );
        }
        return new ExternalContentType( item, lobSystem );
    }

    private static void delete( SharePointClient client, String url, String identity, RequestContext req ) throws Exception
    {
        // The object is found by its identity alone, as path 1, and DeleteObject is action 2.
        run( client, url, req, "deleteObject", methodAction( 1, 2, "DeleteObject", null, 2 ),
            objectPath( "Identity", 1, "Name=\"" + identity + "\"", null, 2 ), 2 );
    }

    public static void deleteContentType( SharePointClient client, String url, ExternalContentType type, RequestContext req ) throws Exception
    {
        // The identity comes from the _ObjectIdentity_ field that the list or get call returned.
        delete( client, url, type.item.getString( "_ObjectIdentity_" ), req );
    }

    public static void deleteLobSystem( SharePointClient client, String url, LobSystem lobSystem, RequestContext req ) throws Exception
    {
        delete( client, url, lobSystem.item.getString( "_ObjectIdentity_" ), req );
    }
}
