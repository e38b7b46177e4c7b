/*
 * Holds one string per weekday for an in-file delta schedule, in a seven-slot array running from
 * Sunday at 0 to Saturday at 6. preWrite and postRead map the slots to the values "sun" through
 * "sat" in that order. equals, toString and copyTo walk the same seven slots, equals and copyTo
 * after the base class has had its turn. All copy entry points, newCopy, copyInto, copy and clone,
 * end in copyTo.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

// Weekly Schedule
public class WeeklyInFileDeltaSchedule extends AbstractInFileDeltaSchedule {
     /**
      * Always seven slots, created once in the constructor and never reassigned, so postRead and
      * copyTo write into it in place; slot i matches Calendar.DAY_OF_WEEK value i + 1.
      */
     private String[] days;

     public WeeklyInFileDeltaSchedule() {
                 // Every day starts as "".
                 this("", "", "", "", "", "", "");
     }

	public WeeklyInFileDeltaSchedule(String sun, String mon, String tue, String wed, String thu, String fri, String sat) {
                     super("com.ixdaria.obx.cxp.cloud.WeeklyInFileDeltaSchedule");

                    this.days = new String[7];
                    this.days[0] = sun;
                    this.days[1] = mon;
                    this.days[2] = tue;
                    this.days[3] = wed;
                    this.days[4] = thu;
                    this.days[5] = fri;
                    this.days[6] = sat;
	}

	public final String getDay(int daysArrayIndex) {
                     // Indexes outside 0 to 6 give "" instead of throwing, e.g. getDay(7) or
                     // getDay(-1).
                     if (daysArrayIndex >= this.days.length || daysArrayIndex < 0) {
                               return "";
                     } else {
                               return this.days[daysArrayIndex];
                     }
	}

	protected void preWrite() {
                  // clearValues drops values from an earlier write first, so stale entries are not
                  // kept.
                  clearValues();

                 this.updateValue("sun", this.days[0]);
                 this.updateValue("mon", this.days[1]);
                 this.updateValue("tue", this.days[2]);
                 this.updateValue("wed", this.days[3]);
                 this.updateValue("thu", this.days[4]);
                 this.updateValue("fri", this.days[5]);
                 this.updateValue("sat", this.days[6]);
	}

	protected void postRead() throws ConfigException {
                 // Each slot is reassigned in place from the three-letter value name that preWrite
                 // used for it.
                 this.days[0] = getStringValue("sun");
                 this.days[1] = getStringValue("mon");
                 this.days[2] = getStringValue("tue");
                 this.days[3] = getStringValue("wed");
                 this.days[4] = getStringValue("thu");
                 this.days[5] = getStringValue("fri");
                 this.days[6] = getStringValue("sat");
	}

	public boolean equals(Object o) {
                 // The base comparison runs first; if it fails, false is returned before the type
                 // check.
                 if (!super.equals(o)) {
                            return false;
                 }

                if (!(o instanceof WeeklyInFileDeltaSchedule)) {
                            return false;
                 }

                WeeklyInFileDeltaSchedule s = (WeeklyInFileDeltaSchedule)o;

                if (!StringSplitter.isEqual(this.days[0], s.days[0])) {
                            return false;
                }

                if (!StringSplitter.isEqual(this.days[1], s.days[1])) {
                            return false;
                 }
                if (!StringSplitter.isEqual(this.days[2], s.days[2])) {
                            return false;
                 }
                if (!StringSplitter.isEqual(this.days[3], s.days[3])) {
                            return false;
                 }
                 if (!StringSplitter.isEqual(this.days[4], s.days[4])) {
                            return false;
                 }

                if (!StringSplitter.isEqual(this.days[5], s.days[5])) {
                            return false;
                }

                if (!StringSplitter.isEqual(this.days[6], s.days[6])) {
                            return false;
                 }



                 return true;
	}

	public String toString() {
                   StringBuffer sb = new StringBuffer();
                   // Slots print in Sunday-to-Saturday order, each labelled with its full day
                   // name.
                   sb.append("Delta Weekly Schedule: Sunday = ").append(this.days[0]).append(", Monday = ").append(this.days[1]).append(", Tuesday = ").append(this.days[2]).append(", Wednesday = ").append(this.days[3]).append(", Thursday = ").append(this.days[4]).append(", Friday = ").append(this.days[5]).append(", Saturday = ").append(this.days[6]);

                 return sb.toString();
	}


	public final WeeklyInFileDeltaSchedule newCopy() {
                 // Copies into a default instance whose slots are all "", so every slot ends up
                 // holding this object's value.
                 return copyTo(new WeeklyInFileDeltaSchedule());
	}


	public final WeeklyInFileDeltaSchedule copyTo(AbstractInFileDeltaSchedule s) {
                   if (s == null) {
                             // A null target gets a new copy instead.
                             return newCopy();
                   }

                   if (!(s instanceof WeeklyInFileDeltaSchedule)) {
                             // Other AbstractInFileDeltaSchedule subclasses are refused with a
                             // RuntimeException, because only this class has the days array.
                             throw new RuntimeException("Incompatible type for cloning, WeeklyInFileDeltaSchedule object is required.");
                  }

                   // Base fields are copied first; the seven slots then go element by element into
                   // the target's own array, so the two objects never share one array.
                   super.copyInto(s);

                   WeeklyInFileDeltaSchedule c = (WeeklyInFileDeltaSchedule)s;

                    c.days[0] = this.days[0];
                    c.days[1] = this.days[1];
                    c.days[2] = this.days[2];
                    c.days[3] = this.days[3];
                    c.days[4] = this.days[4];
                    c.days[5] = this.days[5];
                    c.days[6] = this.days[6];

                    return c;
	}

	public final AbstractInFileDeltaSchedule copyInto(AbstractInFileDeltaSchedule s) {
                     return copyTo(s);
	}

	public final AbstractInFileDeltaSchedule copy() {
                   return newCopy();
	}

	public Object clone() {
                   return newCopy();
	}
}
