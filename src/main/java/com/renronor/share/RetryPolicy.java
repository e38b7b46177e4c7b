/*
 * Holds three immutable limits and turns a retry count into a delay.
 */
package com.renronor.share;

/**
 * How long to wait before retrying a failed request: the interval doubles with each retry, and once
 * the retries or the time since the first try run out the failure is thrown.
 */
public class RetryPolicy
{
    private final int maxRetry;
    private final long interval;
    private final long maxTime;

    public RetryPolicy( int maxRetry, long interval, long maxTime )
    {
        this.maxRetry = maxRetry;
        this.interval = interval;
        this.maxTime = maxTime;
    }

    public long getRetryDelay( String siteURL, String requestName, long beginTime, int retryTimes, Exception e ) throws Exception
    {
        if ( retryTimes > maxRetry || System.currentTimeMillis() - beginTime > maxTime )
        {
            throw new Exception( requestName + " on " + siteURL + " failed after " + ( retryTimes - 1 ) + " retries: " + e.getMessage(), e );
        }
        // The delay is interval times 2 to the power retryTimes - 1, with the exponent capped at
        // 20: interval 500 and retryTimes 3 give 2000, and every retry past the 21st gives
        // interval times 1048576.
        return interval << Math.min( retryTimes - 1, 20 );
    }
}
