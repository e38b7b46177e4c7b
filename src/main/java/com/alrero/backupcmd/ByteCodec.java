/*
 * Wraps java.util.Base64: encode and convert use the basic encoder, which writes no line breaks,
 * and decode uses the MIME decoder.
 */
package com.alrero.backupcmd;

import java.util.Base64;

/**
 * Base64 text form of binary data (HTTP basic authentication, encoded message bodies).
 */
public final class ByteCodec
{
  private ByteCodec()
  {
  }

  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Decodes Base64 text; line breaks and blanks in it are skipped. */
  public static byte[] decode(String text)
  {
    return Base64.getMimeDecoder().decode(text);
  }

  /** The Base64 text of the data (same as encode). */
  public static String convert(byte[] data)
  {
    return encode(data);
  }
}
