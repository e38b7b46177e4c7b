/*
 * Records, per name, the attribute each transferred file got, in a concurrent map. It also wraps
 * local input streams so their bytes feed a CRC32 for the tracker and the generator registered for
 * that path. The tracker and generators must be set before watch is called for a file. watch
 * captures the current tracker and takes the generator out of the map, so later changes do not
 * reach a stream already wrapped, and each generator serves one stream only.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.obx.core.backup.file.ChecksumTracker;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the transfers of one upload or download between this machine and a destination: the
 * attribute each file got where it was written (by name), and, while a tracker or generators are
 * set, the data each local file sends (its CRC32 to the tracker, its delta checksums to the
 * generator of its path).
 */
public class TransferMonitor
{
	private final boolean mirror;
	private final String callerId;
	private final Map<String, FileAttribute> transferred = new ConcurrentHashMap<String, FileAttribute>();
	private final Map<String, com.ixdaria.afc.delta.ChecksumGenerator> generators = new ConcurrentHashMap<String, com.ixdaria.afc.delta.ChecksumGenerator>();
	private volatile ChecksumTracker checksumTracker;

	/**
	 * @param mirror whether the transfer mirrors a folder (else it copies given files)
	 * @param callerId what the transfer is, for its log
	 */
	public TransferMonitor(boolean mirror, String callerId)
	{
		this.mirror = mirror;
		this.callerId = callerId;
	}

	/** The attribute the file of the name got where it was written, null when it was not transferred. */
	public FileAttribute getFileAttribute(String name)
	{
		// A null name would make the concurrent map throw, so it is answered with null here.
		return name == null ? null : transferred.get(name);
	}

	/** Records a transferred file under its plain name. */
	public void fileTransferred(String name, FileAttribute written)
	{
		// ConcurrentHashMap rejects null keys and values, so a null name or attribute throws
		// NullPointerException.
		transferred.put(name, written);
	}

	public void setChecksumTracker(ChecksumTracker checksumTracker)
	{
		this.checksumTracker = checksumTracker;
	}

	/** The data of the local file at the path also goes to the generator (its delta checksums). */
	public void addChecksumGenerator(String localPath, com.ixdaria.afc.delta.ChecksumGenerator generator)
	{
		generators.put(localPath, generator);
	}

	/**
	 * The data of a local file on its way: what is read of it is counted into the tracker (under
	 * the path) and fed to the generator of its path; the generator is finished at the end.
	 */
	public InputStream watch(final String localPath, InputStream in)
	{
		final ChecksumTracker tracker = checksumTracker;
		final com.ixdaria.afc.delta.ChecksumGenerator generator = generators.remove(localPath);
		// With nothing to feed, the stream is returned unwrapped and no CRC is computed.
		if (tracker == null && generator == null)
		{
			return in;
		}
		final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		return new FilterInputStream(in)
		{
			// Makes sure repeated end-of-stream reads record the CRC and finish the generator only
			// once.
			private boolean ended = false;

			@Override
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				int n = read(one, 0, 1);
				return n < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				// The single-byte read also comes through here, so every byte read is counted
				// either way.
				int n = super.read(b, off, len);
				if (n > 0)
				{
					crc.update(b, off, n);
					if (generator != null)
					{
						generator.update(b, off, n);
					}
				}
				else if (n < 0 && !ended)
				{
					ended = true;
					if (tracker != null)
					{
						tracker.record(localPath, crc);
					}
					if (generator != null)
					{
						generator.finish();
					}
				}
				return n;
			}
		};
	}

	@Override
	public String toString()
	{
		// mirror and callerId are used only here.
		return (mirror ? "[mirror] " : "") + callerId;
	}
}
