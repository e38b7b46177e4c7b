/*
 * Loads a password-protected certificate file into a CertificateStore and returns its certificate
 * information. The path is checked first, then the password, and an empty one returns error -11
 * naming the missing field. Any exception while opening or loading the file becomes error -1
 * carrying its message. data is renamed to msg in every outcome.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.mail.CertificateStore;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Reads a certificate file protected by a password.
 */
public class ReadCertificate extends ActionBase {
        
        private String certificatePath = "";
        private String password = "";
        
        public ReadCertificate() {
        }
        
        public void setCertificate(String path, String pwd) {
                // Null arguments are stored as empty strings, so execute reports them through its
                // empty-value checks.
                certificatePath = (path != null) ? path : "";
                password = (pwd != null) ? pwd : "";
        }
        
        @Override
        protected JSONObject execute() {
                int errorCode = 0;
                JSONObject jsonObj = new JSONObject();
                FileInputStream in = null;
                
                try {
                         // Validate input
                        if ("".equals(certificatePath)) {
                            jsonObj = ActionFactory.errorResponse(-11, "Certificate Path");
                        } else if ("".equals(password)) {
                            jsonObj = ActionFactory.errorResponse(-11, "Password");
                        } else {
                                CertificateStore kStore = new CertificateStore(password);
                                File file = new File(certificatePath);
                                try {

                                        in = new FileInputStream(file);
                                        kStore.load(in);
                                        jsonObj.put("data", kStore.getCertificateInfo());

                                } finally {
                                        if(in != null) {
                                                in.close();
                                        }
                                        jsonObj.put("code", errorCode);
                                }
                        }
                } catch(Throwable ex) {
                        ex.printStackTrace();
                        System.err.println(ex.getMessage());
                        jsonObj = ActionFactory.errorResponse(-1, ex.getMessage());
                } finally {
                    // Returning in finally means the method never throws, and the caller always
                    // gets an object with msg in place of data.
                    ActionFactory.renameDataToMsg(jsonObj);
                    return jsonObj;
                }
        }
}
