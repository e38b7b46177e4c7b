package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileEntry;
import com.ixdaria.afc.bfs.FileEntryException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VmdkBlock;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.cxp.cloud.BandwidthControl;
import com.ixdaria.obx.cxp.cloud.BandwidthControlSettings;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Utilities for backup file lists, URL encoding, octal fields, VDDK exMailIds and log files.
 */
public class BackupUtil implements BinaryRecord{
	/**
	 * The int argument is not stored; every new instance starts with a value of 0.
	 */
	public BackupUtil(){
		this(0);
	}

	public BackupUtil(int aValue){
	}

	private int value = 0;

	/**
	 * Reads exactly getSize() bytes (4) at aOfs, so aData needs at least aOfs + 4 bytes.
	 */
	public void readFrom(byte[] aData, int aOfs){
		value = ByteUtil.readInt(aData, aOfs, true);
	}

	public void writeTo(byte[] aData, int aOfs){
		ByteUtil.writeInt(value, aData, aOfs, true);
	}

	public int getSize(){
		return 4;
	}

	public int getValue(){
		return value;
	}

	public void setValue(int aValue){
		value = aValue;
	}

	public BinaryRecord copy(){
		return new BackupUtil();
	}

	/**
	 * Shorthand for join(aFiles, true), the full format of each entry.
	 */
	public static String join(ArrayList aFiles){
		return join(aFiles, true);
	} // join(aFiles)

	/**
	 * This function outputs the list of files as one string, the entries separated by ";".
	 * 
	 * @param aFiles The list of files
	 * @param aFull Passed on to the formatting of each entry
	 * 
	 * @return The formatted string
	 */
	public static String join(ArrayList aFiles, boolean aFull){
		// Separators go only between entries, so an empty list gives "" and one entry gives no
		// ";".
		StringBuffer aText = new StringBuffer(4096);
		for (int i = 0; i < aFiles.size(); i++){
			if (i > 0)
				aText.append(";");
			aText.append(((BackupFileEntry) aFiles.get(i)).format(aFull));
		}
		return aText.toString();
	} // join(aFiles, aFull)

	/**
	 * This function removes an entry from the string of files, the entries separated by ";".
	 * 
	 * @param aData The series of concatenated strings containing the files
	 * @param aFile The entry to remove from aData
	 */
	public static String removeEntry(String aData, BackupFile aFile)
			throws FileEntryException{
		ArrayList aFiles = parseFiles(aData);

		Iterator i = aFiles.iterator();
		while (i.hasNext()){
			BackupFileEntry aFileParsed = (BackupFileEntry) i.next();

			// An entry matches only when all four fields are equal.
			boolean match = (aFileParsed.getInBackupJob().equals(aFile.getInBackupJob())
					&& aFileParsed.getType().equals(aFile.getType())
					&& aFileParsed.getFullPath().equals(aFile.getFullPath())
					&& aFileParsed.getBackupJob().equals(aFile.getBackupJob()));

			if (match){
				i.remove();
				// Only the first match is removed; duplicates of the same entry stay in the list.
				break;
			}
		}

		// The list is rebuilt with the full format, so the kept entries are re-formatted, not
		// copied from aData.
		return join(aFiles);
	} // removeEntry

	/**
	 * This function will parse the concatenated list of files, the entries separated by ";",
	 * into an ArrayList of BackupFileEntry objects.
	 * 
	 * @param aData The list of files
	 * @return The ArrayList of BackupFileEntry objects
	 */
	public static ArrayList parseFiles(String aData) throws FileEntryException{
		ArrayList aFiles = new ArrayList(64);

		String[] aRec = StringSplitter.split(aData, ";");
		for (int i = 0; i < aRec.length; i++){
			// Skips empty segments, such as those from a doubled or trailing ";".
			if (aRec[i] == null || "".equals(aRec[i]))
				continue;

			aFiles.add(BackupFileEntry.parse(aRec[i]));
		}

		return aFiles;
	} // parseFiles

	/**
	 * Converts the JSON string into native java object using Jackson library.
	 * 
	 * @param aJson the JSON string
	 * @param aClass the type of the java object
	 * @return the java object with values filled in from the included JSON string
	 * @throws IOException if anything wrong happen
	 */
	public static <T> T fromJson(String aJson, Class<T> aClass) throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		// JSON properties with no matching field in aClass are ignored instead of failing the
		// parse.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return objectMapper.readValue(aJson, aClass);
	}
	
	public static String encodePath(String _path) throws CloudException{
		try{
			String encoded = URLEncoder.encode(_path,"UTF-8");
			// URLEncoder writes a space as "+" and a literal "+" as "%2B", so this changes only
			// spaces: "a b+c" becomes "a%20b%2Bc".
			encoded = encoded.replaceAll("\\+", "%20");
			
			return encoded;
		}catch (UnsupportedEncodingException e){
			throw new CloudException("Unable to encode path: "+_path, e);
		}
	}
	
	/*
	 * Public Static Methods
	 */

	public static String urlEncode(String aString){
		// Null gives "". Spaces are encoded as "+" (form encoding).
		if (aString == null)
			return "";

		/*
		 * See java doc of URLEncoder.encode for details
		 */
		try{
			return URLEncoder.encode(aString, "UTF8");
		} catch (java.io.UnsupportedEncodingException e){
			throw new RuntimeException("UnsupportedEncodingException");
		}
	} // urlEncode

	/**
	 * Percent-encodes every UTF-8 byte except ASCII letters and digits, using lower-case hex. For
	 * example, "é" (bytes C3 A9) becomes "%c3%a9".
	 */
	public static String encodeForm(String aString){
		if (aString == null)
			return "";

		try{
			byte[] data = aString.getBytes("UTF8");
	
			StringBuffer buf = new StringBuffer("");
	
			byte[] b = new byte[1];
			int c;
			for (int i = 0; i < data.length; i++){
				// Maps the signed byte to 0..255 so that non-ASCII bytes are compared and
				// hex-printed as unsigned.
				if (data[i] < 0)
					c = data[i] + 256;
				else
					c = data[i];
				if (((c >= 0x30) && (c <= 0x39)) || ((c >= 0x61) && (c <= 0x7a))
						|| ((c >= 0x41) && (c <= 0x5a))){
					b[0] = data[i];
					buf.append(new String(b));
				} else if (c == 0x20)
					buf.append("+");
				else if (c < 0x10)
					buf.append("%0" + Integer.toHexString(c));
				else
					buf.append("%" + Integer.toHexString(c));
			}
	
			return buf.toString();
		} catch (java.io.UnsupportedEncodingException e){
			throw new RuntimeException("UnsupportedEncodingException");
		}
	}

	public static byte[] urlDecode(String aString){
		if (aString == null)
			return new byte[0];

		// Works on the bytes of the default charset. Each "%XX" collapses three bytes into one, so
		// the result is never longer than the input.
		byte[] aData = aString.getBytes();
		byte[] data = new byte[aData.length];
		int j = 0;
		for (int i = 0; i < aData.length; i++){
			byte c = aData[i];
			if (c == '%'){
				try{
					data[j] = (byte) Integer.parseInt(new String(aData, i + 1, 2)
							.toUpperCase(), 16);
					// Skips the two hex digits just consumed.
					i = i + 2;
				} catch (NumberFormatException | IndexOutOfBoundsException e){
					/*
					 * Otherwise, leave as is...
					 */
					return aData;
				}
			} else if (c == '+')
				data[j] = ' ';
			else
				data[j] = c;
			j++;
		}

		// Trims to the decoded length: "a%20b" (5 bytes) gives 3 bytes.
		byte[] aResult = new byte[j];
		System.arraycopy(data, 0, aResult, 0, j);
		return aResult;
	}

	/**
	 * Reads an octal text field. Leading spaces and zeros are skipped, and a NUL or a space after
	 * the digits ends it. For example, "  0017 \0" gives 15.
	 */
	public static long parseOctal(byte[] aData, int aOfs, int aLen){
		long result = 0;
		boolean stillPadding = true;
		int end = aOfs + aLen;

		for (int i = aOfs; i < end; i++){
			if (aData[i] == 0)
				break;

			if ((aData[i] == (byte) ' ') || (aData[i] == (byte) '0')){
				if (stillPadding)
					continue;
				if (aData[i] == (byte) ' ')
					break;
			}

			stillPadding = false;

			/*
			 * Convert '0' .. '7' to 0 .. 7.
			 */
			result = (result << 3) + (aData[i] - (byte) '0');
		}

		return result;
	}

	/**
	 * Reads one char per byte, stopping at the first NUL or after aLen bytes.
	 */
	public static StringBuffer readString(byte[] aData, int aOfs, int aLen){
		StringBuffer result = new StringBuffer(aLen);

		int end = aOfs + aLen;
		for (int i = aOfs; i < end; i++){
			if (aData[i] == 0)
				break;

			result.append((char) aData[i]);
		}

		return result;
	}

	/**
	 * Truncates to aLen, keeps the low 8 bits of each char, and pads the rest with NUL. Returns
	 * the offset just past the field.
	 */
	public static int writeString(StringBuffer aString, byte[] aData, int aOfs,
			int aLen){
		int i;
		for (i = 0; i < aLen && i < aString.length(); ++i){
			aData[aOfs + i] = (byte) aString.charAt(i);
		}

		for (; i < aLen; ++i){
			aData[aOfs + i] = 0;
		}

		return aOfs + aLen;
	}

	/**
	 * Layout is right-aligned octal digits, then a space, then a NUL in the last byte, with
	 * leading spaces. For example, 15 with aLen 8 gives "    17 \0". aLen must be at least 2.
	 */
	public static int writeOctal(long aValue, byte[] aData, int aOfs, int aLen){
		int index = aLen - 1;

		aData[aOfs + index] = 0;
		--index;
		aData[aOfs + index] = (byte) ' ';
		--index;

		if (aValue == 0){
			aData[aOfs + index] = (byte) '0';
			--index;
		} else{
			// When aValue needs more than aLen - 2 digits, only its low-order digits are kept.
			for (long value = aValue; (index >= 0) && (value > 0); --index){
				aData[aOfs + index] = (byte) ('0' + (byte) (value & 7));
				value = value >> 3;
			}
		}

		for (; index >= 0; --index){
			aData[aOfs + index] = (byte) ' ';
		}

		return aOfs + aLen;
	}

	public static int writeLongField(long aValue, byte[] aData, int aOfs, int aLen){
		// Formats into 13 bytes and copies the first 12, which drops the NUL. The field is always
		// 12 bytes: up to 11 octal digits and a trailing space. For example, 15 gives nine spaces,
		// then "17 ".
		byte[] temp = new byte[13];

		writeOctal(aValue, temp, 0, 13);
		System.arraycopy(temp, 0, aData, aOfs, 12);

		return aOfs + 12;
	}

	/**
	 * Two nulls are equal and one null is not. Otherwise this uses List.equals, which is
	 * order-sensitive.
	 */
	public static boolean equalLists(ArrayList aList1, ArrayList aList2){
		if (aList1 != null)
			return aList1.equals(aList2);
		else if (aList2 == null)
			return true;
		else
			return false;
	}

	public static String listToString(ArrayList aList){
		String s = "";

		if (aList == null)
			return "null";

		Iterator i = aList.iterator();
		while (i.hasNext()){
			Object aObj = i.next();

			if (!"".equals(s))
				s += ", ";

			s += (aObj == null ? "null" : aObj.toString());
		}

		return s;
	}

	public static java.awt.Color parseColor(String aColor){
		String s = aColor;

		try{
			// Hex RGB without alpha, so "FF0000" gives opaque red. Null or bad input gives black.
			return new java.awt.Color(Integer.parseInt(s, 16));
		} catch (Exception e){
			return java.awt.Color.BLACK;
		}
	}

	public static boolean isEsxOnly(String aVMWareHostType){
		// ESXi is ruled out first because "esxi" also contains "esx".
		if (BackupUtil.isEsxi(aVMWareHostType))
			return false;

		String s = aVMWareHostType.toLowerCase(Locale.US);
		if (s.indexOf("esx") >= 0)
			return true;
		return false;
	}

	public static boolean isEsxi(String aVMWareHostType){

		String s = aVMWareHostType.toLowerCase(Locale.US);

		if (s.indexOf("esxi") >= 0)
			return true;

		// Also treats "esx" and "3i" as separate words as ESXi, such as in "ESX Server 3i".
		StringTokenizer st = new StringTokenizer(s, " ");
		String aToken = null;
		boolean isEsx = false;
		boolean is3i = false;

		while (st.hasMoreTokens()){
			aToken = st.nextToken();

			if (aToken.indexOf("esx") >= 0){
				isEsx = true;
			} else if (aToken.indexOf("3i") >= 0){
				is3i = true;
			}
		}

		if (isEsx && is3i)
			return true;
		return false;
	}

	private static String extractField(String aTrackID, String aFieldName){
		String[] aFields = StringSplitter.split(aTrackID, "|");
		if (aFields != null){
			for (String aField : aFields){
				// Uses the first "|"-separated field with this prefix. Matching is on the field
				// start, so "id=" does not match "trackId=" or "pntid=". Returns "" when no field
				// matches.
				if (aField.startsWith(aFieldName))
					return StringSplitter.substringAfter(aField, aFieldName);
			}
		}

		return "";
	}

	public static String getId(String aTrackID){
		return extractField(aTrackID, "id=");
	} // getId

	public static String getPntId(String aTrackID){
		return extractField(aTrackID, "pntid=");
	} // getPntId

	/*
	 * Public Static Methods
	 */
	public static String getProductType(String aProduct){
		// Anything other than exactly "cbp", including null, gives "CBL".
		if ("cbp".equals(aProduct))
			return "CBP";
		
		return "CBL";
	}
	
	public static String normalizeType(String aType, String aExMailId){
		// An empty, null or "*" type gives "F" whatever aExMailId is. Otherwise the result is
		// aExMailId when it is "F" or "D", and "I" for anything else.
		if (aType == null || "".equals(aType) || "*".equals(aType))
			return "F";

		if (!"F".equals(aExMailId) && !"D".equals(aExMailId))
			return "I";

		return aExMailId;
	} // normalizeType

	public static void writeTextFile(String aRootFolder,
			java.util.Map aRetentionFiles, String sOutput) throws java.io.IOException{
		java.io.FileOutputStream aFos = new java.io.FileOutputStream(sOutput);
		OutputStreamWriter aOut = new OutputStreamWriter(aFos);

		// Write the root folder as the first line
		aOut.write(aRootFolder);
		aOut.write("\n");

		// Write the entries of the map below, 1 entry per line
		java.util.StringTokenizer aFiles = new java.util.StringTokenizer(
				aRetentionFiles.toString(), ",");
		while (aFiles.hasMoreTokens()){
			String aFile = aFiles.nextToken().trim();
			aOut.write(aFile);
			aOut.write("\n");
		}

		aOut.close();
	} // writeTextFile

	/**
	 * Creates or overwrites aOut. The output is closed even on failure, but aIn is left open.
	 */
	public static void copyToFile(InputStream aIn, String aOut) throws IOException{
		File file = new File(aOut);
		byte[] buffer = new byte[4096];
		FileOutputStream fs = new FileOutputStream(file);
		try{
			int len;
			while ((len = aIn.read(buffer)) != -1)
				fs.write(buffer, 0, len);
		} finally{
			fs.close();
		}
	}

	public static InputStream copyAndReopen(InputStream aInStream, String aFile)
			throws IOException{
		try{
			copyToFile(aInStream, aFile);
		} finally{
			// The source stream is closed even if the copy fails. The caller owns the returned
			// stream, which reads the copy.
			aInStream.close();
		}
		return new FileInputStream(aFile);
	}

	public static String getExMailId(BackupFileLocal aFile){
		/*
		 * Maintain a flexible VDDK variation of exMailId
		 * 
		 * vddkFile={VDDK version}|key={sequential key}|trackId={Vm trackId}|type={file type}|id={Vm id}[|pntid={pnt id}]
		 */

		return aFile.getExMailId();
	} // getExMailId

	public static boolean isVddkFile(BackupFileLocal aFile){
		if (aFile == null)
			return false;

		String exMailId = aFile.getExMailId();

		if (exMailId.startsWith("vddkFile="))
			return true;

		return false;
	} // isVddkFile

	public static Object[] toDeltaArray(ArrayList delta) throws VddkException{
		// Every slot from 0 to countBlocks - 1 must be filled by a block with that index. Blocks
		// with an index out of range are ignored, and a later block with the same index wins. For
		// example, indexes 0 and 2 with a count of 3 leave slot 1 empty, which throws.
		if (delta.size() == 0)
			throw new VddkException("Delta is broken");

		int size = VmdkBlock.countBlocks(delta);
		if (size == 0)
			throw new VddkException("Delta is broken");

		Object[] objDelta = new Object[size];
		for (VmdkBlock vmdkBlock : (ArrayList<VmdkBlock>) delta){
			if (vmdkBlock.getIndex() >= 0 && vmdkBlock.getIndex() < objDelta.length)
				objDelta[vmdkBlock.getIndex()] = vmdkBlock.getData();
		}

		for (Object obj : objDelta)
			if (obj == null)
				throw new VddkException("Delta is broken");

		return objDelta;
	} // toDeltaArray

	/**
	 * Set the exMailId for vddk file.
	 */
	public static void setVddkExMailId(BackupFileLocal file, String vddkVersion,
			int referBlockSeqNo, String trackId, String vmFileType, String vmId,
			String pntId){
		String key = String.valueOf(referBlockSeqNo);
		String exMailId = "vddkFile=" + vddkVersion + "|key="
				+ key + "|trackId=" + trackId + "|type="
				+ vmFileType + "|id=" + vmId;

		// pntid is added only when non-empty, so getPntId returns "" for such files.
		if (pntId != null && !"".equals(pntId))
			exMailId += "|pntid=" + pntId;

		file.setExMailId(exMailId);
	} // setVddkExMailId

	/**
	 * Get the corresponding trackId in vddk exMailId
	 */
	public static String getTrackId(BackupFileLocal aFile){
		String exMailId = getExMailId(aFile);

		return extractField(exMailId, "trackId=");
	} // getTrackId

	public static String getId(BackupFileLocal aFile){
		String exMailId = getExMailId(aFile);

		return extractField(exMailId, "id=");
	} // getId

	public static boolean isSupportedType(byte nth){
		boolean isSupportedType = true;

		// The bounds are 0x10 and decimal 50 (0x32). Supported values are 0x10, 0x11, 0x12, 0x21,
		// 0x22, 0x31 and 0x32.
		if (nth < 0x10 || nth > 50)
			return false;

		switch (nth){
		case 0x10:
		case 0x11:
		case 0x12:
		case 0x21:
		case 0x32:
			isSupportedType = true;
			break;
		default:
			isSupportedType = false;
			break;
		} // switch(nth)

		// Types 0x22 and 0x31 are supported as well
		if (!isSupportedType){
			if (0x22 == nth
					|| 0x31 == nth)
				isSupportedType = true;
		}

		return isSupportedType;
	} // isSupportedType
	
	/**
	 * Generate the security key
	 */
	public static byte[] generateKey() {
		// generate 256 bits of secure random data
		SecureRandom random = new SecureRandom();
		// 32 bytes.
		byte[] secKey = new byte[256 / 8];
		random.nextBytes(secKey);
		
		return secKey;
	}
	
	/**
	 * Return a non-negative long value. A negative value returned by the randomizer is negated.
	 */
	public static long nextPositiveLong() {
		long l = new Random().nextLong();

		if (l < 0) 
			return l * -1;
		
		return l;
	}
	
	/**
	 * Return a file descriptor to a child file.
	 */
	public static File newChildFile(File parent, String child) {
		return new File(parent, child);
	}
	
	/**
	 * Verfiy the verification parameters from the client. If failed, an exception will be thrown
	 * @param apiObject AbstractShopRespApi instance object that can provide the necessary verification parameters from the client
	 * @param sentSecurityNumber the security number that sends from the client side for comparison
	 * @throws InvalidSecurityNumberException
	 * @throws ExpiredRequestException
	 */
	public static void verifyRequest(AbstractShopRespApi apiObject, long sentSecurityNumber) throws ExpiredRequestException, InvalidSecurityNumberException
	{
		// compare if the random number is correct
		if (sentSecurityNumber != apiObject.getFraudproofRandomNumber()) {
			throw new InvalidSecurityNumberException("The security number verification is failed");
		}
		
		// compare if the time is correct or not expired
		if (TimeUtil.isExpired(apiObject.getFraudproofTimestamp(), 300000L)) {
			throw new ExpiredRequestException("The request has expired");
		}
	}
	
	/**
	 * Return the folder of a RoutineJob
	 * @param userHome File instance of user home folder
	 * @param routineJobName name of the RoutineJob
	 * @return File instance of the routine job folder
	 */
	public static File getRoutineJobFolder(File userHome, String routineJobName)
	{
		// Gives <userHome>/ipc/RoutineJob/<name> for the three known names, and the RoutineJob
		// folder itself for any other name or null.
		File ipc = new File(userHome, "ipc");
		File routineJob = new File(ipc, "RoutineJob");
		if ("BackupAlert".equals(routineJobName))
		{
			return new File(routineJob, "BackupAlert");
		}
		else if ("MissedBackupReminder".equals(routineJobName))
		{
			return new File(routineJob, "MissedBackupReminder");
		}
		else if ("StorageReminder".equals(routineJobName))
		{
			return new File(routineJob, "StorageReminder");
		}
		else
		{
			return routineJob;
		}
	}
	
	/**
	 * Connect a network path with password
	 *
	 * @param aDomain Domain name of the user to authenticate with
	 * @param aLogin Name of the user to authenticate with
	 * @param aPassword Password in plain text for authentication
	 * @param aUNCPath UNC path to authentication against
	 *
	 *  @throws IOException
	 */
	public static void connectNetPath(String aDomain, String aLogin, String aPassword, String aUNCPath)
	throws IOException
	{
		//
		// Check if UNC path
		//
		String aHostName = NameDecoder.getUncHostName(aUNCPath);
		// Returns without error for a path that is not UNC, when there is no Windows utility, or
		// when there is no login (the current user is used).
		if (null == aHostName) return;

		//
		// Windows only
		//
		RegistryReader aWindowsUtil = ProjectInfo.getWindowsUtil();
		if (aWindowsUtil == null) return; // Windows only

		//
		// Check if login credential exist
		//
		if (null == aLogin || "".equals(aLogin)) return; // Local Windows User

		//
		// Attempt login
		//
		try{
			if(aDomain != null && ! "".equals(aDomain))
				aLogin = aDomain + java.io.File.separator + aLogin;

			aWindowsUtil.netUse(aLogin, aPassword, aUNCPath);
		} catch (IOException e){
			// The password is replaced by "???" so it never appears in the message.
			String str = "NetUse Login:" + aLogin + " Password:" + "??? Path:" + aUNCPath + " Error: " + e.getMessage();
			throw new IOException(str);
		}

	}


	/**
	 * Build a BandwidthConfig object with the bandwidth control list from BandwidthControlSettings.
	 */
	public static BandwidthConfig buildBandwidthConfig(BandwidthControlSettings settings) {
		// Null settings, disabled settings or an empty control list all give a config with no
		// maximum rate set.
		if (settings == null) { // if null, return an empty config
			return BandwidthConfig.create(); 
		}
		
		ArrayList bandwidthList = settings.getBandwidthControls();
		
		if (!settings.isEnabled() || bandwidthList == null || bandwidthList.isEmpty()) { // not enabled
			return BandwidthConfig.create(); 
		}
		
		BandwidthConfig bandwidthConfig = BandwidthConfig.create();
		BandwidthRuleList rules = new BandwidthRuleList();
		
		for (Iterator iterator = bandwidthList.iterator(); iterator.hasNext();) {
			BandwidthControl bc = (BandwidthControl) iterator.next();
			
			if (bc == null) {
				continue;
			}
			
			rules.add(new BandwidthRule(
					(byte) 0,
					(byte) bc.getStartDay(), 
					(byte) bc.getStartHour(), 
					(byte) bc.getStartMinute(), 
					(byte) bc.getEndDay(),
					(byte) bc.getEndHour(),
					(byte) bc.getEndMinute(),
					bc.getMaxTransferRateInBps())
			);
		}
		
		// Looks up the rate for the same 0 that is passed as the first argument of every rule.
		long currentMax = rules.getRateFor((byte) 0);
		
		if (currentMax != -1) { // -1 leaves the maximum rate unset
			bandwidthConfig.setMaxRate(currentMax);
		}
		
		return bandwidthConfig;
	} // buildBandwidthConfig

	public static ArrayList listLogEntries(File aJobDir)
	{
		ArrayList logEntryList = new ArrayList();
		// Listing also creates the job folder and the Backup folder if they are missing.
		File logDir = getLogDir(aJobDir);
		File[] logFiles = logDir.listFiles();
		if (logFiles != null){
			for (File f : logFiles){
				String fileName = NameDecoder.getFileName(f.getAbsolutePath());
				int index = fileName.indexOf(".log");
				if (index < 0)
					continue;
				String timestampJobTrackId = fileName.substring(0, index);
				String[] parts = StringSplitter.split(timestampJobTrackId, "+");
				LogEntry logEntry = null;
				// timestamp + job name + track id
				if (parts!=null
					&& parts.length>=3){
					logEntry = new LogEntry(parts[0], parts[1], parts[2]);
				}
				
				if (logEntry != null){
					logEntryList.add(logEntry);
				}
			}
		}
		return logEntryList;
	}
	
	public static void touchLog(File aJobDir, String aTimestamp, String aJobName, String aTrackId) throws IOException
	{
		File logDir = getLogDir(aJobDir);
		if (!NameDecoder.exists(logDir)){
			NameDecoder.mkdirs(logDir);
		}
		File logFile = getLogFile(logDir, aTimestamp, aJobName, aTrackId);
		// An existing log only gets its modification time bumped. Otherwise an empty file is
		// created.
		if (NameDecoder.exists(logFile)){
			logFile.setLastModified(System.currentTimeMillis());
		}
		else{
			logFile.createNewFile();
		}
	}
	
	public static void deleteLog(File aJobDir, String aTimestamp, String aJobName, String aTrackId) throws IOException
	{
		File logDir = getLogDir(aJobDir);
		File logFile = getLogFile(logDir, aTimestamp, aJobName, aTrackId);
		// A missing file is a no-op; a file that cannot be deleted is reported.
		if (NameDecoder.exists(logFile) && !logFile.delete()){
			throw new IOException("Cannot delete " + logFile.getPath());
		}
	}
	
	/**
	 * Returns <jobDir>/Backup and creates both folders if absent.
	 */
	private static File getLogDir(File aJobDir){
		if (!NameDecoder.exists(aJobDir)){
			NameDecoder.mkdirs(aJobDir);
		}
		File backupDir  = new File(aJobDir, "Backup");
		if (!NameDecoder.exists(backupDir)){
			NameDecoder.mkdirs(backupDir);
		}
		return backupDir;
	}
	
	private static File getLogFile(File aDir, String aTimestamp, String aJobName, String aTrackId){
		// For example, "ts", "Nightly" and "42" give "ts+Nightly+42.log". listLogEntries splits on
		// the same "+".
		String name = aTimestamp+"+"+aJobName+"+"+aTrackId+".log";
		return new File(aDir, name);
	}
}
