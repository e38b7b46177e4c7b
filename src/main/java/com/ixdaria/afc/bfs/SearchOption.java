/*
 * Turns the search settings into one compiled, case-insensitive Pattern when the option is built,
 * so matches() only runs that pattern against whole names.
 */
package com.ixdaria.afc.bfs;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * How a restore listing picks files: without a search, the entries of one folder; with one, the
 * files below the folder whose name matches the pattern ("REGEX": a regular expression; any other
 * type: a name with the wildcards * and ?), ignoring case.
 */
public final class SearchOption
{
    private final boolean enabled;
    private final Pattern pattern;

    public SearchOption()
    {
        this(false, null, null, null, Locale.US, null);
    }

    public SearchOption(boolean enabled, String pattern, String patternType, String scope, Locale locale, String backupSetType)
    {
        // A search with no pattern counts as no search, so pattern is null exactly when enabled is
        // false.
        this.enabled = enabled && pattern != null;
        if (!this.enabled)
        {
            this.pattern = null;
        }
        else if ("REGEX".equalsIgnoreCase(patternType))
        {
            this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        else
        {
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray())
            {
                // Every literal character is quoted on its own, so regex symbols in a name stay
                // literal; for example "a*.t?t" becomes \Qa\E.*\Q.\E\Qt\E.\Qt\E.
                re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            this.pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }

    public final boolean isSearch()
    {
        return enabled;
    }

    public final boolean matches(String name)
    {
        // The pattern must match the whole name, not just part of it; with search off, every name
        // passes.
        return !enabled || pattern.matcher(name).matches();
    }
}
