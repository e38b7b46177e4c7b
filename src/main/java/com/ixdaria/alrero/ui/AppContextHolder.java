/*
 * Holds one process-wide AppConfig in a volatile static field, so a value set on one thread is
 * seen by readers on others. set stores it and every getter returns that same reference, whichever
 * name is used. Before set is called, or after set(null), every getter returns null, and so does
 * getGlobalProfile.
 */
package com.ixdaria.alrero.ui;

import com.alrero.backupcmd.AppConfig;

/**
 * The application configuration (profile, managers, settings) the client and its web UI work on:
 * set once when the client has loaded it, read by the screens and actions. The readers use
 * several names for the one current configuration.
 */
public final class AppContextHolder
{
    private static volatile AppConfig config;

    private AppContextHolder()
    {
    }

    public static void set(AppConfig appConfig)
    {
        config = appConfig;
    }

    public static AppConfig get()
    {
        return config;
    }

    public static AppConfig getConfig()
    {
        return config;
    }

    public static AppConfig getAppConfig()
    {
        return config;
    }

    public static AppConfig getInstance()
    {
        return config;
    }

    public static AppConfig getContext()
    {
        return config;
    }

    public static AppConfig getCurrentConfig()
    {
        return config;
    }

    /** What the current configuration sets for every screen, or null without one. */
    public static com.ixdaria.obcs.GlobalProfile getGlobalProfile()
    {
        // Reads the field once into a local, so the null check and the constructor see the same
        // value even if set runs on another thread meanwhile; a new GlobalProfile is built on
        // every call.
        AppConfig c = config;
        return c == null ? null : new com.ixdaria.obcs.GlobalProfile(c);
    }
}
