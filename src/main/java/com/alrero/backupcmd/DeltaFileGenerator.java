/*
 * Builds a delta file for the file at filePath against the checksums of its base version, then
 * records checksums of the new version for the next round. loadChecksums must run before generate;
 * it buffers the whole checksum stream in memory. generate runs a DeltaGenerator over the given
 * data, maps its outcome to this package's exceptions, checks sizes, and writes new checksums to
 * the context's checksum output only when every check passes.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.delta.CancelledException;
import com.ixdaria.afc.delta.ChecksumPairList;
import com.ixdaria.afc.delta.DefaultChecksumPair;
import com.ixdaria.afc.delta.DefaultDeltaOption;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.TaskMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the in-file delta of a file's new version against the checksums of the version it is based
 * on (the afc.delta engine: rolling checksum, COPY and DATA units), and writes the checksums of the
 * new version to the context's output for the next delta.
 */
public final class DeltaFileGenerator
{
    private final DeltaContext context;
    private final DeltaSource progress;
    private final String filePath;
    private final long expectedSize;
    private final String displayPath;
    private final File deltaFile;
    private final InputStream checksumStream;
    private final long maxDeltaSize;
    /**
     * Null until loadChecksums runs; generate wraps it in a fresh stream on each call, so the
     * bytes are read from the start every time.
     */
    private byte[] checksums;

    public DeltaFileGenerator(DeltaContext context, DeltaSource progress, String filePath, long expectedSize, String displayPath,
                              File deltaFile, InputStream checksumStream, Object reserved, int rollingUnit, long maxDeltaSize)
    {
        this.context = context;
        this.progress = progress;
        this.filePath = filePath;
        this.expectedSize = expectedSize;
        this.displayPath = displayPath;
        this.deltaFile = deltaFile;
        this.checksumStream = checksumStream;
        this.maxDeltaSize = maxDeltaSize;
    }

    /** Reads the checksums of the base version. */
    public void loadChecksums() throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = checksumStream.read(buf)) != -1; ) out.write(buf, 0, n);
        checksums = out.toByteArray();
    }

    /** Writes the delta of the data to the delta file. */
    public void generate(InputStream data) throws IOException
    {
        // Calling generate before loadChecksums fails here.
        if (checksums == null) throw new DeltaException("[DeltaFileGenerator] No checksums loaded for " + displayPath);
        if (progress != null) progress.setFileName(displayPath);
        int blockSize = context.getBlockSize();
        // A context block size of 0 or less falls back to the default option's block size.
        DefaultDeltaOption option = new DefaultDeltaOption(blockSize > 0 ? blockSize : new DefaultDeltaOption().getBlockSize(), false, false);
        DeltaGenerator gen = new DeltaGenerator(option, new TaskMonitor(), filePath, expectedSize, displayPath, deltaFile,
            new ByteArrayInputStream(checksums), blockSize, data, false);
        gen.run();
        Throwable t = gen.getThrowable();
        // Cancellation is checked before any other error, so an aborted run reports as cancelled
        // even if the generator also hit an I/O error.
        if (progress != null && progress.isAborted() || t instanceof CancelledException)
            throw new DeltaCancelledException("[DeltaFileGenerator] Cancelled: " + displayPath);
        if (t instanceof IOException) throw new DeltaException(t.getMessage(), t);
        if (t != null) throw new EmitException("[DeltaFileGenerator] " + t.getMessage(), t);
        // A negative expectedSize skips this check, e.g. -1 means the size is unknown.
        if (expectedSize >= 0 && gen.getRawFileReadSize() != expectedSize)
            throw new FileSizeMismatchException("[DeltaFileGenerator] Size of " + displayPath + " changed", expectedSize, gen.getRawFileReadSize());
        // Only a delta strictly larger than maxDeltaSize fails; one exactly equal passes.
        if (gen.getDeltaFileSize() > maxDeltaSize)
            throw new DeltaRatioExceededException("[DeltaFileGenerator] Delta of " + displayPath + " is " + gen.getDeltaFileSize() + " bytes");
        // The new checksums come from the file on disk at filePath, not from the data stream,
        // using the same block size as the delta.
        InputStream in = new FileInputStream(filePath);
        try
        {
            ChecksumPairList.generate(in, option.getBlockSize(), new DefaultChecksumPair()).write(context.getChecksumOutput());
        }
        finally
        {
            in.close();
        }
    }
}
