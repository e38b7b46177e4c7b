/*
 * Supports one shop exchange. The caller keeps the currentTime value taken when the request is
 * sent and later passes it to checkTime. generateKey draws a fresh 16-byte key from one shared
 * SecureRandom. checkTime compares the response's fraud-proof stamp with the kept request time.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.shop.AbstractShopRespApi;

import java.security.SecureRandom;

/**
 * Helpers of the shop requests: the request time, the one-time response key of a request, and the
 * freshness check of a response against the time its request was made.
 */
public final class ShopRequestUtil
{
	/** A response stamped further than this from its request's time is refused. */
	public static final long MAX_CLOCK_DIFFERENCE = 15 * 60 * 1000L;

	/** Length in bytes of a response key. */
	public static final int KEY_LENGTH = 16;

	/**
	 * One generator is shared by all calls instead of one per key.
	 */
	private static final SecureRandom random = new SecureRandom();

	private ShopRequestUtil()
	{
	}

	public static long currentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * A new random key for one request; the shop encrypts its response with it.
	 */
	public static byte[] generateKey()
	{
		byte[] key = new byte[KEY_LENGTH];
		random.nextBytes(key);
		return key;
	}

	/**
	 * @throws ShopException when the response carries no time stamp or one more than
	 *         MAX_CLOCK_DIFFERENCE away from the request time (a replayed or stale answer)
	 */
	public static void checkTime(AbstractShopRespApi resp, long requestTime) throws ShopException
	{
		if (resp == null)
		{
			throw new ShopException("Empty shop response");
		}
		long stamp = resp.getFraudproofTimestamp();
		// A missing or non-positive stamp fails. Otherwise a gap of up to 900000 ms in either
		// direction passes, so a stamp 14 minutes after the request is accepted and one 16 minutes
		// before is refused.
		if (stamp <= 0 || Math.abs(stamp - requestTime) > MAX_CLOCK_DIFFERENCE)
		{
			throw new ShopException("Shop response time " + stamp + " does not match the request time " + requestTime);
		}
	}
}
