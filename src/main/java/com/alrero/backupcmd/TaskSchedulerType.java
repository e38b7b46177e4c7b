/*
 * Enumerates the scheduler kinds a scheduled task can carry, including a Null tag.
 */
package com.alrero.backupcmd;

/**
 * Type tag of a scheduled-task scheduler.
 */
public enum TaskSchedulerType {
    Null, AfterStartup, Once, Recurrent, Hourly, Daily, Weekly, Monthly, MonthlyByDay, MonthlyByWeekday;
}
