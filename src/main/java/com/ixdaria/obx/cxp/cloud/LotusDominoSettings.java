/*
 * A Lotus Domino variant of LotusNotesSettings that adds no fields. Its constructor passes its own
 * class name to the parent and sets version and notes.ini path through setters. Every copy entry
 * point leads to copyInto, which leaves the field copy to LotusNotesSettings.cloneInto. equals
 * adds a type check on top of the parent's.
 */
package com.ixdaria.obx.cxp.cloud;

public class LotusDominoSettings extends LotusNotesSettings {
   public LotusDominoSettings() {
      this("", "");
   }

   public LotusDominoSettings(String version, String notesIniPath) {
      super("com.ixdaria.obx.cxp.cloud.LotusDominoSettings");
      super.setVersion(version);
      this.setNotesIniPath(notesIniPath);
   }

   public boolean equals(Object object) {
      if (!super.equals(object)) {
         return false;
      } else {
         // Parent fields are checked first, then the other object must also be a
         // LotusDominoSettings, so a plain LotusNotesSettings with the same values is unequal
         // here.
         return object instanceof LotusDominoSettings;
      }
   }

   public String toString() {
      return (new StringBuffer("IBM Lotus Domino Settings: Version = ")).append(super.version).append(", Path to notes.ini = ").append(this.getNotesIniPath()).toString();
   }

   /**
    * Returns a copy of this object, not an empty one; newDefault, createDefault and clone use it.
    */
   private LotusDominoSettings newInstance() {
      return this.copyInto(new LotusDominoSettings());
   }

   public final LotusDominoSettings copyInto(AbstractApplicationSettings appSettings) {
      if (appSettings == null) {
         return this.newInstance();
      } else if (appSettings instanceof LotusDominoSettings) {
         LotusDominoSettings backuSettings = (LotusDominoSettings)appSettings;
         // super.cloneInto runs the LotusNotesSettings copy of the base fields and the notes.ini
         // path, because this.cloneInto would call back into copyInto.
         super.cloneInto(backuSettings);
         return backuSettings;
      } else {
         throw new RuntimeException("Incompatible type for cloning, LotusDominoSettings object is required.");
      }
   }

   public final LotusNotesSettings cloneInto(AbstractApplicationSettings appSettings) {
      return this.copyInto(appSettings);
   }

   public final LotusNotesSettings newDefault() {
      return this.newInstance();
   }

   public final AbstractApplicationSettings cloneSettings(AbstractApplicationSettings appSettings) {
      return this.copyInto(appSettings);
   }

   public final AbstractApplicationSettings createDefault() {
      return this.newInstance();
   }

   public Object clone() {
      return this.newInstance();
   }
}
