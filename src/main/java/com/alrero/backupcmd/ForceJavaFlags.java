/*
 * Three public static switches, all false until assigned; nothing here reads a property, so only
 * code that assigns them changes their values.
 */
package com.alrero.backupcmd;

/**
 * Flags of the pure-Java (web launched) mode of the client. They are set only by that launcher;
 * the installed client and the scheduler service run with all of them false.
 */
public final class ForceJavaFlags
{
  /** The client runs in the pure-Java mode: no native code, settings come from the launcher. */
  public static boolean enabled = false;

  /** Native helpers are not used even when present. */
  public static boolean forceJava = false;

  /** Profile changes are not written back to disk. */
  public static boolean skipWrite = false;

  private ForceJavaFlags()
  {
  }
}
