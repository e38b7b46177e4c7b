package com.ixdaria.afc.cloud;

/**
 * Exception whose message is followed by a detail text.
 */
public class CloudDetailedException extends QuotaExceededException
{
	private String detail;

	public CloudDetailedException(String msg, String detail, Throwable cause)
	{
		super(msg, detail, cause);
		this.detail = detail;
	}

	@Override
	public String getMessage()
	{
		// For example, msg "Quota" with detail "full" gives "Quota: full". A null detail prints as
		// "null".
		return this.message + ": " + this.detail;
	}
}
