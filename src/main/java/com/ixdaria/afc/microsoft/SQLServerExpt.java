/*
 * Unchecked failure of a SQL Server backup or restore, so callers need not declare it. Catching
 * the base type covers every cause. Each nested kind has a no-argument constructor with a fixed
 * message and a constructor that takes a custom one.
 */
package com.ixdaria.afc.microsoft;

/**
 * A Microsoft SQL Server backup or restore cannot run; the nested kinds tell the causes apart.
 */
public class SQLServerExpt extends RuntimeException
{
	public SQLServerExpt(String msg)
	{
		super(msg);
	}

	public static class SQLServerNotInstalled extends SQLServerExpt
	{
		public SQLServerNotInstalled()
		{
			this("Microsoft SQL Server is not installed");
		}

		public SQLServerNotInstalled(String msg)
		{
			super(msg);
		}
	}

	public static class VersionMismatch extends SQLServerExpt
	{
		public VersionMismatch()
		{
			this("Microsoft SQL Server version does not match");
		}

		public VersionMismatch(String msg)
		{
			super(msg);
		}
	}

	public static class UnableToLoadLibrary extends SQLServerExpt
	{
		public UnableToLoadLibrary()
		{
			this("Unable to load the Microsoft SQL Server backup library");
		}

		public UnableToLoadLibrary(String msg)
		{
			super(msg);
		}
	}
}
