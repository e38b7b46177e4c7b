/*
 * Exposes the inherited getLogPrefix under the shorter name getPrefix.
 */
package com.ixdaria.afc.util;

/** Log time stamps of {@link DateTimeUtil}; getPrefix() is the log line prefix. */
public class LogUtil extends DateTimeUtil
{
    public static String getPrefix()
    {
        return getLogPrefix();
    }
}
