package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Month grid for one date. Cells are indexed by week of month and day of week; a cell never filled
 * stays 0, meaning no day of this month falls there.
 */
public class Time$Month {
    private Calendar calendar = LogHelper.getCalendar();
    private int [][] cells = new int[6][7];
    private int year = -1;
    private int month = -1;
    private int dayOfMonth = -1;
    private int dayOfWeek = -1;
    private int weekOfMonth = -1;
    private int daysInMonth = -1;

    public Time$Month() {
        this.calendar.setTime(new Date(System.currentTimeMillis()));
        this.refresh();
        this.fillGrid();
    }

    /**
     * month is 0-based as Calendar expects; the time of day is kept from the calendar's initial
     * value.
     */
    public Time$Month(int year, int month, int dayOfMonth) {
        this.calendar.set(year, month, dayOfMonth);
        this.refresh();
        this.cells = new int[6][7];
        this.fillGrid();
    }

    private void setDate(int year, int month, int dayOfMonth) {
        this.calendar.set(Calendar.YEAR, year);
        this.calendar.set(Calendar.MONTH, month);
        this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        this.refresh();
    }

    private void refresh() {
        this.year = this.calendar.get(Calendar.YEAR);
        this.month = this.calendar.get(Calendar.MONTH);
        this.dayOfMonth = this.calendar.get(Calendar.DAY_OF_MONTH);
        this.weekOfMonth = this.calendar.get(Calendar.WEEK_OF_MONTH);
        this.calendar.get(Calendar.WEEK_OF_YEAR);
        this.dayOfWeek = this.calendar.get(Calendar.DAY_OF_WEEK);
        // Passes month + 1 because Calendar months count from 0.
        this.daysInMonth = Time.getDaysInMonth(year, month + 1);
    }

    private void setCell(int weekOfMonth, int dayOfWeek, int dayOfMonth) {
        // Both values come from Calendar. The day of week starts at 1 and the week of month starts
        // at 1, or at 0 when the first week needs several days, so they are shifted to 0-based
        // indexes. Calendar.SUNDAY (1) lands in column 0.
        final int firstWeek = this.calendar.getMinimalDaysInFirstWeek() > 1 ? 0 : 1;
        this.cells[weekOfMonth - firstWeek][dayOfWeek - 1] = dayOfMonth;
    }

    /**
     * Each step of the loops moves the calendar and rewrites the date fields, so the loop bounds
     * use the captured day. Afterwards the fields hold the last date visited, not the starting
     * date: day 30 for the 10th of a 30-day month, or day 1 when starting on the last day.
     */
    private void fillGrid() {

        // Fill today.
        final int dayOfMonth = this.dayOfMonth;
        this.setCell(this.weekOfMonth, this.dayOfWeek, this.dayOfMonth);

        // Fill dates before today.
        for (int i = dayOfMonth - 1; i > 0; i--) {
            this.setDate(this.year, this.month, i);
            this.setCell(this.weekOfMonth, this.dayOfWeek, this.dayOfMonth);
        }

        // Fill dates after today.
        for (int i = dayOfMonth + 1; i <= this.daysInMonth; i++) {
            this.setDate(this.year, this.month, i);
            this.setCell(this.weekOfMonth, this.dayOfWeek, this.dayOfMonth);
        }
    }
}
