/*
 * Holds the in-file delta options as one config key: an enable flag, a default delta type, block
 * size, minimum file size, limits on delta count and ratio, a merge flag, and weekly and monthly
 * schedules kept as sub-keys. preWrite clears the key, then writes every value and both schedules.
 * postRead reads them back, copying each schedule sub-key or falling back to a new default
 * schedule. copyTo copies every value into another instance and uses that instance's schedule
 * objects as copy targets.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.ConfigObject;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

public class InFileDeltaSettings extends Key implements ConfigObject {
   private boolean enabled;
   private String defaultDeltaType;
   private int deltaBlockSize;
   private long minDeltaFileSize;
   private int maxDeltaNo;
   private int maxDeltaRatio;
   private boolean deltaMergeEnabled;
   private WeeklyInFileDeltaSchedule weeklySchedule;
   private MonthlyInFileDeltaSchedule monthlySchedule;

   public InFileDeltaSettings() {
      // Defaults are: enabled, an empty delta type (read as "D" by getDefaultDeltaType), block
      // size -1, minimum file size 26214400, at most 100 deltas, ratio 50, merging off, and new
      // default schedules.
      this(true, "", -1, 26214400L, 100, 50, false, new WeeklyInFileDeltaSchedule(), new MonthlyInFileDeltaSchedule());
   }

   public InFileDeltaSettings(boolean enabled, String defaultDeltaType, int deltaBlockSize, long minDeltaFileSize, int maxDeltaNo, int maxDeltaRatio, boolean deltaMergeEnabled, WeeklyInFileDeltaSchedule weeklySchedule, MonthlyInFileDeltaSchedule monthlySchedule) {
      super("com.ixdaria.obx.cxp.cloud.InFileDeltaSettings");
      this.setAllowMultiple(false);
      this.enabled = enabled;
      this.defaultDeltaType = defaultDeltaType;
      this.deltaBlockSize = deltaBlockSize;
      this.minDeltaFileSize = minDeltaFileSize;
      this.maxDeltaNo = maxDeltaNo;
      this.maxDeltaRatio = maxDeltaRatio;
      this.deltaMergeEnabled = deltaMergeEnabled;
      this.weeklySchedule = weeklySchedule;
      this.monthlySchedule = monthlySchedule;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final String getDefaultDeltaType() {
      // A null or empty stored type reads as "D"; any other string is returned as it is, so "X"
      // stays "X".
      return this.defaultDeltaType != null && !"".equals(this.defaultDeltaType) ? this.defaultDeltaType : "D";
   }

   // The names the file backup engine uses for these values.
   public final int getBlockSize() { return getDeltaBlockSize(); }

   public final int getBlockSizeCode() { return getDeltaBlockSize(); }

   public final long getMinSize() { return getMinDeltaFileSize(); }

   public final long getMinDeltaSize() { return getMinDeltaFileSize(); }

   public final int getMaxDeltaCount() { return getMaxDeltaNo(); }

   public final int getDeltaBlockSize() {
      return this.deltaBlockSize;
   }

   public final long getMinDeltaFileSize() {
      return this.minDeltaFileSize;
   }

   public final int getMaxDeltaNo() {
      return this.maxDeltaNo;
   }

   public final boolean isDeltaMergeEnabled() {
      return this.deltaMergeEnabled;
   }

   public final int getMaxDeltaRatio() {
      return this.maxDeltaRatio;
   }

   public final WeeklyInFileDeltaSchedule getWeeklySchedule() {
      return this.weeklySchedule;
   }

   public final MonthlyInFileDeltaSchedule getMonthlySchedule() {
      return this.monthlySchedule;
   }

   protected void preWrite() {
      // clear() comes before every update so that it cannot wipe the values and sub-keys written
      // below.
      this.clear();
      this.updateValue("enable", this.enabled);
      // Writes the type through the getter, so an empty or null type is saved as "D". equals
      // compares the raw field, so "" and "D" differ there even though both save the same.
      this.updateValue("default-delta-type", this.getDefaultDeltaType());
      this.updateValue("delta-block-size", this.deltaBlockSize);
      this.updateValue("min-delta-file-size", this.minDeltaFileSize);
      this.updateValue("max-delta-no", this.maxDeltaNo);
      this.updateValue("max-delta-ratio", this.maxDeltaRatio);
      this.updateValue("delta-merge-enabled", this.deltaMergeEnabled);
      this.addSubKey(this.weeklySchedule);
      this.addSubKey(this.monthlySchedule);
   }

   protected void postRead() throws ConfigException {
      // Reads the seven value names preWrite writes. The raw delta type is kept, so an empty
      // stored type still reads as "D" through the getter.
      this.enabled = this.getBooleanValue("enable");
      this.defaultDeltaType = this.getStringValue("default-delta-type");
      this.deltaBlockSize = this.getIntegerValue("delta-block-size");
      this.minDeltaFileSize = this.getLongValue("min-delta-file-size");
      this.maxDeltaNo = this.getIntegerValue("max-delta-no");
      this.maxDeltaRatio = this.getIntegerValue("max-delta-ratio");
      this.deltaMergeEnabled = this.getBooleanValue("delta-merge-enabled");

      try {
         // A missing sub-key, or one of another type, leaves a new default weekly schedule; a
         // found one is stored through its copy() result.
         Key subConfkey = this.getSubKey("com.ixdaria.obx.cxp.cloud.WeeklyInFileDeltaSchedule");
         if (subConfkey instanceof WeeklyInFileDeltaSchedule) {
            this.weeklySchedule = (WeeklyInFileDeltaSchedule) ((WeeklyInFileDeltaSchedule)subConfkey).copy();
         } else {
            this.weeklySchedule = new WeeklyInFileDeltaSchedule();
         }
      } catch (KeyNotFoundException e) {
         this.weeklySchedule = new WeeklyInFileDeltaSchedule();
      }

      try {
         // Same fallback rules as the weekly schedule.
         Key subConfkey = this.getSubKey("com.ixdaria.obx.cxp.cloud.MonthlyInFileDeltaSchedule");
         if (subConfkey instanceof MonthlyInFileDeltaSchedule) {
            this.monthlySchedule = ((MonthlyInFileDeltaSchedule)subConfkey).copy();
         } else {
            this.monthlySchedule = new MonthlyInFileDeltaSchedule();
         }
      } catch (KeyNotFoundException e) {
         this.monthlySchedule = new MonthlyInFileDeltaSchedule();
      }

   }

   public boolean equals(Object object) {
      // Fields are compared in declaration order and the first difference returns false. The two
      // schedules are compared with their own equals.
      if (object != null && object instanceof InFileDeltaSettings) {
         InFileDeltaSettings settings = (InFileDeltaSettings)object;
         if (this.enabled != settings.enabled) {
            return false;
         } else if (!StringSplitter.isEqual(this.defaultDeltaType, settings.defaultDeltaType)) {
            return false;
         } else if (this.deltaBlockSize != settings.deltaBlockSize) {
            return false;
         } else if (this.minDeltaFileSize != settings.minDeltaFileSize) {
            return false;
         } else if (this.maxDeltaNo != settings.maxDeltaNo) {
            return false;
         } else if (this.maxDeltaRatio != settings.maxDeltaRatio) {
            return false;
         } else if (this.deltaMergeEnabled != settings.deltaMergeEnabled) {
            return false;
         } else if (!this.weeklySchedule.equals(settings.weeklySchedule)) {
            return false;
         } else {
            return this.monthlySchedule.equals(settings.monthlySchedule);
         }
      } else {
         return false;
      }
   }

   public String toString() {
      return (new StringBuffer("In File Delta Settings: Enabled = ")).append(this.enabled).append(", Default Delta Type = ").append(this.defaultDeltaType).append(", Delta Block Size = ").append(this.deltaBlockSize).append(", Min Delta File Size = ").append(this.minDeltaFileSize).append(", Max Num Of Delta = ").append(this.maxDeltaNo).append(", Max Delta Ratio = ").append(this.maxDeltaRatio).append(", Delta Merge Enabled = ").append(this.deltaMergeEnabled).append(", Weekly In File Delta Schedule = [").append(toString(this.weeklySchedule)).append("], Monthly In File Delta Schedule = [").append(toString(this.monthlySchedule)).append("]").toString();
   }

   /**
    * Returns this object's values in a fresh instance, not the constructor defaults; clone uses
    * it.
    */
   public final InFileDeltaSettings newDefault() {
      return this.copyTo(new InFileDeltaSettings());
   }

   public final InFileDeltaSettings copyTo(InFileDeltaSettings settings) {
      // A null target gets a new copy of this object instead.
      if (settings == null) {
         return this.newDefault();
      } else {
         settings.setAllowMultiple(this.isAllowMultiple());
         settings.enabled = this.enabled;
         settings.defaultDeltaType = this.defaultDeltaType;
         settings.deltaBlockSize = this.deltaBlockSize;
         settings.minDeltaFileSize = this.minDeltaFileSize;
         settings.maxDeltaNo = this.maxDeltaNo;
         settings.maxDeltaRatio = this.maxDeltaRatio;
         settings.deltaMergeEnabled = this.deltaMergeEnabled;
         // Each schedule copies into the target's existing schedule object and the result is
         // stored. A null schedule here makes the target's schedule null.
         settings.weeklySchedule = this.weeklySchedule != null ? this.weeklySchedule.copyTo(settings.weeklySchedule) : null;
         settings.monthlySchedule = this.monthlySchedule != null ? this.monthlySchedule.copyInto(settings.monthlySchedule) : null;
         return settings;
      }
   }

   public Object clone() {
      return this.newDefault();
   }
}
