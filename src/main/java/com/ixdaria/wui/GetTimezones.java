/*
 * Lists time zones from TimeZoneList as a JSON object keyed by numeric id, with each entry holding
 * the id, label, Java time zone id and abbreviation. With no id set, or with the id all, every
 * readable zone is listed; otherwise the loop stops at the first zone whose id matches. An entry
 * that throws is skipped, and a failure outside the loop produces error -1. In both cases data is
 * renamed to msg before returning.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.util.TimeZoneInfo;
import com.ixdaria.afc.util.TimeZoneList;

import org.json.JSONObject;

/**
 * Lists all time zones, or only the one with the given id.
 */
public class GetTimezones extends ActionBase{

        private String timezoneId = "";
        private boolean found = false;
        private boolean listAll = true;
        
        public GetTimezones() {
        }
        
        public void setTimezoneId(String timezoneId) {
                this.timezoneId = timezoneId;
                // Passing null throws, because equals is called on the new value. Any value other
                // than all switches to single-zone mode, so 12 lists only zone 12.
                this.listAll = this.timezoneId.equals("all");
        }
        
        @Override
        protected JSONObject execute() {
                int errorCode = 0;
                JSONObject jsonObj = new JSONObject();
                JSONObject timezones = new JSONObject();
                
                try {
                        for (TimeZoneInfo tz : TimeZoneList.getTimeZones()) {
                                try {
                                        int id = tz.getId();
                                        // found is recomputed for every zone, so it is true only
                                        // for the current match. An id that matches no zone gives
                                        // an empty object with code 0.
                                        found = timezoneId.equals(Integer.toString(id));
                                        if (listAll || found) {
                                                String label = tz.getLabel();
                                                String timezoneIdentifer = tz.getJavaTimeZoneId();
                                                String tzAbbrev = tz.getAbbreviation();

                                                JSONObject timezone = new JSONObject();
                                                timezone.put("id", id);
                                                timezone.put("label", label);
                                                timezone.put("java-timezone-id", timezoneIdentifer);
                                                timezone.put("abbrev", tzAbbrev);

                                                timezones.put(Integer.toString(id), timezone);

                                                if (found) {
                                                        break;
                                                }
                                        }
                                } catch(Throwable throwable) {
                                        // Skip entries that cannot be read
                                }
                        }
                        jsonObj.put("data", timezones);
                        jsonObj.put("code", errorCode);
                } catch(Throwable ex) {
                        ex.printStackTrace();
                        System.err.println(ex.getMessage());
                        jsonObj = ActionFactory.errorResponse(-1, ex.getMessage());
                } finally {
                    // Because the return sits in finally, the method always returns jsonObj with
                    // data moved to msg.
                    ActionFactory.renameDataToMsg(jsonObj);
                    return jsonObj;
                }
        }
}
