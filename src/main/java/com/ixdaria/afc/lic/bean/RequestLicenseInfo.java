/*
 * Builds a GetKey request that carries a trial flag, the machine details as a CompInfo sub-key,
 * and a version, written and read in the same order as the base fields. It also offers static
 * helpers for license identifiers. encodeInt and decodeInt turn an int into eight hex characters
 * and back by XOR with a rising byte key. formatLicenseId turns an encoded id into a
 * product-prefixed string of three 3-digit groups. generateLicenseKey joins encoded serial digits,
 * digest-based prefixes of the two hardware identifiers, and an encoded series number.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.AbstractShopReqApi;
import com.ixdaria.afc.util.ByteConverter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;

import java.nio.ByteBuffer;

public class RequestLicenseInfo extends AbstractShopReqApi
{
	private String requestForTrial;
	private CompInfo compInfo;
    private String version;

    public RequestLicenseInfo()
    {
        super("com.ixdaria.afc.lic.bean.RequestLicenseInfo");
        this.setActionName("GetKey");
    }

	public RequestLicenseInfo(String product,
			String ownerId,
			String pek,
			String resellerId,
			String language,
			byte[] digest,
			long fraudproofTimestamp,
			long computeTimestamp,

            String requestForTrial,
			CompInfo compInfo,
            String version)
	{
		super("com.ixdaria.afc.lic.bean.RequestLicenseInfo", "GetKey", product, ownerId, pek, resellerId, language, digest, fraudproofTimestamp, computeTimestamp);
		this.requestForTrial = requestForTrial;
		this.compInfo = compInfo;
        this.version = version;
	}
	
	protected void preWrite()
	{
		super.preWrite();
		updateValue("request-for-trial",requestForTrial);
        try
		{
            removeSubKeys("com.ixdaria.afc.lic.bean.CompInfo");
		}
        catch (KeyNotFoundException e)
		{}
        if (compInfo != null)
        {
        	addSubKey(compInfo);
        }
		updateValue("version",version);
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		requestForTrial = getStringValue("request-for-trial");
		try
		{
			compInfo = (CompInfo)getSubKey("com.ixdaria.afc.lic.bean.CompInfo");
        }
        catch (KeyNotFoundException e)
        {
			// Here a missing CompInfo sub-key just leaves compInfo null; there is no fallback to a
			// flat host value.
			compInfo = null;
	    }
		version = getStringValue("version");
	}
	
	private static char[] hexDigits = "0123456789ABCDEF".toCharArray();
	
	private static String bytesToHex(byte[] bytes) {
	    // Each byte becomes two characters, high nibble first. For example, 0x3F gives "3F",
	    // because v >>> 4 is 3 and v & 0x0F is 15.
	    char[] hexChars = new char[bytes.length << 1];
	    for (int j = 0; j < bytes.length; j++) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j << 1] = hexDigits[v >>> 4];
	        hexChars[(j << 1) + 1] = hexDigits[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
    private static String bytesToHexString(byte[] bytes) 
    {
	    return bytesToHex(bytes);
    }
    
	// XOR each byte of the int with a running key starting at 0xAA, then hex encode it.
	public static String encodeInt(int i) {
		String hexString = null;
		ByteBuffer dbuf = ByteBuffer.allocate(4);
		dbuf.putInt(i);
		byte[] bytes = dbuf.array();
		// The key is 0xAA for the first byte, which is the most significant since ByteBuffer
		// defaults to big-endian, and it rises by one per byte. For example, encodeInt(0) XORs 00
		// 00 00 00 with AA AB AC AD and returns "AAABACAD".
		byte startKey = (byte)0xAA;
		int index = 0;
		while (bytes != null && index < bytes.length)
		{
			bytes[index] = (byte)(bytes[index] ^ startKey++);
			index++;
		}
		hexString = bytesToHex(bytes);
		return hexString;
	}
	
	// Reverse of encodeInt.
	public static int decodeInt(String s) {
		int ret = -1;
		byte startKey = (byte)0xAA;
		// Expects an even-length hex string, since an odd length makes charAt(i + 1) throw.
		// "AAABACAD" is rebuilt as bytes AA AB AC AD, and XOR with the same key sequence turns
		// them back into 00 00 00 00 before toInt.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		int index = 0;
		while (bytes != null && index < bytes.length) {
			bytes[index] = (byte) (bytes[index] ^ startKey++);
			index++;
		}
		
		ret = ByteConverter.toInt(bytes);

		return ret;
	}
	
	public static String formatLicenseId(String lpid, String productId) {
		// Only the first eight characters, which hold one encoded int, are decoded; any characters
		// after them are ignored.
		if (lpid.length() > 8) {
			lpid = lpid.substring(0, 8);
		}
		int number = decodeInt(lpid);
		String s1 = number + "";
		// Left-pads the decimal to nine digits so the three 3-digit groups exist. For example,
		// 12345 becomes 000012345, and with product id P the result is P-000-012-345.
		while (s1.length() < 9) {
			s1 = "0" + s1;
		}
		StringBuilder licenseId = new StringBuilder();
		licenseId.append(productId).append("-").append(s1.substring(0, 3))
				.append("-").append(s1.substring(3, 6)).append("-")
				.append(s1.substring(6, 9));
		return licenseId.toString();
	}
	
	public static String generateLicenseKey(String productId, String serialId,
			String motherboardUUID, String harddiskUUID, int seriesNo) {
		// Takes the characters at indexes 2–4, 6–8 and 10–12 of serialId. They must all be digits,
		// or parseInt throws NumberFormatException. A serialId shorter than 13 characters throws
		// StringIndexOutOfBoundsException. Nine digits always fit in an int.
		String s1 = encodeInt(Integer.parseInt(
				serialId.substring(2,5) + 
				serialId.substring(6, 9) + 
				serialId.substring(10, 13)));
		s1 += generateEncodedMotherboardUuid(productId, motherboardUUID);
		s1 += generateEncodedHardDiskUuid(productId, harddiskUUID);
		s1 += encodeInt(seriesNo);
		// When this returns, the key is 40 characters: 8 from each encoded int and 12 from each
		// identifier prefix.
		return s1;
	}
	
	public static String generateEncodedMotherboardUuid(String sProductID,
			String sMotherboardUUID) {
		if (sProductID == null || "".equals(sProductID)) {
			throw new IllegalArgumentException(
					"[RequestLicenseInfo.generateEncodedMotherboardUUID] sProductID cannot be null.");
		}
		if (sMotherboardUUID == null || "".equals(sMotherboardUUID)) {
			throw new IllegalArgumentException(
					"[RequestLicenseInfo.generateEncodedMotherboardUUID] sMotherboardUUID cannot be null.");
		}
		// Hashes the product id joined to the identifier, with getBytes using the platform default
		// charset, and keeps the first 12 hex characters. The digest must therefore be at least 6
		// bytes long, or substring throws.
		byte btKey[] = com.ixdaria.afc.util.StringSplitter
				.digest((sProductID + sMotherboardUUID).getBytes());

		String s1 = bytesToHexString(btKey).toUpperCase().substring(0, 12);

		return s1;
	}
	/**
	 * Follows the same steps as the motherboard variant but uses the hard disk identifier. A null
	 * or empty argument is rejected with IllegalArgumentException.
	 */
	public static String generateEncodedHardDiskUuid(String sProductID,
			String sHardDiskUUID) {
		if (sProductID == null || "".equals(sProductID)) {
			throw new IllegalArgumentException(
					"[RequestLicenseInfo.generateEncodedHardDiskUUID] sProductID cannot be null.");
		}
		if (sHardDiskUUID == null || "".equals(sHardDiskUUID)) {
			throw new IllegalArgumentException(
					"[RequestLicenseInfo.generateEncodedHardDiskUUID] sHardDiskUUID cannot be null.");
		}
		byte btKey[] = com.ixdaria.afc.util.StringSplitter
				.digest((sProductID + sHardDiskUUID).getBytes());

		String s1 = bytesToHexString(btKey).toUpperCase().substring(0, 12);

		return s1;
	}
	
	/**
	 * format uuid string into 8-4-4-4-12 format
	 * for example, 3f98ae6798064d00bf735a6dba372f35 -> 3f98ae67-9806-4d00-bf73-5a6dba372f35
	 */
	public static String formatUuid(String str)
	{
		// A null input stays null, and any length other than 32 is returned unchanged, so an
		// already dashed id passes through as it is.
		if (str == null) return null;
		if (str.length() != 32) return str;
		return str.substring(0,  8) + "-" + 
				str.substring(8, 12) + "-" + 
				str.substring(12, 16) + "-" + 
				str.substring(16, 20) + "-" + 
				str.substring(20, 32);
	}
}
