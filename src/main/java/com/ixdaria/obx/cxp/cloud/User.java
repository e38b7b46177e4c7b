/*
 * Holds one user's profile as a Key: an ID, name, password, language, a license-violation
 * timestamp, four settings sub-objects and a list of backup sets. preWrite clears the key, then
 * writes the scalar fields as values and the settings and backup sets as sub-keys. postRead reads
 * them back, using fresh default settings when a sub-key is missing and rebuilding the backup-set
 * list. indexOfBackupSet and replaceOrAddBackupSet keep that list unique by ID for addBackupSet,
 * getBackupSet, postRead and the copy methods. copyInto makes a full copy that reuses the target's
 * existing objects where backup-set IDs match.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;
import com.alrero.backupcmd.LocalServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

public class User extends Key {

            static {
                        String[] runningPolicies = new String[]{ "Auto", "Prompt", "Never" };
            }

	private String id;
	private String name;
	private String password;

            // Language: <String>
            private String language;

            // Last Showing License Violation Time
            private long lastShowingLicenseViolationTime;

            // Proxy Settings
            private ProxySettings proxySettings;

            // Email Report Settings
            private EmailReportSettings emailReportSettings;

            // Software Update Settings
            private SoftwareUpdateSettings softwareUpdateSettings;

            // Windows Event Log Settings
            private WindowsEventLogSettings windowsEventLogSettings;

            // Backup Set <Collection> (BackupSet)
            protected ArrayList backupSets;


	public User() {
                    // Gives an empty-ID user with every default; newCopy relies on this as a blank
                    // target to copy into.
                    this( "" );
	}


             public User(String id) {
                         // The defaults are empty name, password and language, a zero violation
                         // time, newly built settings objects and an empty list, so a user built
                         // this way holds no null sub-settings.
                         this( id, "", "", "", 0L, new ProxySettings(), new EmailReportSettings(), new SoftwareUpdateSettings(), new WindowsEventLogSettings(), new ArrayList());
             }

             public User(String id, String name, String password, String language, long lastShowingLicenseViolationTime, ProxySettings proxySettings, EmailReportSettings emailReportSettings, SoftwareUpdateSettings softwareUpdateSettings, WindowsEventLogSettings windowsEventLogSettings, ArrayList backupSets) {
                         super("com.ixdaria.obx.cxp.cloud.User");
                             // Comparator ordering backup sets by descending ID; created but not used
                             new Comparator() {
                                         public int compare(Object o1, Object o2) {
                                                     if (o1 != null && o2 != null) {
                                                                 return ((BackupSet)o2).getId().compareTo(((BackupSet)o1).getId());
                                                     }
                                                     return 0;
                                         }
                             };
                             // copyInto carries this flag over to the copy.
                             this.setAllowMultiple(false);
                             // References are stored as given, so the list passed in becomes the
                             // user's own list and later addBackupSet calls change the caller's
                             // list as well.
                             this.id = id;
                             this.name  = name;
                             this.password = password;
                             this.language = language;
                             this.lastShowingLicenseViolationTime = lastShowingLicenseViolationTime;
                             this.proxySettings = proxySettings;
                             this.emailReportSettings = emailReportSettings;
                             this.softwareUpdateSettings = softwareUpdateSettings;
                             this.windowsEventLogSettings = windowsEventLogSettings;
                             this.backupSets = backupSets;
                 }

	/** The user's account ID. */
	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

             public String getLanguage() {
                         return language;
             }

             public final void setLanguage(final String language) {
                         this.language = language;
             }

             public final ProxySettings getProxySettings() {
                         return proxySettings;
             }

             public final EmailReportSettings getEmailReportSettings() {
                         return emailReportSettings;
             }

             public final WindowsEventLogSettings getWindowsEventLogSettings() {
                         return windowsEventLogSettings;
             }

	// Return the index of the backup set with the specified backup set ID in the specified backupSets list.
	// Return -1 if not found.
	public static int indexOfBackupSet(ArrayList backupSets, String backupSetId) {
                    // A null or empty list or a null ID returns -1 at once, before any element is
                    // cast or compared.
                    if (backupSets == null || backupSets.isEmpty() || backupSetId == null) {
                                return -1;
                    } else {

                           for (int i = 0; i < backupSets.size(); ++i) {
                                       // equals is called on the requested ID, so an entry whose
                                       // own ID is null never matches; the first match wins, e.g.
                                       // IDs [a, b, a] searched for "a" gives 0.
                                       if (backupSetId.equals(((BackupSet)backupSets.get(i)).getId())) {
                                               return i;
                                       }
                           }
        
                           return -1;
                     }
	}

	// replace the old backup set in the specified backupSets list with the specified new backup set object if exists,
                 // just add the new object to the list if not found
	private static void replaceOrAddBackupSet(ArrayList backupSets, BackupSet backupSet) {
                    // A null list or a null set does nothing, so addBackupSet(null) leaves the
                    // list as it was.
                    if (backupSets == null || backupSet == null) {
                                return;
                    } else {

                            int i = indexOfBackupSet(backupSets, backupSet.getId());

                            // Removing and then inserting at the same index keeps the order, e.g.
                            // replacing b in [a, b, c] gives [a, b', c]; an unknown ID goes to the
                            // end, so a list built only through this method holds each ID once.
                            if (i != -1) {
                                   backupSets.remove(i);
                                   backupSets.add(i, backupSet);
                             } else {
                                   backupSets.add(backupSet);
                             }

                            return;
                    }
	}

             /**
              * Writes the profile, to keep the last uploaded index job a destination of the set now
              * records (the user is the project's profile).
              */
             public void writeDestinationSettingsForLastIndexUploadedBackupJobOnly(com.ixdaria.obc.core.ProjectInfo project, String backupSetId, String destinationId) throws java.io.IOException {
                         project.getUserProfile().save();
             }

             /** Writes the profile, to keep when the set's logs were last sent to the backup server. */
             public void writeLastUploadLogToServerTime(com.ixdaria.obc.core.ProjectInfo project, String backupSetId) throws java.io.IOException {
                         project.getUserProfile().save();
             }

             /**
              * A key derived from a key with the cipher's keyed hash and a secret (Base64 when
              * encoded, else hex); "" for no key.
              */
             public static String convert(String algorithm, boolean encoded, String secret, String key) {
                         // A null or empty key gives "" before any MAC work, so secret and
                         // algorithm are not read in that case.
                         if (key == null || "".equals(key)) {
                                     return "";
                         }
                         try {
                                     // HMAC-SHA256, keyed with the UTF-8 bytes of secret, runs
                                     // over the algorithm name's bytes followed by the key's
                                     // bytes, so the same key under another algorithm name yields
                                     // a different result.
                                     javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
                                     mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
                                     mac.update(algorithm.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                     byte[] derived = mac.doFinal(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                     // The 32-byte result becomes 44 Base64 characters with
                                     // padding, or below 64 lowercase hex characters, two per
                                     // byte.
                                     if (encoded) {
                                                 return java.util.Base64.getEncoder().encodeToString(derived);
                                     }
                                     StringBuilder sb = new StringBuilder();
                                     for (byte b : derived) {
                                                 sb.append(String.format("%02x", b));
                                     }
                                     return sb.toString();
                         } catch (java.security.GeneralSecurityException e) {
                                     // Both checked failures, an unavailable algorithm from
                                     // getInstance and a rejected key from init, come out as
                                     // IllegalStateException, so callers need no throws clause.
                                     throw new IllegalStateException(e);
                         }
             }

             public ArrayList getBackupSets() {
                         // Returns the live list rather than a copy, so changes made through it
                         // bypass the per-ID replacement that addBackupSet performs.
                         return backupSets;
             }

             // Return the BackupSet with the specified backup set ID from the backupSets list;
             // Return null if not found
             public BackupSet getBackupSet(String backupSetId) {
                         // Goes through indexOfBackupSet, so a null ID or a null or empty list
                         // gives null.
                         int i = indexOfBackupSet(this.backupSets, backupSetId);

                         if (i != -1) {
                                     return (BackupSet)this.backupSets.get(i);
                         } else {
                                     return null;
                        }
             }

	public void addBackupSet(BackupSet backupSet) {
                        // The list is created on demand because copyBackupSetsTo can leave it
                        // null; an existing set with the same ID is replaced at its position.
                        if (this.backupSets == null) {
                                this.backupSets = new ArrayList();
                        }

                      replaceOrAddBackupSet(this.backupSets, backupSet);
	}

	protected void preWrite() {
                       // clear() first drops whatever values and sub-keys an earlier write left,
                       // so repeated writes don't pile up duplicate sub-keys.
                       this.clear();

                       this.updateValue("id", this.id);
                       this.updateValue("name", this.name);
                       this.updateValue("password", this.password);
                       this.updateValue("language", this.getLanguage());
                       this.updateValue("last-showing-license-violation-time", this.lastShowingLicenseViolationTime);
 
                       // The four settings objects go in first, then one sub-key per backup set in
                       // list order; postRead finds them again by class name.
                       this.addSubKey(this.proxySettings);
                       this.addSubKey(this.emailReportSettings);
                       this.addSubKey(this.softwareUpdateSettings);
                       this.addSubKey(this.windowsEventLogSettings);

                       if (this.backupSets != null) {
                                 Iterator it = this.backupSets.iterator();
        
                               while (it.hasNext()) {
                                           BackupSet backupSet = (BackupSet)it.next();
        
                                           this.addSubKey(backupSet);
                               }
                        }
	}

	protected void postRead() throws ConfigException {
                        this.id = getStringValue("id");
                        this.name  = getStringValue("name");
                        this.password = getStringValue("password");
                        this.language = getStringValue("language");

                        // Default to 0 when the "last-showing-license-violation-time" attribute is missing
                        try {
                                this.lastShowingLicenseViolationTime = this.getLongValue("last-showing-license-violation-time");
                       } catch (ConfigException e) {
                                this.lastShowingLicenseViolationTime = 0L;
                      }

                       // t is reused for every lookup and not reset, so when a lookup throws, t
                       // still holds the previous sub-key or null; that key has another type, so
                       // the instanceof test fails and a fresh default is used.
                       Key t = null;

                      try {
                               t = getSubKey("com.ixdaria.obx.cxp.cloud.ProxySettings");
                     } catch (KeyNotFoundException ignored) {}

                       if ((t instanceof ProxySettings)) {
                                this.proxySettings = ((ProxySettings)t).copy();
                       } else {
                                this.proxySettings = new ProxySettings();
                       }

                       try {
                            t = getSubKey("com.ixdaria.obx.cxp.cloud.EmailReportSettings");
                       } catch (KeyNotFoundException ignored) {}

                       if ((t instanceof EmailReportSettings)) {
                                this.emailReportSettings = ((EmailReportSettings)t).newDefault();
                       } else {
                                this.emailReportSettings = new EmailReportSettings();
                        }

                       try {
                              t = getSubKey("com.ixdaria.obx.cxp.cloud.SoftwareUpdateSettings");
                      } catch (KeyNotFoundException ignored) {}

                       if ((t instanceof SoftwareUpdateSettings)) {
                                this.softwareUpdateSettings = ((SoftwareUpdateSettings)t).copy();
                       } else {
                                this.softwareUpdateSettings = new SoftwareUpdateSettings();
                      }

                      try {
                             t = getSubKey("com.ixdaria.obx.cxp.cloud.WindowsEventLogSettings");
                     } catch (KeyNotFoundException ignored) {}

                      if ((t instanceof WindowsEventLogSettings)) {
                                this.windowsEventLogSettings = ((WindowsEventLogSettings)t).copy();
                      } else {
                                this.windowsEventLogSettings = new WindowsEventLogSettings();
                      }

                      if (this.backupSets != null) {
                              // Clearing in place keeps the same list object, so a reference taken
                              // earlier from getBackupSets sees the reloaded contents.
                              this.backupSets.clear();
                      } else {
                              this.backupSets = new ArrayList();
                      }

                       Collection subKeys = null;
                      try {
                               subKeys = getSubKeys(BackupSet.class.getName());
                     } catch (KeyNotFoundException ignored) {
                              // With no BackupSet sub-keys the list stays empty rather than null.
                              return;
                     }

                       if (subKeys != null) {
                                 Iterator it = subKeys.iterator();

                               while (it.hasNext()) {
                                           t = (Key)it.next();
        
                                           if ((t instanceof BackupSet)) {
                                                        // Going through addBackupSet means two sub-keys with
                                                        // the same ID collapse into one entry, the later one
                                                        // taking the earlier one's position.
                                                        addBackupSet(((BackupSet)t).copy());
                                           }
                               }
                       }
	}

	public boolean equals(Object o) {
                    // Fields are compared in declaration order and the first difference returns
                    // false; the license-violation time must match exactly.
                    if ((o == null) || (!(o instanceof User)))
                                return false;
                    User c = (User)o;
                    if (!StringSplitter.isEqual(this.id, c.id))
                                return false;
                    if (!StringSplitter.isEqual(this.name, c.name))
                                return false;
                    if (!StringSplitter.isEqual(this.password, c.password))
                                return false;
                    if (!StringSplitter.isEqual(this.language, c.language))
                                return false;
                    if (this.lastShowingLicenseViolationTime != c.lastShowingLicenseViolationTime)
                                return false;
                    if (!this.proxySettings.equals(c.proxySettings))
                               return false;
                    if (!this.emailReportSettings.equals(c.emailReportSettings))
                               return false;
                    if (!this.softwareUpdateSettings.equals(c.softwareUpdateSettings))
                               return false;
                    if (!this.windowsEventLogSettings.equals(c.windowsEventLogSettings))
                               return false;
                    if (!BackupUtil.equalLists(this.backupSets, c.backupSets))
                               return false;
 
                    return true;
	}

	public String toString() {
                   StringBuffer sb = new StringBuffer();
                   // The password is always shown as eight asterisks; settings go through
                   // toString(Object) and the backup sets through BackupUtil.listToString.
                   sb.append("User: ID = ").append(this.id).append(", Name = ").append(this.name).append(", Password = ").append("********").append(", Language = ").append(this.language).append(", Last Showing License Violation Time = ").append(this.lastShowingLicenseViolationTime).append(", Proxy Settings = [").append(toString(this.proxySettings)).append("], Email Report Settings = [").append(toString(this.emailReportSettings)).append("], Software Update Settings = [").append(toString(this.softwareUpdateSettings)).append("], Windows Event Log Settings = [").append(toString(this.windowsEventLogSettings)).append("], Backup Set List = [").append(BackupUtil.listToString(this.backupSets)).append("]");
 
                   return sb.toString();
	}

	public User newCopy() {
                    // The fresh default User gives copyInto empty lists and default settings
                    // objects to fill.
                    return copyInto(new User());
	}

	public final User copyInto(User c) {
                     if (c == null) {
                                   // A null target is answered with newCopy, which calls back here
                                   // with a non-null User, so this recursion ends after one step.
                                   return newCopy();
                      }

                     c.setAllowMultiple(isAllowMultiple());
                     c.id = this.id;
                     c.name = this.name;
                     c.password = this.password;
                     c.language = this.language;
                     c.lastShowingLicenseViolationTime = this.lastShowingLicenseViolationTime;
                     // Each settings object is copied into the target's existing one; a null
                     // setting in this user makes the target's null too.
                     c.proxySettings = (this.proxySettings != null ? this.proxySettings.copyInto(c.proxySettings) : null);
                     c.emailReportSettings = (this.emailReportSettings != null ? this.emailReportSettings.copyTo(c.emailReportSettings) : null);
                     c.softwareUpdateSettings = (this.softwareUpdateSettings != null ? this.softwareUpdateSettings.copyInto(c.softwareUpdateSettings) : null);
                     c.windowsEventLogSettings = (this.windowsEventLogSettings != null ? this.windowsEventLogSettings.copyInto(c.windowsEventLogSettings) : null);
 
                    // Backup sets are copied last, through the overridable copyBackupSetsTo.
                    copyBackupSetsTo(c);

                    return c;
	}

	protected void copyBackupSetsTo(User c) {
                      // A null source list makes the target's list null as well.
                      if (this.backupSets == null) {
                                c.backupSets = null;
                                return;
                      }

                     if (c.backupSets == null) {
                                c.backupSets = new ArrayList(this.backupSets.size());
                     }

                    // dummy gathers the new contents in source order; it is kept apart from
                    // c.backupSets because entries are removed from that list as they are reused.
                    ArrayList dummy = new ArrayList(this.backupSets.size());
                     for (Iterator it = this.backupSets.iterator(); it.hasNext(); ) {
                                 BackupSet element = (BackupSet)it.next();
                                 int i = indexOfBackupSet(c.backupSets, element.getId());
                                 BackupSet duplicate = null;
                                 if (i == -1)
                                           duplicate = element.copy();
                                 else {
                                           // Removing the matched target entry lets each existing
                                           // target object be reused at most once; e.g. source [A,
                                           // B] into target [B', C'] reuses B' for B, copies A
                                           // fresh, and ends as [A, B'] with C' dropped.
                                           duplicate = element.copyInto((BackupSet)c.backupSets.remove(i));
                                }
                                 replaceOrAddBackupSet(dummy, duplicate);
                     }
        
                     // Clearing and refilling keeps the target's list object, so other holders of
                     // that list see the copied contents.
                     c.backupSets.clear();
                     c.backupSets.addAll(dummy);
	}

	public static String backupFileName() {
                   StringBuffer sb = new StringBuffer();
                   // The name is the LocalServer backup-file prefix, the current date in the
                   // pattern "-yyyy-MM-dd", then ".xml", so calls on the same day give the same
                   // name.
                   sb.append(LocalServer.getBackupFilePrefix()).append(LogHelper.formatDate(new Date(), "-yyyy-MM-dd")).append(".xml");
                   return sb.toString();
	}

	public Object clone() {

		// Returns the same result as newCopy.
		return newCopy();

	}

	/** Whether the password is kept in the settings (a profile saved without it holds an empty one). */
	public boolean isSavePassword() {
		// True only for a non-null, non-empty password; the defaults' "" gives false.
		return getPassword() != null && !"".equals(getPassword());
	}

	/** The backup server the settings name (their ServerSettings sub-key), or null. */
	public ServerSettings getServerSettings() {
		// Only the first ServerSettings sub-key counts; with none, null is returned.
		java.util.List<ServerSettings> keys = getSubKeys(ServerSettings.class);
		return keys.isEmpty() ? null : keys.get(0);
	}

	/** The two-factor login settings (their SecuritySettings sub-key; off when there is none). */
	public SecuritySettings getSecuritySettings() {
		java.util.List<SecuritySettings> keys = getSubKeys(SecuritySettings.class);
		// With no SecuritySettings sub-key a new default object is returned, and this method does
		// not add it as a sub-key.
		return keys.isEmpty() ? new SecuritySettings() : keys.get(0);
	}
}
