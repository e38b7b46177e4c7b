package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FolderEntry;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DbException;
import com.ixdaria.afc.db.bdb.IBptree.SimpleKey;

import java.io.File;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Local index of one folder node's listing, kept in a BlockDB table keyed by path, with values of
 * the class passed in.
 */
public final class FileIndex implements FolderEntry, Iterable
{
	/**
	 * Returns the text before the last "/", or "" when there is none or the path is null; e.g.
	 * "a/b/c" gives "a/b" and "/a" gives "".
	 */
	public static String getParentPath(String path)
	{
		int index = path == null ? -1 : path.lastIndexOf("/");
		if (index < 0) return "";
		return path.substring(0, index);
	}
	
	/**
	 * Returns the text after the last "/"; a path with no "/" comes back whole, and null gives "".
	 * For example, "a/b/" gives "".
	 */
	public static String getBaseName(String path)
	{
		int index = path == null ? -1 : path.lastIndexOf("/");
		if (index < 0) return path == null ? "" : path;
		return path.substring(index + 1, path.length());
	}
	
    private FileIndex()
    {
    }
    
	/**
	 * The FileIndex created by this constructor is dirty.  At this stage, we do NOT know whether the
	 * remote node is complete.
	 */
	public FileIndex(String name, Class valueClass, File tmpDir)
	{
		this(name, valueClass, tmpDir, true);
	}
	
	/**
	 * A node that is not dirty is created as complete and ready.
	 */
	@lombok.SneakyThrows // the table errors reach the callers unchecked, as BlockDB's own open does
	public FileIndex(String name, Class valueClass, File tmpDir, boolean isDirty)
	{
		this.nodeName = name;
		this.dbDir = tmpDir;
		this.dirty = isDirty;
		this.complete = !isDirty;
		this.ready = !isDirty;
		this.itemCount = 0;
		this.activeIterator = null;
		this.iteratingThread = null;
		this.iterLock = new Object();
		
		this.valueClass = valueClass;
		
		// table name is derived from the CRC of the node name and this instance's hash code
		CRC32 crc = new CRC32();
		crc.update(nodeName.getBytes());
		// Adding hashCode() means two instances with the same node name never share a table, even
		// though the CRC part matches.
		tableName = new StringBuilder("cloudcache-").append(crc.getValue()).append(hashCode()).toString();
        db = BlockDB.getDefaultBDB(dbDir, tableName, SimpleKey.class, this.valueClass, true, true, 5000, 500);
	}

	public final String getNodeName() {return nodeName;}
    public final boolean isEmpty() {return itemCount <= 0;}
    public final void setDirty(boolean isDirty) {dirty = isDirty;}
    public final int getItemCount() {return itemCount;}
    public final void setItemCount(int count) {itemCount = count;}
    
    /**
     * A node is complete only when it is not dirty and both ready and complete are set; isReady
     * leaves out the complete check.
     */
    public final boolean isComplete() { if (dirty == false && ready && complete) return true; else return false; }
    public final boolean isReady() { if (dirty == false && ready) return true; else return false; }
    
    public final void markSynced() 
    {
    	ready = true;
    	complete = true;
    	dirty = false;
    }
    
	public final FileAttribute getAttribute(String name)
	{
		return (FileAttribute)db.getFirst(new SimpleKey(name));
	}
	
	@lombok.SneakyThrows // the table errors reach the callers unchecked, as BlockDB's own open does
	public final void putAttribute(FileAttribute attr)
	{
		String name = attr.getName();
		// Every change is committed at once, and itemCount is read back from the table rather than
		// counted here, so it matches the database.
		db.insert(new SimpleKey(name), attr);
		db.commit(); 
		itemCount = db.size();
	}
	
	public final boolean removeAttribute(FileAttribute attr)
	{
		String name = attr.getName();
		db.delete(new SimpleKey(name));
		db.commit();
		itemCount = db.size();
		// Always returns true, whether or not the key existed.
		return true;
	}
	
	public final void commit() { db.commit(); }
	
    @lombok.SneakyThrows // the table errors reach the callers unchecked, as BlockDB's own open does
    public final void reset()
    {
        try
        {
            deleteTable();
        }
        catch (DbException oDbExcep)
        {
            // A failed delete is printed only when debugEnabled is set; the table is recreated
            // under the same name either way.
            if (debugEnabled)
            {      
                System.out.println("[FolderNode.clear] Failed in closing old BDB file, sTableName: " + tableName);
                oDbExcep.printStackTrace();
            }

        }

        // After a reset the node is empty and dirty. complete and ready are set, but isComplete
        // and isReady stay false until dirty is cleared.
        itemCount = 0;
        dirty = true;
        complete = true;
        ready = true;

		db = BlockDB.getDefaultBDB(dbDir, tableName, SimpleKey.class, valueClass, true, true, 5000, 500);
    }
    
    // delete the db file
    public final void deleteTable() throws DbException
    { 
    	if (db != null) db.deleteTable();
    }
    
	@Override
	public final synchronized Iterator iterator()
	{
		// serialize the use of the iterator
		if (iteratingThread != null)
		{
			synchronized (iterLock)
			{
				// wait until the active iteration is completed
				while (iteratingThread != null)
				{
					try { iterLock.wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}
		
		Iterator iterator;
		synchronized (iterLock)
		{
			iteratingThread = Thread.currentThread(); // retain the thread which is iterating this node
			// activeIterator and iteratingThread are set and cleared together, so a leftover
			// iterator here means that pairing was broken.
			if (activeIterator != null) throw new RuntimeException("[FolderNode.iterator] unexpected non-null iterator reference, FolderNode: " + nodeName);
			activeIterator = db.iterator();
			iterator = activeIterator;
		}
		
		return iterator;
	}
	
	/**
	 * Only the thread that called iterator() may end the iteration. If it never does, later
	 * iterator() callers wait forever.
	 */
	public final void endIteration()
	{
		if (iteratingThread == null) 
			throw new RuntimeException("[FolderNode.endIterating] unexpected null threadIterating!");
		
		if (iteratingThread != Thread.currentThread())
			throw new RuntimeException("[FolderNode.endIterating] unexpected thread to end this Iterating!");
		
		synchronized (iterLock)
		{
			activeIterator = null;
			iteratingThread = null; // set this back to null to indicate no iterating thread.  This is very important!
			iterLock.notifyAll(); // notify any waiting threads that some operations are completed
		}
	}
    
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(" ").append(nodeName);
		return sb.toString();
	}
	
	// key is path, the value is FileAttribute
    private String nodeName; // the node path
    private File dbDir;
    private boolean dirty; // it is dirty if it has not yet synced with remote.  Once it is synced, it is not dirty any more.
    private boolean complete; // it is complete if it has got the full remote listing for this folder path.
    private boolean ready; // the node is ready if there is no additional sync task to update the local database.
    private BlockDB db;
    private int itemCount;
    private String tableName;

    private Iterator activeIterator;
	private volatile Thread iteratingThread;
	private Object iterLock;
	private Class valueClass;
}
