/*
 * Extends SegmentCache with block-file keys, while this class owns the files. insert writes each
 * chunk to its own temporary file and records it in a list per key, and read walks those files by
 * offset. Removal by key, override hook or flush deletes the files. insert and remove change both
 * this map and the base cache under the instance lock.
 */
package com.ixdaria.afc.cloud.cache;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.SegmentCache;
import com.ixdaria.afc.db.tmp.TempStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The block files a cached manager has read from its storage, kept in 1 MiB chunks in the
 * manager's temporary storage so that the segments in them are read from disk; the least recently
 * used block files leave the cache once it holds more than its capacity.
 */
public class CloudSourceInfoCache extends SegmentCache<Object>
{
	/** The size of a chunk: the last chunk of a block file may be shorter. */
	public static final int CHUNK_SIZE = 1024 * 1024;

	/** A chunk of a cached block file (or, with the key alone, the block file as a whole). */
	public static class CloudCachedSourceInfo
	{
		final String key;
		final int chunk;
		final byte[] data;
		final int length;

		public CloudCachedSourceInfo(String key)
		{
			// The key-only form has chunk -1 and no data, which fits contains but not insert.
			this(key, -1, null, 0);
		}

		public CloudCachedSourceInfo(String key, int chunk, byte[] data, int length)
		{
			this.key = key;
			this.chunk = chunk;
			this.data = data;
			this.length = length;
		}
	}

	private final TempStorage storage;

	/** The chunk files of each cached block file, in chunk order. */
	private final Map<String, List<File>> chunks = new ConcurrentHashMap<String, List<File>>();

	public CloudSourceInfoCache(int capacity, TempStorage storage)
	{
		super(capacity);
		this.storage = storage;
	}

	public boolean contains(CloudCachedSourceInfo info)
	{
		// Looks only at the chunk map, without the lock, and does not touch the base cache.
		return chunks.containsKey(info.key);
	}

	/** Stores one chunk of a block file (chunks come in order, from 0). */
	public synchronized void insert(CloudCachedSourceInfo info) throws IOException
	{
		File f = storage.createFile("segment");
		FileOutputStream out = new FileOutputStream(f);
		try
		{
			out.write(info.data, 0, info.length);
		}
		finally
		{
			out.close();
		}
		List<File> files = chunks.get(info.key);
		if (files == null)
		{
			files = new ArrayList<File>();
			chunks.put(info.key, files);
		}
		// Pads with nulls so chunks may arrive out of order; read treats a gap as the end of the
		// block file.
		while (files.size() <= info.chunk)
		{
			files.add(null);
		}
		files.set(info.chunk, f);
		put(info.key);
	}

	/** Drops a cached block file. */
	public synchronized void remove(String key)
	{
		removeByKey(key);
		deleteChunks(key);
	}

	/**
	 * Reads length bytes of a cached block file from its offset into out[off…].
	 *
	 * @return the number of bytes read (less than length where the block file ends)
	 */
	public synchronized int read(byte[] out, int off, String key, int offset, int length) throws IOException
	{
		List<File> files = chunks.get(key);
		if (files == null)
		{
			throw new CloudException("[CloudSourceInfoCache.read] Not cached: " + key);
		}
		int done = 0;
		while (done < length)
		{
			// Computed as a long so offset plus done cannot overflow an int. Example: offset
			// 1,048,000 and length 1,000 read 576 bytes from the end of chunk 0, then 424 from the
			// start of chunk 1.
			long pos = (long) offset + done;
			int index = (int) (pos / CHUNK_SIZE);
			if (index >= files.size() || files.get(index) == null)
			{
				break;
			}
			RandomAccessFile raf = new RandomAccessFile(files.get(index), "r");
			try
			{
				long inChunk = pos % CHUNK_SIZE;
				// A position at or past the chunk's end, as in a short last chunk, ends the read.
				if (inChunk >= raf.length())
				{
					break;
				}
				raf.seek(inChunk);
				int n = raf.read(out, off + done, (int) Math.min(length - done, raf.length() - inChunk));
				if (n <= 0)
				{
					break;
				}
				done += n;
			}
			finally
			{
				raf.close();
			}
		}
		return done;
	}

	@Override
	protected void onRemove(String key)
	{
		// Deletes the chunk files of a key the base cache drops.
		deleteChunks(key);
	}

	@Override
	protected void flush()
	{
		// Iterates a copy of the keys because deleteChunks removes entries.
		for (String key : new ArrayList<String>(chunks.keySet()))
		{
			deleteChunks(key);
		}
	}

	private void deleteChunks(String key)
	{
		List<File> files = chunks.remove(key);
		if (files != null)
		{
			for (File f : files)
			{
				// Null slots left by padding are skipped, and the result of delete is ignored.
				if (f != null)
				{
					f.delete();
				}
			}
		}
	}
}
