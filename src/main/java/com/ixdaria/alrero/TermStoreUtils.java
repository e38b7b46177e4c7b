/*
 * Builds each ProcessQuery request by hand with the inherited builder calls. The object paths run
 * from the taxonomy session through TermStores and GetById with the ServiceId store GUID, then
 * through the caller's steps, and one query action reads the last path. read carries every
 * request. The list methods ask for the child items of a collection property and wrap each item in
 * TermGroup, TermSet or Term; the get methods query a single object and give null when read finds
 * none.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.renronor.share.ProcessQueryBuilder;
import com.renronor.share.QueryArgument;
import com.renronor.share.QueryOptions;
import com.renronor.share.RequestContext;
import com.renronor.share.ResponseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists and looks up term groups, term sets and terms of a term store through ProcessQuery: each
 * call reads one object (or one collection) at the end of a path of properties and GetXxx methods
 * from the store.
 */
public class TermStoreUtils extends ProcessQueryBuilder
{
    /**
     * The static method path that opens the taxonomy session, always object path 1.
     */
    private static final String SESSION = "TypeId=\"{981cbc68-9edc-4f8d-872f-71146fcbb84f}\" Name=\"GetTaxonomySession\"";

    /** A step of the path: a property name, or a method name with its GUID argument. */
    private static String[] step( String name, String guid )
    {
        // A null guid makes the step a property path; otherwise it is a method path with the GUID
        // in braces as its one Guid argument.
        return new String[] { name, guid };
    }

    private static String[] parent( TermParent parent )
    {
        // A TermSet parent gives GetTermSet(<its GUID>), a Term gives GetTerm and a TermGroup
        // gives GetGroup, so the next step lists children below that object.
        return step( parent.item.getMethod(), parent.item.getGuid() );
    }

    /**
     * The object at the end of the path, read in the language (the store's default when null), with
     * its child items when children is set; null when the service finds no such object.
     */
    private static ResponseItem read( SharePointClient client, String url, ServiceId pid, String language, boolean children, RequestContext req, String[]... steps ) throws Exception
    {
        // Ids are assigned as session 1, TermStores 2, store 3, steps from 4, the query result
        // right after the last step and actions after that, so no two coincide. With one step, as
        // in listTermGroups, the last path is 4, the result is 5, and the actions are 6 and 7, or
        // 6 to 8 when a language is set.
        int sessionId = 1, storesId = 2, storeId = 3, lastId = storeId + steps.length, resultId = lastId + 1, actionId = resultId + 1;
        StringBuilder query = new StringBuilder( openRequest( 0 ) ).append( openActions( 1 ) );
        query.append( objectPathAction( storeId, actionId++, 2 ) );
        if ( language != null )
        {
            // Set on the store ahead of the last object's path action, so the query that follows
            // already runs in that language.
            query.append( setPropertyAction( storeId, actionId++, "WorkingLanguage", "Int32", language, 2 ) );
        }
        query.append( objectPathAction( lastId, actionId++, 2 ) );
        // With children set, the child items of the last object are asked for, as for a collection
        // such as Groups; otherwise the object itself is queried.
        query.append( children ? childItemsQueryAction( lastId, resultId, true, null, true, null, 2 ) : queryAction( lastId, resultId, true, null, 2 ) );
        query.append( closeActions( 1 ) ).append( openObjectPaths( 1 ) );
        query.append( staticMethodPath( SESSION, sessionId, 2 ) );
        query.append( propertyPath( sessionId, storesId, "TermStores", 2 ) );
        query.append( methodPath( storesId, storeId, "GetById", Collections.singletonList( new QueryArgument( "Guid", "{" + pid.getStoreId() + "}" ) ), 2 ) );
        for ( int i = 0; i < steps.length; i++ )
        {
            int id = storeId + i + 1;
            // Step i becomes path storeId+i+1 on its predecessor. For getTermInfo that makes 4 =
            // GetTermSet on 3 and 5 = GetTerm on 4.
            query.append( steps[i][1] == null ? propertyPath( id - 1, id, steps[i][0], 2 )
                : methodPath( id - 1, id, steps[i][0], Collections.singletonList( new QueryArgument( "Guid", "{" + steps[i][1] + "}" ) ), 2 ) );
        }
        query.append( closeObjectPaths( 1 ) ).append( closeRequest( 0 ) );

        // The reply is searched for the query action's id, and the request carries the caller's
        // retry policy.
        return findResult( processQuery( url, createRequest( client, url, query.toString(), QueryOptions.PROCESS_QUERY, req.getRetryPolicy(), "readTermStore" ) ), resultId );
    }

    public static List<TermGroup> listTermGroups( SharePointClient client, String url, ServiceId pid, RequestContext req ) throws Exception
    {
        List<TermGroup> ret = new ArrayList<TermGroup>();
        for ( ResponseItem item : children( read( client, url, pid, null, true, req, step( "Groups", null ) ) ) )
        {
            ret.add( new TermGroup( item ) );
        }
        return ret;
    }

    public static List<TermSet> listTermSets( SharePointClient client, String url, ServiceId pid, TermParent parent, RequestContext req ) throws Exception
    {
        List<TermSet> ret = new ArrayList<TermSet>();
        for ( ResponseItem item : children( read( client, url, pid, null, true, req, parent( parent ), step( "TermSets", null ) ) ) )
        {
            ret.add( new TermSet( item ) );
        }
        return ret;
    }

    public static List<Term> listTerms( SharePointClient client, String url, ServiceId pid, TermParent parent, RequestContext req ) throws Exception
    {
        List<Term> ret = new ArrayList<Term>();
        for ( ResponseItem item : children( read( client, url, pid, null, true, req, parent( parent ), step( "Terms", null ) ) ) )
        {
            ret.add( new Term( item ) );
        }
        return ret;
    }

    public static TermSet getTermSet( SharePointClient client, String url, ServiceId pid, String id, TermParent parent, RequestContext req ) throws Exception
    {
        // The path is the parent's method, its TermSets collection, then GetById with the set's
        // id; here id precedes parent, whereas getTerm takes parent first.
        ResponseItem item = read( client, url, pid, null, false, req, parent( parent ), step( "TermSets", null ), step( "GetById", id ) );
        return item == null ? null : new TermSet( item );
    }

    public static Term getTerm( SharePointClient client, String url, ServiceId pid, TermParent parent, String id, RequestContext req ) throws Exception
    {
        ResponseItem item = read( client, url, pid, null, false, req, parent( parent ), step( "Terms", null ), step( "GetById", id ) );
        return item == null ? null : new Term( item );
    }

    public static TermGroup getTermGroup( SharePointClient client, String url, ServiceId pid, String id, RequestContext req ) throws Exception
    {
        // GetGroup is called on the store itself, so no parent step is needed.
        ResponseItem item = read( client, url, pid, null, false, req, step( "GetGroup", id ) );
        return item == null ? null : new TermGroup( item );
    }

    public static TermSet getTermSetInGroup( SharePointClient client, String url, ServiceId pid, TermGroup group, String id, RequestContext req ) throws Exception
    {
        return getTermSet( client, url, pid, id, new TermParent( group ), req );
    }

    /** The term's name and description in the language lcid; null when the term is not found. */
    public static TermInfo getTermInfo( SharePointClient client, String url, ServiceId pid, String lcid, String termSetId, String id, RequestContext req ) throws Exception
    {
        // The term is reached from the store through GetTermSet and then GetTerm, with the store's
        // working language set to lcid.
        ResponseItem item = read( client, url, pid, lcid, false, req, step( "GetTermSet", termSetId ), step( "GetTerm", id ) );
        return item == null ? null : new TermInfo( item.getString( "Name" ), item.getString( "Description" ) );
    }

    /** The term the reference names, looked up anywhere below its term set; null when not found. */
    public static Term getTermByReference( SharePointClient client, String url, ServiceId pid, TermReference ref, String username, RequestContext req ) throws Exception
    {
        // Uses the same path as getTermInfo but in the store's default language, wrapped as a Term
        // whose listing is this reply.
        ResponseItem item = read( client, url, pid, null, false, req, step( "GetTermSet", ref.termSetId ), step( "GetTerm", ref.termId ) );
        return item == null ? null : new Term( item );
    }
}
