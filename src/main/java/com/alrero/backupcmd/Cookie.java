/*
 * Immutable holder of one parsed Set-Cookie entry, with getters for each field and a toString that
 * rebuilds a header-like line.
 */
package com.alrero.backupcmd;

/**
 * One "Set-Cookie" entry of an HTTP response.
 */
public final class Cookie
{
    private final String name;
    private final String expires;
    private final String path;
    private final String domain;
    private final boolean secure;

    /**
     * @param name the "name=value" pair as it came in the header
     */
    public Cookie(String name, String expires, String path, String domain, boolean secure)
    {
        this.name = name;
        this.expires = expires;
        this.path = path;
        this.domain = domain;
        this.secure = secure;
    }

    /**
     * The "name=value" pair to send back so later requests reach the same server; null when the
     * cookie carries no value.
     */
    public final String getServer()
    {
        if (name == null) return null;
        // Surrounding whitespace is dropped before the check and is not part of the returned pair.
        String pair = name.trim();
        int i = pair.indexOf('=');
        // The pair is returned only when '=' has text on both sides. "id=abc" comes back as it is,
        // while "=abc" (index 0) and "id=" (index 2 of length 3) give null.
        return i <= 0 || i == pair.length() - 1 ? null : pair;
    }

    public final String getExpires() { return expires; }
    public final String getPath() { return path; }
    public final String getDomain() { return domain; }
    public final boolean isSecure() { return secure; }

    public String toString()
    {
        return name + "; expires=" + expires + "; path=" + path + "; domain=" + domain + (secure ? "; secure" : "");
    }
}
