package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.DateUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.Date;
import java.util.HashMap;

/**
 * <BR> BackupStats.java. <BR> Class for keeping the statistics of a backup job.
 *
 */

public final
class
BackupStats
{
    //~ Instance fields ----------------------------------------------------------------------------

    private long startTime;
    private ProjectInfo context;
    private BackupSetType profile;
    private HashMap attributes;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * BackupStats( BackupSetType, HashMap ) <BR> Creates a BackupStats for the given backup set
     * and attributes.
     */
    public
    BackupStats
    (
        BackupSetType backupSet,
        HashMap attribs
    )
    {
        Date date = null;

        // A null backup set leaves context and profile null and the start time at 0.
        context = backupSet != null ? backupSet.getProjectInfo( ) : null;
        profile = backupSet;
        attributes = attribs;

        if ( backupSet != null && context != null )
        {
            try
            {
                String backupStats = context
                  .getJobManager( )
                  .getValue( "BACKUP_STATISTICS", backupSet.getID( )
                );

                // The stored value uses the pattern year-month-day-hour-minute-second, separated
                // by hyphens.
                date = DateUtil
                .parseDate( backupStats, "yyyy-MM-dd-HH-mm-ss" );

                if ( date != null )
                {
                    startTime = date.getTime( );
                }
            }
            catch ( Throwable t )
            {
            }
        }

        // ~ Fall back to 0 when no recorded start time could be read.
        startTime = ( date == null ) ? 0 : date.getTime( );
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * getContext( ) Get the ProjectInfo of the backup set.
     */
    public final
    ProjectInfo
    getContext( )
    {
        return context;
    }

    /**
     * getProfile()
     *
     * Get the profile information for the backup set.
     */
    public final
    BackupSetType
    getProfile( )
    {
        return profile;
    }

    /**
     * setProfile( BackupSetType ) Set profile information given to be the profile
     * information for this backup set.
     */
    public final
    void
    setProfile
    (
        BackupSetType backupSet
    )
    {
        profile = backupSet;
    }

    /**
     * getAttributes( ) Get the attributes.
     */
    public final
    HashMap
    getAttributes( )
    {
        return attributes;
    }

    /**
     * getStartTime( ) Get the value of the start time.
     */
    public final
    long
    getStartTime( )
    {
        return startTime;
    }

    /**
     * setStartTime( ) Set the start time to the current time.
     */
    public final
    void
    setStartTime( )
    {
        // Replaces any value read at construction with the current wall-clock time.
        startTime = System
        .currentTimeMillis
        (
        );
    }
}
