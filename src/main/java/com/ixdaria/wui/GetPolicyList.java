/*
 * Returns the policy list from the current application context as JSON through
 * ActionFactory.keyToJson, with code 0. When no list is available, it returns code 1 with empty
 * data. includeDefault starts as false and must be set through setIncludeDefault before execute
 * for getPolicyList to receive true.
 */
package com.ixdaria.wui;

import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.obx.cxp.cpf.PolicyList;

import org.json.JSONObject;

/**
 * Retrieve the list of policy.
 */
public class GetPolicyList extends ActionBase {

        private boolean includeDefault;
        
        public void setIncludeDefault(boolean b) {
            includeDefault = b;
        }
        
        @Override
        protected JSONObject execute() {
                int errorCode = 0;
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();

                PolicyList policyList = AppContextHolder.get().getPolicyList(includeDefault);

                if (policyList != null) {
                        data = ActionFactory.keyToJson(policyList);
                } else {
                        errorCode = 1;
                }

                if (DebugFlags.debug) System.out.println("Policy list: " + policyList);
                
                json.put("data", data);
                json.put("code", errorCode);
                
                return json;
        }
}
