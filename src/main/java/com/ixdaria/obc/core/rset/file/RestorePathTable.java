package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps backed-up paths to restore destinations under upper-case keys of the form "PATH\,NAME", and
 * keeps database infos keyed by their EDB path.
 */
public
class RestorePathTable
    extends RestoreSession
{
    private String basePath;

    // the internal path mappings table
    private HashMap entries;

    // the database entries keyed by their path
    private HashMap linkEntries;    

    public RestorePathTable()
    {
        super();
        
        basePath = "";
        
        entries = new HashMap();

        linkEntries = new HashMap();

        reset();
    }

    private void reset()
    {
        basePath = "";
        entries.clear();
        linkEntries.clear();
    }

    /**
     * Clears all earlier mappings first. Each file is added with an empty destination, and null
     * lists are skipped.
     */
    public final void loadEntries(String path, ArrayList files, ArrayList links)
    {
        reset();

        basePath = path;
        
        if (files != null)
        {
            for (Iterator i = files.iterator(); i.hasNext(); )
            {
                com.ixdaria.afc.vssdatabase.VssFileDescriptor vfd = (com.ixdaria.afc.vssdatabase.VssFileDescriptor) i.next();
                
                addMapping(vfd.getPath(), vfd.getFileSpec(), "");
            }
        }

        if (links != null)
        {
            for (Iterator i = links.iterator(); i.hasNext(); )
            {
                com.ixdaria.afc.vssdatabase.VssDatabaseInfo vdi = (com.ixdaria.afc.vssdatabase.VssDatabaseInfo) i.next();

                linkEntries.put(vdi.getEdbPath(), vdi);
            }
        }
    }

    public final String getBasePath()
    {
        return basePath;
    }
    
    /**
     * Keys are upper case and the name is upper-cased, so the suffix match ignores case. When
     * several keys end with the name, the first one in hash order wins.
     */
    public final PathMapping findMapping(String name)
    {
        // scan the mapping table for match of the path name (which must be the last component of the key)
        for (Iterator i = entries.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry me = (Map.Entry) i.next();
            String entryPath = (String) me.getKey();
            
            if (entryPath.endsWith(name.toUpperCase()))
                return (PathMapping) me.getValue();
        }
        
        return null;
    }

    public final void addMapping(String originalPath, String fileSpec, String destPath)
    {
        // A non-empty destination gets a trailing backslash, so "D:\out" becomes "D:\out\". An
        // empty destination stays empty.
        if (! "".equals(destPath) && ! destPath.endsWith("\\"))
        {
            destPath = destPath + "\\";
        }
        
        PathMapping pm = new PathMapping(originalPath, destPath, fileSpec);

        // create the hash map key consisting of the path, a comma and the name
        String key = null;
        String path = originalPath;
        String name = fileSpec;

        // the path must end with a '\'!
        if (! path.endsWith("\\"))
        {
            path = path + "\\";
        }
        
        // create key from path for quick retrieval
        key = path + "," + name;

        // A later mapping for the same path and name, in any case, replaces the earlier one.
        entries.put(key.toUpperCase(), pm);
    }

    /**
     * Tries the exact "PARENT\,NAME" key, then the wildcard "PARENT\,*" key. If neither exists, it
     * returns the parent with a trailing backslash.
     */
    public final String resolvePath(String parent, String name)
    {
        // the path must end with a '\'!
        String original = parent;
        
        if (! original.endsWith("\\"))
        {
            original = original + "\\";
        }
        
        String key = (original + "," + name).toUpperCase();
        
        if (entries.containsKey(key))
        {
            PathMapping pm = (PathMapping) entries.get(key);
            
            return pm.getDestPath();
        }
        else
        {
            // check if a mapping is defined that maps all files below the specified path (*)
            key = (original + ",*").toUpperCase();
            
            if (entries.containsKey(key))
            {
                PathMapping pm = (PathMapping) entries.get(key);
                
                return pm.getDestPath();
            }
        }
        
        return original;
    }

    /**
     * Returns the live key set of the table, not a copy.
     */
    public final Set getKeys()
    {
        return entries.keySet();
    }

    /**
     * Returns the internal map itself, so changes to it alter this table.
     */
    public final HashMap getLinkMap()
    {
        return linkEntries;
    }

    public final HashMap getMappingMap()
    {
        return entries;
    }

    /** True while no location has been loaded: the mapping must be built from the backed-up descriptors. */
    /** True when the restore goes through the table (it holds mappings). */
    public final boolean isEnabled()
    {
        return !getMappingMap().isEmpty();
    }

    public final boolean needsMapping()
    {
        return entries.isEmpty() && linkEntries.isEmpty();
    }

    /** The name ExchangeBackupSet uses for loadEntries. */
    public final void buildMapping(String path, ArrayList files, ArrayList links)
    {
        loadEntries(path, files, links);
    }

    /** The name ExchangeBackupSet uses for findMapping. */
    public final PathMapping getEntry(String name)
    {
        return findMapping(name);
    }

    /** The name ExchangeBackupSet uses for getLinkMap: the database infos keyed by their EDB path. */
    public final HashMap getDatabaseMap()
    {
        return linkEntries;
    }

    /** The name ExchangeBackupSet uses for addMapping(originalPath, fileSpec, destPath). */
    public final void setPath(String originalPath, String fileSpec, String destPath)
    {
        addMapping(originalPath, fileSpec, destPath);
    }
}
