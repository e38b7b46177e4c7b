/*
 * Holds a list of glob patterns, each compiled once into a regex when the filter is built.
 * Subclasses decide in accept what a match means, and call matchesAny to test a path. Both the
 * patterns and the tested paths have '\' turned into '/', so "C:\a\b.txt" and "C:/a/b.txt" give
 * the same result.
 */
package com.ixdaria.alrero;

import java.util.regex.Pattern;

/**
 * Path filter over a list of path patterns: '*' matches any run of characters except '/',
 * "**" any run including '/', '?' one character; matching ignores case and the kind of slash.
 */
public abstract class ListFilter
{
    protected final String[] patterns;
    private final Pattern[] compiled;

    protected ListFilter(String[] patterns)
    {
        // With null patterns the list is empty, so matchesAny is always false.
        this.patterns = (patterns == null) ? new String[0] : patterns;
        this.compiled = new Pattern[this.patterns.length];
        for (int i = 0; i < this.patterns.length; i++)
        {
            compiled[i] = toRegex(this.patterns[i]);
        }
    }

    public String[] getPatterns()
    {
        return patterns;
    }

    /**
     * True when the path matches at least one pattern.
     */
    protected boolean matchesAny(String path)
    {
        // A null path is turned into "", which matches only a pattern that can match an empty
        // string, such as "*".
        String p = normalize(path);
        for (Pattern c : compiled)
        {
            // matches() needs the whole path to match, not just part of it.
            if (c.matcher(p).matches())
            {
                return true;
            }
        }
        return false;
    }

    public abstract boolean accept(String path);

    private static String normalize(String path)
    {
        return (path == null) ? "" : path.replace('\\', '/');
    }

    static Pattern toRegex(String glob)
    {
        String g = normalize(glob);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.length(); i++)
        {
            char c = g.charAt(i);
            if (c == '*')
            {
                if (i + 1 < g.length() && g.charAt(i + 1) == '*')
                {
                    sb.append(".*");
                    // Skips the second '*' so the pair becomes a single .* and not two runs.
                    i++;
                }
                else
                {
                    sb.append("[^/]*");
                }
            }
            else if (c == '?')
            {
                sb.append("[^/]");
            }
            else
            {
                // Quotes each other character so that regex metacharacters such as '.', '+' and
                // '(' match only themselves.
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
