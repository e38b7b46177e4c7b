/*
 * Handles one key/value field of a binary message in both directions. It builds a field from a
 * string or from bytes, measures it with getSize, and writes it with copyTo, getBytes or write.
 * writeChunks streams a raw field without first joining its parts. parse and read decode the same
 * layout from a buffer or a stream. Text and raw fields differ only in the type byte and in
 * toString; equality looks at key and value alone.
 */
package com.alrero.backupcmd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * One key/value field of a binary request or reply. Serialized as: one type byte ('S' text, 'R'
 * raw bytes), the UTF-8 key length (2 bytes, big endian) and key, the value length (4 bytes, big
 * endian) and value.
 */
public final class MessageField implements PropertyItem
{
    /**
     * Value stored for a null string.
     */
    public static final byte[] NULL_VALUE = new byte[0];

    /**
     * Fixed bytes around key and value: one type byte, two for the key length and four for the
     * value length.
     */
    private static final int HEADER = 1 + 2 + 4;

    private final String key;
    /**
     * The UTF-8 key is encoded once so getSize and copyTo need not encode it again.
     */
    private final byte[] keyBytes;
    private byte[] value;
    private final boolean raw;

    public MessageField(String key, String value)
    {
        // The string's UTF-8 bytes become the value, and a null string becomes the empty
        // NULL_VALUE. A null and an empty string therefore serialize the same.
        this(key, utf8(value), false);
    }

    public MessageField(String key, byte[] buffer, int off, int len, boolean raw)
    {
        // Copies the range so the field does not share the caller's buffer; off + len must not
        // pass the end of buffer.
        this(key, Arrays.copyOfRange(buffer, off, off + len), raw);
    }

    private MessageField(String key, byte[] value, boolean raw)
    {
        this.key = key;
        this.keyBytes = utf8(key);
        this.value = value == null ? NULL_VALUE : value;
        this.raw = raw;
    }

    private static byte[] utf8(String s)
    {
        if (s == null) return NULL_VALUE;
        // "UTF8" is Java's alias for UTF-8. The platform encoding is used only if that charset is
        // missing.
        try { return s.getBytes("UTF8"); } catch (UnsupportedEncodingException e) { return s.getBytes(); }
    }

    public final String getKey() { return key; }

    public final String getName() { return key; }

    public final byte[] getValue() { return value; }

    public final void setValue(byte[] value) { this.value = value == null ? NULL_VALUE : value; }

    public final boolean isRaw() { return raw; }

    /**
     * Example: key "ab" and value "xyz" give 7 + 2 + 3 = 12 bytes.
     */
    public final int getSize() { return HEADER + keyBytes.length + value.length; }

    public final byte[] getBytes()
    {
        byte[] b = new byte[getSize()];
        copyTo(b, 0);
        return b;
    }

    /**
     * Copies the serialized field into buffer at offset and returns the bytes written.
     */
    public final int copyTo(byte[] buffer, int at)
    {
        // buffer needs getSize() free bytes from at. For key "ab" and value "xyz" it gets 'S', 0,
        // 2, 'a', 'b', 0, 0, 0, 3, 'x', 'y', 'z', and the method returns 12.
        int p = at;
        buffer[p++] = (byte) (raw ? 'R' : 'S');
        // Only the low 16 bits of the key length are written, which covers keys of up to 65535
        // UTF-8 bytes.
        buffer[p++] = (byte) (keyBytes.length >>> 8);
        buffer[p++] = (byte) keyBytes.length;
        System.arraycopy(keyBytes, 0, buffer, p, keyBytes.length);
        p += keyBytes.length;
        p = putInt(buffer, p, value.length);
        System.arraycopy(value, 0, buffer, p, value.length);
        return p + value.length - at;
    }

    /**
     * Writes v big-endian and returns the position after its four bytes.
     */
    private static int putInt(byte[] b, int p, int v)
    {
        b[p++] = (byte) (v >>> 24); b[p++] = (byte) (v >>> 16); b[p++] = (byte) (v >>> 8); b[p++] = (byte) v;
        return p;
    }

    public final int write(OutputStream out) throws IOException
    {
        byte[] b = getBytes();
        out.write(b);
        return b.length;
    }

    public final int writeTo(OutputStream out) throws IOException
    {
        return write(out);
    }

    /**
     * Writes one raw field whose value is the given byte[] chunks joined, without joining them in
     * memory; returns the bytes written.
     */
    public static int writeChunks(OutputStream out, String key, List chunks) throws IOException
    {
        int len = 0;
        // The total length must be known first because the header, written before the chunks,
        // carries it. Two chunks of 3 and 5 bytes under key "k" write an 8-byte header and return
        // 16.
        for (int i = 0; i < chunks.size(); i++) len += ((byte[]) chunks.get(i)).length;
        byte[] k = utf8(key);
        byte[] head = new byte[HEADER + k.length];
        // Always a raw field.
        head[0] = (byte) 'R';
        head[1] = (byte) (k.length >>> 8);
        head[2] = (byte) k.length;
        System.arraycopy(k, 0, head, 3, k.length);
        putInt(head, 3 + k.length, len);
        out.write(head);
        for (int i = 0; i < chunks.size(); i++) out.write((byte[]) chunks.get(i));
        return head.length + len;
    }

    /**
     * Reads the field that starts at offset at.
     */
    public static MessageField parse(byte[] buffer, int at) throws FormatException
    {
        // The type byte and key length must lie inside the buffer, and the at + 3 check below also
        // covers the four value-length bytes.
        if (buffer.length - at < HEADER) throw new FormatException("[MessageField.parse] Truncated field at " + at);
        byte type = buffer[at];
        if (type != 'S' && type != 'R') throw new FormatException("[MessageField.parse] Unknown field type " + type + " at " + at);
        int kl = ((buffer[at + 1] & 0xff) << 8) | (buffer[at + 2] & 0xff);
        int p = at + 3;
        if (buffer.length - p < kl + 4) throw new FormatException("[MessageField.parse] Truncated key at " + at);
        String key = new String(buffer, p, kl, java.nio.charset.StandardCharsets.UTF_8);
        p += kl;
        // A length with its top bit set reads as negative and is rejected on the next check.
        int vl = ((buffer[p] & 0xff) << 24) | ((buffer[p + 1] & 0xff) << 16) | ((buffer[p + 2] & 0xff) << 8) | (buffer[p + 3] & 0xff);
        p += 4;
        if (vl < 0 || buffer.length - p < vl) throw new FormatException("[MessageField.parse] Truncated value of " + key);
        // The value is copied out, so the field does not keep the buffer.
        return new MessageField(key, Arrays.copyOfRange(buffer, p, p + vl), type == 'R');
    }

    /**
     * Reads the next field from the stream; null at the end of the stream.
     */
    public static MessageField read(InputStream in) throws IOException
    {
        int type = in.read();
        // -1 before the first byte means a clean end of stream. An end inside a field becomes an
        // IOException through the EOFException catch.
        if (type == -1) return null;
        if (type != 'S' && type != 'R') throw new IOException("[MessageField.read] Unknown field type " + type);
        // Wraps in without buffering or closing it, so the stream sits right after this field once
        // the method returns.
        DataInputStream din = new DataInputStream(in);
        try
        {
            byte[] k = new byte[din.readUnsignedShort()];
            din.readFully(k);
            int vl = din.readInt();
            if (vl < 0) throw new IOException("[MessageField.read] Bad value length " + vl);
            byte[] v = new byte[vl];
            din.readFully(v);
            return new MessageField(new String(k, "UTF8"), v, type == 'R');
        }
        catch (EOFException e)
        {
            throw new IOException("[MessageField.read] Truncated field", e);
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MessageField)) return false;
        MessageField f = (MessageField) o;
        // The raw flag is ignored, so a text field and a raw field with the same key and bytes are
        // equal; hashCode uses the same two parts.
        return key.equals(f.key) && Arrays.equals(value, f.value);
    }

    public int hashCode()
    {
        return key.hashCode() * 31 + Arrays.hashCode(value);
    }

    public String toString()
    {
        // A raw value shows only its length; a text value is decoded as UTF-8.
        return key + "=" + (raw ? "[" + value.length + " bytes]" : new String(value, java.nio.charset.StandardCharsets.UTF_8));
    }
}
