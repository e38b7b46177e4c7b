/*
 * A term set as listed, reached through GetTermSet. Its contact, creation flag and stakeholders
 * are read through the info-then-listing lookup, and its per-language names come from the holders
 * set by setLabelInfo.
 */
package com.ixdaria.alrero;

import com.renronor.share.ResponseItem;
import com.renronor.share.ResponseItemHolder;

import java.util.List;

/**
 * A term set of a term group.
 */
public class TermSet extends TaxonomyItem
{
    private ResponseItemHolder termsInfo;

    public TermSet( ResponseItem item )
    {
        super( item );
    }

    @Override
    String getMethod()
    {
        return "GetTermSet";
    }

    public String getContact()
    {
        return value( "Contact" );
    }

    public String getOpenForTermCreation()
    {
        return value( "IsOpenForTermCreation" );
    }

    public List<String> getStakeholders()
    {
        return values( "Stakeholders" );
    }

    public void setTermsInfo( ResponseItemHolder termsInfo )
    {
        this.termsInfo = termsInfo;
    }

    /** The name read in that language, or null when its labels were not read. */
    public String getLocalizedName( String language )
    {
        ResponseItemHolder holder = labelInfo.get( language );
        if ( holder != null )
        {
            // The first item of the language's holder that has a Name gives the result; a holder
            // with no Name also gives null.
            for ( ResponseItem i : holder.values() )
            {
                if ( i.has( "Name" ) )
                {
                    return i.getString( "Name" );
                }
            }
        }
        return null;
    }
}
