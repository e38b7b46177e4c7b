/*
 * Builds a JSON export of the "FILE" backup set for the current profile. It first strips the set
 * down: source selections are cleared, only weekly schedules and OBS or FTP destinations are kept,
 * and the compression type is blanked. It then adds the set to a clone of the current profile with
 * a masked password, writes that profile as XML and converts its Settings/Key element to the GUI's
 * JSON form. Per-set state flags from the cloned profile, and the set's name, id and type, are
 * returned alongside that data. Failures are reported as negative error codes in the returned
 * object rather than as exceptions.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.cxp.CxpException;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.ObsDestination;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class FileBackupSetExportAction extends ActionBase
{

    protected FileBackupSetExportAction()
    {
    }

    @Override
    protected JSONObject execute()
    {
        int code = 0;
        JSONObject json = new JSONObject();
        // A missing current profile and a missing "FILE" backup set both give error -19 before the
        // set is changed.
        BackupSet backupSet = BackupSet.getInstance(AppContextHolder.getInstance(), "FILE");
        if (ProfileHandler.getCurrentProfile() == null || backupSet == null)
        {
            json = ActionFactory.errorResponse(-19);
        }
        else
        {
            try
            {
                // Both selection lists are cleared on the set itself before it is added to the
                // clone, so the export carries no selected or deselected sources.
                backupSet.removeAllDeselectedSources();
                backupSet.removeAllSelectedSources();

                ScheduleSettings scheduleSettings = backupSet.getScheduleSettings();
                List<AbstractSchedule> scheduleList = scheduleSettings.getScheduleList();
                // Only WeeklySchedule entries are kept; any other schedule type is removed from
                // the schedule settings.
                for (AbstractSchedule schedule : scheduleList)
                {
                    if (!(schedule instanceof WeeklySchedule))
                    {
                        scheduleSettings.removeSchedule(schedule);
                    }
                }

                DestinationSettings destinationSettings = backupSet.getDestinationSettings();
                List<AbstractDestination> destinationList = destinationSettings.getDestinationList();
                // Only ObsDestination and FtpDestination entries are kept; any other destination
                // type is removed.
                for (AbstractDestination destination : destinationList)
                {
                    if (!(destination instanceof ObsDestination) &&
                        !(destination instanceof FtpDestination))
                    {
                        destinationSettings.removeDestination(destination);
                    }
                }
                
                // The exported set is written with an empty compression type.
                backupSet.setCompressType("");

                UserProfile tempProfile =
                  ProfileHandler.getCurrentProfile().clone();
                tempProfile.addBackupSet(backupSet);
                // The clone's password is set to the fixed mask before it is written, so the XML
                // holds the mask instead of the profile's password.
                tempProfile.setPassword("*****");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                tempProfile.write(baos);
                // The written bytes are decoded as UTF-8. The "Settings" then "Key" elements must
                // exist in the XML, otherwise the JSON lookup throws and the result is -1.
                String extractedData = new String(baos.toByteArray(), "UTF-8");

                // states
                JSONArray states = new JSONArray();

                // States are built for every backup set in the cloned profile, not only the
                // exported one. If the clone holds none, code becomes -19, but data, name, id and
                // type are still filled in.
                if (tempProfile.getBackupSetList().size() > 0)
                {
                    for (BackupSet tempBackupSet : tempProfile.getBackupSetList())
                    {
                        JSONObject stateJson = new JSONObject();
                        stateJson.put("id", tempBackupSet.getID());
                        stateJson.put("isruncdp", tempBackupSet.isRunCdpOnThisComputer());
                        stateJson.put("isrunschedule",
                                      tempBackupSet.isRunScheduleOnThisComputer());
                        stateJson.put("isshowlogoutbackupreminder",
                                      tempBackupSet.isShowLogoutBackupReminderOnThisComputer());
                        stateJson.put("isshowofflinebackupreminder",
                                      tempBackupSet.isShowOfflineBackupReminderOnThisComputer());
                        states.put(stateJson);
                    }
                }
                else
                {
                    code = -19;
                }

                //
                // Convert xml to JSON
                //
                json.put("data", ActionFactory.toGuiFormat(
                                                           XML.toJSONObject(StringUtil
                                                             .normalizeXml(extractedData))
                                                             .getJSONObject("Settings")
                                                             .getJSONObject("Key")));

                json.put("states", states);

                // backup set info
                json.put("name", backupSet.getName());
                json.put("id", backupSet.getID());
                json.put("type", backupSet.getType());
                // code is 0 on success, or -19 when the clone had no backup sets. An error
                // response from a catch replaces the whole object and carries none of these
                // fields.
                json.put("code", code);
            }
            catch (CxpException e)
            {
                // CxpException maps to -10. IOException, including a failure writing the profile
                // or decoding its bytes, maps to -18. Anything else, such as a missing Settings or
                // Key element, maps to -1 with a printed stack trace.
                json = ActionFactory.errorResponse(-10,
                                                   e.getMessage());
            }
            catch (IOException e)
            {
                json = ActionFactory.errorResponse(-18, e.getMessage());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                json = ActionFactory.errorResponse(-1, t.getMessage());
            }
        }

        return json;
    }

}
