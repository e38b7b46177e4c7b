/*
 * Interface constants, so each is fixed once, when the interface is initialized. debugEnabled
 * always equals bDebugEnabled, and userAgent falls back to a Java-version string when "http.agent"
 * is unset.
 */
package com.alrero.backupcmd;

/**
 * Switches and the agent name shared by the HTTP clients (HttpClient and its proxy subclasses).
 * The debug switches follow the system properties "http.debug" and "http.debug2"; "http.skipPostLog"
 * turns off the slow-post watchdog.
 */
public interface HttpTransport
{
    boolean bDebugEnabled = Boolean.getBoolean("http.debug");
    boolean debugEnabled = bDebugEnabled;
    boolean debugEnabled2 = Boolean.getBoolean("http.debug2");
    boolean skipPostLog = Boolean.getBoolean("http.skipPostLog");
    String userAgent = System.getProperty("http.agent", "Mozilla/4.0 (compatible; Java " + System.getProperty("java.version") + ")");
}
