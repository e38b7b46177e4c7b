package com.alrero.backupcmd;

import com.ixdaria.afc.util.ForkFileUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.ani.util.ForkList;
import com.ixdaria.ani.util.nix.NixFileHandle;
import com.ixdaria.ani.util.nix.NixUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * BackupInputStream class extends InputStream and uses the native backup API
 * (where available) to open the stream and read from file. Native Unix access
 * and fork-aware access are used as fallbacks, otherwise a plain
 * java.io.FileInputStream is used.
 *
 */
public final class BackupInputStream
    extends InputStream
{
    private static String debugProperty = System.getProperty("com.ixdaria.afc.io.BackupInputStream.debug");
    private static boolean debug = ("true".equalsIgnoreCase(debugProperty)) ? true : false;
    private static String forceJavaProperty = System.getProperty("com.ixdaria.afc.io.BackupInputStream.forceJava");
    private static boolean forceJava = ("true".equalsIgnoreCase(forceJavaProperty)) ? true : false;
    private static String allowSystemCacheProperty = System.getProperty("com.ixdaria.afc.io.BackupInputStream.allowSystemCache");
    /**
     * Evaluated once at class load. The plain java.io path is taken when forceJava is set, the
     * system cache is allowed, the registry reader is unsupported or ForceJavaFlags is enabled.
     * Changing the properties later has no effect.
     */
    public static final boolean useJavaFileStream = (forceJava || "true".equalsIgnoreCase(allowSystemCacheProperty) || !RegistryReader.isSupported || ForceJavaFlags.enabled) ? true : false;
    /**
     * Default alignment for AlignedBufferedInputStream. It is replaced only when the registry
     * reader reports a positive sector size.
     */
    private int sectorSize = 512;
    /**
     * The static block sets at most one of these three. Every method checks them in the same
     * order, so the first non-null one decides the backend for all instances.
     */
    private static RegistryReader backupUtil = null;
    private static NixUtil nixUtil = null;
    private static ForkFileUtil forkFileUtil = null;
    private long handle;
    private NixFileHandle nixHandle;
    private boolean closed = false;
    private boolean useBuffered = false;
    private FileInputStream fileStream = null;
    private long bytesRead = 0;
    private long dataFileRef;
    private long currentForkRef;
    private long dataSize;
    private String filePath;
    private ForkList forks;
    /**
     * Holds the part of a fork's info header that did not fit in the caller's buffer. The next
     * read returns it before any more fork data.
     */
    private byte[] pendingBytes = null;
    private DataFork currentFork = null;
    /**
     * Lets nextFork hand out the first fork exactly once. After that it walks on from currentFork.
     */
    private boolean firstFork = true;

    /**
     * The first supported backend wins, in this order: registry reader, native Unix, fork-aware.
     * With forceJava none is created, so every instance reads through FileInputStream.
     */
    static
    {
        if (forceJava)
        {
            System.out.println("[BackupInputStream.static] BackupInputStream is disabled. Default to java.io.FileInputStream");
        }
        else if (RegistryReader.isSupported)
        {
            backupUtil = new RegistryReader();
        }
        else if (NixUtil.isSupported)
        {
            nixUtil = NixUtil.getInstance();
        }
        else if (ForkFileUtil.isSupported)
        {
            forkFileUtil = new ForkFileUtil();
        }
    }

    /**
     * open the input stream using the backup priviledge if possible (for
     * Windows OS).
     *
     * @param pFileName
     *            - a String indicate the path of the file.
     *
     * @param pIsUseBackupPriviledge
     *            - if true, will always try to use Windows backup privilege to
     *            open the file if available.
     *
     * @return - return an InputStream.
     */
    public static InputStream open(String pFileName, boolean pIsUseBackupPriviledge)
    {
        // With no extra buffer requested, the stream is sector-aligned unless useJavaFileStream
        // forces the buffered path.
        return openStream(pFileName, pIsUseBackupPriviledge, false, 65536);
    }

    /**
     * open the input stream using the backup priviledge if possible (for Windows
     * OS).
     *
     * @param pFileName
     *            - a String indicate the path of the file.
     *
     * @param pIsUseBackupPriviledge
     *            - if true, will always try to use Windows backup privilege to
     *            open the file if available.
     *
     * @param pIsAddBuffer
     *            - if true, wrap the input stream in this class with a
     *            BufferedInputStream with a 64KB buffer.
     *
     * @return - return an InputStream.
     */
    public static InputStream openDataFile(String pFileName, boolean pIsUseBackupPriviledge, boolean pIsAddBuffer)
    {
        return openStream(pFileName, true, pIsAddBuffer, 65536);
    }

    /**
     * open the input stream using the backup priviledge if possible (for Windows
     * OS).
     *
     * @param pFileName
     *            - a String indicate the path of the file.
     *
     * @param pIsUseBackupPriviledge
     *            - if true, will always try to use Windows backup privilege to
     *            open the file if available.
     *
     * @param pIsAddBuffer
     *            - if true, wrap the input stream in this class with a
     *            BufferedInputStream with a 64KB buffer.
     *
     * @return - return an InputStream.
     */
    private static InputStream openStream(String pFileName, boolean pIsUseBackupPriviledge, boolean pIsAddBuffer, int pBufferSize)
    {
        InputStream lInputStream = null;
        if (pIsUseBackupPriviledge && backupUtil != null)
        {
            backupUtil.enableBackupPrivilege();
        }
        // The constructor opens the file. A missing file is thrown from here as
        // FileNotFoundException, although no checked exception is declared.
        BackupInputStream lBIS = new BackupInputStream(pFileName, pIsAddBuffer);
        // Unbuffered native opens are wrapped so reads are sized and aligned to the sector size.
        // Buffered or plain opens only need an ordinary BufferedInputStream.
        if (!lBIS.useBuffered)
        {
            if (debug)
            {
                System.out.println("Using AlignedBufferedInputStream");
            }
            lInputStream = new AlignedBufferedInputStream(lBIS, 65536, lBIS.sectorSize);
        }
        else
        {
            if (debug)
            {
                System.out.println("Using BufferedInputStream");
            }
            lInputStream = new BufferedInputStream(lBIS, 65536);
        }
        return lInputStream;
    }

    /**
     * pass in a path and create a BackupInputStream.
     *
     * @param pPath
     *            - a string indicate the file path.
     *
     * @throws FileNotFoundException
     *             - thrown if the file specific is not found.
     */
    private BackupInputStream(String pPath, boolean pIsUseBuffered)
    {
        try
        {
            File lInputFile = new File(pPath);
            // Fails before any backend handle is opened, so nothing needs closing on this path.
            if (!NameDecoder.exists(lInputFile))
            {
                throw new FileNotFoundException(pPath);
            }
            try
            {
                filePath = pPath;
                if (backupUtil != null)
                {
                    File lFile = new File(pPath);
                    String lAbsolutePath = lFile.getAbsolutePath();
                    int lSectorSize = backupUtil.getSectorSize(lAbsolutePath);
                    // A zero or negative result keeps the 512-byte default.
                    if (lSectorSize > 0)
                    {
                        sectorSize = lSectorSize;
                    }
                }
                // When the Java stream is forced, the open always counts as buffered, which also
                // selects BufferedInputStream in openStream.
                useBuffered = pIsUseBuffered || useJavaFileStream;
                if (backupUtil != null)
                {
                    // flags passed to the native open call
                    int lOpenFlags = 0x0A000000;
                    // The unbuffered open uses a different flag set, and openStream pairs it with
                    // the sector-aligned wrapper.
                    if (!useBuffered)
                    {
                        lOpenFlags = 0x2A000000;
                    }
                    handle = backupUtil.openFile(pPath, Integer.MIN_VALUE,
                        3,
                        lOpenFlags);
                }
                else if (nixUtil != null)
                {
                    nixHandle = nixUtil.openFile(pPath);
                }
                else if (forkFileUtil != null)
                {
                    forks = new ForkList();
                    // The data fork size is kept so skip can tell whether a position lies in the
                    // data fork or in the forks after it.
                    dataSize = forkFileUtil.getDataSize(pPath);
                    dataFileRef = forkFileUtil.openFile(pPath);
                    // Reading starts in the data fork. currentForkRef moves to each later fork
                    // once the current one is exhausted.
                    currentForkRef = dataFileRef;
                    if (debug)
                    {
                        System.out.println(" Open File " + pPath +
                            " lMacDataFileRef " + dataFileRef +
                            ", lCurrentFileRef " + currentForkRef);
                    }
                    if (debug)
                    {
                        System.out.println(" get all fork, File " + pPath);
                    }
                    forkFileUtil.getAllForks(pPath, forks);
                }
                else
                {
                    fileStream = new FileInputStream(pPath);
                }
            }
            catch (UnsatisfiedLinkError e)
            {
                // Only the static native Unix reference is cleared, so this and later instances
                // stop using that backend and read through java.io.
                nixUtil = null;
                fileStream = new FileInputStream(pPath);
            }
        }
        catch (Throwable t)
        {
            // rethrows checked exceptions such as FileNotFoundException without declaring them
            throw rethrowUnchecked(t);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    public final int read()
        throws IOException
    {
        // Delegates to the bulk read so backend selection stays in one place. The mask yields 0 to
        // 255 instead of a negative byte.
        byte[] buffer = new byte[1];
        if (read(buffer, 0, 1) == -1)
        {
            return -1;
        }
        return (buffer[0] & 0xff);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[])
     */
    public final int read(byte[] pData)
        throws IOException
    {
        return read(pData, 0, pData.length);
    }

    public final int readToBuffer(ByteBuffer data, int offset, int length)
        throws IOException
    {
        // The registry reader fills the ByteBuffer directly using the sector size. The other
        // backends read into a temporary array first.
        if (backupUtil != null)
        {
            return RegistryReader.read(handle, data, offset, length, sectorSize);
        }
        else
        {
            byte[] buffer = new byte[length];
            int bytesRead = read(buffer, 0, length);
            if (bytesRead > 0)
            {
                data.put(buffer, 0, bytesRead);
            }
            return bytesRead;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public final int read(byte[] pData, final int pOffset, final int pLength)
        throws IOException
    {
        int iRead = 0;
        if (backupUtil != null)
        {
            iRead = backupUtil.read(handle, pData, pOffset, pLength);
            if (iRead == 0)
            {
                throw new IOException(
                    "[BackupInputStream.read] File '" + filePath + "' is locked by another process."
                    );
            }
        }
        else if (nixUtil != null)
        {
            iRead = nixUtil.read(nixHandle, pData, pOffset, pLength);
        }
        else if (forkFileUtil != null)
        {
            if (debug)
            {
                System.out.println("read offset " + pOffset + " length " + pLength);
            }
            // Leftover header bytes from an earlier call are drained before any more fork data is
            // read.
            if (pendingBytes != null)
            {
                if (debug)
                {
                    System.out.println(" Copy Info, File " + pendingBytes.toString());
                }
                iRead = copyPending(pendingBytes, pData, pOffset, pLength);
            }
            else
            {
                if (debug)
                {
                    System.out.println("read dataFork mCurrentFork " + currentForkRef);
                }
                iRead = forkFileUtil.read(currentForkRef, pData, pOffset, pLength);
                // -1 means the current fork is exhausted. The next fork's info header is returned
                // first and later reads use that fork's ref. With no fork left, -1 is passed on as
                // end of stream.
                if (iRead == -1)
                // which means the data fork is already over
                {
                    currentFork = nextFork();
                    if (debug)
                    {
                        System.out.println("NextFork mCurrentFork" + " " + currentFork);
                    }
                    if (currentFork != null)
                    {
                        iRead = copyPending(currentFork.getInfo(), pData, pOffset, pLength);
                        currentForkRef = currentFork.getRef();
                    }
                }
            }
        }
        else
        {
            iRead = fileStream.read(pData, pOffset, pLength);
        }
        // End of stream and empty reads leave the counter unchanged. The fork branch of skip
        // relies on this count.
        if (iRead > 0)
        {
            bytesRead += iRead;
        }
        if (debug)
        {
            System.out.println("mCurrentFork " + currentFork + " iRead " + iRead);
        }
        return iRead;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    public final long skip(final long n)
        throws IOException
    {
        // bytesRead is advanced before the backend skip, so in the fork branch it already holds
        // the target position. Example with dataSize 100: after 80 bytes, skip(50) makes it 130.
        // The old position 80 is below 100, so 20 bytes are skipped in the data fork and 30 in the
        // forks.
        bytesRead += n;
        long iRetn = 0;
        if (backupUtil != null)
        {
            iRetn = backupUtil.skip(handle, n);
        }
        else if (nixUtil != null)
        {
            iRetn = nixUtil.skip(nixHandle, n);
        }
        else if (forkFileUtil != null)
        {
            if (bytesRead <= dataSize) //skip in datafork
            {
                iRetn = forkFileUtil.skip(dataFileRef, n);
            }
            else
            {
                long iSkipRemain = bytesRead - n;
                if (iSkipRemain < dataSize) //last skip is in datafork and current skip is mixed with datafork and resource fork
                {
                    iSkipRemain = dataSize - iSkipRemain;
                    iRetn = forkFileUtil.skip(dataFileRef, iSkipRemain) + skipForks(n - iSkipRemain);
                }
                else //skip is in resource fork
                {
                    // The forks are read on from the current position, so a pending header and
                    // the switch to the next fork are handled as in read, which counts bytesRead.
                    bytesRead -= n;
                    byte[] lSkipBuffer = new byte[(int)Math.min(Math.max(n, 0L), 65536L)];
                    while (iRetn < n)
                    {
                        int lRead = read(lSkipBuffer, 0, (int)Math.min(lSkipBuffer.length, n - iRetn));
                        if (lRead <= 0)
                        {
                            break;
                        }
                        iRetn += lRead;
                    }
                }
            }
        }
        else
        {
            iRetn = fileStream.skip(n);
        }
        return iRetn;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#close()
     */
    public final void close()
        throws IOException
    {
        // A second close returns without touching the native handles again.
        if (closed)
        {
            return;
        }
        if (backupUtil != null)
        {
            backupUtil.closeFile(handle);
        }
        else if (nixUtil != null)
        {
            nixUtil.closeFile(nixHandle);
        }
        else if (forkFileUtil != null)
        {
            if (debug)
            {
                System.out.println(" close File " + filePath + " lMacDataFileRef " + dataFileRef);
            }
            // The data fork ref and every fork ref are closed separately. The fork state is
            // cleared so no pending header survives.
            forkFileUtil.closeFile(dataFileRef);
            closeForks();
            pendingBytes = null;
            currentFork = null;
            dataFileRef = 0;
        }
        else
        {
            fileStream.close();
        }
        closed = true;
    }

    /**
     * Closes each fork's ref in list order. Every entry must be a DataFork.
     */
    private void closeForks()
    {
        for (int i = 0; i < forks.size(); i++)
        {
            DataFork lFork = (DataFork)forks.get(i);
            if (debug)
            {
                System.out.println(" close fork " + filePath + " Ref= " + lFork.getRef());
            }
            forkFileUtil.closeFile(lFork.getRef());
        }
    }

    /**
     * Each fork spans its info header plus its data. The return value is the number of positions
     * passed. Example: forks of 10+90 and 10+40 with pSkip 120: the first is passed whole (100),
     * then 10 header and 10 data bytes of the second, which becomes currentFork.
     */
    private long skipForks(long pSkip)
    {
        long iRetn = 0, iSkipRemain = pSkip;
        for (int i = 0; i < forks.size(); i++)
        {
            DataFork lFork = (DataFork)forks.get(i);
            long lLength = lFork.getLength() + lFork.getInfo().length;
            if (iSkipRemain < lLength)
            {
                currentFork = lFork;
                firstFork = false;
                currentForkRef = lFork.getRef();
                // A target inside the header is reached through copyPending, which leaves the rest
                // of the header pending for the next read.
                if (iSkipRemain <= lFork.getInfo().length)
                {
                    byte[] tmpbytes = new byte[(new Long(iSkipRemain)).intValue()];
                    iRetn += copyPending(lFork.getInfo(), tmpbytes, (new Long(iSkipRemain)).intValue());
                }
                else
                {
                    iSkipRemain -= lFork.getInfo().length;
                    iRetn += lFork.getInfo().length;
                    iRetn += forkFileUtil.skip(currentForkRef, iSkipRemain);
                }
                return iRetn;
            }
            // This fork lies wholly before the target. If the target lies past every fork, the sum
            // of all forks is returned and currentFork is unchanged.
            iSkipRemain -= lLength;
            iRetn += lLength;
        }
        return iRetn;
    }

    /**
     * Copies to the start of pData. At most iLength bytes are copied; the rest stays pending.
     * Returns -1 for a null array.
     */
    private int copyPending(byte[] pBuffer, byte[] pData, int iLength)
    {
        return copyPending(pBuffer, pData, 0, iLength);
    }

    /**
     * Copies to pData at pOffset. If all of pBuffer fits in iLength, nothing stays pending.
     * Otherwise the rest stays pending. Returns -1 for a null array.
     */
    private int copyPending(byte[] pBuffer, byte[] pData, int pOffset, int iLength)
    {
        if (pData == null || pBuffer == null)
        {
            return -1;
        }
        if (iLength >= pBuffer.length)
        {
            System.arraycopy(pBuffer, 0, pData, pOffset, pBuffer.length);
            pendingBytes = null;
            return pBuffer.length;
        }
        else
        {
            int remaindLength = pBuffer.length - iLength;
            pendingBytes = new byte[remaindLength];
            System.arraycopy(pBuffer, 0, pData, pOffset, iLength);
            System.arraycopy(pBuffer, iLength, pendingBytes, 0, remaindLength);
            return iLength;
        }
    }

    /**
     * Returns forks in list order. The result is null when there are none, when currentFork is
     * null, or after the last one. indexOf means equal entries resolve to the first match.
     */
    private DataFork nextFork()
    {
        DataFork lRetn = null;

        if (forks.isEmpty())
        {
            lRetn = null;
        }
        else if (firstFork)
        {
            firstFork = false;
            lRetn = (DataFork)forks.get(0);
        }
        else
        {
            if (currentFork == null)
            {
                lRetn = null;
            }
            else
            {
                int lIndex = forks.indexOf(currentFork);
                if (lIndex == forks.size() - 1)
                {
                    lRetn = null;
                }
                else
                {
                    lRetn = (DataFork)forks.get(lIndex + 1);
                }
            }
        }
        return lRetn;
    }

    public final int getSectorSize()
    {
        return sectorSize;
    }

    /**
     * The unchecked cast to an erased T throws any Throwable, checked or not, unchanged. The
     * return type only lets callers write throw rethrowUnchecked(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable pThrown)
        throws T
    {
        throw (T)pThrown;
    }
}
