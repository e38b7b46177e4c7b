/*
 * Returns the look-and-feel settings as JSON. The manager is given the current application context
 * before the XML is fetched, and ActionFactory.keyToJson converts the result. A missing
 * look-and-feel gives code 1 with an empty data object; otherwise code is 0.
 */
package com.ixdaria.wui;

import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.LookAndFeelManager;
import com.ixdaria.obx.ui.lookandfeel.LookAndFeelXml;

import org.json.JSONObject;

/**
 * Retrieve the look-and-feel settings if any
 */
public class GetLookAndFeel extends ActionBase{
        
        @Override
        protected JSONObject execute() {
                int errorCode = 0;
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                // The context has to be set before getLookAndFeelXml is called.
                LookAndFeelManager.setContext(AppContextHolder.get());
                LookAndFeelXml lookAndFeel = LookAndFeelManager.getLookAndFeelXml();
                if(lookAndFeel != null){
                        data = ActionFactory.keyToJson(lookAndFeel);
                } else {
                        errorCode = 1;
                }

                if(DebugFlags.debug) {
                    System.out.println("LookAndFeel Xml: " + lookAndFeel);
                }
                
                json.put("data", data);
                json.put("code", errorCode);

                return json;
        }
}
