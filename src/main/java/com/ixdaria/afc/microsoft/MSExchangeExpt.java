/*
 * Checked base exception for Exchange server backups that cannot run. Each nested kind passes the
 * caller's message on unchanged and differs only by type, which callers catch to choose how to
 * react.
 */
package com.ixdaria.afc.microsoft;

/**
 * A Microsoft Exchange Server backup or restore cannot run; the nested kinds tell the causes apart.
 */
public class MSExchangeExpt extends Exception
{
	public MSExchangeExpt(String msg)
	{
		super(msg);
	}

	/** The native Exchange backup library could not be loaded (e.g. a 32-bit process). */
	public static class ExchangeFailLoadNativeDll extends MSExchangeExpt
	{
		public ExchangeFailLoadNativeDll(String msg)
		{
			super(msg);
		}
	}

	/**
	 * The caller supplies the whole message; unlike the Lotus kinds, no fixed text is built here.
	 */
	public static class ExchangeNotInstalled extends MSExchangeExpt
	{
		public ExchangeNotInstalled(String msg)
		{
			super(msg);
		}
	}

	public static class ExchangeVersionMismatch extends MSExchangeExpt
	{
		public ExchangeVersionMismatch(String msg)
		{
			super(msg);
		}
	}

	public static class ExchangeVersionNotSupportExpt extends MSExchangeExpt
	{
		public ExchangeVersionNotSupportExpt(String msg)
		{
			super(msg);
		}
	}
}
