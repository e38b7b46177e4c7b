/*
 * Gathers the facts once, when getInstance first builds the shared instance: each reader tries a
 * Linux system file and falls back to a value from the JVM when the file is missing or unreadable.
 * Only the time zone is read at each call, so it follows later changes to the default zone.
 */
package com.ixdaria.afc.util;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** Facts about this computer for reports: an ID, OS, CPU, memory, time zone and model. */
public class ComputerInfo
{
    private static ComputerInfo instance;

    private final String id;
    private final String osNameWithArch;
    private final String cpuModel;
    private final long ramSize;
    private final String systemModel;

    protected ComputerInfo()
    {
        // Built as name, blank, version, then arch in brackets; a missing property leaves its part
        // empty.
        osNameWithArch = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " ("
            + System.getProperty("os.arch", "") + ")";
        cpuModel = readCpuModel();
        ramSize = readRamSize();
        systemModel = firstLine("/sys/devices/virtual/dmi/id/product_name", "");
        id = readId();
    }

    public static synchronized ComputerInfo getInstance()
    {
        if (instance == null)
            instance = new ComputerInfo();
        return instance;
    }

    private static String firstLine(String path, String dflt)
    {
        try
        {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            // Only the first line, trimmed; an empty file gives the default.
            return lines.isEmpty() ? dflt : lines.get(0).trim();
        }
        catch (Exception e)
        {
            return dflt;
        }
    }

    private static String readCpuModel()
    {
        try
        {
            // The first "model name" line belongs to the first processor listed; the text after
            // the colon is kept.
            for (String l : Files.readAllLines(new File("/proc/cpuinfo").toPath(), StandardCharsets.UTF_8))
                if (l.startsWith("model name") && l.indexOf(':') > 0)
                    return l.substring(l.indexOf(':') + 1).trim();
        }
        catch (Exception e)
        {
        }
        // Fallback such as "amd64 x8" for eight available processors.
        return System.getProperty("os.arch", "") + " x" + Runtime.getRuntime().availableProcessors();
    }

    private static long readRamSize()
    {
        try
        {
            Object os = ManagementFactory.getOperatingSystemMXBean();
            // This interface reports physical memory; catching Throwable also covers a runtime
            // that lacks the class.
            if (os instanceof com.sun.management.OperatingSystemMXBean)
                return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
        }
        catch (Throwable t)
        {
        }
        // The fallback is the JVM's maximum heap, a different quantity from physical memory.
        return Runtime.getRuntime().maxMemory();
    }

    /** The machine ID of the system, or a name-based UUID of the host name. */
    private static String readId()
    {
        String mid = firstLine("/etc/machine-id", "");
        if (mid.length() > 0)
            return mid;
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            host = System.getProperty("user.name", "localhost");
        }
        // A name-based UUID is the same on every run for the same host name, falling back to the
        // user name when the host lookup fails.
        return UUID.nameUUIDFromBytes(host.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getID() { return id; }

    public String getOSNameWithArch() { return osNameWithArch; }

    public String getCpuModel() { return cpuModel; }

    public long getRamSize() { return ramSize; }

    public String getTimezone() { return TimeZone.getDefault().getID(); }

    public String getSystemModel() { return systemModel; }
}
