/*
 * Fetches term store objects through TermStoreUtils and then, depending on a mode, fills in their
 * details through ProcessQueryUtils sync calls. Three apply methods hold the mode rule: FULL or
 * ESSENTIAL syncs the base info with the default lcid, FULL or OPTIONAL syncs label info once per
 * lcid, and any other mode syncs nothing. The list and get methods run an apply method on each
 * result. The find methods list with mode NONE, so only the match they return gets a FULL sync;
 * with no match they return null. Every method reads the store id and lcids from the ServiceId it
 * is given, such as one from getServiceId.
 */
package com.renronor.share;

import com.ixdaria.afc.cloud.office365.sharepoint.SharePointClient;
import com.ixdaria.alrero.ProcessQueryUtils;
import com.ixdaria.alrero.ServiceId;
import com.ixdaria.alrero.SyncContext;
import com.ixdaria.alrero.TaxonomyItem;
import com.ixdaria.alrero.Term;
import com.ixdaria.alrero.TermGroup;
import com.ixdaria.alrero.TermInfo;
import com.ixdaria.alrero.TermParent;
import com.ixdaria.alrero.TermReference;
import com.ixdaria.alrero.TermSet;
import com.ixdaria.alrero.TermStoreUtils;

import java.util.List;

public class ManagedMetadataUtils
{
    /**
     * Syncs the group only in FULL or ESSENTIAL mode, using the default lcid and the store id.
     * Unlike applyTerm and applyLabel, it has no per-lcid label step. context may be null, as the
     * list and find methods pass it.
     */
    public static void applyTermSet( SharePointClient client, String siteUrl, ServiceId pid, TermGroup termSet, ManagedMetadataUtils$Mode mode, SyncContext context, RequestContext req ) throws Exception
    {
        if ( ManagedMetadataUtils$Mode.FULL == mode || ManagedMetadataUtils$Mode.ESSENTIAL == mode )
        {
            ProcessQueryUtils.syncGroupInfo( client, siteUrl, pid.getDefaultLcid(), pid.getStoreId(), termSet, context, req );
        }
    }
    
    /**
     * The two steps check the mode separately. FULL runs both, ESSENTIAL runs only the base info
     * step, and OPTIONAL runs only the label loop. For example, with three lcids FULL makes four
     * sync calls.
     */
    public static void applyTerm( SharePointClient client, String siteUrl, ServiceId pid, TermSet term, ManagedMetadataUtils$Mode mode, SyncContext context, RequestContext req ) throws Exception 
    {
        if ( ManagedMetadataUtils$Mode.FULL == mode || ManagedMetadataUtils$Mode.ESSENTIAL == mode )
        {
            ProcessQueryUtils.syncTermSetInfo( client, siteUrl, pid.getDefaultLcid(), pid.getStoreId(), term, context, req );
        }
        if ( ManagedMetadataUtils$Mode.FULL == mode || ManagedMetadataUtils$Mode.OPTIONAL == mode )
        {
            // The loop variable holds an lcid from pid.getLcids(); it is passed in place of the
            // default lcid.
            for ( String user : pid.getLcids() )
            {
                ProcessQueryUtils.syncTermSetLabelInfo( client, siteUrl, user, pid.getStoreId(), term, context, req );
            }
        }
    }

    /**
     * Follows the same mode rule as applyTerm, but uses the term-level sync calls on a Term.
     */
    public static void applyLabel( SharePointClient client, String siteUrl, ServiceId pid, Term label, ManagedMetadataUtils$Mode mode, SyncContext context, RequestContext req ) throws Exception 
    {
        if ( ManagedMetadataUtils$Mode.FULL == mode || ManagedMetadataUtils$Mode.ESSENTIAL == mode )
        {
            ProcessQueryUtils.syncTermInfo( client, siteUrl, pid.getDefaultLcid(), pid.getStoreId(), label, context, req );
        }
        if ( ManagedMetadataUtils$Mode.FULL == mode || ManagedMetadataUtils$Mode.OPTIONAL == mode )
        {
            for ( String user : pid.getLcids() )
            {
                ProcessQueryUtils.syncTermLabelInfo( client, siteUrl, user, pid.getStoreId(), label, context, req );
            }
        }
    }

    /**
     * Supplies the ServiceId that the other methods take for its store id and lcids.
     */
    public static ServiceId getServiceId( SharePointClient client, String url, RequestContext req ) throws Exception 
    {
        return ProcessQueryUtils.getServiceId( client, url, req );
    }

    /**
     * Lists every TermGroup and then applies the mode to each one in turn. With FULL, the number
     * of sync calls grows with the number of groups. An exception from any sync stops the loop,
     * and no list is returned.
     */
    public static List<TermGroup> listTermSets( SharePointClient client, String url, ServiceId pid, ManagedMetadataUtils$Mode mode, RequestContext req ) throws Exception 
    {
        List<TermGroup> ret = TermStoreUtils.listTermGroups( client, url, pid, req );
        for ( TermGroup termSet : ret )
        {
            applyTermSet( client, url, pid, termSet, mode, null, req );
        }
        return ret;
    }

    /**
     * Follows the same fetch-then-apply pattern for the TermSets under group.
     */
    public static List<TermSet> listTerms( SharePointClient client, String url, ServiceId pid, TermParent group, ManagedMetadataUtils$Mode mode, RequestContext req ) throws Exception 
    {
        List<TermSet> ret = TermStoreUtils.listTermSets( client, url, pid, group, req );
        for ( TermSet term : ret )
        {
            applyTerm( client, url, pid, term, mode, null, req );
        }
        return ret;
    }

    /**
     * A null result is returned as is, with no sync attempted. TermStoreUtils.getTermSet takes id
     * before group, while getTerm below takes group before id.
     */
    public static TermSet getTerm( SharePointClient client, String url, ServiceId pid, TermParent group, String id, ManagedMetadataUtils$Mode mode, RequestContext req ) throws Exception 
    {
        TermSet ret = TermStoreUtils.getTermSet( client, url, pid, id, group, req );
        if ( ret != null )
        {
            applyTerm( client, url, pid, ret, mode, null, req );
        }
        return ret;
    }

    /**
     * Lists the Terms under group and applies the mode to each one.
     */
    public static List<Term> listLabels( SharePointClient client, String url, ServiceId pid, TermParent group, ManagedMetadataUtils$Mode mode, RequestContext req ) throws Exception 
    {
        List<Term> ret = TermStoreUtils.listTerms( client, url, pid, group, req );
        for ( Term label : ret )
        {
            applyLabel( client, url, pid, label, mode, null, req );
        }
        return ret;
    }

    /**
     * A null result skips the sync and is returned as null.
     */
    public static Term getLabel( SharePointClient client, String url, ServiceId pid, TermParent group, String id, ManagedMetadataUtils$Mode mode, RequestContext req ) throws Exception 
    {
        Term ret = TermStoreUtils.getTerm( client, url, pid, group, id, req );
        if ( ret != null )
        {
            applyLabel( client, url, pid, ret, mode, null, req );
        }
        return ret;
    }

    /**
     * Fetches the group without applying any mode, so it carries only what
     * TermStoreUtils.getTermGroup fills in.
     */
    public static TermGroup getTermSet( SharePointClient client, String url, ServiceId pid, String id, RequestContext req ) throws Exception 
    {
        return TermStoreUtils.getTermGroup( client, url, pid, id, req );
    }

    public static TermSet getTermInSet( SharePointClient client, String url, ServiceId pid, TermGroup tset, String id, RequestContext req ) throws Exception 
    {
        return TermStoreUtils.getTermSetInGroup( client, url, pid, tset, id, req );
    }

    public static TermInfo getTermInfo( SharePointClient client, String url, ServiceId pid, String lcid, String tset, String id, RequestContext req ) throws Exception 
    {
        return TermStoreUtils.getTermInfo( client, url, pid, lcid, tset, id, req );
    }

    /**
     * username is passed straight to getTermByReference and is not checked here.
     */
    public static Term getLabelByRef( SharePointClient client, String url, ServiceId pid, TermReference ref, String username, RequestContext req ) throws Exception 
    {
        return TermStoreUtils.getTermByReference( client, url, pid, ref, username, req );
    }

    /**
     * Runs the FULL sync twice on the same group: first with no sync context, then with the given
     * context.
     */
    public static void applyTermSetFull( SharePointClient client, String url, ServiceId pid, TermGroup tset, SyncContext context, RequestContext req ) throws Exception 
    {
        ManagedMetadataUtils.applyTermSet( client, url, pid, tset, ManagedMetadataUtils$Mode.FULL, null, req );
        ManagedMetadataUtils.applyTermSet( client, url, pid, tset, ManagedMetadataUtils$Mode.FULL, context, req );
    }

    /**
     * Makes the same two FULL passes as applyTermSetFull, here for a TermSet.
     */
    public static void applyTermFull( SharePointClient client, String url, ServiceId pid, TermSet term, SyncContext context, RequestContext req ) throws Exception 
    {
        ManagedMetadataUtils.applyTerm( client, url, pid, term, ManagedMetadataUtils$Mode.FULL, null, req );
        ManagedMetadataUtils.applyTerm( client, url, pid, term, ManagedMetadataUtils$Mode.FULL, context, req );
    }

    public static void applyLabelFull( SharePointClient client, String url, ServiceId pid, Term label, SyncContext context, RequestContext req ) throws Exception 
    {
        ManagedMetadataUtils.applyLabel( client, url, pid, label, ManagedMetadataUtils$Mode.FULL, null, req );
        ManagedMetadataUtils.applyLabel( client, url, pid, label, ManagedMetadataUtils$Mode.FULL, context, req );
    }

    /**
     * Walks every group and every TermSet in it with mode NONE, so listing makes no sync calls. It
     * matches name exactly, with case, against each TermSet's id rather than its name. The first
     * hit gets a FULL sync of both group and TermSet and is returned as a two-element array, group
     * first. A null name throws as soon as the first comparison is reached.
     */
    public static TaxonomyItem[] findTermPair( SharePointClient client, String url, ServiceId pid, String name, RequestContext req ) throws Exception 
    {
        for ( TermGroup tset : ManagedMetadataUtils.listTermSets( client, url, pid, ManagedMetadataUtils$Mode.NONE, req ) )
        {
            // Each group is wrapped in a new TermParent to scope the TermSet listing to that
            // group.
            for ( TermSet term : ManagedMetadataUtils.listTerms( client, url, pid, new TermParent( tset ), ManagedMetadataUtils$Mode.NONE, req ) )
            {
                if ( name.equals( term.getId() ) )
                {
                    ManagedMetadataUtils.applyTermSet( client, url, pid, tset, ManagedMetadataUtils$Mode.FULL, null, req );
                    ManagedMetadataUtils.applyTerm( client, url, pid, term, ManagedMetadataUtils$Mode.FULL, null, req );
                    return new TaxonomyItem[] { tset, term };
                }
            }
        }
        return null;
    }

    /**
     * Returns the first group whose isActive() is true, in listing order, after a FULL sync. No
     * other group is synced.
     */
    public static TermGroup findActiveTermSet( SharePointClient client, String url, ServiceId pid, RequestContext req ) throws Exception 
    {
        for ( TermGroup tset : ManagedMetadataUtils.listTermSets( client, url, pid, ManagedMetadataUtils$Mode.NONE, req ) )
        {
            if ( tset.isActive() )
            {
                ManagedMetadataUtils.applyTermSet( client, url, pid, tset, ManagedMetadataUtils$Mode.FULL, null, req );
                return tset;
            }
        }
        return null;
    }

    /**
     * Matches the group name without regard to case, so "Finance" matches "FINANCE". Only the
     * first match is synced and returned; later groups with the same name are never reached.
     */
    public static TermGroup findTermSetByName( SharePointClient client, String url, ServiceId pid, String name, RequestContext req ) throws Exception 
    {
        for ( TermGroup tset : ManagedMetadataUtils.listTermSets( client, url, pid, ManagedMetadataUtils$Mode.NONE, req ) )
        {
            if ( name.equalsIgnoreCase( tset.getName() ) )
            {
                ManagedMetadataUtils.applyTermSet( client, url, pid, tset, ManagedMetadataUtils$Mode.FULL, null, req );
                return tset;
            }
        }
        return null;
    }

    /**
     * Uses the same first-match, case-insensitive search as findTermSetByName, over the TermSets
     * under tset.
     */
    public static TermSet findTermByName( SharePointClient client, String url, ServiceId pid, TermParent tset, String name, RequestContext req ) throws Exception 
    {
        for ( TermSet term : ManagedMetadataUtils.listTerms( client, url, pid, tset, ManagedMetadataUtils$Mode.NONE, req ) )
        {
            if ( name.equalsIgnoreCase( term.getName() ) )
            {
                ManagedMetadataUtils.applyTerm( client, url, pid, term, ManagedMetadataUtils$Mode.FULL, null, req );
                return term;
            }
        }
        return null;
    }

    /**
     * Uses the same first-match, case-insensitive search over the Terms under term, with a FULL
     * sync only for the match.
     */
    public static Term findLabelByName( SharePointClient client, String url, ServiceId pid, TermParent term, String name, RequestContext req ) throws Exception 
    {
        for ( Term label : ManagedMetadataUtils.listLabels( client, url, pid, term, ManagedMetadataUtils$Mode.NONE, req ) )
        {
            if ( name.equalsIgnoreCase( label.getName() ) )
            {
                ManagedMetadataUtils.applyLabel( client, url, pid, label, ManagedMetadataUtils$Mode.FULL, null, req );
                return label;
            }
        }
        return null;
    }
}
