/*
 * Derives the OS and CPU flags once from the os.name and os.arch system properties, lowercased,
 * with an empty value when a property is unset. Those flags choose the native library name. The
 * host name, cleaned of characters that file names reject, names this machine's folder and the
 * profile backup file prefix. loadOptions fills a Properties object from a name=value file and
 * reports read errors rather than throwing them.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Facts about the local machine (OS, CPU architecture, host name) and the loader of the
 * name=value option files (afc.opt, cb.opt).
 */
public final class LocalServer
{
  public static final String osName = System.getProperty("os.name", "");
  public static final String osArch = System.getProperty("os.arch", "");

  private static final String OS = osName.toLowerCase();
  private static final String ARCH = osArch.toLowerCase();

  public static final boolean isWindows = OS.startsWith("windows");
  /**
   * Matches "ce" anywhere in the OS name.
   */
  public static final boolean isWindowsCe = isWindows && OS.indexOf("ce") != -1;
  /**
   * The leading space in " me" keeps names that merely contain "me" from matching.
   */
  public static final boolean isWindows9x = isWindows && (OS.indexOf("95") != -1 || OS.indexOf("98") != -1 || OS.indexOf(" me") != -1);
  public static final boolean isMac = OS.startsWith("mac");
  public static final boolean isLinux = OS.startsWith("linux");
  public static final boolean isFreeBsd = OS.startsWith("freebsd");
  /**
   * Catches the other BSDs, such as "openbsd" or "netbsd", while leaving FreeBSD to isFreeBsd.
   */
  public static final boolean isFreeBsdVariant = !isFreeBsd && OS.endsWith("bsd");
  public static final boolean isSolaris = OS.startsWith("sunos") || OS.startsWith("solaris");

  public static final boolean isAmd64 = ARCH.equals("amd64") || ARCH.equals("x86_64");
  public static final boolean isX86 = ARCH.equals("x86") || ARCH.equals("i386") || ARCH.equals("i486")
    || ARCH.equals("i586") || ARCH.equals("i686");
  public static final boolean isAarch64 = ARCH.equals("aarch64");
  public static final boolean isArm64 = ARCH.equals("arm64");
  /**
   * Leaves out the 64-bit ARM names, so isArm means an ARM name other than "aarch64" and "arm64".
   */
  public static final boolean isArm = !isAarch64 && !isArm64 && ARCH.startsWith("arm");
  public static final boolean isPpc = ARCH.startsWith("ppc") || ARCH.startsWith("powerpc");
  public static final boolean isSparcV9 = ARCH.equals("sparcv9");
  public static final boolean isSparc = ARCH.equals("sparc");

  private LocalServer()
  {
  }

  /**
   * Reads name=value lines of the given option file into the properties. Blank lines and lines
   * starting with '#' are skipped; a line without '=' is ignored.
   */
  public static void loadOptions(Properties props, File optFile)
  {
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(optFile), "UTF-8"));
      try
      {
        String line;
        while ((line = in.readLine()) != null)
        {
          line = line.trim();
          // The line is split at the first '=', so "a=b=c" gives name "a" and value "b=c". An
          // index of 0 ("=x") means an empty name, and such a line is skipped.
          int i = line.indexOf('=');
          if ("".equals(line) || line.startsWith("#") || i <= 0)
          {
            continue;
          }
          // Later lines with the same name replace earlier ones, as do values that were already in
          // props.
          props.setProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      // Errors are only printed, so props keeps whatever lines were read before the failure.
      System.err.println("[LocalServer.loadOptions] Cannot read " + optFile + ": " + e.getMessage());
    }
  }

  public static String getHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      // Falls back to AppConfig's computer name when the local host cannot be resolved.
      return AppConfig.getComputerName();
    }
  }

  public static String getLocalServerName()
  {
    return getHostName();
  }

  /** Native library name for this CPU, e.g. FileSysUtil64 on a 64-bit machine. */
  public static String getLibraryName(String base)
  {
    // Adds "64" on amd64, aarch64, arm64 and sparcv9 and keeps the base name on every other CPU.
    return (isAmd64 || isAarch64 || isArm64 || isSparcV9) ? base + "64" : base;
  }

  /** Folder name of this machine inside a spool or destination folder. */
  public static String getFolderName()
  {
    // Replaces each of \ / : * ? " < > | with '_', so a host "a:b" gives folder "a_b".
    return getHostName().replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  /** Prefix of the profile backup files, e.g. "profile-myhost". */
  public static String getBackupFilePrefix()
  {
    return AppConfig.getProfileName() + "-" + getFolderName();
  }
}
