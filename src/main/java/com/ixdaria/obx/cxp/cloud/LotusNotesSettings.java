/*
 * Holds IBM Lotus Notes settings: the inherited version and other AbstractApplicationSettings
 * fields plus the path to notes.ini, stored under "notes-ini-path". preWrite and postRead run the
 * parent's step first, then handle the path. cloneInto copies the parent fields and the path into
 * another instance, and the other copy entry points lead to it.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

public class LotusNotesSettings extends AbstractApplicationSettings {
   private String notesIniPath;

   /**
    * Lets subclasses such as LotusDominoSettings pass their own class name; version and path are
    * left for the subclass to set.
    */
   protected LotusNotesSettings(String name) {
      super(name);
   }

   public LotusNotesSettings() {
      this("", "");
   }

   public LotusNotesSettings(String version, String notesIniPath) {
      this("com.ixdaria.obx.cxp.cloud.LotusNotesSettings");
      super.setVersion(version);
      this.notesIniPath = notesIniPath;
   }

   public final String getNotesIniPath() {
      return this.notesIniPath;
   }

   public final void setNotesIniPath(String notesIniPath) {
      this.notesIniPath = notesIniPath;
   }

   protected void preWrite() {
      super.preWrite();
      this.updateValue("notes-ini-path", this.notesIniPath);
   }

   protected void postRead() throws ConfigException {
      super.postRead();
      this.notesIniPath = this.getStringValue("notes-ini-path");
   }

   public boolean equals(Object object) {
      if (!super.equals(object)) {
         return false;
      } else if (!(object instanceof LotusNotesSettings)) {
         return false;
      } else {
         LotusNotesSettings notesSettings = (LotusNotesSettings)object;
         if (!StringSplitter.isEqual(this.notesIniPath, notesSettings.notesIniPath)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public String toString() {
      return (new StringBuffer("IBM Lotus Notes Settings: Version = ")).append(super.version).append(", Path to notes.ini = ").append(this.notesIniPath).toString();
   }

   public LotusNotesSettings newDefault() {
      // Returns a copy of this object, not an empty one; createDefault and clone use it.
      return this.cloneInto(new LotusNotesSettings());
   }

   public LotusNotesSettings cloneInto(AbstractApplicationSettings appSettings) {
      // A null target gets a new copy, and a type other than LotusNotesSettings throws
      // RuntimeException.
      if (appSettings == null) {
         return this.newDefault();
      } else if (appSettings instanceof LotusNotesSettings) {
         LotusNotesSettings notesSettings = (LotusNotesSettings)appSettings;
         // super.cloneSettings copies the parent's fields, because the override in this class
         // would call cloneInto again.
         super.cloneSettings(notesSettings);
         notesSettings.notesIniPath = this.notesIniPath;
         return notesSettings;
      } else {
         throw new RuntimeException("Incompatible type for cloning, LotusNotesSettings object is required.");
      }
   }

   public AbstractApplicationSettings cloneSettings(AbstractApplicationSettings appSettings) {
      return this.cloneInto(appSettings);
   }

   public AbstractApplicationSettings createDefault() {
      return this.newDefault();
   }

   public Object clone() {
      return this.newDefault();
   }
}
