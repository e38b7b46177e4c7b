package com.ixdaria.afc.bfs.cloud;

/**
 * A stream that carries the data of one backup file to or from its destinations.
 */
public interface BackupFileSource
{
    /**
     * Default size of one chunk of a chunked backup file.
     */
    public static final int DEFAULT_CHUNK_SIZE = 32 * 1024 * 1024;

    /**
     * Orders backup job IDs ("yyyy-MM-dd-HH-mm-ss", oldest first).
     */
    public static final java.util.Comparator JOB_COMPARATOR = java.util.Comparator.naturalOrder();

    /**
     * Names of the chunks of a file written in chunks ("&lt;data path&gt;.chunk&lt;n&gt;").
     */
    public static final java.util.regex.Pattern CHUNK_FILE_PATTERN = java.util.regex.Pattern.compile(".*\\.chunk\\d+");
}
