package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.io.RandomAccessIO;
import com.ixdaria.afc.util.ByteOrderUtils;

/**
 * Fixed-size block that always sits at offset 0 of the journal file; getType() returns 0, which is
 * how journal writers tell it apart from entries.
 */
public class JournalHeader
    implements IBptreeConstants, IJournalBlock
{
    private static byte[] magic = "NovaxJRN".getBytes();
    private byte version = (byte)0x01;
    private long firstPos;
    private long lastPos;
    private static final byte[] reserved = new byte[231];

    /**
     * Layout is 8 magic bytes + 1 version + 8 first position + 8 last position + 231 reserved =
     * 256 bytes. writeTo and parseHeader must keep these fields in this order.
     */
    public static final int headerSize =
        // Magic string
        magic.length +
        // Version number
        1 +
        // First journal entry position
        8 +
        // Last journal entry position
        8 +
        // Reserved space
        reserved.length;

    private JournalFile journalFile;

    public JournalHeader(JournalFile jf)
    {
        this.journalFile = jf;
        this.version = (byte)0x01;
        // -1 means no journal entry position has been recorded yet.
        this.firstPos = -1;
        this.lastPos = -1;
    }

    public JournalHeader(JournalFile jf, byte version, long firstPos, long lastPos)
    {
        this.journalFile = jf;
        this.version = (byte)0x01;
        this.firstPos = firstPos;
        this.lastPos = lastPos;
    }

    /**
     * Writes the entire content of a <code>journal file</code> header block into a byte array.
     */
    public final int writeTo(byte[] abData, int iStart)
    {
        // The blob content is written as continuous array of bytes,
        // starting from position 0, not the actual disk offset
        System.arraycopy(magic, 0, abData, 0, magic.length);
        iStart = magic.length;
        iStart = ByteOrderUtils.writeByte(this.version, abData, iStart);
        // Longs use the same byte-order flag (true) that parseHeader reads them with.
        iStart = ByteOrderUtils.writeLong(this.firstPos, abData, iStart, true);
        iStart = ByteOrderUtils.writeLong(this.lastPos, abData, iStart, true);
        // Reserved bytes are skipped, not written, so they keep whatever the target array already
        // held.
        iStart += reserved.length;
        return iStart;
    }

    /**
     * Parses a journal file header.
     *
     * @throws DatabaseException
     * @return next free byte on a file
     */
    public final int parseHeader()
        throws DatabaseException, java.io.IOException
    {
        int ifp = 0;
        byte[] abHeader = new byte[headerSize];
        RandomAccessIO raf = this.journalFile.getRaf();
        // Header should already be written
        raf.seek(0);
        raf.readFully(abHeader, 0, headerSize);
        // A mismatch in any magic byte rejects the file before the other fields are read.
        for (int i=0; i<magic.length; i++) {
            if (abHeader[i] != magic[i]) {
                throw new DatabaseException("[JournalFile.parseHeader] MAGIC_STRING is incorrect");
            }
        }
        ifp += magic.length;
        this.version = abHeader[ifp];
        ifp += 1;
        this.firstPos = ByteOrderUtils.readLong(abHeader, ifp, true);
        ifp += 8;
        this.lastPos = ByteOrderUtils.readLong(abHeader, ifp, true);
        ifp += 8;
        ifp += reserved.length;
        // Always equals headerSize, so entries begin right after the header.
        return ifp;
    }

    public final long getFirstPos()
    {
        return firstPos;
    }

    public final void setFirstPos(long pFirstPos)
    {
        this.firstPos = pFirstPos;
    }

    public final long getLastPos()
    {
        return lastPos;
    }

    public final void setLastPos(long pLastPos)
    {
        this.lastPos = pLastPos;
    }

    public final int getSize()
    {
        return headerSize;
    }

    public final int getType()
    {
        // Header block type
        return 0;
    }

}
