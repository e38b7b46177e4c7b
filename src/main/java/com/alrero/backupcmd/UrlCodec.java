/*
 * Static pair mapping text to and from its UTF-8 form encoding; null encodes to "" and decodes to
 * an empty array.
 */
package com.alrero.backupcmd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding (UTF-8) of the values written into XML attributes.
 */
public final class UrlCodec
{
  private UrlCodec()
  {
  }

  public static String encode(String s)
  {
    try
    {
      // Form encoding: a space becomes "+", which decode turns back into a space.
      return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  /** The UTF-8 bytes of the decoded text. */
  public static byte[] decode(String s)
  {
    try
    {
      return s == null ? new byte[0] : URLDecoder.decode(s, "UTF-8").getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
