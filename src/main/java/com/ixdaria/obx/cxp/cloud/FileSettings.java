/*
 * Adds seven flags to AbstractApplicationSettings that select Windows folders and mail stores for
 * file backup. Reading and writing let the base class handle its values first, then store one
 * boolean per flag. equals requires the base class to match before it compares the flags. Copies
 * are made by filling a blank FileSettings through copyToSettings.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;

public class FileSettings extends AbstractApplicationSettings
{
    private boolean windowsDesktop;
    private boolean windowsMyDocuments;
    private boolean windowsFavourites;
    private boolean windowsOutlook;
    private boolean windowsOutlookExpress;
    private boolean windowsMail;
    private boolean windowsLiveMail;

    /**
     * Blank instance: empty version and every flag false; newDefault copies into one of these.
     */
    public FileSettings() { this("", false, false, false, false, false, false, false); }

    public FileSettings(String version, boolean windowsDesktop, boolean windowsMyDocuments, boolean windowsFavourites, boolean windowsOutlook, boolean windowsOutlookExpress, boolean windowsMail, boolean windowsLiveMail)
    {
        super("com.ixdaria.obx.cxp.cloud.FileSettings");
        // The version is set through the base class setter, which is not part of this class.
        setVersion(version);
        this.windowsDesktop = windowsDesktop;
        this.windowsMyDocuments = windowsMyDocuments;
        this.windowsFavourites = windowsFavourites;
        this.windowsOutlook = windowsOutlook;
        this.windowsOutlookExpress = windowsOutlookExpress;
        this.windowsMail = windowsMail;
        this.windowsLiveMail = windowsLiveMail;
    }

    public final boolean getWindowsDesktop() { return this.windowsDesktop; }

    public final boolean getWindowsMyDocuments() { return this.windowsMyDocuments; }

    public final boolean getWindowsFavourites() { return this.windowsFavourites; }

    public final boolean getWindowsOutlook() { return this.windowsOutlook; }

    public final boolean getWindowsOutlookExpress() { return this.windowsOutlookExpress; }

    public final boolean getWindowsMail() { return this.windowsMail; }

    public final boolean getWindowsLiveMail() { return this.windowsLiveMail; }

    public final void setWindowsDesktop(boolean b) { this.windowsDesktop = b; }

    public final void setWindowsMyDocuments(boolean b) { this.windowsMyDocuments = b; }

    public final void setWindowsFavourites(boolean b) { this.windowsFavourites = b; }

    public final void setWindowsOutlook(boolean b) { this.windowsOutlook = b; }

    public final void setWindowsOutlookExpress(boolean b) { this.windowsOutlookExpress = b; }

    public final void setWindowsMail(boolean b) { this.windowsMail = b; }

    public final void setWindowsLiveMail(boolean b) { this.windowsLiveMail = b; }

    protected void preWrite()
    {
      super.preWrite();
      updateValue("windows-desktop", this.windowsDesktop);
      updateValue("windows-my-documents", this.windowsMyDocuments);
      updateValue("windows-favourites", this.windowsFavourites);
      updateValue("windows-outlook", this.windowsOutlook);
      updateValue("windows-outlook-express", this.windowsOutlookExpress);
      updateValue("windows-mail", this.windowsMail);
      updateValue("windows-live-mail", this.windowsLiveMail);
    }

    protected void postRead() throws ConfigException
    {
      // No defaults are used here: a missing flag makes postRead throw ConfigException, and the
      // flags read before it are already overwritten.
      super.postRead();
      this.windowsDesktop = getBooleanValue("windows-desktop");
      this.windowsMyDocuments = getBooleanValue("windows-my-documents");
      this.windowsFavourites = getBooleanValue("windows-favourites");
      this.windowsOutlook = getBooleanValue("windows-outlook");
      this.windowsOutlookExpress = getBooleanValue("windows-outlook-express");
      this.windowsMail = getBooleanValue("windows-mail");
      this.windowsLiveMail = getBooleanValue("windows-live-mail");
    }

    public boolean equals(Object obj)
    {
      // The base comparison runs first; the instanceof check after it guards the cast, and a
      // non-FileSettings argument returns false.
      if (!super.equals(obj)) {
        return false;
      }
      if (!(obj instanceof FileSettings)) {
        return false;
      }
      FileSettings other = (FileSettings)obj;
      if (this.windowsDesktop != other.windowsDesktop) {
        return false;
      }
      if (this.windowsMyDocuments != other.windowsMyDocuments) {
        return false;
      }
      if (this.windowsFavourites != other.windowsFavourites) {
        return false;
      }
      if (this.windowsOutlook != other.windowsOutlook) {
        return false;
      }
      if (this.windowsOutlookExpress != other.windowsOutlookExpress) {
        return false;
      }
      if (this.windowsMail != other.windowsMail) {
        return false;
      }
      return this.windowsLiveMail == other.windowsLiveMail;
    }

    public String toString()
    {
      // The version comes from the inherited field, since this class declares none.
      return new StringBuffer().append("File Settings: ").append("Version = ").append(this.version).append(", ").append("Windows Desktop = ").append(this.windowsDesktop).append(", ").append("Windows My Documents = ").append(this.windowsMyDocuments).append(", ").append("Windows Favourites = ").append(this.windowsFavourites).append(", ").append("Windows Outlook = ").append(this.windowsOutlook).append(", ").append("Windows Outlook Express = ").append(this.windowsOutlookExpress).append(", ").append("Windows Mail = ").append(this.windowsMail).append(", ").append("Windows Live Mail = ").append(this.windowsLiveMail).toString();
    }

    /**
     * Returns a copy of this object, not default values, by filling a blank FileSettings.
     */
    private FileSettings newDefault()
    {
      return copyToSettings(new FileSettings());
   }

    /**
     * Copies into any AbstractApplicationSettings that is actually a FileSettings and throws
     * RuntimeException otherwise; base fields come from super.copyTo, then the seven flags.
     */
    private FileSettings copyToSettings(AbstractApplicationSettings settings) {
      if (settings == null) {
        return newDefault();
      }
      if (!(settings instanceof FileSettings)) {
        throw new RuntimeException("Incompatible type for cloning, FileSettings object is required.");
      }
      FileSettings target = (FileSettings)settings;
      super.copyTo(target);
      target.windowsDesktop = this.windowsDesktop;
      target.windowsMyDocuments = this.windowsMyDocuments;
      target.windowsFavourites = this.windowsFavourites;
      target.windowsOutlook = this.windowsOutlook;
      target.windowsOutlookExpress = this.windowsOutlookExpress;
      target.windowsMail = this.windowsMail;
      target.windowsLiveMail = this.windowsLiveMail;
      return target;
    }

    /**
     * Public copy into an existing target of the base type, which must be a FileSettings or the
     * call throws.
     */
    public final AbstractApplicationSettings copyTo(AbstractApplicationSettings settings)
    {
      return copyToSettings(settings);
    }

    public final AbstractApplicationSettings copy()
    {
      return newDefault();
    }

    /**
     * Builds the clone with newDefault, so it is a field-by-field copy rather than Object.clone.
     */
    public Object clone()
    {
      return newDefault();
    }
}
