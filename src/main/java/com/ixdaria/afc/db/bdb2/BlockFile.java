/*
 * Opens or creates the data file of a block database table and stores its blocks there: key nodes,
 * value nodes and free blocks, each spread over a chain of fixed-size physical blocks. The
 * constructor takes the lock file, reads or writes the FileHeader, picks the journal file and
 * replays it. After that, stage() and release() put changed blocks under the current sequence
 * number into the uncommitted memory, and commitSeq() journals that sequence and has JournalFile
 * apply the earlier ones. readBlock looks in the uncommitted memory first, then in the node cache,
 * then in the file. These paths share the staged set, fileEnd, currentSeq and the header, and the
 * commit paths take commitLock.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.BdbConfigException;
import com.ixdaria.afc.db.bdb.BdbOpenException;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.io.RandomAccessIO;
import com.alrero.backup.BlockHandle;
import com.alrero.backup.ByteBufferImpl;
import com.alrero.backup.Cache;
import com.alrero.backup.JournalConfigList;
import com.alrero.backupcmd.JournalMemory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.channels.FileLock;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The data file of a block database table. Offset 0 holds the FileHeader; after it come physical
 * blocks of one size, each [type 1][size index 1][payload length 4][next physical block 8] + payload.
 * A logical block (key node, value node) is a chain of physical blocks that starts at its offset.
 * <p>
 * Changes are staged under the current sequence number in the uncommitted memory; commit writes
 * them to the journal (JournalFile.flushJournal, synced); they are applied here (JournalFile.commit,
 * which records the committed sequence in the header) at the next commit or on close, and read from
 * the uncommitted memory until then. Opening the file replays the
 * journal from the sequence after the committed one; a sequence the journal holds only in part
 * (the process died while writing it) is cut off the journal and dropped.
 */
public class BlockFile implements IBptreeConstants
{
    /**
     * Each physical block starts with 1 byte of type, 1 byte of size index, 4 bytes of payload
     * length and 8 bytes of next offset: 1 + 1 + 4 + 8 = 14 bytes before the payload.
     */
    public static final int PHYSICAL_HEADER = 14;

    private final BlockDBConfig config;
    private final File dataFile;
    private final String dirPath;
    private final boolean writable;
    private final int blockSize;
    private RandomAccessIO raf;
    private FileHeader fileHeader;
    private JournalFile journalFile;
    private final JournalMemory uncommittedMemory = new JournalMemory();
    /**
     * commitSeq and applyAll serialize on this object, and getCommitLock hands it out so other
     * code can hold it too.
     */
    private final Object commitLock = new Object();
    /**
     * While false, checkWritable refuses every change, and close leaves the header's closed flag
     * unset.
     */
    private volatile boolean consistent = true;
    private final IBptree.IKey keyPrototype;
    private final IBptree.IValue valuePrototype;
    private final Comparator comparator;
    private final Cache nodeCache;
    /**
     * End of the region handed out so far, in whole blocks; allocate moves it ahead before the
     * file grows, so it can lie past the physical length until writeBlock writes that block.
     */
    private long fileEnd;
    /**
     * After opening and after recover, this is one above the header's committed sequence.
     */
    private long currentSeq;
    /**
     * Offsets with a change waiting in the uncommitted memory; allocate won't reuse such an offset
     * from the free list, and commitSeq empties the set once the sequence is journaled.
     */
    private final HashSet staged = new HashSet();
    private Bptree tree;
    private RandomAccessFile lockRaf;
    private FileLock lock;

    BlockFile(BlockDBConfig config, File dir, String tableName, boolean createNew, boolean create, boolean writable,
              int blockSize, int maxKeys, boolean uniqueKey, int cacheSize) throws DatabaseException
    {
        this.config = config;
        String path = config.getDataFilePath();
        // Without a data-file entry, the path is dir/tableName plus the configured extension, e.g.
        // dir/index.b2b.
        this.dataFile = path != null ? new File(path) : new File(dir, tableName + config.getFileExtension());
        this.dirPath = dataFile.getAbsoluteFile().getParent();
        this.writable = writable;
        // newInstance throws an unchecked BdbConfigException, so a bad class name fails before any
        // file is touched.
        this.keyPrototype = (IBptree.IKey) newInstance(config.getKeyClass());
        this.valuePrototype = (IBptree.IValue) newInstance(config.getValueClass());
        String cmp = config.getComparatorClass(0);
        this.comparator = cmp == null ? TreeKeyNode.KeyMap.DEFAULT : (Comparator) newInstance(cmp);
        // Sized from cacheSize with a floor of 16, so 100 gives 800 and 0 gives 128.
        this.nodeCache = new ByteBufferImpl(Math.max(cacheSize, 16) * 8);
        try
        {
            // The lock is taken before the delete, so a table another process has open is not
            // wiped; deleteFiles keeps the lock file because this object now holds it.
            if (createNew && writable)
            {
                new File(dirPath).mkdirs();
                lock();
                deleteFiles(false);
            }
            boolean isNew = !dataFile.exists();
            // A missing file is an error unless creating is allowed and the table is writable; a
            // read-only open never creates one.
            if (isNew && (!create || !writable))
                throw new BdbOpenException("[BlockFile] Table file '" + dataFile.getPath() + "' does not exist");
            if (isNew)
                new File(dirPath).mkdirs();
            // Read-only opens take no lock; writable ones lock here unless createNew already did.
            if (writable && lock == null)
                lock();
            raf = new RandomAccessIO(dataFile, writable ? "rw" : "r");
            if (isNew)
            {
                // A new file gets a block size of at least 64 and at least 3 keys per node; an
                // existing file takes its block size from its header instead.
                this.blockSize = Math.max(blockSize, 64);
                fileHeader = new FileHeader(this, (short) 1, (short) 1, (byte) 1, uniqueKey, Math.max(maxKeys, 3), this.blockSize,
                    -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, false);
                // Allocation starts right after the header, so the root key node takes the first
                // block slot unless the free list yields one.
                fileEnd = FileHeader.HEADER_SIZE;
                TreeKeyNode root = new TreeKeyNode(this, (byte) 0, -1);
                root.setBlockStart(allocate());
                fileHeader.setRootOffset(root.getBlockStart());
                // The root is written before the header, so the header on disk never names a root
                // block that isn't there yet.
                writeBlock(root);
                writeBlock(fileHeader);
                raf.flushFile();
            }
            else
            {
                fileHeader = new FileHeader(this, (short) 1, (short) 0, (byte) 1, true, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, false);
                // Only as many bytes as the file holds are read, so a file shorter than the header
                // gives setData a short array.
                byte[] b = new byte[Math.min(FileHeader.HEADER_SIZE, (int) raf.length())];
                raf.readFully(b);
                fileHeader.setData(b);
                fileHeader.load();
                this.blockSize = fileHeader.getBlockSize();
                long len = raf.length() - FileHeader.HEADER_SIZE;
                // The length past the header is rounded up to whole blocks. With blockSize 4096
                // and 5000 bytes after the header, (5000 + 4095) / 4096 = 2, so fileEnd is the
                // header size plus 8192, and a partly written last block still counts as taken.
                fileEnd = FileHeader.HEADER_SIZE + (len + this.blockSize - 1) / this.blockSize * this.blockSize;
            }
            currentSeq = fileHeader.getCommittedSeq((byte) 0) + 1;
            if (writable)
            {
                // The journal must be open before recover replays it, and recover must finish
                // before the header is marked open; a crash from here on leaves the closed flag
                // false in the file.
                openJournal();
                recover();
                fileHeader.setClosed(false);
                writeBlock(fileHeader);
            }
        }
        catch (IOException e)
        {
            // Closing releases the lock and any files opened so far before the error leaves the
            // constructor.
            close();
            // DatabaseException is an IOException subtype, so it passes through as is; any other
            // I/O error is wrapped with the file path.
            throw e instanceof DatabaseException ? (DatabaseException) e
                : new DatabaseException("[BlockFile] Cannot open '" + dataFile.getPath() + "': " + e.getMessage(), e);
        }
        catch (RuntimeException e)
        {
            close();
            throw e;
        }
    }

    private static Object newInstance(String className)
    {
        try
        {
            Constructor c = Class.forName(className).getDeclaredConstructor();
            // setAccessible allows configured classes whose no-argument constructor is not public.
            c.setAccessible(true);
            return c.newInstance();
        }
        catch (Exception e)
        {
            throw new BdbConfigException("[BlockFile] Cannot create '" + className + "' named by the configuration", e);
        }
    }

    /** The lock file held while a table is open for writing. */
    public static File getLockFile(File dataFile)
    {
        // The lock file sits next to the data file with ".lck" appended, e.g. index.b2b.lck.
        return new File(dataFile.getPath() + ".lck");
    }

    private void lock() throws IOException
    {
        lockRaf = new RandomAccessFile(getLockFile(dataFile), "rw");
        try
        {
            // tryLock returns null when another process holds the lock, and the catch covers a
            // lock already held within this JVM. Both cases close the handle and end in
            // DatabaseLockedException.
            lock = lockRaf.getChannel().tryLock();
        }
        catch (java.nio.channels.OverlappingFileLockException e)
        {
            lock = null;
        }
        if (lock == null)
        {
            lockRaf.close();
            lockRaf = null;
            throw new com.ixdaria.afc.db.bdb.DatabaseLockedException("[BlockFile] Table '" + dataFile.getPath() + "' is in use");
        }
    }

    private String journalPath(BlockDBConfig.JournalConfigEntry e)
    {
        // A null entry stands for the default journal in the table's folder, named
        // tableName-s0.j00.
        return e != null ? config.resolve(e.getPath())
            : new File(dirPath, config.getTableName() + "-s0.j00").getPath();
    }

    /** Opens the journal file holding the sequence after the committed one, else the newest. */
    private void openJournal() throws IOException
    {
        // Example: with committed sequence 41 the search is for 42. A journal whose header spans
        // 31 to 50 is taken at once; otherwise the file with the highest last sequence wins.
        long next = fileHeader.getCommittedSeq((byte) 0) + 1;
        JournalConfigList list = config.getJournalConfigs();
        BlockDBConfig.JournalConfigEntry pick = null;
        long newest = Long.MIN_VALUE;
        for (int i = 0; i < list.size(); i++)
        {
            BlockDBConfig.JournalConfigEntry e = (BlockDBConfig.JournalConfigEntry) list.get(i);
            File f = new File(journalPath(e));
            // Only snapshot-0 entries whose file exists and holds at least a full header count;
            // each is opened just to read its header and closed again.
            if (e.getType() != 0 || !f.isFile() || f.length() < JournalHeader.headerSize)
                continue;
            JournalFile jf = new JournalFile(f.getPath(), e.getFileNum(), this, dirPath, blockSize, 0);
            JournalHeader h = jf.getHeader();
            jf.close();
            if (next >= h.getFirstPos() && next <= h.getLastPos())
            {
                pick = e;
                break;
            }
            if (h.getLastPos() > newest)
            {
                newest = h.getLastPos();
                pick = e;
            }
        }
        // When no journal file qualifies, the entry for snapshot 0, file 0 is used, or the default
        // path with file number 0 when the configuration lists no such entry.
        if (pick == null)
            pick = getJournalConfigEntry((byte) 0, 0);
        journalFile = new JournalFile(journalPath(pick), pick == null ? 0 : pick.getFileNum(), this, dirPath, blockSize, 0);
        if (journalFile.getRaf() == null)
            throw new DatabaseException("[BlockFile] Cannot open the journal of '" + dataFile.getPath() + "'");
    }

    /**
     * Applies what the journal holds after the committed sequence; cuts off a sequence the journal
     * holds only in part.
     */
    private void recover() throws IOException
    {
        RandomAccessIO jraf = journalFile.getRaf();
        // A journal holding only its header has nothing to replay.
        if (jraf.getLength() <= JournalHeader.headerSize)
            return;
        try
        {
            // A limit of -1 applies every sequence after the committed one; an IOException here is
            // taken as a sequence cut short.
            journalFile.commit(fileHeader.getCommittedSeq((byte) 0) + 1, -1);
        }
        catch (IOException e)
        {
            if (INFO)
                System.out.println("[BlockFile.recover] Dropping an incomplete journal sequence of '" + dataFile.getPath() + "': " + e.getMessage());
            // The journal is truncated back to where its committed part ends, or to the bare
            // header when the committed offset lies below the header size, e.g. -1.
            long cut = Math.max(fileHeader.getCommittedOffset((byte) 0), JournalHeader.headerSize);
            jraf = journalFile.getRaf();
            jraf.setLength(cut);
            JournalHeader h = journalFile.getHeader();
            // A journal cut back to its header is marked empty with first and last sequence -1;
            // otherwise its last sequence becomes the committed one.
            h.setLastPos(cut == JournalHeader.headerSize ? -1 : fileHeader.getCommittedSeq((byte) 0));
            if (cut == JournalHeader.headerSize)
                h.setFirstPos(-1);
            journalFile.saveBlock(h, null, null);
            jraf.flushFile();
            // The table is marked consistent, so writes are accepted again once the incomplete
            // sequence is dropped.
            setConsistent(true);
        }
        // commit may have written blocks into the data file, so the file is synced, and currentSeq
        // follows the committed sequence that the replay left in the header.
        raf.flushFile();
        currentSeq = fileHeader.getCommittedSeq((byte) 0) + 1;
    }

    final void setTree(Bptree tree)
    {
        this.tree = tree;
    }

    public final BlockDBConfig getConfig()
    {
        return config;
    }

    public final File getFile()
    {
        return dataFile;
    }

    public final FileHeader getFileHeader()
    {
        return fileHeader;
    }

    public final JournalFile getJournalFile()
    {
        return journalFile;
    }

    /** The blocks changed and not yet committed, by sequence number. */
    public final JournalMemory getUncommittedMemory()
    {
        return uncommittedMemory;
    }

    /** The name SaveTransationThread uses for the uncommitted memory. */
    public final JournalMemory getBlockCache()
    {
        return uncommittedMemory;
    }

    public final Object getCommitLock()
    {
        return commitLock;
    }

    public final boolean isConsistent()
    {
        return consistent;
    }

    public final void setConsistent(boolean consistent)
    {
        this.consistent = consistent;
    }

    public final IBptree.IKey getKeyPrototype()
    {
        return keyPrototype;
    }

    public final IBptree.IValue getValuePrototype()
    {
        return valuePrototype;
    }

    public final Comparator getComparator(byte index)
    {
        return comparator;
    }

    public final int getSnapshotCount()
    {
        // A header that records no snapshots still counts as one.
        return Math.max(1, fileHeader.getSnapshotCount());
    }

    public final byte getSizeIndex()
    {
        // All physical blocks have the same size, so there is a single size index, 1.
        return 1;
    }

    public final boolean isWritable()
    {
        return writable;
    }

    /** The sequence number the next changes are staged under. */
    public final long getCurrentSeq()
    {
        return currentSeq;
    }

    /** Numbering of the journal files wrapped: the journal now starts at this sequence. */
    public final void updateFirstSeq(long seq)
    {
        // Only the header object changes here; the value reaches the file with the next writeBlock
        // of the header.
        fileHeader.setJournalFirstSeq(seq);
    }

    public final BlockDBConfig.JournalConfigEntry getJournalConfigEntry(byte type, int fileNum)
    {
        JournalConfigList list = config.getJournalConfigs();
        for (int i = 0; i < list.size(); i++)
        {
            BlockDBConfig.JournalConfigEntry e = (BlockDBConfig.JournalConfigEntry) list.get(i);
            // The first match is returned, so a later duplicate with the same type and number is
            // never used.
            if (e.getType() == type && e.getFileNum() == fileNum)
                return e;
        }
        return null;
    }

    /** The first auto-extend folder with room for size bytes (else the table's folder). */
    public final BlockDBConfig.AutoExtendConfigEntry getAutoExtendConfigEntry(long size)
    {
        java.util.ArrayList list = config.getAutoExtendConfigs();
        for (int i = 0; i < list.size(); i++)
        {
            BlockDBConfig.AutoExtendConfigEntry e = (BlockDBConfig.AutoExtendConfigEntry) list.get(i);
            // A folder that does not exist is not reported as short of space, so it can be
            // returned too.
            if (!isInsufficientSpace(e.getDirPath(), size))
                return e;
        }
        // The fallback's max size "0" reads as 0 bytes through getMaxSize.
        return new BlockDBConfig.AutoExtendConfigEntry("0", dirPath);
    }

    public final boolean isInsufficientSpace(String dir, long size)
    {
        File f = new File(dir);
        // getUsableSpace counts only the space this JVM may write to.
        return f.isDirectory() && f.getUsableSpace() < size;
    }

    /** Commits what the journal holds after the committed sequence. */
    public final void commit() throws IOException
    {
        // Does nothing while no journal is open, e.g. on a read-only table; a limit of -1 applies
        // every journaled sequence.
        if (journalFile != null)
            journalFile.commit(fileHeader.getCommittedSeq((byte) 0) + 1, -1);
    }

    /**
     * Writes the staged changes of the current sequence to the journal and syncs it (from then on
     * they survive a crash); the next changes go under the next sequence. The sequences journaled
     * before are applied to this file, so the data file lags the journal by one commit.
     */
    final void commitSeq() throws IOException
    {
        synchronized (commitLock)
        {
            checkWritable();
            // With nothing staged there is nothing to journal, and no sequence number is used up.
            if (staged.isEmpty())
                return;
            long seq = currentSeq;
            // The staged blocks are journaled and synced before the set is cleared and the number
            // moves on, so a failure here leaves both as they were.
            journalFile.flushJournal(seq);
            staged.clear();
            currentSeq = seq + 1;
            // Example: committed 41, current 43. Sequence 43 is journaled, new changes go under
            // 44, and JournalFile.commit runs from 42 with 43 as its limit; then the data file is
            // synced.
            journalFile.commit(fileHeader.getCommittedSeq((byte) 0) + 1, seq);
            raf.flushFile();
        }
    }

    /** Applies every sequence the journal holds (the staged changes must be committed first). */
    final void applyAll() throws IOException
    {
        synchronized (commitLock)
        {
            checkWritable();
            // Limit -1 takes every journaled sequence; changes staged but not yet journaled are
            // not included.
            journalFile.commit(fileHeader.getCommittedSeq((byte) 0) + 1, -1);
            raf.flushFile();
        }
    }

    private void checkWritable() throws DatabaseException
    {
        // raf is null after close, so a closed table fails here too.
        if (!writable || raf == null)
            throw new DatabaseException("[BlockFile] Table '" + dataFile.getPath() + "' is not open for writing");
        if (!consistent)
            throw new DatabaseException("[BlockFile] Table '" + dataFile.getPath() + "' is not consistent");
    }

    /** Takes a physical block from the free list, or one at the end of the file. */
    private long allocate() throws IOException
    {
        byte si = getSizeIndex();
        long head = fileHeader.getFreeListHead(si, (byte) 0);
        // The free-list head must lie past the header, inside the allocated region, and carry no
        // pending change of its own; otherwise the block comes from the end of the file.
        if (head >= FileHeader.HEADER_SIZE && head < fileEnd && !staged.contains(Long.valueOf(head)))
        {
            ABlock free = readPhysical(head, null);
            // Only a block that reads as a free node is taken; any other block there makes the
            // file grow instead.
            if (free instanceof FreeNode)
            {
                fileHeader.setFreeListHead(free.getNextOffset(), si, (byte) 0);
                // the header is written at once: after a crash the block is lost, never used twice
                writeBlock(fileHeader);
                // Drops any cached object at the reused offset so readBlock won't return it.
                nodeCache.remove(Long.valueOf(head));
                if (DEBUG)
                    System.out.println("[BlockFile.allocate] 0x" + Long.toHexString(head) + " from the free list");
                return head;
            }
        }
        // Appending only moves fileEnd; the file grows when writeBlock writes there. With
        // 4096-byte blocks and fileEnd at header + 8192, this returns header + 8192 and moves
        // fileEnd to header + 12288.
        long offset = fileEnd;
        fileEnd += blockSize;
        if (DEBUG)
            System.out.println("[BlockFile.allocate] 0x" + Long.toHexString(offset));
        return offset;
    }

    /**
     * Records a changed block under the current sequence: gives it its physical blocks (new ones,
     * or surplus ones freed) and puts it in the uncommitted memory.
     */
    final void stage(ABlock b) throws IOException
    {
        checkWritable();
        long seq = currentSeq;
        byte[] data = b.refresh();
        int payload = b.getHeaderLimit();
        // This is a rounded-up division: with a payload limit of 4082 bytes, 9000 bytes need (9000
        // + 4081) / 4082 = 3 physical blocks, and empty data still needs 1.
        int need = Math.max(1, (data.length + payload - 1) / payload);
        // A block without an offset gets one here, so its block start is fixed from its first
        // stage on.
        if (b.getBlockStart() == -1)
            b.setBlockStart(allocate());
        LinkedList offs = b.getOffsetList();
        while (offs.size() < need)
            offs.add(Long.valueOf(allocate()));
        // Surplus blocks come off the end of the chain and are freed under the same sequence as
        // the shrunk block, so both reach the file together.
        while (offs.size() > need)
            free(((Long) offs.removeLast()).longValue(), seq);
        // The block carries its sequence before record puts it into the uncommitted memory.
        b.setSeq(seq);
        record(b, seq);
    }

    private void record(ABlock b, long seq)
    {
        Long key = Long.valueOf(b.getBlockStart());
        // Skips a second insert when the very same object is already staged at that offset; a
        // different object at a staged offset is inserted again.
        if (staged.contains(key) && uncommittedMemory.getBlock(b.getBlockStart()) == b)
            return;
        staged.add(key);
        uncommittedMemory.insert(seq, b.getBlockStart(), b);
    }

    private void free(long offset, long seq)
    {
        if (DEBUG)
            System.out.println("[BlockFile.free] 0x" + Long.toHexString(offset) + " seq " + seq);
        // The free block is staged like any change: it reaches the file only when its sequence is
        // applied, and allocate passes over its offset until commitSeq clears staged.
        FreeNode fn = new FreeNode(this, offset);
        fn.setSeq(seq);
        fn.refresh();
        staged.add(Long.valueOf(offset));
        uncommittedMemory.insert(seq, offset, fn);
    }

    /** Gives all physical blocks of a block back (from the commit of the current sequence on). */
    final void release(ABlock b) throws IOException
    {
        checkWritable();
        LinkedList offs = b.getOffsetList();
        for (int i = 0; i < offs.size(); i++)
            free(((Long) offs.get(i)).longValue(), currentSeq);
        // readBlock skips an uncommitted FreeNode, so without this the cache could still hand out
        // the released node.
        nodeCache.remove(Long.valueOf(b.getBlockStart()));
    }

    /**
     * Writes a block into the file: the header at offset 0, any other block across its physical
     * blocks.
     */
    public final synchronized void writeBlock(ABlock b) throws IOException
    {
        byte[] d = b.refresh();
        if (b instanceof FileHeader)
        {
            // The header is written raw at offset 0, without a physical block header.
            raf.seek(0);
            raf.write(d);
            return;
        }
        LinkedList offs = b.getOffsetList();
        if (DEBUG)
            System.out.println("[BlockFile.writeBlock] type " + b.getType() + " at " + offs + " (" + d.length + " bytes)");
        int payload = b.getHeaderLimit();
        byte[] buf = new byte[blockSize];
        for (int i = 0; i < offs.size(); i++)
        {
            long o = ((Long) offs.get(i)).longValue();
            // Example: 9000 bytes with a payload limit of 4082 are split into 4082, 4082 and 836
            // bytes; any extra block in the list gets length 0.
            int start = i * payload;
            int len = Math.max(0, Math.min(payload, d.length - start));
            // The buffer is cleared each round, so bytes of a longer piece never trail a shorter
            // one.
            java.util.Arrays.fill(buf, (byte) 0);
            buf[0] = b.getType();
            buf[1] = b.getSizeIndex();
            com.ixdaria.afc.util.ByteOrderUtils.writeInt(len, buf, 2, true);
            // Each piece points to the next offset in the list; the last points to -1, which ends
            // the chain on reading.
            com.ixdaria.afc.util.ByteOrderUtils.writeLong(i + 1 < offs.size() ? ((Long) offs.get(i + 1)).longValue() : -1, buf, 6, true);
            if (len > 0)
                System.arraycopy(d, start, buf, PHYSICAL_HEADER, len);
            raf.seek(o);
            raf.write(buf);
            // A write past fileEnd moves it, keeping readPhysical's range check in step with the
            // file.
            fileEnd = Math.max(fileEnd, o + blockSize);
        }
        // Free blocks leave the cache and others enter it, so readBlock sees the version just
        // written.
        if (b instanceof FreeNode)
            nodeCache.remove(Long.valueOf(b.getBlockStart()));
        else
            nodeCache.put(Long.valueOf(b.getBlockStart()), b);
    }

    /**
     * Stores a changed block (the form the snapshot copy uses): staged under the current sequence,
     * given its offset on its first write.
     */
    public final void writeBlock(ABlock b, boolean force, boolean keep, long timeStamp, byte type, byte snapshot)
    {
        try
        {
            // Only the block is used; the other arguments have no effect, and an IOException
            // leaves unchecked through sneakyThrow.
            stage(b);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    private ABlock readPhysical(long offset, IBptree.IKey key) throws IOException
    {
        // An offset inside the header or past the allocated region holds no block;
        // BlockNotFoundException tells this apart from a read error.
        if (offset < FileHeader.HEADER_SIZE || offset >= fileEnd)
            throw new com.ixdaria.afc.db.bdb.BlockNotFoundException("[BlockFile.readBlock] No block at 0x" + Long.toHexString(offset)
                + " of '" + dataFile.getPath() + "'");
        LinkedList offs = new LinkedList();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte type = -1;
        for (long o = offset; o != -1; )
        {
            // A chain can't have more links than the file has blocks, so passing fileEnd /
            // blockSize links means the next pointers loop.
            if (offs.size() > fileEnd / blockSize)
                throw new DatabaseException("[BlockFile.readBlock] Block chain at 0x" + Long.toHexString(offset) + " loops");
            raf.seek(o);
            byte t = raf.readByte();
            // The size index byte is skipped, since all blocks share one size.
            raf.readByte();
            int len = raf.readInt();
            long next = raf.readLong();
            // The first physical block decides the type of the whole chain.
            if (type == -1)
                type = t;
            // A length outside 0 to blockSize - 14 can't fit in one physical block, so the block
            // is refused as bad.
            if (len < 0 || len > blockSize - PHYSICAL_HEADER)
                throw new DatabaseException("[BlockFile.readBlock] Bad block at 0x" + Long.toHexString(o));
            byte[] buf = new byte[len];
            raf.readFully(buf);
            data.write(buf);
            offs.add(Long.valueOf(o));
            // A free block always ends after one physical block; other types follow next until -1.
            o = type == 0 ? -1 : next;
        }
        ABlock b;
        // Type 2 is read as a key node, 3 as a value node and 0 as a free block; any other type is
        // refused.
        if (type == 2)
            b = new TreeKeyNode(this, (byte) 0, -1);
        else if (type == 3)
            b = new TreeValueNode(this, offset, -1, key, -1);
        else if (type == 0)
            b = new FreeNode(this, offset);
        else
            throw new DatabaseException("[BlockFile.readBlock] Unknown block type " + type + " at 0x" + Long.toHexString(offset));
        b.setBlockStart(offset);
        // The chain's offsets are set directly, so a later stage or writeBlock reuses the same
        // physical blocks.
        b.offsets = offs;
        b.setData(data.toByteArray());
        b.load();
        return b;
    }

    /** Reads a block: its uncommitted version, else the cached one, else from the file. */
    public final synchronized ABlock readBlock(long offset, IBptree.IKey key, byte snapshot)
    {
        JournalBlock jb = uncommittedMemory.getBlock(offset);
        // A FreeNode in the uncommitted memory is passed over, so a released block still reads
        // from the file until its sequence is applied.
        if (jb instanceof ABlock && !(jb instanceof FreeNode))
            return (ABlock) jb;
        ABlock b = (ABlock) nodeCache.get(Long.valueOf(offset));
        if (b != null)
            return b;
        try
        {
            b = readPhysical(offset, key);
        }
        catch (IOException e)
        {
            throw sneakyThrow(e);
        }
        // A block that is free on disk is no readable node, and it is not cached.
        if (b instanceof FreeNode)
            throw new com.ixdaria.afc.db.bdb.BlockNotFoundException("[BlockFile.readBlock] Block 0x" + Long.toHexString(offset) + " is free");
        nodeCache.put(Long.valueOf(offset), b);
        return b;
    }

    /** Reads a value node; it gets the key it is found under, and its value the key and row id. */
    public final TreeValueNode readValueNode(long offset, IBptree.IKey key, byte snapshot)
    {
        ABlock b = readBlock(offset, key, snapshot);
        if (!(b instanceof TreeValueNode))
            throw new com.ixdaria.afc.db.bdb.BlockNotFoundException("[BlockFile.readValueNode] Block 0x" + Long.toHexString(offset) + " is no value node");
        TreeValueNode vn = (TreeValueNode) b;
        if (key != null)
        {
            // The key is set on every read, also when the node comes from the cache or the
            // uncommitted memory, so it ends up with the key of the latest lookup.
            vn.setKey(key);
            vn.getValue().setKey(key);
        }
        // The row id is the node's offset in the data file.
        vn.getValue().setRowID(new com.ixdaria.afc.db.bdb.RowId(offset));
        return vn;
    }

    public final TreeKeyNode readKeyNode(long offset)
    {
        // A block of another type makes this cast throw ClassCastException.
        return (TreeKeyNode) readBlock(offset, null, (byte) 0);
    }

    /** The key node that holds a node (the node's parent in the tree of an index). */
    public final BlockHandle readParent(ABlock node, byte snapshot, byte index)
    {
        // Needs a tree set through setTree beforehand; a node without a parent gives a handle with
        // offset -1.
        TreeKeyNode parent = tree.findParent(node);
        return new BlockHandle(parent, parent == null ? -1 : parent.getBlockStart());
    }

    /** Writes the header and syncs; closes the journal and the file. */
    public final synchronized void close()
    {
        try
        {
            // The closed flag is written only for a writable, consistent table, so an inconsistent
            // one keeps the flag false in the file.
            if (raf != null && writable && fileHeader != null && consistent)
            {
                fileHeader.setClosed(true);
                writeBlock(fileHeader);
                raf.flushFile();
            }
        }
        catch (IOException e)
        {
            if (INFO)
                e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closes the journal, the data file, the lock and the lock file in that order. The
                // fields are nulled in every case, so a second close does nothing and
                // checkWritable fails afterwards.
                if (journalFile != null && journalFile.getRaf() != null)
                    journalFile.close();
                if (raf != null)
                    raf.close();
                if (lock != null)
                    lock.release();
                if (lockRaf != null)
                    lockRaf.close();
            }
            catch (IOException e)
            {
                if (INFO)
                    e.printStackTrace();
            }
            journalFile = null;
            raf = null;
            lock = null;
            lockRaf = null;
        }
    }

    /** Empties the journal once everything is committed (a clean close). */
    final void resetJournal() throws IOException
    {
        // Nothing is done while changes wait to be journaled, so pending work is never dropped
        // with the journal.
        if (journalFile == null || !staged.isEmpty())
            return;
        RandomAccessIO jraf = journalFile.getRaf();
        jraf.setLength(JournalHeader.headerSize);
        JournalHeader h = journalFile.getHeader();
        h.setFirstPos(-1);
        h.setLastPos(-1);
        journalFile.saveBlock(h, null, null);
        jraf.flushFile();
        // A committed offset of -1 matches the emptied journal; recover then cuts back to the bare
        // header.
        fileHeader.setCommittedOffset((byte) 0, -1);
        writeBlock(fileHeader);
    }

    /** Deletes the data file, the journal files and the lock file unless this table holds it (the table must be closed). */
    final void deleteFiles(boolean withConfig)
    {
        dataFile.delete();
        JournalConfigList list = config.getJournalConfigs();
        for (int i = 0; i < list.size(); i++)
            new File(journalPath((BlockDBConfig.JournalConfigEntry) list.get(i))).delete();
        // The default journal path is deleted too, whether or not the configuration lists it.
        new File(journalPath(null)).delete();
        if (lock == null)
            getLockFile(dataFile).delete();
        // The configuration file is deleted only when asked for.
        if (withConfig && config.getPath() != null)
            new File(config.getPath()).delete();
    }

    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is unchecked and erased, so any Throwable leaves without a throws clause;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) t;
    }
}
