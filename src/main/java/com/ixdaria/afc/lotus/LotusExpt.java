/*
 * Base checked exception for Lotus failures, with one subclass per common cause so that callers
 * can catch a cause by type. Most subclasses build a fixed message; some take a version or a path
 * to put in it.
 */
package com.ixdaria.afc.lotus;

/**
 * A Lotus Notes / Domino operation failed; the nested kinds tell the common causes apart.
 */
public class LotusExpt extends Exception
{
	public LotusExpt(String msg)
	{
		super(msg);
	}

	public LotusExpt(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public static class DominoNotInstalled extends LotusExpt
	{
		public DominoNotInstalled()
		{
			super("Lotus Domino server is not installed");
		}
	}

	public static class NotesNotInstalled extends LotusExpt
	{
		public NotesNotInstalled()
		{
			super("Lotus Notes client is not installed");
		}
	}

	public static class InvalidDominoVersion extends LotusExpt
	{
		/**
		 * The version goes into the message exactly as given; a null shows as "null".
		 */
		public InvalidDominoVersion(String version)
		{
			super("Unsupported Lotus Domino version " + version);
		}
	}

	public static class InvalidNotesVersion extends LotusExpt
	{
		public InvalidNotesVersion(String version)
		{
			super("Unsupported Lotus Notes version " + version);
		}
	}

	public static class InvalidNotesIni extends LotusExpt
	{
		/**
		 * The path is quoted in the message so that spaces in it stay visible.
		 */
		public InvalidNotesIni(String notesIniPath)
		{
			super("Invalid notes.ini \"" + notesIniPath + "\"");
		}
	}

	public static class DominoStartupError extends LotusExpt
	{
		public DominoStartupError()
		{
			super("Lotus Domino server cannot be started");
		}
	}

	public static class DominoShutdownError extends LotusExpt
	{
		/**
		 * Unlike the other kinds, this one takes its whole message from the caller.
		 */
		public DominoShutdownError(String msg)
		{
			super(msg);
		}
	}
}
