/*
 * Flushes the block cache into the journal file in one pass run as a Runnable. run() takes the
 * block list under the cache's lock, drops null blocks and blocks with offset -1, and writes one
 * journal entry for each remaining block. It then writes the header with its last position set to
 * 0. saveBlock writes either the header at the start of the file or an entry at the current file
 * pointer; after each entry it rewrites the header and seeks back, so the next entry is appended
 * after it.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.io.RandomAccessIO;
import com.ixdaria.afc.util.ByteOrderUtils;
import com.alrero.backupcmd.JournalMemory;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class SaveTransationThread
    implements IBptreeConstants, Runnable
{
    private final BlockFile blockFile;

    public SaveTransationThread(BlockFile blockFile)
    {
        this.blockFile = blockFile;
    }

    public void run()
    {
        BlockFile blockFile = this.blockFile;
        JournalMemory lock = blockFile.getBlockCache();
        synchronized (lock) {
            JournalMemory localLock;
            if ((localLock = lock) != null) {
                ArrayList valList;
                if ((valList = localLock.getBlocks(0)) != null) {
                    // Blocks to drop are collected first and removed after the loop, because
                    // removing them inside the index loop would skip elements.
                    ArrayList nullList = new ArrayList();
                    for (int i = 0; i < valList.size(); i++) {
                        ABlock block = (ABlock) valList.get(i);
                        if (block != null) {
                            long blockOffset;
                            if ((blockOffset = block.getOffset()) == -1) {
                                nullList.add(block);
                            }
                        }
                        else {
                            nullList.add(block);
                        }
                    }
                    valList.removeAll(nullList);
                    // Each entry records how many blocks this pass kept; for example, five cached
                    // blocks with one null give 4.
                    short numBlocks = (short) valList.size();
                    for (int i = 0; i < valList.size(); i++) {
                        ABlock block = (ABlock) valList.get(i);
                        long blockOffset = block.getOffset();
                        LinkedList addresses = block.getAddresses();
                        LinkedList status = block.getStatuses();
                        try {
                            JournalEntry je = new JournalEntry(0, blockOffset, numBlocks, block);
                            saveBlock(je, addresses, status);
                        }
                        catch (DatabaseException e2) {
                            e2.printStackTrace();
                            // A failed entry ends the flush, and the later blocks and the final
                            // header write are skipped.
                            return;
                        }
                        catch (IOException e2) {
                            e2.printStackTrace();
                            return;
                        }
                    }
                    JournalHeader jh = blockFile.getJournalFile().getHeader();
                    jh.setLastPos(0);
                    try {
                        saveBlock(jh, null, null);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveBlock(IJournalBlock jb, LinkedList addresses, LinkedList status)
        throws IOException
    {
        BlockFile blockFile = this.blockFile;
        // Locking the journal file keeps its shared file pointer to one writer; the nested header
        // writes take the same lock again, which Java monitors allow.
        synchronized (blockFile.getJournalFile()) {
            RandomAccessIO raf = blockFile.getJournalFile().getRaf();
            JournalHeader jh = blockFile.getJournalFile().getHeader();
            if (jb.getType() == 0) {
                byte[] data = new byte[jb.getSize()];
                jb.writeTo(data, 0);
                raf.seek(0);
                raf.write(data);
            }
            else if (jb.getType() == 1) {
                JournalEntry je = (JournalEntry) jb;
                ABlock dirtyBlock = je.getBlock();
                long entryPos = raf.getFilePointer();
                // An entry that starts right after the header is the first in the file, so its
                // sequence number becomes the header's first position.
                if (entryPos == JournalHeader.headerSize) {
                    jh.setFirstPos(je.getSeq());
                    saveBlock(jh, null, null);
                }
                // Writing the header moved the file pointer to the header's end, so the entry
                // position is restored before the entry is written.
                raf.seek(entryPos);
                JournalEntry.getHeaderSize();
                byte[] jibHeader = new byte[23];
                jb.writeTo(jibHeader, 0);
                raf.write(jibHeader);

                dirtyBlock.writeTo((DataOutput) raf);

                // Address count followed by one (address, status) pair per entry
                int size = addresses.size();
                // Four bytes of count, then eight address bytes and one status byte per pair;
                // three addresses need 4 + 3 * 9 = 31 bytes.
                byte[] jibData = new byte[1 * size + size * 8 + 4];
                int iStart = 0;
                iStart = ByteOrderUtils.writeInt(size, jibData, iStart, true);
                for (int i = 0; i < size; i++) {
                    long value = ((Long) addresses.get(i)).longValue();
                    byte newVal = ((Byte) status.get(i)).byteValue();
                    iStart = ByteOrderUtils.writeLong(value, jibData, iStart, true);
                    iStart = ByteOrderUtils.writeByte(newVal, jibData, iStart);
                }

                raf.write(jibData);

                byte[] blockData = new byte[dirtyBlock.getSize()];
                dirtyBlock.copyTo(blockData, 0, blockData.length);
                // The block's bytes are written in chunks of at most 8192 bytes, so a 20000-byte
                // block goes out as 8192, 8192 and 3616.
                byte[] buf = new byte[8192];
                int bufOff = 0;
                int bufSize = blockData.length;
                while (bufOff < bufSize) {
                    int len = Math.min(bufSize - bufOff, buf.length);
                    System.arraycopy(blockData, bufOff, buf, 0, len);
                    raf.write(buf, 0, len);
                    bufOff += len;
                }
                jh.setLastPos(je.getSeq());
                // The end position is saved before the header rewrite moves the pointer, then
                // restored so the next entry is appended here.
                long endPos = raf.getFilePointer();
                saveBlock(jh, null, null);
                raf.seek(endPos);
            }
            else {
                throw new DatabaseException("[JournalFile.saveBlock] Undefined Journal Block Type: " +
                    jb.getType());
            }
        }
    }
}
