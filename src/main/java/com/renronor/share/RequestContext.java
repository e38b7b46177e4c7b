/*
 * Pairs a key with a RetryPolicy in an immutable holder; neither is checked for null, so callers
 * must supply both.
 */
package com.renronor.share;

/**
 * The connection a request runs on: the key its results are kept under and its retry policy.
 */
public class RequestContext
{
    private final String key;
    private final RetryPolicy retryPolicy;

    public RequestContext( String key, RetryPolicy retryPolicy )
    {
        this.key = key;
        this.retryPolicy = retryPolicy;
    }

    public String getKey()
    {
        return key;
    }

    public RetryPolicy getRetryPolicy()
    {
        return retryPolicy;
    }
}
