/*
 * Adds term-only data to TaxonomyItem. Local custom properties and the deprecated flag go through
 * the same info-then-listing lookup. Descriptions per language come from setDescriptionInfo.
 * Labels per language are parsed from the holder set by setLabelInfo and split into the default
 * label and the synonyms, with the list rebuilt from the holder on every call.
 */
package com.ixdaria.alrero;

import com.renronor.share.QueryResponse;
import com.renronor.share.ResponseItem;
import com.renronor.share.ResponseItemHolder;
import com.renronor.share.StringHolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A term of a term set (or below another term), with its labels and descriptions per language.
 */
public class Term extends TaxonomyItem
{
    private ResponseItemHolder termsInfo;
    private ResponseItemHolder sourceTermInfo;
    /**
     * Keyed by language; a later setDescriptionInfo for a language replaces the earlier holder.
     */
    private final Map<String, StringHolder> descriptionInfo = new HashMap<String, StringHolder>();

    public Term( ResponseItem item )
    {
        super( item );
    }

    @Override
    String getMethod()
    {
        return "GetTerm";
    }

    public Map<String, String> getLocalCustomProperties()
    {
        return properties( "LocalCustomProperties" );
    }

    public boolean isDeprecated()
    {
        // Only the exact string "true" counts; a missing value gives false.
        return "true".equals( value( "IsDeprecated" ) );
    }

    public void setTermsInfo( ResponseItemHolder termsInfo )
    {
        this.termsInfo = termsInfo;
    }

    public void setSourceTermInfo( ResponseItemHolder sourceTermInfo )
    {
        this.sourceTermInfo = sourceTermInfo;
    }

    public void setDescriptionInfo( String language, StringHolder descriptionInfo )
    {
        this.descriptionInfo.put( language, descriptionInfo );
    }

    /** The description read in that language, or null when it was not read. */
    public String getLocalizedDescription( String language )
    {
        StringHolder holder = descriptionInfo.get( language );
        // Takes the holder's first value; an empty holder counts as not read.
        return holder == null || holder.isEmpty() ? null : holder.values().iterator().next();
    }

    private List<TermLabel> labels( String language )
    {
        ResponseItemHolder holder = labelInfo.get( language );
        if ( holder == null )
        {
            return null;
        }
        // A new list is made on each call, so getSynonyms can remove from it without touching the
        // holder or later getDefaultLabel calls.
        List<TermLabel> ret = new LinkedList<TermLabel>();
        for ( ResponseItem i : holder.values() )
        {
            // Labels come from the _Child_Items_ list of each holder item; items without that list
            // add nothing, so a read holder can still give an empty list.
            if ( i.has( "_Child_Items_" ) )
            {
                QueryResponse items = i.getList( "_Child_Items_" );
                for ( int n = 0; n < items.size(); n++ )
                {
                    ret.add( new TermLabel( items.getItem( n ) ) );
                }
            }
        }
        return ret;
    }

    public TermLabel getDefaultLabel( String language )
    {
        List<TermLabel> labels = labels( language );
        if ( labels != null )
        {
            for ( TermLabel label : labels )
            {
                // The first default label in the service's order wins; null when none is marked
                // default.
                if ( label.isDefault() )
                {
                    return label;
                }
            }
        }
        return null;
    }

    /** The labels other than the default one, in the service's order; null when not read. */
    public List<TermLabel> getSynonyms( String language )
    {
        List<TermLabel> labels = labels( language );
        if ( labels != null )
        {
            // When every label is the default one, the result is an empty list rather than null.
            labels.removeIf( TermLabel::isDefault );
        }
        return labels;
    }
}
