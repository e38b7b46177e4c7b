/*
 * Launches the cbs class in a separate JVM on a copy of cbhome-example in a fresh temporary
 * folder, then polls its log files. Each test follows the same order: copyHome prepares the home,
 * start runs the process with its output in a file, waitFor blocks until a text appears, and stop
 * writes the stop file and waits for the exit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduler service run as a user runs it: java -cp ... cbs CB_HOME, on a copy of cbhome-example. */
class CbsServiceTest
{
    /**
     * JUnit creates a new folder for each test, so the copied home, logs and stop file of one test
     * never meet another's.
     */
    @TempDir
    Path tmp;

    /** These tests are skipped where the service class is not in the build. */
    @BeforeEach
    void serviceIsBuilt()
    {
        boolean built;
        try
        {
            // Passing false loads the class without running its static initialisers, so this only
            // checks that the class is present.
            Class.forName("cbs", false, getClass().getClassLoader());
            built = true;
        }
        catch (ClassNotFoundException e)
        {
            built = false;
        }
        Assumptions.assumeTrue(built, "cbs is not in the build yet");
    }

    /** Copies cbhome-example and makes its relative paths absolute (they are relative to the working folder). */
    private File copyHome(String scheduleHour, String scheduleMinute) throws IOException
    {
        Path src = new File("cbhome-example").getAbsoluteFile().toPath();
        Path dst = tmp.resolve("cbhome");
        try (Stream<Path> s = Files.walk(src))
        {
            // Files.walk visits each folder before its entries, so createDirectories always runs
            // before a file is copied into that folder.
            for (Path p : (Iterable<Path>) s::iterator)
            {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The home list gets one line, the absolute path of the copied user folder;
        // unreadableHomeLeavesTheOtherHomesScheduled rewrites it with two lines.
        String user = dst.resolve("user").toString();
        Files.write(dst.resolve("home.txt"), (user + "\n").getBytes(StandardCharsets.UTF_8));
        Path settings = dst.resolve("user/config/settings.sys");
        // Every data attribute starting with user/ gets the copied user folder as an absolute
        // prefix, since the relative form would resolve against the working folder rather than the
        // copied home.
        String xml = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace("data=\"user/", "data=\"" + user + "/");
        if (scheduleHour != null)
        {
            // Needs an exact match on the example's default of hour 20, minute 0; given 14 and 37
            // the set runs at 14:37, and a mismatch silently keeps the default.
            xml = xml.replace("name=\"start-hour\" type=\"integer\" data=\"20\"", "name=\"start-hour\" type=\"integer\" data=\"" + scheduleHour + "\"")
                     .replace("name=\"start-minute\" type=\"integer\" data=\"0\"", "name=\"start-minute\" type=\"integer\" data=\"" + scheduleMinute + "\"");
        }
        Files.write(settings, xml.getBytes(StandardCharsets.UTF_8));
        return dst.toFile();
    }

    private static Process start(File home, File out) throws IOException
    {
        // The child runs on the same Java installation and class path as the tests, so cbs and its
        // libraries are found.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged into the same file, so messages on either stream can be
        // searched there.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "cbs", home.getAbsolutePath())
            .redirectErrorStream(true).redirectOutput(out).start();
    }

    private static String read(File f) throws IOException
    {
        // A file that does not exist yet reads as empty, so polling can begin before the service
        // creates its logs.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static boolean waitFor(File f, String text, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        // Polls every 250 ms; the last check after the deadline catches text written during the
        // final sleep, and false is returned on timeout so the caller's assertion reports it.
        while (System.currentTimeMillis() < end)
        {
            if (read(f).contains(text)) return true;
            Thread.sleep(250);
        }
        return read(f).contains(text);
    }

    private static void stop(File home, Process p) throws Exception
    {
        File stop = new File(home, "ipc/Scheduler/stop");
        stop.getParentFile().mkdirs();
        Files.write(stop.toPath(), new byte[0]);
        // waitFor returns false if the process is still running after 20 seconds; the process is
        // not killed here.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS), "the stop file ends the service");
    }

    @Test
    void startsSchedulesTheSetAndStopsThroughTheStopFile() throws Exception
    {
        File home = copyHome(null, null);
        Process p = start(home, new File(tmp.toFile(), "out.txt"));
        File cbsLog = new File(home, "log/cbs.log");
        File userLog = new File(home, "user/log/scheduler.log");
        // Waiting for the user's scheduler to start before stopping keeps the stop from racing the
        // start-up.
        assertTrue(waitFor(userLog, "Start scheduler.", 30000), "the user scheduler starts the set's scheduler");
        stop(home, p);
        String log = read(cbsLog);
        assertTrue(log.contains("[info] cbs Version='1.9.2.22'"), log);
        assertTrue(log.contains("[info] OS Name='" + System.getProperty("os.name") + "'"), log);
        assertTrue(log.contains("[info] Java Vendor='" + System.getProperty("java.vendor") + "'"), log);
        assertTrue(log.contains("[info] Starting Scheduler"), log);
        assertTrue(log.contains("[info] Scheduler Stopped"), log);
        assertTrue(read(new File(home, "log/scheduler.log")).contains("Start scheduler. User: '"), "the scheduler names the user home");
        assertTrue(read(userLog).contains("[Documents (1700000000000)] Start scheduler."));
        assertEquals(0, p.exitValue());
        assertFalse(Files.getPosixFilePermissions(userLog.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE),
            "the user's log folder that cbs makes is not writable by every user");
    }

    /** A home whose profile cannot be read leaves the other homes scheduled. */
    @Test
    void unreadableHomeLeavesTheOtherHomesScheduled() throws Exception
    {
        File home = copyHome(null, null);
        File broken = new File(home, "broken/config/settings.sys");
        broken.getParentFile().mkdirs();
        // Text that is not a valid profile goes into a second home, listed after the user home in
        // home.txt.
        Files.write(broken.toPath(), "<not a profile".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "home.txt").toPath(), (new File(home, "user") + "\n" + new File(home, "broken") + "\n").getBytes(StandardCharsets.UTF_8));
        Process p = start(home, new File(tmp.toFile(), "out.txt"));
        assertTrue(waitFor(new File(home, "user/log/scheduler.log"), "Start scheduler.", 30000), read(new File(home, "log/cbs.log")));
        stop(home, p);
    }

    @Test
    void secondInstanceOnTheSameHomeIsRefused() throws Exception
    {
        File home = copyHome(null, null);
        Process first = start(home, new File(tmp.toFile(), "first.txt"));
        assertTrue(waitFor(new File(home, "log/cbs.log"), "Starting Scheduler", 30000));
        File out = new File(tmp.toFile(), "second.txt");
        Process second = start(home, out);
        assertTrue(waitFor(out, "Another cbs is running! Will retry in 65 seconds.", 20000));
        // 80 seconds leaves 15 seconds beyond the announced 65-second retry for the second
        // instance to give up and exit.
        assertTrue(second.waitFor(80, TimeUnit.SECONDS), "the second instance gives up after its wait");
        assertTrue(read(out).contains("This cbs will not start. Reason: Another cbs is running."));
        assertTrue(first.isAlive(), "the first instance goes on");
        stop(home, first);
    }

    @Test
    void setScheduledAMinuteAheadIsFired() throws Exception
    {
        Calendar at = Calendar.getInstance();
        // Calendar carries the minute over, so 14:59 becomes 15:00 and the schedule gets hour 15,
        // minute 0.
        at.add(Calendar.MINUTE, 1);
        File home = copyHome(Integer.toString(at.get(Calendar.HOUR_OF_DAY)), Integer.toString(at.get(Calendar.MINUTE)));
        Process p = start(home, new File(tmp.toFile(), "out.txt"));
        File userLog = new File(home, "user/log/scheduler.log");
        // 150 seconds covers up to a minute until the start time plus the service's start-up and
        // the job's launch.
        assertTrue(waitFor(userLog, "Start backup.", 150000), "the set's backup job is fired at its start time");
        assertTrue(read(userLog).contains("[Documents (1700000000000)] Start backup."));
        stop(home, p);
    }

    @Test
    void missingHomeIsRefused() throws Exception
    {
        File out = new File(tmp.toFile(), "out.txt");
        Process p = start(new File(tmp.toFile(), "no-such-home"), out);
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // The process must exit within 20 seconds with a non-zero code and name the absolute home
        // path in its output.
        assertNotEquals(0, p.exitValue());
        assertTrue(read(out).contains("[cbs.main] CB_HOME '" + new File(tmp.toFile(), "no-such-home").getAbsolutePath() + "' does not exist."));
    }
}
