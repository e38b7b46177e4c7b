/*
 * Wraps a native Windows handle with a single input stream; the synchronized close and the
 * volatile closed flag close the handle at most once.
 */
package com.ixdaria.ani.util;

import java.io.InputStream;

public class WinPipe
{
  final static WindowsUtil windowsUtil = new WindowsUtil();
  long handle;

  private InputStream inputStream = new WinPipeInputStream(this);
  volatile boolean closed = false;

  public WinPipe(long handle)
  {
    this.handle = handle;
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public synchronized void close()
  {
    if (closed)
      return;

    windowsUtil.closeHandle(handle);
    closed = true;
  }
}
