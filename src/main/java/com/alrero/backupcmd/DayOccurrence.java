/*
 * Represents one calendar day as its midnight time in milliseconds plus a set of text labels. The
 * constructor moves a calendar to the given year, month and day number and clears the time of day.
 * It then tags the day with its weekday name, with Weekday or Weekend, and with Day.
 * OrdinalWeekdayFinder then matches days by these labels.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;

final class DayOccurrence {

   private ArrayList labels = new ArrayList(2);

   private int occurrence;

   private int month;

   private int year;

   private long time;

   public DayOccurrence(int occurrence, int month, int year) {
      this.occurrence = occurrence;
      this.month = month;
      this.year = year;
      Calendar cal = LogHelper.getCalendar();
      TimeUtil.setDate(cal, this.year, this.month, this.occurrence);
      // Reset the time to beginning of the day
      TimeUtil.setTimeOfDay(cal, 0, 0, 0, 0);
      // Get time of beginning of the day
      this.time = cal.getTime().getTime();
      // DAY_OF_WEEK always falls in one branch, so each day gets two labels here plus Day.
      // Saturday and Sunday are Weekend, and Monday to Friday are Weekday.
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
      if (dayOfWeek == Calendar.SUNDAY) {
         addLabel("Weekend");
         addLabel("Sunday");
      } else if (dayOfWeek == Calendar.MONDAY) {
         addLabel("Weekday");
         addLabel("Monday");
      } else if (dayOfWeek == Calendar.TUESDAY) {
         addLabel("Weekday");
         addLabel("Tuesday");
      } else if (dayOfWeek == Calendar.WEDNESDAY) {
         addLabel("Weekday");
         addLabel("Wednesday");
      } else if (dayOfWeek == Calendar.THURSDAY) {
         addLabel("Weekday");
         addLabel("Thursday");
      } else if (dayOfWeek == Calendar.FRIDAY) {
         addLabel("Weekday");
         addLabel("Friday");
      } else if (dayOfWeek == Calendar.SATURDAY) {
         addLabel("Weekend");
         addLabel("Saturday");
      }
      // Every day carries Day, so matching on Day counts all days of the month in order.
      addLabel("Day");
   }

   private void addLabel(String label) {
      labels.add(label);
   }

   public boolean hasLabel(String label) {
      return labels.contains(label);
   }

   public long getTime2() {
      return time;
   }

}
