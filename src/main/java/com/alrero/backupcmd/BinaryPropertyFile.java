/*
 * Keeps an ordered list of key/value MessageField entries and serializes it between a fixed start
 * marker field and end marker field. putString and addEntry always append, while setString,
 * putLong and putBytes go through putOrReplace, which overwrites the first entry with the same
 * key. getSerializedSize, writeTo and toBytes walk the same list in the same order, skipping null
 * entries. parseAt and readFrom discard the current list and build a fresh one. addEntry silently
 * drops any entry equal to either marker field, so markers never show up as data.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;


public class BinaryPropertyFile implements PropertyContainer {

	/**
	 * Marker fields with key "B" or "E" and value "Y"; their byte forms open and close every
	 * serialized form.
	 */
	private static final MessageField rawStartEntry = new MessageField("B", "Y");
	protected static final byte[] startMarker = rawStartEntry.getBytes();
	private static final MessageField endEntry = new MessageField("E", "Y");
	protected static final byte[] endMarker = endEntry.getBytes();

	/**
	 * Insertion order is serialization order; duplicate keys are possible because putString and
	 * addEntry do not check for existing keys.
	 */
	protected LinkedList entries = new LinkedList();

	public BinaryPropertyFile() {

	}

	/**
	 * Appends even when the key already exists; getString returns the first match, so a later
	 * duplicate stays hidden from lookups.
	 */
	public final void putString(String name, String value) {
		MessageField entry = new MessageField(name, value);
		addEntry(entry);
	}

	public final void addEntry(PropertyItem entry) {
		if (rawStartEntry.equals(entry) || endEntry.equals(entry)) {
			return;
		}
		entries.add(entry);
	}

	/**
	 * A missing key yields 0; a stored value that is not a decimal long makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public final long getLong(String key) {
		String value = getString(key);
		if (value == null) {
			return 0;
		}
		return Long.parseLong(getString(key));
	}

	/**
	 * Linear scan that stops at the first non-null entry whose key matches, then decodes its bytes
	 * as UTF-8.
	 */
	public final String getString(String key) {
		try {
			byte[] value = null;
			for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
				MessageField entry = (MessageField) iterator.next();
				if (entry != null && entry.getKey().equals(key)) {
					value = entry.getValue();
					break;
				}
			}
			if (value == null) {
				return null;
			}
			return new String(value, "UTF8");
		} catch (UnsupportedEncodingException usee) {
			return "Encoding Exception";
		}
	}

	public final void putLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	/**
	 * A null value is stored as MessageField.NULL_VALUE; otherwise UTF-8 bytes, falling back to
	 * the platform default encoding.
	 */
	public final void setString(String key, String value) {
		byte[] buffer = null;
		if (value == null) {
			buffer = MessageField.NULL_VALUE;
		} else {
			try {
				buffer = value.getBytes("UTF8");
			} catch (UnsupportedEncodingException _usee) {
				buffer = value.getBytes();
			}
		}
		putOrReplace(key, buffer, false);
	}


	public final void putBytes(String key, byte[] buffer) {
		putOrReplace(key, buffer, true);
	}

	/**
	 * isRaw only matters when a new field is created; an existing entry keeps its position and
	 * kind and just receives the new bytes.
	 */
	private void putOrReplace(String key, byte[] buffer, boolean isRaw) {
		for (int i = 0; i < entries.size(); i++) {
			MessageField entry = (MessageField) entries.get(i);
			if (entry.getKey().equals(key)) {
				entry.setValue(buffer);
				return;
			}
		}
		MessageField entry = new MessageField(key, buffer, 0, buffer.length, isRaw);
		addEntry(entry);
	}

	/**
	 * Start marker length plus each entry's getSize plus end marker length; with entries of sizes
	 * 10 and 7 the result is both marker lengths plus 17.
	 */
	public int getSerializedSize() {
		int result = startMarker.length;

		MessageField entry;
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
			entry = (MessageField) iterator.next();
			if (entry != null) {
				result += entry.getSize();
			}
		}
		result += endMarker.length;
		return result;
	}

	/**
	 * Returns the byte count written, summed the same way as getSerializedSize.
	 */
	public int writeTo(OutputStream out) throws IOException {
		out.write(startMarker);
		int result = startMarker.length;
		MessageField item;
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
			item = (MessageField) iterator.next();
			if (item != null) {
				result += item.write(out);
			}
		}
		out.write(endMarker);
		result += endMarker.length;
		return result;
	}


	/**
	 * Each copyTo returns the number of bytes it placed, which moves the write offset on to the
	 * next entry and finally to the end marker.
	 */
	public byte[] toBytes() {
		int size = getSerializedSize();
		byte[] buffer = new byte[size];

		System.arraycopy(startMarker, 0, buffer, 0, startMarker.length);
		int at = 0 + startMarker.length;

		MessageField item;
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
			item = (MessageField) iterator.next();
			if (item != null) {
				at += item.copyTo(buffer, at);
			}
		}
		System.arraycopy(endMarker, 0, buffer, at, endMarker.length);
		return buffer;
	}

	public void parse(byte[] buffer) throws FormatException {
		parseAt(buffer, 0);	
	}

	/**
	 * Reading starts at startAt and ends at the end marker field or the end of the buffer; a
	 * parsed start marker is dropped by addEntry but its size still advances the offset.
	 */
	public void parseAt(byte[] buffer, int startAt) throws FormatException {
		entries = new LinkedList();
		int at = startAt;
		while (buffer.length > at) {
			PropertyItem entry = MessageField.parse(buffer, at);
			if (entry.equals(endEntry)) {
				break;
			}
			addEntry(entry);
			at += entry.getSize();
		}
	}

	/**
	 * Reads until MessageField.read returns null; marker fields read from the stream are discarded
	 * by addEntry rather than ending the loop.
	 */
	public final void readFrom(InputStream in) throws IOException {
		entries = new LinkedList();
		MessageField entry = null;
		while ((entry = MessageField.read(in)) != null) {
			addEntry(entry);
		}
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Decodes the serialized bytes with the platform default charset.
	 */
	@Override
	public String toString() {
		return new String(toBytes());
	}

}
