/*
 * Handles a login from the web UI. setLoginParams stores normalized parameters in fields, and
 * execute reads only those fields (or their defaults) and compares them with the current profile's
 * server settings and credentials to decide whether this is a new login. A new login is refused
 * with -22 while any background job thread is alive; otherwise the app context is reset and the
 * profile gets the new name, password and server, while an existing login only updates language
 * and may turn save-password on. Proxy settings are then applied, the profile is loaded from the
 * server, login validity and platform modules are checked, the profile is saved and password
 * expiry is evaluated.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.util.NasClientPlatform;
import com.ixdaria.afc.util.QnapPlatform;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.LanguageSupport;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obcs.DestinationSettingsFactory;
import com.ixdaria.obcs.RegionEntry;
import com.ixdaria.obx.core.profile.ProfileException;
import com.ixdaria.obx.cxp.cloud.ModuleSettings;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.ServerSettings;
import com.ixdaria.obx.cxp.cpf.policy.userSettings.PasswordSettings;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

public class LoginAction extends ActionBase
{
    /**
     * Written by execute from the comparison of fields against the current profile, and read later
     * in the same call to pick the new-login or existing-login path.
     */
    private Boolean needsNewLogin = false;
    private String userName = null;
    private String password = null;
    private Boolean savePassword = false;
    private String language = "";

    // Server Settings
    private Boolean sslEnabled = null;
    private String host = null;
    /**
     * Port 0 means no valid port was given. execute then skips the port comparison, but a new
     * login still writes 0 into the server settings.
     */
    private int port = 0;

    // Proxy settings
    private Boolean proxyEnabled = false;
    private String proxyHost = "";
    private String proxyPort = "";
    private String proxyUsername = "";
    private String proxyPassword = "";

    public LoginAction()
    {

    }

    // --- sets the login params used by execute() ---
    public void setLoginParams(String userNameLog, String passwordLog, Boolean savePasswordLog,
                               String languageLog, String source, String hostLog, int portLog,
                               Boolean proxyLog, String proxyHostLog, String proxyPortLog,
                               String proxyUsernameLog, String proxyPasswordLog)
    {
        // Null strings become "" and null Booleans become false, so the null checks in execute
        // pass after this call. An empty user name or password then counts as a difference from a
        // non-empty stored value and forces a new login.
        this.userName = userNameLog != null ? userNameLog : "";
        this.password = passwordLog != null ? passwordLog : "";
        this.savePassword = savePasswordLog != null ? savePasswordLog : false;
        this.language = languageLog != null ? languageLog : "";
        this.sslEnabled = "https".equals(source);
        this.host = hostLog != null ? hostLog : "";
        // Ports outside 1 to 65535 collapse to 0. For example, 70000 or -1 both store 0, which
        // execute treats as no port given.
        if (portLog > 0 && portLog < 65536)
        {
            this.port = portLog;
        }
        else
        {
            this.port = 0;
        }

        this.proxyEnabled = proxyLog != null ? proxyLog : false;
        this.proxyHost = proxyHostLog != null ? proxyHostLog : "";
        this.proxyPort = proxyPortLog != null ? proxyPortLog : "";
        this.proxyUsername = proxyUsernameLog != null ? proxyUsernameLog : "";
        this.proxyPassword = proxyPasswordLog != null ? proxyPasswordLog : "";
    }

    @Override
    protected JSONObject execute()
    {
        int code = 0;
        String job = "";
        JSONObject json = new JSONObject();
        try
        {
            UserProfile userProfile = ProfileHandler.getCurrentProfile();
            // A profile with no server settings has no earlier login to match, so this is always a
            // new login.
            if (userProfile.getServerSettings() == null)
            {
                if (DebugFlags.verbose)
                {
                    System.out.println("No server settings, is new login");
                }
                needsNewLogin = true;
            }
            else
            {
                if (DebugFlags.verbose)
                {
                    System.out.println("SSL: " + sslEnabled + " = " +
                                       userProfile.getServerSettings().isSSLEnabled());
                    System.out.println("Host: " + host + " = " +
                                       userProfile.getServerSettings().getHost());
                    System.out.println("Port: " + port + " = " +
                                       userProfile.getServerSettings().getPort());
                    System.out.println("User: " + userName + " = " + userProfile.getName());
                    System.out.println("Save: " + savePassword + " = " +
                                       userProfile.isSavePassword());
                    System.out.println("Lang: " + language + " = " + userProfile.getLanguage());
                }

                // if there is any difference in login parameters, needsNewLogin is set to true
                if ((sslEnabled != null &&
                     !sslEnabled.equals(userProfile.getServerSettings().isSSLEnabled())) ||
                    (host != null && !host.equals(userProfile.getServerSettings().getHost())) ||
                    (port != 0 && port != userProfile.getServerSettings().getPort())
                    ||
                    (userName != null && !userName.equals(userProfile.getName())) ||
                    (password != null && !password.equals(userProfile.getPassword())))
                {
                    if (DebugFlags.verbose)
                    {
                        System.out.println("Is new login");
                    }
                    needsNewLogin = true;
                }
                else
                {
                    if (DebugFlags.verbose)
                    {
                        System.out.println("Existing login");
                    }
                    needsNewLogin = false;
                }
            }

            // a new login is refused while a job is still running
            if (needsNewLogin)
            {
                // The job threads are checked in this order and the first live one wins, so only
                // its name is reported. Code -22 with that name is returned by the else branch
                // near the end of execute.
                if (ActionFactory.backupSetJob != null && ActionFactory.backupSetJob.isAlive())
                {
                    code = -22;
                    job = "backup";
                }
                else if (ActionFactory.restoreJob != null && ActionFactory.restoreJob.isAlive())
                {
                    code = -22;
                    job = "restore";
                }
                else if (ActionFactory.integrityCheckJob != null && ActionFactory.integrityCheckJob.isAlive())
                {
                    code = -22;
                    job = "data integrity check";
                }
                else if (ActionFactory.cleanupJob != null && ActionFactory.cleanupJob.isAlive())
                {
                    code = -22;
                    job = "space freeing";
                }
                else if (ActionFactory.profileJob != null && ActionFactory.profileJob.isAlive())
                {
                    code = -22;
                    job = "delete backup data";
                }

                if (code == 0)
                {
                    // The context is reset only when no job blocks the login.
                    AppContextHolder.getInstance().resetForNewLogin();
                }
            }

            if (code == 0)
            {
                userProfile.clone();
                UserProfile user;
                // On a new login the current profile gets the name, password and save flag. Server
                // settings are created and attached if missing before SSL, host and port are
                // written.
                if (needsNewLogin)
                {
                    ServerSettings server;
                    user = ProfileHandler.getCurrentProfile();
                    user.setName(userName);
                    user.setPassword(password);
                    user.setSavePassword(savePassword);

                    // change language?
                    if (!"".equals(language))
                    {
                        // The language is applied as given here. After a valid login it is checked
                        // against LanguageSupport and may be replaced by the default region's
                        // code.
                        ActionFactory.setLanguage(language);
                    }

                    server = user.getServerSettings();
                    if (server == null)
                    {
                        server = new ServerSettings();
                        user.setServerSettings(server);
                    }
                    server.setSSLEnabled(sslEnabled);
                    server.setHost(host);
                    server.setPort(port);
                }
                else
                {
                    user = ProfileHandler.getCurrentProfile();
                    if (!"".equals(language))
                    {
                        ActionFactory.setLanguage(language);
                    }

                    // For an existing login, save-password can only be switched on; a false value
                    // leaves the stored flag unchanged.
                    if (savePassword)
                    {
                        user.setSavePassword(savePassword); // never auto set save password to false
                    }
                }

                // Set proxy settings
                ProxySettings proxy = user.getProxySettings();
                // Only the enabled flag is written when the proxy is off, so an earlier host, port
                // and credentials remain in the profile's proxy settings.
                proxy.setEnabled(proxyEnabled);
                if (proxyEnabled)
                {
                    proxy.setType(ProxySettings.DEFAULT_TYPE);
                    proxy.setHost(proxyHost);
                    proxy.setPort(proxyPort);
                    proxy.setUsername(proxyUsername);
                    proxy.setPassword(proxyPassword);
                }

                AppContextHolder.getInstance().applySettings();

                if (DebugFlags.verbose)
                {
                    System.out.println("User: " + user.getName());
                    System.out.println("Password: *****");
                    System.out.println("Save: " + user.isSavePassword());
                    System.out.println("Language: " + user.getLanguage());

                    ServerSettings server = user.getServerSettings();
                    System.out.println("Host: " + server.getHost());
                    System.out.println("Port: " + server.getPort());
                    System.out.println("SSL: " + server.isSSLEnabled());

                    System.out.println("Proxy: " + proxy.isEnabled());
                    System.out.println("Proxy Host: " + proxy.getHost());
                    System.out.println("Proxy Port: " + proxy.getPort());
                    System.out.println("Proxy Username: " + proxy.getUsername());
                    System.out.println("Proxy Password: *****");
                }

                ProfileHandler.loadProfileFromServer("USER_LOGIN");
                // user is fetched again after the server load, so the module, LDAP and password
                // history checks below use whatever profile the handler now returns.
                user = ProfileHandler.getCurrentProfile();
                // An invalid login gives -21. A NAS client or QNAP platform whose module is
                // disabled in the profile also gives -21. When there are no module settings, the
                // platform check is skipped.
                if (!AppContextHolder.getInstance().isLoginValid())
                {
                    code = -21;
                }
                else
                {
                    ModuleSettings moduleSettings = user.getModuleSettings();
                    if (moduleSettings != null)
                    {
                        if (ActionFactory.platform instanceof NasClientPlatform
                            && !moduleSettings.isNasClientEnabled())
                        {
                            code = -21;
                        }
                        else if (ActionFactory.platform instanceof QnapPlatform
                                 && !moduleSettings.isQnapEnabled())
                        {
                            code = -21;
                        }
                    }
                }

                if (code == 0)
                {
                    if (!"".equals(language))
                    {
                        // An unsupported language falls back to the default region's language
                        // code, or "en" when there is no default region. The result is applied
                        // again after the server load.
                        if (!LanguageSupport.isSupported(language))
                        {
                            RegionEntry defaultRegion = LanguageSupport.getDefaultRegion();
                            String defaultLocale = (defaultRegion != null) ? defaultRegion.getLanguageCode() :
                                "en";
                            if (DebugFlags.debug)
                            {
                                System.out.println(language + " is not supported, changing to " +
                                                   defaultLocale);
                            }
                            language = defaultLocale;
                        }
                        ActionFactory.setLanguage(language);
                    }

                    // The profile is saved after the validity and module checks pass and before
                    // expiry is evaluated, so a login that ends in a password warning still saves
                    // the profile.
                    ProfileHandler.saveProfile();

                    boolean isLdapUser = user.getLdapSettings().isLdapUser();
                    PasswordSettings pwdSettings =
                      DestinationSettingsFactory.getPasswordSettings(AppContextHolder.getInstance());
                    long lastModifiedTime = user.getPasswordHistory().getPasswordLastModifiedTime();
                    if (DebugFlags.verbose)
                    {
                        System.out.println("Login: Password modified=" + lastModifiedTime);
                    }
                    // An expired password returns -8 with reason 1. Otherwise a password expiring
                    // in 0 to 7 days returns -8 with reason 2: for example, expiryDays 3 warns,
                    // while 8 or a negative value does not.
                    if (PasswordSettings.isPasswordExpired(isLdapUser, pwdSettings,
                                                           lastModifiedTime))
                    {
                        code = -8;
                        json = ActionFactory.errorResponse(code, UiMessages.messages
                          .getMessage("PASSWORD_EXPIRED_AND_MUST_BE_CHANGED"));
                        json.put("reason", 1);
                        System.out.println("Login warning: Password expired");
                    }
                    else
                    {
                        long expiryDays =
                          PasswordSettings.getExpiryDays(isLdapUser, pwdSettings, lastModifiedTime);

                        if (DebugFlags.verbose)
                        {
                            System.out.println("Login: Password expiryDays" + expiryDays + " days");
                        }
                        // warn when the password expires within 7 days
                        if (expiryDays >= 0 && expiryDays <= 7)
                        {
                            code = -8;
                            json = ActionFactory.errorResponse(code, UiMessages.messages
                              .getMessage("PASSWORD_WILL_BE_EXPIRED_SOON_AND_CHANGE_IT_NOW_QUESTION",
                                          expiryDays));
                            json.put("reason", 2);
                            System.out.println("Login warning: Password will be expired in " +
                                               expiryDays + " days");
                        }
                    }

                    // Only a login without warnings adds session, the current time in
                    // milliseconds, and code 0; the -8 responses come from errorResponse instead.
                    if (code == 0)
                    {
                        json.put("session", System.currentTimeMillis());
                        json.put("code", code);
                    }
                }
                else
                {
                    // Reached with code -21 from the validity or module checks.
                    json = ActionFactory.errorResponse(code);
                }
            }
            else
            {
                // Reached only when a running job set code -22; job holds that job's name for the
                // response.
                System.out.println("Login error: " + job + " is still running");
                json = ActionFactory.errorResponse(code, job);
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException, so it gives -3 instead of -18.
            // ProfileException gives -20 and any other Throwable gives -1, each also printed to
            // the console.
            json = ActionFactory.errorResponse(-3, e.getMessage());
        }
        catch (ProfileException e) // logged to console
        {
            e.printStackTrace();
            System.err.println(e.getMessage());
            json = ActionFactory.errorResponse(-20, e.getMessage());
        }
        catch (IOException e) // logged to console
        {
            e.printStackTrace();
            System.err.println(e.getMessage());
            json = ActionFactory.errorResponse(-18, e.getMessage());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.err.println(t.getMessage());
            json = ActionFactory.errorResponse(-1, t.getMessage());
        }
        finally
        {
            // The return sits in finally, so whatever json holds at that point is returned on
            // every path, including after a catch.
            return json;
        }
    }
}
