/*
 * Describes a new data block built by shrinking: block-level fields plus an ordered list of Item
 * entries, each recording where a segment lay in its old block and where it sits in the new one.
 * addItem appends segments, placing each at the running compressed size and growing both size
 * totals, while a map keyed by block sequence, chunk number and offset collects the backup files
 * that share a segment, so a repeat adds no item. Jackson writes and reads the list as JSON; the
 * backup-file map and each item's parent link are not serialized, so parse relinks the items.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.ChunkRef;
import com.ixdaria.afc.bfs.cloud.CloudBlockUtil;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.bfs.cloud.IConstant;
import com.ixdaria.afc.delta.DeltaConstants;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used for the JSON in regards of the DataBlock Shrink feature.
 */
public class ShrinkFileInfoList implements IEntity
{
	/**
	 * List of each segment inside the new DataBlock.
	 */
	@JsonProperty("shrinkFiles")
	public ArrayList<Item> alShrinkFiles = new ArrayList<Item>();

	/**
	 * Jackson reads and writes these private fields directly under the names given in their
	 * annotations.
	 */
	@JsonProperty("blocksHome")
	private String sBlocksHome;															// blocksHome for the DataBlock

	@JsonProperty("backupByJob")
	private String sBackupByJob;														// Backup job for the DataBlock

	@JsonProperty("blockSeq")
	private int iBlockSeq;																// Block sequence for the DataBlock

	/**
	 * addItem uses this running total of item lengths as the next item's new offset, then adds
	 * that item's length to it.
	 */
	@JsonProperty("fileSize")
	private int iFileSize = 0;															// Block size for the DataBlock after compression.

	/**
	 * Grows in step with iFileSize, by each item's raw length.
	 */
	@JsonProperty("originalFileSize")
	private int iOriginalFileSize = 0;													// Original file size before compression. It might be the same if there's no compression.

	@JsonProperty("destIdx")
	private short shDestIdx;															// Start destination index of the blockSeq

	/**
	 * Neither constructor sets this, so it stays 0 until setDestID; getNewFileChunk copies it into
	 * every ChunkInfo.
	 */
	@JsonProperty("destID")
	private long lDestID;

	@JsonProperty("encryptKey")
	private String sEncryptKey;

	@JsonProperty("subIndexKey")
	private String sSubIndexKey;

	/**
	 * Filled only by addItem; JSON skips it, so a parsed list starts with it empty and
	 * getBackupFiles then returns null.
	 */
	@JsonIgnore
	private Map<String, ArrayList<BackupFile>> mBackupFile = new HashMap<String, ArrayList<BackupFile>>();

	/**
	 * Jackson builds through this empty constructor and then fills the annotated fields.
	 */
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public ShrinkFileInfoList()
	{
	}

	/**
	 * This is the list commit to a newly created DataBlock file and it is used to store the DataBlock meta data.
	 */
	public ShrinkFileInfoList(String sBlocksHome, String sBackupByJob, int iBlockSeq, String sEncryptKey, String sSubIndexKey)
	{
		this.sBlocksHome = sBlocksHome;
		this.sBackupByJob = sBackupByJob;
		this.iBlockSeq = iBlockSeq;
		// The destination index starts at 0 here and lDestID keeps its default 0; both change only
		// through their setters.
		this.shDestIdx = 0;
		this.sEncryptKey = sEncryptKey;
		this.sSubIndexKey = sSubIndexKey;
	}

	public String getBlocksHome()
	{
		return sBlocksHome;
	}

	public void setBlocksHome(String sBlocksHome)
	{
		this.sBlocksHome = sBlocksHome;
	}

	@JsonIgnore
	public long getLongBackupByJob()
	{
		// Encodes the job string into the same long that addItem compares with each chunk's backup
		// job id.
		return BackupFile.encodeBackupJob(sBackupByJob);
	}

	public String getBackupByJob()
	{
		return sBackupByJob;
	}

	public void setBackupByJob(String sBackupByJob)
	{
		this.sBackupByJob = sBackupByJob;
	}

	public int getBlockSeq()
	{
		return iBlockSeq;
	}

	public void setBlockSeq(int iBlockSeq)
	{
		this.iBlockSeq = iBlockSeq;
	}

	public int getFileSize()
	{
		return iFileSize;
	}

	public void setFileSize(int iFileSize)
	{
		this.iFileSize = iFileSize;
	}

	public int getOriginalFileSize()
	{
		return iOriginalFileSize;
	}

	public void setOriginalFileSize(int iOriginalFileSize)
	{
		this.iOriginalFileSize = iOriginalFileSize;
	}

	public short getDestIdx()
	{
		return shDestIdx;
	}

	public void setDestIdx(short shDestIdx)
	{
		this.shDestIdx = shDestIdx;
	}

	public long getDestID()
	{
		return lDestID;
	}

	public void setDestID(long lDestID)
	{
		this.lDestID = lDestID;
	}

	public String getEncryptKey()
	{
		return sEncryptKey;
	}

	public void setEncryptKey(String sEncryptKey)
	{
		this.sEncryptKey = sEncryptKey;
	}

	public String getSubIndexKey()
	{
		return sSubIndexKey;
	}

	public void setSubIndexKey(String sSubIndexKey)
	{
		this.sSubIndexKey = sSubIndexKey;
	}

	@JsonIgnore
	public short getBlockGroup()
	{
		// Derived from the block sequence with fixed other arguments, and left out of the JSON.
		return (short) CloudBlockUtil.toBlockGroup(iBlockSeq, 0, true);
	}

	@JsonIgnore
	public List<Item> getList()
	{
		return alShrinkFiles;
	}

	@JsonIgnore
	public String getCloudPath()
	{
		// Built from the block home, job and block sequence, and left out of the JSON because it
		// is derived.
		return CloudBlockUtil.buildCloudPath(sBlocksHome, sBackupByJob, iBlockSeq, 0, false, false);
	}

	public void updateValid(int id, boolean isValid)
	{
		// An id is the item's index in alShrinkFiles, because each item takes the list size as its
		// ID just before it is appended; ids past the end are rejected here.
		if (id >= alShrinkFiles.size())
		{
			throw new RuntimeException("Cannot update the item with ID " + id);
		}
		alShrinkFiles.get(id).setIsValid(isValid);
	}

	public String toJSONString() throws JsonProcessingException
	{
		// A new mapper is made on each call; members marked JsonIgnore, including the backup-file
		// map and the derived getters, are left out.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

	public static ShrinkFileInfoList parse(String jsonString) throws JsonProcessingException
	{
		ObjectMapper mapper = new ObjectMapper();
		ShrinkFileInfoList list = mapper.readValue(jsonString, ShrinkFileInfoList.class);

		// Assign parent, this will also be set when "parse(inputStream)" is called
		for (Item item : list.getList())
		{
			// Without this link, getNewFileChunk and getOldSegmentInfo, which read the job, block
			// sequence and sizes from the list, would have no list to read.
			item.list = list;
		}

		return list;
	}

	public static ShrinkFileInfoList parse(InputStream inputStream) throws IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		ShrinkFileInfoList list = mapper.readValue(inputStream, ShrinkFileInfoList.class);

		// Assign parent, this will also be set when "parse(jsonString)" is called
		for (Item item : list.getList())
		{
			// The same relinking as in the String overload, needed for the same reason.
			item.list = list;
		}

		return list;
	}

	@JsonIgnore
	public String getKey(ChunkRef chunk)
	{
		return formatKey(chunk.getBlockSeq(), chunk.getChunkNo(), chunk.getOffset());
	}

	@JsonIgnore
	public String getKey(Item item)
	{
		// Uses chunk number 0 with the item's old block sequence and offset, so it matches the key
		// that addItem built from the chunk only when that chunk had number 0 and the same block
		// sequence and offset as the segment.
		return formatKey(item.getOldBlockSeq(), 0, item.getOldOffset());
	}

	@JsonIgnore
	private String formatKey(int blockSeq, int chunkNo, long offset)
	{
		// For example, block 8, chunk 0 and offset 5 give the key "8_0_5".
		return blockSeq + "_" + chunkNo + "_" + offset;
	}

	@JsonIgnore
	public synchronized List<BackupFile> getBackupFiles(Item item)
	{
		// Returns null when no backup file was recorded under the item's key, as on a list read
		// back from JSON.
		return mBackupFile.get(getKey(item));
	}

	/**
	 * This method is called during the shrink process, we add the new segment to this list.
	 * 
	 * @param segment
	 *            The segment
	 * @param chunk
	 *            The chunk that belongs to the segment
	 * @param backupFile
	 *            The backup file that the given segment/chunk is belong to.
	 * @param iBackupDestIdx
	 *            The destination index stored for the new item.
	 * @return true if the segment is not exists in this list, otherwise false.
	 */
	@JsonIgnore
	public synchronized boolean addItem(SegmentInfo segment, ChunkRef chunk, BackupFile backupFile, short iBackupDestIdx)
	{
		// A chunk from another backup job is rejected before any state changes.
		if (BackupFile.encodeBackupJob(sBackupByJob) != chunk.getBackupJobId())
		{
			throw new IllegalArgumentException("Chunk cannot be added to shrink file list of job " + sBackupByJob + ". Chunk:" + chunk);
		}

		String key = getKey(chunk);
		ArrayList<BackupFile> value = mBackupFile.get(key);
		// On the first sighting of a key, the backup file is recorded and an item is created; a
		// repeat only adds the backup file to the existing list and returns false, so a segment
		// shared by several files is stored once.
		if (value == null)
		{
			ArrayList<BackupFile> alBackupFileList = new ArrayList<BackupFile>();
			alBackupFileList.add(backupFile);
			mBackupFile.put(key, alBackupFileList);
		}
		else
		{
			value.add(backupFile);
			return false;
		}

		// The new offset is the current iFileSize, and the destination index widens into the
		// item's old destination ID. Example: segments of length 100 (raw 150) and then 50 (raw
		// 80) get new offsets 0 and 100, leaving iFileSize at 150 and iOriginalFileSize at 230.
		Item item = new Item(this, segment.getBlockSeq(), (int) segment.getOffset(), iFileSize, segment.getLength(), segment.getRawLength(), iBackupDestIdx,
					  			segment.getChecksum(), segment.getChecksumType(),
					  			segment.getRawChecksum(), segment.getRawChecksumType(),
					  			segment.getCrypto(), backupFile);

		// The item is appended after it is constructed, so the ID it took from the list size
		// equals its index here.
		alShrinkFiles.add(item);

		iFileSize += item.getLength();
		iOriginalFileSize += item.getRawLength();

		return true;
	}

	@JsonIgnore
	public int getSize()
	{
		return alShrinkFiles.size();
	}

	public void clear()
	{
		// Resetting both totals makes the next added item start again at new offset 0.
		alShrinkFiles.clear();
		mBackupFile.clear();
		iFileSize = 0;
		iOriginalFileSize = 0;
	}

	@Override
	public String toString()
	{
		// Reports only the item count; getFullLog lists the items themselves.
		return "[ShrinkFileInfoList][sBlocksHome=" + sBlocksHome + "][sBackupByJob=" + sBackupByJob + "][iNewBlockSeq=" + iBlockSeq + "][iFileSize=" + iFileSize + "][iOriginalFileSize=" + iOriginalFileSize + "][shDestIdx=" + shDestIdx + "][lDestID=" + lDestID + "][subIndexKey=" + sSubIndexKey + "][#item=" + alShrinkFiles.size() + "]";
	}

	@JsonIgnore
	public List<String> getFullLog()
	{
		// Writes a header line, then one line per item followed by one line per backup file
		// recorded under that item's key, then a closing separator line.
		ArrayList<String> alLog = new ArrayList<String>();

		alLog.add("==================================================================");
		alLog.add(this.toString());

		for (Item item : this.alShrinkFiles)
		{
			alLog.add("Data Segment: " + item.toString());

			ArrayList<BackupFile> alBackupFiles = mBackupFile.get(getKey(item));
			for (BackupFile backupFile : alBackupFiles)
			{
				alLog.add(">> BackupFile inside: " + getSimpleLogForBackupFile(backupFile));
			}
		}
		alLog.add("==================================================================");

		return alLog;
	}

	@JsonIgnore
	public String getSimpleLogForBackupFile(BackupFile backupFile)
	{
		// Builds one bracketed line from the backup file's getters alone.
		String sLog = "[BackupFile]";
		sLog += "[IFDv3=" + backupFile.isIFDv3() + "]";
		sLog += "[ID=" + backupFile.getFileID() + "]";
		sLog += "[Path=" + backupFile.getFullPath() + "]";
		sLog += "[ExtType=" + backupFile.getExtType() + "]";
		sLog += "[InBackupJob=" + backupFile.getInBackupJob() + "]";
		sLog += "[BackupByJob=" + backupFile.getBackupJob() + "]";
		sLog += "[FileSize=" + backupFile.getFileSize() + "]";
		sLog += "[OriginalFileSize=" + backupFile.getOriginalFileSize() + "]";
		sLog += "[ActualOrgFileSize=" + backupFile.getActualOrgFileSize() + "]";
		sLog += "[lDataID=" + backupFile.getDataID() + "]";

		return sLog;
	}

	/**
	 * Records one segment's move from an old block to the new one: lengths, checksums, crypto
	 * value and the owning file and data IDs, serialized under the JSON names below.
	 */
	public static class Item implements IEntity
	{
		@JsonProperty("id")
		private int iID;
		@JsonProperty("oldBlockSeq")
		private int iOldBlockSeq;
		@JsonProperty("oldOffset")
		private int iOldOffset;
		@JsonProperty("newOffset")
		private int iNewOffset;
		@JsonProperty("length")
		private int iLength;
		@JsonProperty("rawLength")
		private int iRawLength;

		@JsonProperty("oldDestID")
		private long lDestID;
		@JsonProperty("valid")
		private boolean bIsValid = true;					// Whether this shrink is succ or not. Initially, each item is valid and will be updated if the shrink
		// this item is unsuccessful
		@JsonProperty("checksum")
		private byte[] abChecksum;
		@JsonProperty("checksumType")
		private byte byChecksumType;
		@JsonProperty("rawChecksum")
		private byte[] abRawChecksum;
		@JsonProperty("rawChecksumType")
		private byte byRawChecksumType;
		@JsonProperty("crypto")
		private long lCrypto;
		@JsonProperty("fileID")
		private long lFileID;

		@JsonProperty("dataID")
		private long lDataID;

		/**
		 * Not serialized, so an item read back from JSON has no backup file.
		 */
		@JsonIgnore
		private BackupFile backupFile;

		/**
		 * Reference to {@link ShrinkFileInfoList} containing this {@link Item}
		 */
		@JsonIgnore
		ShrinkFileInfoList list;

		/**
		 * Used by Jackson; the list link stays unset until parse sets it.
		 */
		public Item()
		{
		}

		/**
		 * {@link Item} for {@link ShrinkFileInfoList}
		 * 
		 * @param list         - {@link ShrinkFileInfoList}
		 * @param iOldBlockSeq - old block sequence
		 * @param iOldOffset   - old offset
		 * @param iNewOffset   - new offset
		 * @param iLength      - segment length
		 * @param iRawLength   - raw segment length
		 * @param lDestID      - Destination ID
		 * @param abChecksum   - Checksum
		 */
		public Item(ShrinkFileInfoList list, int iOldBlockSeq, int iOldOffset, int iNewOffset, int iLength, int iRawLength, long lDestID, byte[] abChecksum, byte byChecksumType, byte[] abRawChecksum, byte byRawChecksumType, long lCrypto, BackupFile backupFile)
		{
			this.list = list;
			// The list's current size becomes this item's ID, which is the item's index once
			// addItem appends it.
			this.iID = list.getSize();

			this.iOldBlockSeq = iOldBlockSeq;
			this.iOldOffset = iOldOffset;
			this.iNewOffset = iNewOffset;
			this.iLength = iLength;
			this.iRawLength = iRawLength;
			this.lDestID = lDestID;
			this.abChecksum = abChecksum;
			this.byChecksumType = byChecksumType;
			this.abRawChecksum = abRawChecksum;
			this.byRawChecksumType = byRawChecksumType;
			this.lCrypto = lCrypto;
			this.backupFile = backupFile;
			this.lFileID = backupFile.getFileID();

			Long dataID = backupFile.getDataID();
			// A missing data ID is stored as -1.
			this.lDataID = dataID != null ? dataID.longValue() : -1;
		}

		public int getID()
		{
			return iID;
		}

		@JsonIgnore
		public ShrinkFileInfoList getList()
		{
			return this.list;
		}

		@JsonIgnore
		public int getChunkNo()
		{
			// chunk# is always 0 in ShrinkFileInfoList context
			return 0;
		}

		public int getOldBlockSeq()
		{
			return iOldBlockSeq;
		}

		public void setOldBlockSeq(int iOldBlockSeq)
		{
			this.iOldBlockSeq = iOldBlockSeq;
		}

		public int getOldOffset()
		{
			return iOldOffset;
		}

		public void setOldOffset(int iOldOffset)
		{
			this.iOldOffset = iOldOffset;
		}

		public int getNewOffset()
		{
			return iNewOffset;
		}

		public void setNewOffset(int iNewOffset)
		{
			this.iNewOffset = iNewOffset;
		}

		public int getLength()
		{
			return iLength;
		}

		public void setLength(int iLength)
		{
			this.iLength = iLength;
		}

		public long getDestID()
		{
			return lDestID;
		}

		public void setDestID(long lDestID)
		{
			this.lDestID = lDestID;
		}

		public boolean isValid()
		{
			return bIsValid;
		}

		public void setIsValid(boolean isValid)
		{
			this.bIsValid = isValid;
		}

		public int getRawLength()
		{
			return iRawLength;
		}

		public void setRawLength(int iRawLength)
		{
			this.iRawLength = iRawLength;
		}

		public long getFileID()
		{
			return lFileID;
		}

		public void setFileID(long lFileID)
		{
			this.lFileID = lFileID;
		}

		public byte[] getRawChecksum()
		{
			return abRawChecksum;
		}

		public void setRawChecksum(byte[] abRawChecksum)
		{
			this.abRawChecksum = abRawChecksum;
		}

		public byte getRawChecksumType()
		{
			return byRawChecksumType;
		}

		public void setRawChecksumType(byte byRawChecksumType)
		{
			this.byRawChecksumType = byRawChecksumType;
		}

		public byte[] getChecksum()
		{
			return abChecksum;
		}

		public void setChecksum(byte[] abChecksum)
		{
			this.abChecksum = abChecksum;
		}

		public byte getChecksumType()
		{
			return byChecksumType;
		}

		public void setChecksumType(byte byChecksumType)
		{
			this.byChecksumType = byChecksumType;
		}

		public long getCrypto()
		{
			return lCrypto;
		}

		public void setCrypto(long lCrypto)
		{
			this.lCrypto = lCrypto;
		}

		@JsonIgnore
		public boolean isIFDv3SharedBlock()
		{
			return backupFile.isIFDv3SharedBlock();
		}

		public long getDataID()
		{
			return lDataID;
		}

		public void setDataID(long lDataID)
		{
			this.lDataID = lDataID;
		}

		@JsonIgnore
		public DeltaConstants.ChunkChecksum getChecksumInstance()
		{
			// Pairs the checksum of the compressed data with its type; getRawChecksumInstance does
			// the same for the raw data.
			return new DeltaConstants.ChunkChecksum(abChecksum, byChecksumType);
		}

		@JsonIgnore
		public DeltaConstants.ChunkChecksum getRawChecksumInstance()
		{
			return new DeltaConstants.ChunkChecksum(abRawChecksum, byRawChecksumType);
		}

		@JsonIgnore
		public ChunkInfo getNewFileChunk(String sFullSourcePath)
		{
			// Describes the segment at its new place: the list's job, block sequence, destination
			// ID and total sizes, with this item's new offset, lengths, checksums and crypto; the
			// backup file supplies the encryption and dedupe flags.
			return new ChunkInfo(0, lFileID, lDataID, list.getLongBackupByJob(), list.getBlockSeq(), this.getChunkNo(), iNewOffset, iLength, iRawLength, this.backupFile.isSupportBlockEncrypt(), (byte) 1, -1L, abRawChecksum, byRawChecksumType, abChecksum, byChecksumType, 0, 0L, lCrypto, list.getDestID(), list.getFileSize(), list.getOriginalFileSize(), 0L, true, null, null, sFullSourcePath, this.backupFile.isSupportDedupe());
		}

		@JsonIgnore
		public SegmentInfo getOldSegmentInfo()
		{
			// Rebuilds the segment as it was in the old block from the old sequence, old offset
			// and old destination ID, together with the list's job name.
			return new SegmentInfo(0, 0, true, iOldOffset, iLength, iRawLength, list.getBackupByJob(), iOldBlockSeq, this.getChunkNo(), lFileID, (byte) 1, -1L, abRawChecksum, byRawChecksumType, abChecksum, byChecksumType, IConstant.DEFAULT_VALUE, 0L, lCrypto, lDestID, list.getFileSize(), true);
		}

		@Override
		public String toString()
		{
			// Prints the old destination ID under the label lOldDestID, matching its JSON name
			// oldDestID.
			return "[ShrinkFileItem][iID=" + iID + "][iOldBlockSeq=" + iOldBlockSeq + "][iOldOffset=" + iOldOffset + "][iNewOffset=" + iNewOffset + "][iLength=" + iLength + "][iRawLength=" + iRawLength + "][lOldDestID=" + lDestID + "][lDataID=" + lDataID + "]";
		}
	}

	/**
	 * Builds a one-item list, prints its JSON, parses it back and prints each item's old segment;
	 * a JSON error is rethrown as CloudException.
	 */
	public static void main(String[] args) throws Exception
	{
		ShrinkFileInfoList list = new ShrinkFileInfoList("a", "2021-01-02-03-04-05", 1, "c", "Office 365/Public Folder");

		byte[] abChecksum = { 0, 1, 2 };
		byte[] abRawChecksum = { 0, 2 };
		SegmentInfo segment = SegmentInfo.create(3, 5, 7, list.getBackupByJob(), 8, 9, 10, abChecksum, (byte) 0, abRawChecksum, (byte) 0, 33554432, 0L, (long) 0, 33554432L, true);
		list.addItem(segment, new ChunkRef(1, BackupFile.encodeBackupJob(segment.sBackupByJob), segment.getBlockSeq(), segment.getDestIdx(), segment.getOffset(), segment.getLength(), segment.getRawLength(), segment.getFileId(), segment.getRawChecksum(), segment.getRawChecksumType(), segment.getChecksum(), segment.getChecksumType(), true, segment.getCrypto(), 1, true, list.getBlocksHome(), true), new BackupFile(), (short) 0);

		String metaDataString = list.toJSONString();

		System.out.println(metaDataString);

		try
		{
			list = ShrinkFileInfoList.parse(metaDataString);
			for (Item item : list.getList())
			{
				System.out.println(item.getOldSegmentInfo());
			}
		}
		catch (JsonProcessingException e)
		{
			throw new CloudException("Encountered an issue while parsing JSON of ShrinkFileInfoList. " + e.getMessage());
		}
	}
}
