/*
 * Stores the hashes of earlier passwords as one comma-separated value, plus the time of the last
 * change, so callers can refuse a reused password and check its age.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;

import java.util.Arrays;

/**
 * The hashes of the user's earlier passwords (comma-separated in "history") and when the password
 * last changed ("last-modified", ms; 0 when never): adding a hash records a change now.
 */
public class PasswordHistory extends Key
{
    public PasswordHistory()
    {
        super(PasswordHistory.class.getName());
        setAllowMultiple(false);
    }

    public long getPasswordLastModifiedTime()
    {
        return getLongValue("last-modified", 0L);
    }

    public boolean isHistory(String hash)
    {
        // Each comma-separated entry is compared whole against the given hash.
        return Arrays.asList(getStringValue("history", "").split(",")).contains(hash);
    }

    public void addHistory(String hash)
    {
        String history = getStringValue("history", "");
        // The first hash is stored alone and later ones are appended after a comma, e.g. "a" and
        // then "a,b".
        updateValue("history", "".equals(history) ? hash : history + "," + hash);
        // Every addition also stamps the change time that getPasswordLastModifiedTime returns.
        updateValue("last-modified", System.currentTimeMillis());
    }
}
