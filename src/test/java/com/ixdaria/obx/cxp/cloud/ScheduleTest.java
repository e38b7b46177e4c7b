/*
 * Checks how each schedule kind turns a current time into its next start and stop. Every case
 * builds a schedule, calls computeStartStop with the UTC zone and a chosen now, and compares the
 * returned epoch milliseconds with a time built by at or by java.time. A stop of -1 stands for a
 * schedule without a window, and a null result for one with no start at all. The monthly case
 * works from the real clock, so its expectations are computed the same way rather than fixed. The
 * last case writes a schedule into a settings document, reads it back, and checks that the copy is
 * equal and plans the same start.
 */
package com.ixdaria.obx.cxp.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Next start and stop of the daily, weekly, monthly and custom schedules. */
class ScheduleTest
{
    /**
     * Both forms name UTC, so the zone computeStartStop works in agrees with the one at builds its
     * expectations in, and no daylight-saving shift moves a wall time.
     */
    private static final TimeZone TZ = TimeZone.getTimeZone("UTC");
    private static final ZoneId ZONE = ZoneId.of("UTC");

    /**
     * Returns the epoch milliseconds of a UTC wall time with seconds and nanoseconds at zero;
     * at(2026, 3, 10, 9, 30) is 9:30 on 10 March 2026 in UTC.
     */
    private static long at(int y, int m, int d, int h, int min)
    {
        return ZonedDateTime.of(y, m, d, h, min, 0, 0, ZONE).toInstant().toEpochMilli();
    }

    @Test
    void dailyStartsTodayOrTomorrowWithWindow()
    {
        DailySchedule s = new DailySchedule("d1", "Daily", 9, 30, 2, "", false);
        // At 8:00 the 9:30 start is still ahead, so it falls today, and the two-hour window puts
        // the stop at 11:30.
        AbstractSchedule.StartStop ss = s.computeStartStop(TZ, at(2026, 3, 10, 8, 0), false);
        assertEquals(at(2026, 3, 10, 9, 30), ss.startTime);
        assertEquals(at(2026, 3, 10, 11, 30), ss.stopTime);
        assertEquals("d1", ss.id);
        // passed today: tomorrow, no stop with window -1
        ss = new DailySchedule("d2", "Daily", 9, 30, -1, "", false).computeStartStop(TZ, at(2026, 3, 10, 10, 0), false);
        assertEquals(at(2026, 3, 11, 9, 30), ss.startTime);
        assertEquals(-1L, ss.stopTime);
        // a start less than a minute ago still counts when tolerant, not when strict
        long justAfter = at(2026, 3, 10, 9, 30) + 30000L;
        assertEquals(at(2026, 3, 10, 9, 30), s.computeStartStop(TZ, justAfter, true).startTime);
        assertEquals(at(2026, 3, 11, 9, 30), s.computeStartStop(TZ, justAfter, false).startTime);
    }

    @Test
    void weeklyPicksNextChosenDay()
    {
        // Monday and Thursday at 22:00; 2026-03-10 is a Tuesday
        boolean[] days = { false, true, false, false, true, false, false };
        // The day flags start at Sunday, so indexes 1 and 4 choose Monday and Thursday; the
        // one-hour window puts the stop at 23:00.
        WeeklySchedule s = new WeeklySchedule("w1", "Weekly", days, 22, 0, 1, "", false);
        AbstractSchedule.StartStop ss = s.computeStartStop(TZ, at(2026, 3, 10, 12, 0), false);
        // From Tuesday noon Monday has already passed, so Thursday the 12th is the next chosen
        // day.
        assertEquals(at(2026, 3, 12, 22, 0), ss.startTime);
        assertEquals(at(2026, 3, 12, 23, 0), ss.stopTime);
        // Thursday after the start: next Monday
        assertEquals(at(2026, 3, 16, 22, 0), s.computeStartStop(TZ, at(2026, 3, 12, 22, 5), false).startTime);
        // no day chosen: no start
        assertNull(new WeeklySchedule("w2", "None", new boolean[7], 22, 0, 1, "", false).computeStartStop(TZ, at(2026, 3, 10, 12, 0), false));
    }

    @Test
    void monthlyOnDateAndOnLastWeekday()
    {
        long now = System.currentTimeMillis();
        LocalDateTime n = LocalDateTime.now(ZONE);
        // on the 1st at 00:00: this month's start has always passed (unless now is exactly it), so next month's
        MonthlySchedule first = new MonthlySchedule("m1", "Monthly", "First", "Friday", 1, 0, 0, 3, "", false);
        AbstractSchedule.StartStop ss = first.computeStartStop(TZ, now, false);
        LocalDate nextFirst = n.toLocalDate().withDayOfMonth(1).plusMonths(1);
        assertEquals(nextFirst.atStartOfDay(ZONE).toInstant().toEpochMilli(), ss.startTime);
        // The three-hour window adds 3 × 3,600,000 = 10,800,000 ms to the start.
        assertEquals(ss.startTime + 3 * 3600000L, ss.stopTime);
        // the last Friday of this month at 23:00, or of the next month once it has passed
        MonthlySchedule lastFriday = new MonthlySchedule("m2", "Monthly", "Last", "Friday", 0, 23, 0, -1, "", false);
        ss = lastFriday.computeStartStop(TZ, now, false);
        LocalDateTime thisMonth = n.toLocalDate().with(TemporalAdjusters.lastInMonth(DayOfWeek.FRIDAY)).atTime(23, 0);
        long expected = thisMonth.atZone(ZONE).toInstant().toEpochMilli();
        // Mirrors the choice the schedule has to make: this month's last Friday at 23:00, unless
        // that time is already behind now.
        if (expected < now)
        {
            // the last Friday of the next month
            expected = n.toLocalDate().withDayOfMonth(1).plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.FRIDAY)).atTime(23, 0).atZone(ZONE).toInstant().toEpochMilli();
        }
        assertEquals(expected, ss.startTime);
        assertEquals(-1L, ss.stopTime);
        // asked after this month: the first Monday of the next month, not the same day number
        MonthlySchedule firstMonday = new MonthlySchedule("m3", "Monthly", "First", "Monday", 0, 8, 0, -1, "", false);
        LocalDate nextMonth = n.toLocalDate().withDayOfMonth(1).plusMonths(1);
        // Asked at 0:00 on the 1st of next month, the 8:00 start of that month's first Monday is
        // still ahead, even when the 1st is itself a Monday.
        ss = firstMonday.computeStartStop(TZ, nextMonth.atStartOfDay(ZONE).toInstant().toEpochMilli(), false);
        assertEquals(nextMonth.with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY)).atTime(8, 0).atZone(ZONE).toInstant().toEpochMilli(), ss.startTime);
    }

    @Test
    void customRunsOnceOnItsDate()
    {
        // The date string has an unpadded month and is expected to parse; the slash form below is
        // expected to yield no start.
        CustomSchedule s = new CustomSchedule("c1", "Custom", "2026-5-20", 6, 15, 4, "", false);
        AbstractSchedule.StartStop ss = s.computeStartStop(TZ, at(2026, 5, 1, 0, 0), false);
        assertEquals(at(2026, 5, 20, 6, 15), ss.startTime);
        assertEquals(at(2026, 5, 20, 10, 15), ss.stopTime);
        // once the date has passed there is no start; a malformed date gives none either
        assertNull(s.computeStartStop(TZ, at(2026, 5, 21, 0, 0), false));
        assertNull(new CustomSchedule("c2", "Custom", "2026/05/20", 6, 15, 4, "", false).computeStartStop(TZ, at(2026, 5, 1, 0, 0), false));
    }

    @Test
    void scheduleSurvivesWriteAndRead() throws Exception
    {
        WeeklySchedule s = new WeeklySchedule("w9", "Weekly", new boolean[] { true, false, false, false, false, false, true }, 7, 45, 2, "FULL", true);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The settings document holds the schedule as a root key; after reading, the first key is
        // cast back to a weekly schedule, so the document must hold nothing before it.
        com.alrero.backupcmd.Settings doc = new com.alrero.backupcmd.Settings();
        doc.addRootKey(s);
        doc.write(out);
        com.alrero.backupcmd.Settings back = new com.alrero.backupcmd.Settings();
        back.read(new java.io.ByteArrayInputStream(out.toByteArray()));
        WeeklySchedule r = (WeeklySchedule) back.getKeys().iterator().next();
        assertEquals(s, r);
        // Equality alone would not show that the fields computeStartStop reads survive, so both
        // copies plan from the same now and must give the same start.
        assertEquals(s.computeStartStop(TZ, at(2026, 3, 10, 12, 0), false).startTime, r.computeStartStop(TZ, at(2026, 3, 10, 12, 0), false).startTime);
    }
}
