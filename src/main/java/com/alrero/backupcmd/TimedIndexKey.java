/*
 * A key built from a file index, a file size and a position in a file list.
 */
package com.alrero.backupcmd;

final class TimedIndexKey {
	public TimedIndexKey(final FileIndex idx, final long fileSize, final int idxInFileList) {}
}
