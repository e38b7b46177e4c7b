/*
 * Exports the current user profile as XML for the web UI. execute optionally reloads the profile,
 * then checks the license and the platform's module flags, where any failure sets code -21. On
 * success it writes a clone with the password masked and returns that XML, escaped, in "data" with
 * code 0. Any other outcome goes through ActionFactory.errorResponse, and thrown exceptions are
 * turned into error codes rather than passed on.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.cxp.CxpException;
import com.ixdaria.afc.util.NasClientPlatform;
import com.ixdaria.afc.util.QnapPlatform;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obx.cxp.cloud.ModuleSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Exports the current user profile as XML.
 */
public class ExportProfile extends ActionBase{

        /**
         * Defaults to false, so execute exports the profile already in memory unless
         * setRefreshProfile(true) is called first.
         */
        private boolean refreshProfile;
        
        public ExportProfile(){
        }
        
        public void setRefreshProfile(boolean b) {
                refreshProfile = b;
        }
        
        @Override
        protected JSONObject execute() {
                // Stays 0 only if every license check passes; -21 selects the INVALID_LICENSE
                // message.
                int errorCode = 0;
                JSONObject profileObj = new JSONObject();
                
                try {
                    // Reloads the profile first when asked; otherwise the profile already in
                    // memory is exported.
                    if(refreshProfile) {
                        ProfileHandler.loadProfile();
                    }
                    
                    UserProfile prof = ProfileHandler.getCurrentProfile();
                    
                    // Check for valid license
                    if (AppContextHolder.get().isLicensed()) {
                        // A null prof throws NullPointerException here, which the Throwable catch
                        // turns into code -1.
                        ModuleSettings modSet = prof.getModuleSettings();
                        // With no ModuleSettings the platform checks are skipped, so a licensed
                        // profile passes on any platform.
                        if (modSet != null) {
                            // Uses the shared ActionFactory.platform. On a platform that is
                            // neither NAS client nor QNAP, no module flag is checked.
                            if (ActionFactory.platform instanceof NasClientPlatform && !modSet.isNasClientEnabled()) {
                                errorCode = -21;
                            } else if (ActionFactory.platform instanceof QnapPlatform && !modSet.isQnapEnabled()) {
                                errorCode = -21;
                            }
                        }
                    } else {                        
                        errorCode = -21;
                    }
                                        
                    if(errorCode == 0) {
                        UserProfile curProfile = ProfileHandler.getCurrentProfile();
                        
                        // Mask the password with "*****"
                        UserProfile clonedProfile = curProfile.clone();
                        // The password is masked on the clone, not on the current profile.
                        clonedProfile.setPassword("*****");
                        
                        // Apply language, but do not update the profile
                        ActionFactory.setLanguage(clonedProfile.getLanguage(), false);
                        
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        clonedProfile.write(out);
                        if(DebugFlags.debug) {
                            // In debug mode the masked clone is also written to this fixed file.
                            File file = new File("/tmp/profile.xml");
                            clonedProfile.write(file);
                            clonedProfile.getJSONEncryptionKeys();
                        }
                        // The bytes are decoded as UTF-8. The success object carries only data and
                        // code, with no error field.
                        profileObj.put("data", StringUtil.escape(new String(out.toByteArray(), "UTF-8")));
                        profileObj.put("code", errorCode);
                    } else {
                            // No message is passed, so the response's data repeats the error text.
                            profileObj = ActionFactory.errorResponse(errorCode);
                    }
                } catch(CxpException ex) {
                        // CxpException maps to -10, IOException to -18, and anything else to -1.
                        profileObj = ActionFactory.errorResponse(-10, ex.getMessage());
                } catch(IOException ioexcep) {
                        profileObj = ActionFactory.errorResponse(-18, ioexcep.getMessage());
                } catch(Throwable tex) {
                	tex.printStackTrace();
                        // If the exception has no message, errorResponse puts the GENERAL_ERROR
                        // text in data instead.
                        profileObj = ActionFactory.errorResponse(-1, tex.getMessage());
                }
                return profileObj;
        }
}
