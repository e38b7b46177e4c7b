/*
 * Holds the compressed size, original size and file count for one category of changes in a
 * BackupSetInfo; the no-arg constructor sets all three to zero.
 */
package com.alrero.backupcmd;

/**
 * The wrapper class used by BackupSetInfo 
 */
public final class FileSizeStats {
	private long compressedSize;
	private long originalSize;
	private long fileCount;
	
	public FileSizeStats() {
		this(0l, 0l, 0l);
	}
	
	public FileSizeStats(long compressedSize, long originalSize, long fileCount) {
		this.compressedSize = compressedSize;
		this.originalSize = originalSize;
		this.fileCount = fileCount;	
	}

	/**
	 * The ratio is compressed over original as a rounded percentage; for example, 250 of 1000
	 * gives 25%. An original size of 0 makes the float division infinite or NaN, which Math.round
	 * turns into Integer.MAX_VALUE or 0.
	 */
	public String toString() {
		String s = "Compressed Size = " + compressedSize +
				", Original Size = " + originalSize + 
				", Number of files = " + fileCount +
				", Compression Ratio = " + Math.round(1.0f * compressedSize / originalSize * 100) + "%";
		
		return s;
	}
}
