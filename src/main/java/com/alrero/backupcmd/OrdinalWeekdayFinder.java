/*
 * Finds the date of an ordinal weekday in one month, such as the Last Friday or the Second Weekend
 * day. The constructor builds a DayOccurrence for every day of the month. findDate filters those
 * days by label in date order and picks one by position.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

public final class OrdinalWeekdayFinder {

   private DayOccurrence days[];

   private int month;

   private int year;

   public OrdinalWeekdayFinder(int month, int year) {
      this.month = month;
      this.year = year;
      initDays();
   }

   private void initDays() {
      // month is the value the reporter reads from Calendar.MONTH. It is passed as month + 1 here,
      // while DayOccurrence receives it unchanged.
      int daysInMonth = TimeUtil.daysInMonth(this.month + 1, year);
      days = new DayOccurrence[daysInMonth];
      for (int i = 0; i < daysInMonth; i++) {
         DayOccurrence occurrence = new DayOccurrence(i + 1, this.month, year);
         days[i] = occurrence;
      }
   }

   public long findDate(String weekday, String ordinal) {
      ArrayList dates = new ArrayList(4);
      for (int i = 0; ((days != null) && (i < days.length)); i++) {
         DayOccurrence day = days[i];
         if (day.hasLabel(weekday)) {
            dates.add(day);
         }
      }
      // Only First to Fourth and Last are recognised; any other ordinal, or too few matching days,
      // returns -1. Weekday Day matches every day, so Last Day is the month's final day.
      if (("First".equals(ordinal)) && (dates.size() > 0)) {
         return ((DayOccurrence) dates.get(0)).getTime2();
      } else if (("Second".equals(ordinal)) && (dates.size() >= 2)) {
         return ((DayOccurrence) dates.get(1)).getTime2();
      } else if (("Third".equals(ordinal)) && (dates.size() >= 3)) {
         return ((DayOccurrence) dates.get(2)).getTime2();
      } else if (("Fourth".equals(ordinal)) && (dates.size() >= 4)) {
         return ((DayOccurrence) dates.get(3)).getTime2();
      } else if (("Last".equals(ordinal)) && (dates.size() > 0)) {
         return ((DayOccurrence) dates.get(dates.size() - 1)).getTime2();
      } else {
         return -1;
      }
   }

}
