/*
 * Looks up messages in one resource bundle for a chosen locale and keeps each loaded bundle in a
 * cache. Lookups with no locale use the registry's current locale. getMessage formats the text
 * with MessageFormat when arguments are given. A key the bundle lacks comes back as plain text
 * instead of throwing.
 */
package com.ixdaria.alrero;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Localised messages of one resource bundle (a properties bundle on the class path). A key the
 * bundle does not hold comes back as the key itself, with the arguments appended, so a missing
 * text still shows what it was about.
 */
public class MessageRegistry
{
    /** The client's general message bundle ("ClientMessages"). */
    public static final MessageRegistry messages = new MessageRegistry("ClientMessages");
    /**
     * The same object as messages, not a second registry.
     */
    public static final MessageRegistry instance = messages;

    private final String baseName;
    /**
     * Maps each locale to its bundle, or to Boolean.FALSE when the bundle was missing, so a
     * missing bundle is not searched for again.
     */
    private final ConcurrentHashMap<Locale, Object> bundles = new ConcurrentHashMap<Locale, Object>();
    private volatile Locale locale = Locale.getDefault();

    public MessageRegistry(String baseName)
    {
        this.baseName = baseName;
    }

    public String getBaseName()
    {
        return baseName;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        // A null locale falls back to the default, so locale is never null and getLanguage cannot
        // hit null.
        this.locale = (locale == null) ? Locale.getDefault() : locale;
    }

    public String getLanguage()
    {
        return locale.getLanguage();
    }

    private ResourceBundle bundle(Locale loc)
    {
        Locale l = (loc == null) ? locale : loc;
        Object b = bundles.get(l);
        if (b == null)
        {
            try
            {
                b = ResourceBundle.getBundle(baseName, l);
            }
            catch (MissingResourceException e)
            {
                b = Boolean.FALSE;
            }
            bundles.put(l, b);
        }
        return (b instanceof ResourceBundle) ? (ResourceBundle) b : null;
    }

    public boolean hasMessage(String key)
    {
        ResourceBundle b = bundle(null);
        return b != null && key != null && b.containsKey(key);
    }

    public String getMessage(String key, Object... args)
    {
        // The cast picks the three-argument overload with a null locale, which means the
        // registry's locale.
        return getMessage(key, (Locale) null, args);
    }

    public String getMessage(String key, Locale loc, Object[] args)
    {
        ResourceBundle b = bundle(loc);
        if (b != null && key != null && b.containsKey(key))
        {
            String pattern = b.getString(key);
            // Without arguments the stored text comes back raw; quotes and braces are not
            // processed by MessageFormat.
            if (args == null || args.length == 0)
            {
                return pattern;
            }
            MessageFormat mf = new MessageFormat(pattern, (loc == null) ? locale : loc);
            return mf.format(args);
        }
        if (args == null || args.length == 0)
        {
            return key;
        }
        // Missing key with arguments: "err.x" with 3 and "a" gives "err.x 3 a"; a null key reads
        // as "null".
        StringBuilder sb = new StringBuilder(String.valueOf(key));
        for (Object a : args)
        {
            sb.append(' ').append(a);
        }
        return sb.toString();
    }
}
