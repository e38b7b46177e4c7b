package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.io.RandomAccessIO;
import com.ixdaria.afc.io.lfs.LfsRandomAccessFile;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.ixdaria.afc.util.DateTimeUtil;
import com.alrero.backup.JournalConfigList;
import com.alrero.backupcmd.JournalMemory;

import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * One journal file. The header sits at offset 0 and entries are appended after it. Files are
 * numbered 0 to 255, and numbering wraps back to 0. Entries are later committed into the
 * BlockFile.
 */
public class JournalFile implements IBptreeConstants
{
    private RandomAccessIO raf;
    private BlockFile blockFile;
    private JournalHeader header;
    private long maxFileSize;
    private int fileNum;
    private String dirPath;
    private int blockSize;
    private int accessMode;
    private boolean writeEnabled;
    /**
     * File numbers are written as two hex digits, so they run from 00 to ff.
     */
    private static int MAX_FILE_NUM = 255;
    private static final String DEBUG_PROPERTY2 = System.getProperty("com.ixdaria.afc.db.bdb2.JournalFile.debug");
    private static final boolean DEBUG2 = "true".equalsIgnoreCase(DEBUG_PROPERTY2);  // debug mode
    private static final String INFO_PROPERTY2 = System.getProperty("com.ixdaria.afc.db.bdb2.JournalFile.info");
    private static final boolean INFO2 = "true".equalsIgnoreCase(INFO_PROPERTY2) || DEBUG2;  // general info mode
    
    public JournalFile(String strJournalFilePath, int iFileNum, BlockFile blockFile, String strDirPath, int iBlockSize, int iAccessMode)
    {
        try
        {
            this.raf = new LfsRandomAccessFile(null, strJournalFilePath, strDirPath, iBlockSize, false, iAccessMode, 1, true);
            this.blockFile = blockFile;
            this.dirPath = strDirPath;
            this.blockSize = iBlockSize;
            this.accessMode = iAccessMode;
            this.writeEnabled = true;
            
            // The maximum size is a power of two. For example, exponent 20 gives 1,048,576 bytes.
            this.maxFileSize = (1L << blockFile.getConfig().getJournalSizeExponent());
            
            // file number assignment
            this.fileNum = iFileNum;

            // A file at least as long as the header already has one, and it is parsed. A shorter
            // or empty file gets a fresh header written at offset 0.
            if (raf.getLength() >= JournalHeader.headerSize)
            {
                JournalHeader jh = new JournalHeader(this);
                jh.parseHeader();
                this.header = jh;
            }
            else
            {
                this.header = new JournalHeader(this);
                saveBlock(this.header, null, null);
            }

        }
        catch (IOException e)
        {
            // A file that cannot be opened or whose header cannot be read is closed again and
            // the error goes to the caller, so no half-built journal file is returned.
            e.printStackTrace();
            if (this.raf != null)
            {
                try
                {
                    this.raf.closeFile();
                }
                catch (IOException e2)
                {
                }
            }
            throw BlockFile.sneakyThrow(e);
        }
    }
    
    /**
     * Retrieves the header of Journal File
     * @return the header of journal file
     */
    public final JournalHeader getHeader()
    {
        return this.header;
    }
    
    /**
     * Returns the random access file of journal file
     * @return the random access file of journal file
     */
    public final RandomAccessIO getRaf()
    {
        return this.raf;
    }
    
    /**
     * Used to flush the journal to the JournalFile. Checks UncommittedMemory for the cache pool
     * using the hash map's keys to extract the corresponding ABlock and writes the contents
     * to the JournalFile.
     * @param lSeq - To identify unique chunk of entry in the journal.  
     */
    public final void flushJournal(long lSeq) throws IOException
    {
        // Writes every live block recorded for lSeq as its own entry, then records lSeq as the
        // last position. The uncommitted memory stays locked throughout, so commit, which also
        // locks it, cannot interleave.
        JournalMemory uncommittedMemory;
        
        // First, we need to get hold of the UncommittedMemory for this sequence
        synchronized (blockFile.getUncommittedMemory())
        {
            uncommittedMemory = blockFile.getUncommittedMemory();
            
            // add rows and block size to sequence row count
            if (uncommittedMemory != null)
            {
                ArrayList alBlocks = uncommittedMemory.getBlocks(lSeq);
                if (alBlocks != null)
                {
                    // remove those trashed blocks 
                    ArrayList alRemoveBlock = new ArrayList();
                    // Null blocks and blocks with offset -1 are dropped before counting. This
                    // keeps the row count equal to the number of entries written, which commit
                    // checks.
                    for (int i = 0; i < alBlocks.size(); i ++)
                    {
                        ABlock blk = (ABlock) alBlocks.get(i);
                        if (blk != null)
                        {
                            long lBlkOffset = blk.getOffset();
                            if (lBlkOffset == -1)
                                alRemoveBlock.add(blk);
                        }
                        else
                        {
                            alRemoveBlock.add(blk);
                        }
                    }
                    alBlocks.removeAll(alRemoveBlock);
                    
                    // Cast to short, so counts above 32767 wrap.
                    short shRowCount = (short) alBlocks.size();
                    
                    for (int i = 0; i < alBlocks.size(); i ++)
                    {
                        ABlock blk = (ABlock) alBlocks.get(i);
                        long lOffset = blk.getOffset();
                        
                        // save journal traffic details
                        LinkedList alBlkOffset;
                        LinkedList alBlkType;
                        
                        alBlkOffset = blk.getOffsetList();
                        alBlkType = blk.getTypeList();
                        
                        // Every entry of one sequence carries the same row count. This lets commit
                        // read the first entry and know how many should follow.
                        JournalEntry entry = new JournalEntry(lSeq, lOffset, shRowCount, blk);
                        
                        // write journal entry to journal file
                        saveBlock(entry, alBlkOffset, alBlkType);                        
                    }
                    // The header is rewritten only after all entries of the sequence have been
                    // saved.
                    header.setLastPos(lSeq);
                    saveBlock(this.header, null, null);
                }
            }
        }
        raf.flushFile();
    }

    /**
     * Saves the journal entry to the JournalFlie.
     * Saves the ABlock, corresponds to the journal entry and updates the header.
     * @param iBlock - Status information of particular ABlock
     * @param llOffset - Offset of a linkedlist of available free block offsets 
     * @param llType - ABlock's type
     */
    public final synchronized void saveBlock(IJournalBlock iBlock, LinkedList llOffset, LinkedList llType)
    {
        try
        {
            // Type 0 overwrites the header at offset 0, and type 1 appends an entry. Anything else
            // raises DatabaseException.
            int iBlockType = iBlock.getType();

            // If the type is JournalHeader
            if (iBlockType == 0)
            {
                byte[] byteAry = new byte[iBlock.getSize()];
                iBlock.writeTo(byteAry, 0);                    
                raf.setPosition(0);
                raf.write(byteAry);
            }
            else if (iBlockType == 1)
            {
                
                JournalEntry journalEntry = (JournalEntry) iBlock;
                ABlock blk = journalEntry.getBlock();                

                // A file exactly header-sized has no entries yet, so this entry's seq becomes the
                // first position.
                if (raf.getLength() == JournalHeader.headerSize)
                {
                    //Save the initial seqno
                    this.header.setFirstPos(journalEntry.getSeq());
                    saveBlock(this.header, null, null);
                }
                
                // Roll over when this entry would push the file past maxFileSize. For example,
                // with a 1,048,576-byte limit, a 1,048,500-byte file and a 100-byte entry trigger
                // a switch.
                if (raf.getLength() + journalEntry.getSize() > this.maxFileSize)
                {
                    BlockDBConfig blockDBConfig = blockFile.getConfig();
                    String strJournalFilePath = null;
                    
                    //assign the next journal file number.
                    int iNextFileNum = fileNum + 1;
    
                    // Roll size exceeds the maximum size, do fileNum rolling
                    if (iNextFileNum > MAX_FILE_NUM)
                    {
                        // After file 255 numbering restarts at 0, and BlockFile is given this
                        // entry's seq as its new first seq.
                        iNextFileNum = 0;
                        
                        // Since the rolling back to fileNum '0', we need to update the first seq so that seq is within the range anymore.
                        blockFile.updateFirstSeq(journalEntry.getSeq());                        
                    }                    
                    
                    // A config entry for the next number is reused. Without one, a new path is
                    // created and stored in the config.
                    JournalConfigList journalConfigArray = blockDBConfig.getJournalConfigs();
                    //check if there is config for the journal file extend to next one 
                    BlockDBConfig.JournalConfigEntry journalConfigEntry = blockFile.getJournalConfigEntry((byte) 0, iNextFileNum);
                    
                    //generate the path for the next journal file (.j)
                    if (journalConfigEntry == null)
                    {
                        BlockDBConfig.AutoExtendConfigEntry autoExtendConfigEntry = blockFile.getAutoExtendConfigEntry(JournalHeader.headerSize + iBlock.getSize());                    
                        
                        // Pads to two hex digits: 10 becomes "0a" and 255 stays "ff".
                        String hexNum = Integer.toHexString(iNextFileNum);
                        if (hexNum.length() == 1)
                        {
                            hexNum = "0" + hexNum;
                        }                    
                        // Builds a backslash-separated path under the auto-extend directory, such
                        // as dir\${table-name}-s0.j0a. The placeholder is resolved only when the
                        // file is opened.
                        strJournalFilePath = autoExtendConfigEntry.getDirPath() + File.separator + "${table-name}" + "-s0" + ".j" + hexNum;                        
                        //add to configuration file here
                        journalConfigArray.add(new BlockDBConfig.JournalConfigEntry((byte) 0, iNextFileNum, strJournalFilePath));
                        
                        blockDBConfig.save();
                    }
                    else
                    {
                        // get the next file which has enough space for new journal entry.
                        strJournalFilePath = journalConfigEntry.getPath();
                        File journalFile = new File(strJournalFilePath);
                        String oldParent = journalFile.getParentFile().getCanonicalPath();                        
                        // If the configured directory lacks room for the block, the entry is moved
                        // to an auto-extend directory and the config is saved again.
                        if (blockFile.isInsufficientSpace(oldParent, iBlock.getSize()))
                        {
                            BlockDBConfig.AutoExtendConfigEntry autoExtendConfigEntry = blockFile.getAutoExtendConfigEntry(JournalHeader.headerSize + iBlock.getSize());                    
                            String hexNum = Integer.toHexString(iNextFileNum);

                            // If the hexadecimal number has only 1 digit
                            if (hexNum.length() == 1)
                            {
                                hexNum = "0" + hexNum;
                            }                    
                            
                            strJournalFilePath = autoExtendConfigEntry.getDirPath() + File.separator + "${table-name}" + "-s0" + ".j" + hexNum;                        
                            journalConfigEntry.setPath(strJournalFilePath);
                            blockDBConfig.save();
                        }
                    }
                    
                    // The current file is closed before any other journal file is opened.
                    this.raf.closeFile();
                    // Both names resolve to the same file: the one about to be reused for
                    // iNextFileNum.
                    String strParentJournalFilePath = strJournalFilePath.replace("${table-name}", blockDBConfig.getTableName());                    
                    String strOldJournalFilePath = strJournalFilePath.replace("${table-name}", blockDBConfig.getTableName());
                    File parentJournalFile = new File(strParentJournalFilePath);
                    
                    // fileNum advances before the old file at that number is examined, and that
                    // file is opened with the new number.
                    this.fileNum = iNextFileNum;
                    
                    // commit the parent journal file, at lease only commit one round ahead
                    if (parentJournalFile.exists())
                    {
                        // If the parent journal file is not an empty file
                        if (parentJournalFile.length() != 0)
                        {
                            // Opening the old file parses its header, which gives its first and
                            // last seq.
                            JournalFile parentJournalFileObj = new JournalFile(strParentJournalFilePath,fileNum, blockFile, dirPath, blockSize, accessMode);
                            try
                            {
                                JournalHeader jh = parentJournalFileObj.header;
                                
                                // Commits unless the committed seq is already past that file's
                                // last seq, so its entries are applied before it is
                                // overwritten.
                                FileHeader fh = blockFile.getFileHeader();
                                // Here, let's try to commit just one round for now.
                                if (fh.getCommittedSeq((byte) 0) <= jh.getLastPos())
                                    blockFile.commit();
                            }
                            finally
                            {
                                parentJournalFileObj.raf.closeFile();
                                parentJournalFileObj = null;
                            }

                            // Opening a FileOutputStream without append truncates the file to zero
                            // length. An empty file is later skipped by switchToNextJournalFile.
                            if (parentJournalFile.exists())
                            {
                                FileOutputStream fos = null;
                                
                                try
                                {
                                    fos  = new FileOutputStream(parentJournalFile);
                                    fos.write("".getBytes());
                                    fos.flush();
                                }
                                finally
                                {
                                    if (fos != null)
                                        fos.close();
                                }
                            }
                        }
                    }
                    // The reused file is reopened and given a fresh header whose first and last
                    // seq both equal this entry's seq.
                    this.raf = new LfsRandomAccessFile(null, strOldJournalFilePath, dirPath, blockSize, false, accessMode, 1, writeEnabled);
                    this.header = new JournalHeader(this, (byte) 1,journalEntry.getSeq(), journalEntry.getSeq());
                    saveBlock(this.header, null, null);
                }
                // Entries are always appended at the current end of file.
                this.raf.setPosition(this.raf.getLength());

                if (DEBUG2)
                {
                    String strMsg = "[JournalFile.saveBlock] Raf lOffset: " + this.raf.getPosition() + ", raf: " + this.raf.getFile().getCanonicalPath() + ", lBdbOffset: " + journalEntry.getBdbOffset() +
                                    ", lSeq: " + journalEntry.getSeq() + ", shRowCount: " + journalEntry.getRowCount() +
                                    ", blk: " + blk + ", raf: " + this.raf.getFile().getCanonicalPath();
                    System.out.println(strMsg);
                }

                // write JournalEntry header
                byte[] byteAry = new byte[JournalEntry.getHeaderSize()];
                
                // On-disk order of an entry: 23-byte entry header, block header, offset/type list,
                // then block data. parseJournalEntry depends on this order.
                iBlock.writeTo(byteAry, 0);
                raf.write(byteAry);
                
                // write actual ABlock data
                blk.writeHeader((DataOutput) raf);
                
                int iListSize;
                // For entries, llOffset and llType must be non-null and the same length.
                iListSize = llOffset.size();
                
                // Write pointer location up to the raf
                byteAry = new byte[1*iListSize + 8*iListSize + 4];
                // The list starts with a 4-byte count, followed by 9 bytes per item (8-byte
                // offset, then 1-byte type). For example, 2 items take 4 + 18 = 22 bytes.
                int iTotalOffset = 0;
                
                ByteOrderUtils.putInt(iListSize, byteAry, 0, true);
                
                iTotalOffset += 4;
                    
                // Write the rest of the blocks
                for(int i = 0; i < iListSize; i++)
                {
                    long blockOffset;
                    byte blockType;
                    
                    blockOffset = ((Long) llOffset.get(i)).longValue();
                    blockType = ((Byte) llType.get(i)).byteValue();
                    
                    // Offset
                    ByteOrderUtils.putLong(blockOffset, byteAry, iTotalOffset, true);
                    iTotalOffset += 8;
                    
                    // BlockType
                    ByteOrderUtils.putByte(blockType, byteAry, iTotalOffset);
                    iTotalOffset++;
                }
                raf.write(byteAry);
                
                byte[] newByteAry = new byte[blk.getSize()];
                blk.getData(newByteAry, 0, newByteAry.length);
                
                int iTotalSize = newByteAry.length;
                int iPageNum;
                
                // Data is written in chunks of at most 8192 bytes. For example, 20000 bytes go out
                // as 8192, 8192 and 3616.
                for (int offset = 0; offset < iTotalSize; offset += iPageNum)
                {
                    // Calculate the actual page size to be written
                    iPageNum = Math.min(iTotalSize - offset, 8192);
                    raf.write(newByteAry, offset, iPageNum);
                }

                // Entry data is flushed before the header names its seq as the last position.
                raf.flushFile();
                
                // The last thing to write is firv and last pos
                this.header.setLastPos(journalEntry.getSeq());
                saveBlock(this.header, null, null);
            }    
            else
            {
                throw new DatabaseException("[JournalFile.saveBlock] Undefined Journal Block Type: " + iBlock.getType());
            }
        }
        catch (Throwable t)
        {
            // Rethrows the original Throwable, checked exceptions included, without wrapping it.
            throw sneakyThrow(t);
        }
    }    
    
    /**
     * Commits the contents of JournalFile to BlockFile using the sequence provided in FileHeader.
     * Free node logic uses "addr index" to handle the free space by using the offset of block 
     * @param lSeqToCommit - Sequence number to start committing from
     * @param lSeqUpperLimit - Sequence number to stop committing at, -1 for no limit
     * @throws IOException
     */
    public final void commit(long lSeqToCommit, long lSeqUpperLimit) throws IOException
    {
        // Applies entries with seq >= lSeqToCommit (and < lSeqUpperLimit unless that is -1) to the
        // BlockFile. Progress is recorded in the FileHeader after each sequence, and the call
        // continues into following journal files.
        long lLastCommittedSeq = -1; // seq need to wipe out from journal file
        
        // lock down the commit lock of BlockFile
        synchronized (blockFile.getCommitLock())
        {
            // lock down the whole uncommitted memory for starting up. 
            // this would not allow any rollback to be happen during the commit just started
            JournalMemory uncommitedMemory = blockFile.getUncommittedMemory();
            
            synchronized (uncommitedMemory)
            {
                // Lock order is the commit lock, then the uncommitted memory. Rollback cannot run
                // while a commit is in progress.
                FileHeader fh = blockFile.getFileHeader();
                
                // lOffsetSkipTo actually means the next around offset to skip to during non-first
                // seq to commit from, and points to the start of journal entry just commit last time
                long lOffsetSkipTo = fh.getCommittedOffset((byte) 0);
                // Scanning resumes at the saved offset. It restarts just after the header when
                // starting from this file's first seq, or when the offset was reset to -1 after a
                // file switch.
                if (lSeqToCommit == header.getFirstPos() || lOffsetSkipTo == -1)
                    lOffsetSkipTo = JournalHeader.headerSize;
                
                if (INFO2)
                {
                    System.out.println("[JournalFile.commit] Commit start. Last committed offset = " + 
                          (lOffsetSkipTo == -1 ? "null" : "0x" + Long.toHexString(lOffsetSkipTo))); 
                    System.out.println("[JournalFile.commit] lSeqToCommit = " + lSeqToCommit + 
                          ", lSeqUpperLimit = " + (lSeqUpperLimit == -1 ? "NULL" : lSeqUpperLimit)); 
                }
                
                // The length is re-read on every pass, so entries appended during the commit are
                // also reached.
                while (lOffsetSkipTo < raf.getLength())  // prevent journal file increased while under commit
                {
                    JournalEntry entry = parseJournalEntry(lOffsetSkipTo);
                    ABlock first = entry.getBlock();
        
                    short shRowCount = entry.getRowCount();
        
                    // remember the pointer for next get 
                    lOffsetSkipTo = raf.getPosition();
                    
                    // The position after parsing is the start of the next entry. This relies on
                    // readFrom leaving the position at the end of the block.
                    long lCurSeq = entry.getSeq();
                    if (!(lCurSeq >= lSeqToCommit && (lSeqUpperLimit == -1 || lCurSeq < lSeqUpperLimit)))
                    {
                        // With no upper limit, entries before the start are skipped. With a limit,
                        // every seq <= limit is skipped and only a seq above it ends the scan. For
                        // example, with start 5 and limit 8, seq 3 and 8 are skipped and seq 9
                        // stops the scan.
                        if (lSeqUpperLimit == -1)
                        {
                            // check entry one by one until lCurSeq is larger or equal to lSeqToCommit
                            continue;
                        }
                        else if (lCurSeq <= lSeqUpperLimit)
                        {
                            // check entry one by one until lCurSeq is larger than lSeqToCommit but less than lSeqUpperLimit
                            if (INFO2)
                                System.out.println("[JournalFile.commit] Sequence # " + lCurSeq + " greater than or equal to upper limit " + lSeqUpperLimit + ". Skipped for next round."); 
                            continue;
                        }
                        else
                        {
                            if (INFO2)
                                System.out.println("[JournalFile.commit] Sequence # " + lCurSeq + " is event larger. Stop further searching until next round."); 
                            break;
                        }
                    }
        
                    // All rows of one sequence are gathered before any of them is written.
                    ArrayList alBlocks = new ArrayList();
                    alBlocks.add(first);
        
                    // put all the rows within the sequence number to array list
                    int i = 1;
                    // Rows of a sequence may continue into the next journal file. The search is
                    // for a file whose header range contains lCurSeq.
                    for (; i < shRowCount; i ++)
                    {
                        // If the offset exceeded journalfile boundary
                        if (lOffsetSkipTo >= raf.getLength())
                        {
                            // Switch to the next journal file
                            int iNextFileNum = fileNum + 1;
        
                            // Roll size exceeds the maximum size, do fileNum rolling
                            if (iNextFileNum > MAX_FILE_NUM)
                                iNextFileNum = 0;
        
                            // switch to next raf for same sequence
                            RandomAccessIO nextRaf = switchToNextJournalFile(lCurSeq);
                            
                            // With no such file, gathering stops short, and the row-count check
                            // below fails.
                            if (nextRaf == null)
                                break;
                            
                            this.fileNum = iNextFileNum;
                            lOffsetSkipTo = JournalHeader.headerSize;
                            
                            // close raf
                            raf.closeFile();
                            // set to next raf, and its header
                            raf = nextRaf;
                            header = new JournalHeader(this);
                            header.parseHeader();
                        }
                        
                        JournalEntry entry2 = parseJournalEntry(lOffsetSkipTo);
        
                        lOffsetSkipTo = raf.getPosition();
        
                        // if same sequence
                        if (entry2.getSeq() == lCurSeq)
                            alBlocks.add(entry2.getBlock());
                        else
                            break;
                    }
        
                    // If some of the rows are missing, then error
                    if (i != shRowCount)
                    {
                        // Nothing from this sequence has been written yet. The BlockFile is marked
                        // inconsistent and the commit aborts.
                        blockFile.setConsistent(false);
                        throw new DatabaseException("[JournalFile.commit] Some of the rows are missing. Sequence: " + lCurSeq + ", Expected row count: " + shRowCount + ", Actual row count: " + i);
                    }
        
                    // remove address index duplication
                    Map addrMap = new HashMap();
                    // Finds FreeNodes repeated at the same offset. addrMap keeps the latest index
                    // for each offset, and removeIndex holds the earlier ones to drop.
                    Stack removeIndex = new Stack();
                    for (int j = 0; j < alBlocks.size(); j ++)
                    {
                        ABlock block = (ABlock) alBlocks.get(j);
                        long offset = block.getOffset();
                        if (block instanceof FreeNode) 
                        {
                            // check duplication of free node offset
                            if (addrMap.containsKey(offset))
                            {
                                int removedIndex = ((Integer)addrMap.get(offset)).intValue();
                                removeIndex.add(removedIndex);
                                addrMap.remove(offset);
                            }
                            addrMap.put(offset, j);
                        }
                    }
                    
                    if (removeIndex.size() > 0)
                    {
                        // pop the highest index first, so that each removal leaves the others in place
                        java.util.Collections.sort(removeIndex);
                        for (; removeIndex.size() > 0; )
                        {
                            int removedIndex = ((Integer)removeIndex.pop()).intValue();
                            alBlocks.remove(removedIndex);
                        }
                    }
                    
                    for (int j = 0; j < alBlocks.size(); j ++)
                    {
                        ABlock block = (ABlock) alBlocks.get(j);
        
                        if (block instanceof FreeNode) 
                        {
                            // This is better to FreeNode, get the block type first
                            byte type = ((FreeNode)block).getNodeType();
                            
                            // Pushes the FreeNode onto the head of the free list for its size
                            // index and type. The block points at the old head, or at -1 when the
                            // list is empty.
                            synchronized (fh)
                            {
                                // get the free list offset, start to find the block itself in the BlockFile.
                                long lFirstFreeNodeOffset = fh.getFreeListHead(block.getSizeIndex(), type);
                                if (lFirstFreeNodeOffset >= 0)
                                {
                                    // If the free list is not pointing to itself, then it is fine. Let's set lFirstFreeNodeOffset in the beforehand.
                                    block.setNextOffset(lFirstFreeNodeOffset);
                                }
                                else
                                {
                                    // At the time of this block to be removed, it was the first block in the free block list -> lFirstFreeNodeOffset = -1. Let's set it
                                    // to recoverable address.
                                    block.setNextOffset(-1);
                                }
                                
                                if (DEBUG2)                                            
                                {
                                    // A head equal to the block's own offset would make it point
                                    // to itself. This is only reported in debug mode.
                                    if (block.getOffset() == lFirstFreeNodeOffset)
                                        System.out.println("[JournalFile.commit] Warning: possible dead loop of address index in FreeNode, seq # " + lCurSeq);
                                    
                                    System.out.println(DateTimeUtil.getTimestamp() + "[JournalFile.commit] FreeNode at offset 0x" + Long.toHexString(block.getOffset()) + " next block offset 0x" + Long.toHexString(block.getNextOffset()));
                                }
                                // The block is written before the head is moved to it, so the head
                                // never names an unwritten node.
                                blockFile.writeBlock( block );
                                fh.setFreeListHead(block.getOffset(), block.getSizeIndex(), type);
                                blockFile.writeBlock(fh);                                    
                            }
                        }
                        else if (!(block instanceof FileHeader))
                        {
                            // FileHeader rows are not written from the journal here. fh is written
                            // separately after each sequence.
                            blockFile.writeBlock( block );
                        }

                        // remove the journal memory in the uncommitted memory pool
                        if (uncommitedMemory != null)
                        {
                            // Committed blocks are released from uncommitted memory, but only if
                            // it still holds them.
                            long lOffsetToDelete = block.getOffset();
                            
                            ABlock cblock = (ABlock) uncommitedMemory.getBlock(lOffsetToDelete);
                            if (cblock != null)
                            {
                                if (DEBUG2)
                                    System.out.println("[JournalFile.commit] Removing 0x" + Long.toHexString(block.getOffset()) + " from Journal Memory");
                                
                                uncommitedMemory.removeBlock(lOffsetToDelete, lCurSeq, true);
                            }
                        }
                        
                        if (DEBUG2)                        
                        {
                            String strMsg = "[JournalFile.commit] lSeq:" + entry.getSeq() + ", shRowCount: " + alBlocks.size() +
                            ", Blk: " + block + ", raf: " + raf.getFile().getCanonicalPath();
                            System.out.println(strMsg);
                        }
                    }
        
                    // Saves the committed seq and the offset of the next entry, so a later call
                    // resumes after this sequence.
                    fh.setCommittedSeq((byte) 0, lCurSeq);
                    fh.setCommittedOffset((byte) 0, lOffsetSkipTo);
                    blockFile.writeBlock(fh);
        
                    lLastCommittedSeq = lCurSeq;
                }
                
                if (INFO2)
                    System.out.println("[JournalFile.commit] Commit completed for journal file # 0x" + Integer.toHexString(fileNum) + ", up to seq # " + lLastCommittedSeq);

                // After at least one sequence was committed, the commit continues in the file
                // whose range holds committedSeq + 1.
                if (lLastCommittedSeq != -1)
                {
                    long lNextStartSeq = fh.getCommittedSeq((byte) 0) + 1;
                    
                    if (INFO2)
                        System.out.println("[JournalFile.commit] Ready to next round commit. Last committed (from FileHeader) seq # " + lNextStartSeq);
                    
                    int iNextFileNum = fileNum + 1;
                    if (iNextFileNum > MAX_FILE_NUM)
                        iNextFileNum = 0;
                    
                    // switch to next journal file for next around commit
                    RandomAccessIO nextRaf = switchToNextJournalFile(lNextStartSeq);
                    
                    if (nextRaf != null)
                    {
                        // Next journal file to the next around commit
                        if (INFO2)
                            System.out.println("[JournalFile.commit] Next journal file for next around is located, iNextFileNum = 0x" + Integer.toHexString(iNextFileNum));
                        
                        // set fileNum to next journal file
                        this.fileNum = iNextFileNum;
                        // close raf
                        this.raf.closeFile();
                        // set to next raf, and its header
                        this.raf = nextRaf;
                        this.header = new JournalHeader(this);
                        this.header.parseHeader();
                        
                        // before switch, set Last Committed Offset within this JournalFile to -1, then next JournalFile
                        // will still read from beginning to end for lNextStartSeq
                        fh.setCommittedOffset((byte) 0, -1L);
                        // The offset is reset to -1 so the next file is scanned from just after
                        // its header.
                        blockFile.writeBlock(fh);
                        
                        //switch is already done
                        if (INFO2)
                            System.out.println("[JournalFile] To commit next journal file # 0x" + Integer.toHexString(fileNum));
                        
                        // Recurses once per journal file that follows. The monitors are reentrant,
                        // so the locks are simply re-entered.
                        commit(lNextStartSeq, lSeqUpperLimit);    // commit could have unlimited recursion
                    }
                    else
                    {
                        // No next journal file for next around commit
                        if (INFO2)
                            System.out.println("[JournalFile.commit] Cannot locate next journal file for next around commit, iNextFileNum = 0x" + Integer.toHexString(iNextFileNum) + ". Commit completed this round.");
                    }
                }
                else
                {
                    if (INFO2)
                        System.out.println("[JournalFile.commit] lLastCommittedSeq = NULL. No need to check next round to commit.");
                }
            }
        }
    }

    /**
     * Parses the offset to read JournalEntry which is already written.
     * @param lOffset - Offset of the JournalEntry
     * @return JournalEntry 
     * @throws IOException 
     */
    private JournalEntry parseJournalEntry(long lOffset) throws IOException
    {
        JournalEntry result = null;
        ABlock actualBlk;
        
        // Reads the 23-byte header: seq at 0, BlockFile offset at 8, row count at 16, type at 18,
        // length at 19.
        raf.setPosition(lOffset);
        
        byte[] byteAry = new byte[JournalEntry.getHeaderSize()];
        raf.readFully(byteAry);
        
        long seqno = ByteOrderUtils.getLong(byteAry, 0, true);
        long offset = ByteOrderUtils.getLong(byteAry, 8, true);
        short rowCount = ByteOrderUtils.getShort(byteAry, 16, true);
        byte type = byteAry[18];
        int iBlockLength = ByteOrderUtils.getInt(byteAry, 19, true);
        
        // Type codes: 0 FreeNode, 1 FileHeader, 2 TreeKeyNode, 3 TreeValueNode. Any other value
        // raises DatabaseException.
        if (type == 2)
        {
            // TreeKeyNode
            actualBlk = new TreeKeyNode(blockFile, (byte) 0, seqno);
            ((TreeKeyNode) actualBlk).readFrom(raf, offset, iBlockLength);
        }
        else if (type == 3)
        {
            // TreeValueNode
            actualBlk = new TreeValueNode(blockFile, offset, -1, null, seqno); // the key is not journaled; readers set it
            ((TreeValueNode) actualBlk).readFrom(raf, offset, iBlockLength);
        }
        else if (type == 1)
        {
            // FileHeader
            actualBlk = new FileHeader(blockFile, (short)1, (short)0, (byte)1, true, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, false);
            ((FileHeader)actualBlk).readFrom(raf, offset, iBlockLength);
        }
        else if(type == 0)
        {
            // FreeNode
            actualBlk = new FreeNode(blockFile, offset);
            ((FreeNode)actualBlk).readFrom(raf, offset, iBlockLength);
        }
        else
        {
            throw new DatabaseException("[JournalFile.parseJournalEntry] Invalid type=" + type + ", raf: " + raf.getFile().getCanonicalPath() +
                                        ", lOffset: " + lOffset);
        }
        
        result = new JournalEntry(seqno, offset, rowCount, actualBlk);
        
        if (DEBUG2)
        {
            String strMsg = "[JournalFile.parseJournalEntry] Raf Offset: " + lOffset + ", lSeq: " + result.getSeq() +
                            ", lBdbOffset: " + result.getBdbOffset() + ", shRowCount: " + result.getRowCount() +
                            ", blk: " + actualBlk + ", raf: " + raf.getFile().getCanonicalPath();
            System.out.println(strMsg);
        }

        return result; 
    }
    
    /**
     * Closes the random access file of JournalFile
     */
    public final void close() throws IOException
    {
        this.raf.closeFile();
    }
    
    /**
     * Switches to next journal file if exists.
     * @param lSeq - Sequence number required to identify the JournalFile entry that is available.
     * @return random access file of next journal file, null if there are no next journal file
     * @throws FileNotFoundException 
     */
    private synchronized RandomAccessIO switchToNextJournalFile(long lSeq) throws IOException
    {
        // Returns a new handle on the next-numbered journal file only when lSeq lies within its
        // header's first..last range. Otherwise it returns null.
        RandomAccessIO nextRaf = null;
        
        // get the next raf from same table next until lSeq matched
        BlockDBConfig blockDBConfig = blockFile.getConfig();
        JournalConfigList journalConfigArray = blockDBConfig.getJournalConfigs();
        
        // next journal file id
        int iNextFileNum = fileNum + 1;

        // Roll size exceeds the maximum size
        if (iNextFileNum > MAX_FILE_NUM)
            iNextFileNum = 0;

        if (INFO2)
            System.out.println("[JournalFile.switchToNextJournalFile] Switching from 0x" + Integer.toHexString(fileNum) + " to 0x" + Integer.toHexString(iNextFileNum));
        
        for (int i = 0; i < journalConfigArray.size(); i ++)
        {
            // 1st check, current Journal File Num ?= find Journal File Num
            BlockDBConfig.JournalConfigEntry entry = (BlockDBConfig.JournalConfigEntry) journalConfigArray.get(i);
            // Only type 0 config entries with the next file number are considered.
            if (entry.getFileNum() == iNextFileNum && entry.getType() == 0)
            {
                String nextJournalFilePath = entry.getPath().replace("${table-name}", blockDBConfig.getTableName());

                // Missing or truncated (empty) files are passed over, and the search goes on to
                // other config entries.
                File nextJournalFile = new File(nextJournalFilePath);
                
                // 2nd check, if file not exists
                if (!nextJournalFile.exists() || nextJournalFile.length() == 0)
                    continue;

                JournalFile nextJournalFileObj = null;
                try
                {
                    nextJournalFileObj = new JournalFile(nextJournalFilePath, entry.getFileNum(), blockFile, dirPath, blockSize, accessMode);
                    JournalHeader jh = nextJournalFileObj.header;

                    // A file carrying the current number is never returned, even if its range
                    // matches.
                    if (lSeq >= jh.getFirstPos() && lSeq <= jh.getLastPos() && entry.getFileNum() != fileNum)
                    // 3rd check, find the exact next journal file, from where to commit up to current journal file
                    {
                        nextRaf = new LfsRandomAccessFile(null, nextJournalFilePath, dirPath, blockSize, false, accessMode, 1, writeEnabled);
                        if (INFO2)
                            System.out.println("[JournalFile.switchToNextJournalFile] Next journal file of 0x" + Integer.toHexString(nextJournalFileObj.fileNum) + " is found for seq # " + lSeq);
                        break;
                    }
                }
                finally
                {
                    // The temporary JournalFile was opened only to read its header, so it is
                    // closed here whether or not it matched.
                    if (nextJournalFileObj != null)
                        nextJournalFileObj.raf.closeFile();
                }
                // only the first existing journal file with the next file number is checked
                break;
            }
        }

        if (INFO2 && nextRaf == null)
            System.out.println("[JournalFile.switchToNextJournalFile] No journal file is found for seq # " + lSeq);
        
        return nextRaf;
    }

    /**
     * Returns the file number of JournalFile.
     * @return the number of journal file
     */
    public final int getFileNum()
    {
        return this.fileNum;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // T is inferred as RuntimeException at the call site, so any Throwable passes without a
        // throws clause. The return type lets callers write "throw".
        throw (T) t;
    }
}
