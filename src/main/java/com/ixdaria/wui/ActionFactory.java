/*
 * Builds the JSON responses and data shapes that the web UI actions share. A table of negative
 * error codes feeds errorResponse, and the encryption settings of a backup set are either replaced
 * or created. It also switches the UI language and converts configuration trees between their
 * stored form and the form the browser uses. toGuiFormat and toStoredFormat are inverse walks over
 * nested Key and Value entries, normalizeXml turns XML child elements into attributes, and
 * keyToJson turns an IKey tree into nested JSON objects. Every member is static, and errorMessages
 * and platform are set when the class is initialised.
 */
package com.ixdaria.wui;

import com.ixdaria.afc.cxp.IKey;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.KeyValue;
import com.ixdaria.afc.cxp.KeyValueException;
import com.ixdaria.afc.io.Crypto;
import com.ixdaria.afc.util.Platform;
import com.ixdaria.afc.util.PlatformFactory;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.AppSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.core.profile.EncryptionNotDefinedException;
import com.ixdaria.alrero.core.profile.InvalidEncryptionKeyException;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProfileHandler;
import com.ixdaria.obcs.LanguageSettings;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static class having various factory methods for JSON response.
 */
public class ActionFactory {

        /**
         * Maps negative error codes to localized text. The texts are fetched once, when the class
         * is initialised, so a later setLanguage call does not change them. Codes that are not
         * listed make errorResponse fall back to a fixed English text.
         */
        static final Map<Integer, String> errorMessages = new HashMap<Integer, String>() {{
                put(-1, UiMessages.INSTANCE.getMessage("GENERAL_ERROR"));
                put(-2, UiMessages.INSTANCE.getMessage("WUI_SERVICE_NOT_RUNNING"));
                put(-3, UiMessages.INSTANCE.getMessage("FAILED_TO_EXE_CMD"));
                put(-4, UiMessages.INSTANCE.getMessage("FAILED_TO_LOAD_PROFILE"));
                put(-5, UiMessages.INSTANCE.getMessage("FAILED_TO_SAVE_PROFILE"));
                put(-6, UiMessages.INSTANCE.getMessage("UNABLE_TO_LOAD_PAGE"));
                put(-7, UiMessages.INSTANCE.getMessage("FAILED_TO_LOAD_ENV"));
                put(-8, UiMessages.INSTANCE.getMessage("FAILED_TO_LOGIN"));
                put(-9, UiMessages.INSTANCE.getMessage("FAILED_TO_REGISTER"));
                put(-10, UiMessages.INSTANCE.getMessage("INVALID_PROFILE"));
                put(-11, UiMessages.INSTANCE.getMessage("INVALID_ARGUMENT"));
                put(-12, UiMessages.INSTANCE.getMessage("CMD_NOT_AVAILABLE"));
                put(-13, UiMessages.INSTANCE.getMessage("ACTION_NOT_DEFINED"));
                put(-14, UiMessages.INSTANCE.getMessage("UNABLE_TO_READ_LOG"));
                put(-15, UiMessages.INSTANCE.getMessage("INVALID_JOB_TYPE"));
                put(-16, UiMessages.INSTANCE.getMessage("INVALID_INPUT"));
                put(-17, UiMessages.INSTANCE.getMessage("JOB_NOT_RUNNING"));
                put(-18, UiMessages.INSTANCE.getMessage("IO_EXCEPTION"));
                put(-19, UiMessages.INSTANCE.getMessage("BACKUP_SET_NOT_FOUND"));
                put(-20, UiMessages.INSTANCE.getMessage("FAILED_TO_CALL_CMD"));
                put(-21, UiMessages.INSTANCE.getMessage("INVALID_LICENSE"));
                put(-22, UiMessages.INSTANCE.getMessage("JOB_RUNNING"));
                put(-23, UiMessages.INSTANCE.getMessage("INVALID_DEST_TYPE"));
                put(-999, UiMessages.INSTANCE.getMessage("LOGGED_OUT"));
        }};
        
        static BackupSetJob backupSetJob = null;
        static ProfileJob profileJob = null;
        static IntegrityCheckJob integrityCheckJob = null;
        static RestoreJob restoreJob = null;
        static ReportJob reportJob = null;
        static CleanupJob cleanupJob = null;
        static SessionJob sessionJob = null;
        /**
         * Platform instance taken from PlatformFactory when the class is initialised. It is public
         * and not final, so any caller can read or reassign it.
         */
        public static Platform platform = PlatformFactory.getPlatform();
        
        protected static JSONObject errorResponse(int code) {
                return errorResponse(code, null, null);
        }
        
        protected static JSONObject errorResponse(int code, String msg) {
                return errorResponse(code, msg, null);
        }
        
        /**
         * Builds {code, error, data} plus an optional debug entry. error is the table text for
         * code, or the fixed fallback when the code is unknown. data is msg, or that same table
         * text when msg is null or empty. For example, errorResponse(-11, "Password") puts the
         * INVALID_ARGUMENT text in error and Password in data. Both error and data pass through
         * StringUtil.escape, while debug is added unescaped and only when it is not null.
         */
        protected static JSONObject errorResponse(int code, String msg, String debug) {
                String error = "Error Message not found";
                
                if (errorMessages.containsKey(code)) {
                        error = errorMessages.get(code);
                }
                
                if (msg == null || "".equals(msg)) {
                        msg = error;
                }
                
                JSONObject response = new JSONObject();
                response.put("code", code);
                response.put("error", StringUtil.escape(error));
                response.put("data", StringUtil.escape(msg));
                if (debug != null) {
                	response.put("debug", debug);
                }
                
                return response;
        }

        /**
         * Normalises keyType before building the settings: DEFAULT, CUSTOM and PASSWORD are
         * matched ignoring case and then upper-cased, so custom becomes CUSTOM, and any other
         * value passes on unchanged. keyType must not be null, because toLowerCase is called on
         * it. getInstance takes key before mode, the reverse of this method's parameter order, and
         * always receives the HASH key type as its last argument.
         */
        protected static EncryptionSettings createEncryptionSettings(String keyType, String algo, String mode, String key, int keyLength) {
                if ("DEFAULT".toLowerCase().equals(keyType.toLowerCase()) ||
                       "CUSTOM".toLowerCase().equals(keyType.toLowerCase()) ||
                       "PASSWORD".toLowerCase().equals(keyType.toLowerCase()))
                    keyType = keyType.toUpperCase();

                return EncryptionSettings.getInstance(keyType, algo, key, mode, keyLength, EncryptionSettings.KeyType.HASH.getType());
        }
        
        /**
         * Decides between replacing the key of an existing encryption and creating a new one. A
         * null key, or an EncryptionNotDefinedException from validation, leads to creation. A key
         * that validates is replaced by the new key, while an invalid key or any other error
         * leaves the set untouched and returns false. Exceptions raised outside the try, for
         * example by Crypto, encodeEncryptionKey or migrateSettings, reach the caller. The method
         * returns false at once when either argument is null.
         */
        protected static boolean updateEncryptionSettings(BackupSet bset, EncryptionSettings encrypSettings) throws Exception {
                boolean updated = false;
                if(bset == null || encrypSettings == null) {
                        return updated;
                }
                if (DebugFlags.debug)System.out.println("Updating encryption settings for: " + bset.getID());
                boolean createNew = false;
                if (bset.getEncryptionKey() == null) {
                        // always create new encryption setting if encryption key is null
                        createNew = true;
                } else {
                        try {
                                // Validation runs before the key is replaced, so the new key is
                                // written only when the current one is defined and valid.
                                bset.validateEncryptionKey();
                                // check existing encryption key first
                                // then assign new key if it is valid
                                bset.setEncryptionKey(encrypSettings.getKey());
                                // The encoded key is derived from the new key type and key, so it
                                // matches the plain key that was just set.
                                bset.setEncodedEncryptionKey(BackupSet.encodeEncryptionKey(encrypSettings.getKeyType(), encrypSettings.getKey()));
                                if (DebugFlags.debug) {
                                        System.out.println("Updated current encryption key: *****");
                                        System.out.println("Updated current encoded key: *****");
                                }
                                updated = true;
                        } catch(EncryptionNotDefinedException ek) {
                                // create new encryption if current one is not defined at all
                                if (DebugFlags.debug)System.out.println("Encryption not defined, will update the encryption");
                                createNew = true;
                        } catch(InvalidEncryptionKeyException ex) {
                                // not update existing encryption if current key is invalid
                                System.out.println("Invalid Encryption Key, will not update the current encryption");
                        } catch(Throwable t) {
                                // not update existing encryption on any other error
                                System.out.println(t.getMessage() + ", will not update the current encryption");
                        }
                }
                
                // create encryption if needed
                if (createNew) {
                        if (DebugFlags.debug) System.out.println("Encryption not defined, creating for: " + bset.getID());
                        // Creation branches on getType, while the stored key type comes from
                        // getKeyType. Only CUSTOM and DEFAULT, compared case-sensitively, build a
                        // real cipher here.
                        String keyType = encrypSettings.getType();
                        if ("CUSTOM".equals(keyType) || 
                            "DEFAULT".equals(keyType)){
                                String newKey = encrypSettings.getKey();
                                String newKeyType = encrypSettings.getKeyType();
                                // Crypto is built with PKCS7Padding and the requested algorithm,
                                // mode and key length. The settings stored on the set then read
                                // their values back from this Crypto rather than from
                                // encrypSettings.
                                Crypto crypto = new Crypto(newKey, encrypSettings.getAlgorithm(), encrypSettings.getMode(), "PKCS7Padding", encrypSettings.getKeyLength());

                                bset.setEncryptionSettings(new EncryptionSettings(crypto.getAlgorithm(), crypto.getMode(), crypto.getKey(), crypto.getKeyLength(), newKeyType));
                                bset.setEncodedEncryptionKey(BackupSet.encodeEncryptionKey(newKeyType, newKey));
                                if (DebugFlags.debug) {
                                        System.out.println("Creating " + keyType +  " crypto for backup set: " +  bset.getID());
                                        System.out.println("Encoded key: *****");
                                }
                                updated = true;
                        }
                        
                        // Reached when creation was needed but the type was neither CUSTOM nor
                        // DEFAULT, for example PASSWORD. The set then gets a no-encryption crypto
                        // with its default key type, so every creation path ends with updated set
                        // to true.
                        if (!updated) {
                                // fall back to a NOECRYPT crypto
                                Crypto crypto = Crypto.createNoEncryption();
                                EncryptionSettings newSettings = new EncryptionSettings(crypto.getAlgorithm(), crypto.getMode(), crypto.getKey(), crypto.getKeyLength(), bset.getDefaultEncryptionKeyType());
                                bset.setEncryptionSettings(newSettings);
                                bset.setEncodedEncryptionKey(BackupSet.encodeEncryptionKey(bset.getDefaultEncryptionKeyType(), crypto.getKey()));
                                updated = true;
                                if (DebugFlags.debug) System.out.println("Creating NOECRYPT crypto for backup set: " + bset.getID());
                                
                        }
                }
                
                // Migration runs only after a successful change, and only once, because
                // isSettingsMigrated guards it.
                if (updated) {
                        if (!bset.isSettingsMigrated()) {
                                bset.migrateSettings();
                        }
                }
                
                return updated;
        }
        
        protected static void setLanguage(String language) {
            setLanguage(language, true);
        }
        
        /**
         * The order of steps matters. The language is set first, then AppSettings is
         * re-initialised so it picks up that language. The profile receives the locale returned by
         * LanguageSettings, which need not equal the string passed in. With updateProfile false,
         * or when no profile is loaded, only the application-wide setting changes.
         */
        protected static void setLanguage(String language, boolean updateProfile) {
            // Set language
            String locale = LanguageSettings.setLanguage(language);

            // Re-initialize application settings
            AppSettings.initialize();

            // Set the profile language
            if (updateProfile) {
                UserProfile profile = ProfileHandler.getCurrentProfile();
                if (profile != null) {
                    profile.setLanguage(locale);
                }
            }
        }
        
        /** 
         * Renames Value/Key to Values/Keys and converts "Y" flags to booleans.
         **/
        static JSONObject toGuiFormat(JSONObject json) {
        	// Mutates json in place and returns the same object. name is required, since getString
        	// throws when it is missing, and loses either package prefix, so
        	// com.ixdaria.obx.cxp.cloud.Foo becomes Foo.
        	json.put("name", (json.getString("name")).replace("com.ixdaria.obx.cxp.cloud.", "").replace("com.ixdaria.obx.cxp.obs.", ""));
        	// Only the exact string Y becomes true; a missing flag or any other value becomes
        	// false. content is always reset to an empty string.
        	json.put("allowMultiple", "Y".equals(json.optString("allowMultiple")));
        	json.put("readOnly", "Y".equals(json.optString("readOnly")));
        	json.put("content", "");
        	
        	// Rename Values
        	if (json.has("Value")) {
        		JSONArray values = json.optJSONArray("Value");
        		
        		// optJSONArray returns null when Value holds a single object, so that object is
        		// wrapped in a one-element array. As a result, Values in the output is always an
        		// array.
        		if (values == null) {
        			values = new JSONArray().put(json.getJSONObject("Value"));
        		}
        		
        		for (Iterator it = values.iterator(); it.hasNext();) {
        			JSONObject valuej = (JSONObject) it.next();
        			String type = valuej.getString("type");
        			String data = null;
        			
        			// A multi-string value keeps its parts under data0 to data99. Each key found
        			// is removed and overwrites both data and the type, so only the highest index
        			// present survives. For example, with data0 and data2 present, the value ends
        			// with type multi-string2 and the data2 text. For a missing index, remove
        			// returns null and toString throws, which the catch skips.
        			if ("multi-string".equalsIgnoreCase(type)) {
        				// Data is stored under data0 .. data99
        				
        				for (int index = 0; index < 100; index++) {
        					try {
        						data = valuej.remove("data" + index).toString();
        						
        						valuej.put("type", "multi-string" + index);
        					}
        					catch (Exception ex) {
        						// No data at this index
        					}
        				}
        				
        				// If none of the 100 slots held a data key, nothing could be extracted,
        				// and the whole conversion is aborted.
        				if (data == null) {
        					throw new RuntimeException("Failed to extract data from multi-string value: " + valuej);
        				}
        			}
        			else {
        				// A plain value must have a data entry; when it is absent, remove returns
        				// null and toString throws.
        				data = valuej.remove("data").toString();
        			}
        			
        			valuej.put("data", data);
        		}
        		
                json.put("Values", values);
                json.remove("Value");
            }
        	
            // Rename Key
            if (json.has("Key")) {
                JSONArray keys = json.optJSONArray("Key");
                
                // A single Key object is wrapped the same way as Value above, so Keys is always an
                // array.
                if (keys == null) {
                    keys = new JSONArray().put(json.getJSONObject("Key"));
                }
                
                // Each sub-key is converted recursively in place, so the array ends up holding the
                // converted objects.
                for (Iterator it = keys.iterator(); it.hasNext();) {
                    JSONObject valuej = (JSONObject)it.next();
                    // Recursive to next level key
                    toGuiFormat(valuej);
                }
                
                json.put("Keys", keys);
                json.remove("Key");
            }
            return json;
        }
        
        /** 
         * Reverse of toGuiFormat.
         **/
        static JSONObject toStoredFormat(JSONObject json) {
        	
        	
        	// Cast "allowMultiple" Boolean --> "Y"
        	if (json.has("allowMultiple")) {
        		// optBoolean gives false for a missing or non-boolean value. A false flag is
        		// removed rather than written as N, which matches toGuiFormat reading anything
        		// other than Y as false.
        		boolean allowMultiple = json.optBoolean("allowMultiple");
        		json.remove("allowMultiple");
        		
        		if (allowMultiple) {
        			json.put("allowMultiple", "Y");
        		}
        	}
        	
        	// Cast "readOnly" Boolean --> "Y"
        	if (json.has("readOnly")) {
        		boolean readOnly = json.optBoolean("readOnly");
        		json.remove("readOnly");
        		
        		if (readOnly) {
        			json.put("readOnly", "Y");
        		}
        	}
        	
        	// Prepend package name
        	if (json.has("name")) {
        		String name = json.getString("name");
        		
        		if (name == null) {
        			
        			json.put("name", name);
        		}
        		else {
        			// The cloud package prefix is always prepended, whichever of the two prefixes
        			// toGuiFormat removed.
        			json.put("name", "com.ixdaria.obx.cxp.cloud." + name);
        		}
        	}
        	
        	// Rename Values to Value
        	if (json.has("Values")) {
        		JSONArray values = json.optJSONArray("Values");
        		
        		if (values == null) {
        			values = new JSONArray().put(json.getJSONObject("Values"));
        		}
        		
        		for (int index = 0; index < values.length(); index++) {
        			JSONObject valuej = values.getJSONObject(index);
        			String type = valuej.getString("type");
        			
        			// Reverses the multi-string handling of toGuiFormat. A type such as
        			// multi-string2 is reset to multi-string, and its data moves to a key made of
        			// data plus whatever StringUtil.removeSubstring leaves of the original type.
        			if (type.startsWith("multi-string")) {
        				String data = valuej.getString("data");
        				
        				valuej.remove("data");
        				
        				valuej.put("type", "multi-string");
        				valuej.put("data" + StringUtil.removeSubstring(type, "multi-string"), data);
        			}
        		}
        		
        		json.put("Value", values);
                json.remove("Values");
            }
        	
            // Rename Keys to Key
        	if (json.has("Keys")) {
        		JSONArray keys = json.optJSONArray("Keys");
        		
        		if (keys == null) {
        			keys = new JSONArray().put(json.getJSONObject("Keys"));
        		}
        		
        		// Sub-keys are converted in place before Keys is renamed to Key, mirroring the
        		// recursion in toGuiFormat.
        		for (Iterator it = keys.iterator(); it.hasNext();) {
        			JSONObject valuej = (JSONObject) it.next();
        			
        			// Recursive to next level key
        			toStoredFormat(valuej);
        		}
        		
        		json.put("Key", keys);
        		json.remove("Keys");
        	}
        	
        	return json;
        }

        /**
         * Turns the child nodes of every Value and Key element into attributes.
         * 
         * @param xml xml String to be normalised
         * @return normalised xml, or the given xml if it cannot be processed
         */
        static String normalizeXml(String xml) {
            // Any parse, configuration or transform failure returns the input unchanged, so
            // callers always get a string back. External general and parameter entities are turned
            // off, and entity references are not expanded.
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setValidating(true);
                dbf.setExpandEntityReferences(false);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));
                // The element list is fetched again on every pass, and the loop stops at the first
                // null item. Value elements are processed first; Key elements come next but keep
                // their nested Value and Key children. For example,
                // <Value><type>long</type><data>5</data></Value> becomes <Value type="long"
                // data="5"/>, apart from whitespace text nodes, which stay.
                for (int i = 0; doc.getElementsByTagName("Value").item(i) != null; i++) {
                    moveChildrenToAttributes(((Element) doc.getElementsByTagName("Value").item(i)));
                }
                for (int i = 0; doc.getElementsByTagName("Key").item(i) != null; i++) {
                    moveChildrenToAttributes(((Element) doc.getElementsByTagName("Key").item(i)));
                }
                // A default Transformer writes the modified document back out as a string.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                return writer.getBuffer().toString();
            } catch (Exception ex) {
                return xml;
            }
        }
        /**
         * Replaces each child node by an attribute holding its text; nested Value and Key
         * elements of a Key are kept.
         * 
         *  @param element element whose children are moved
         */
        private static Element moveChildrenToAttributes(Element element) {
            // The child list is live. Removing a child shifts the next one into slot i, so i
            // advances only when a child is kept. A later child with the same name overwrites the
            // earlier attribute. Nodes that are not elements, such as whitespace text between
            // elements, are kept as they are.
            NodeList children = element.getChildNodes();

            int i = 0;
            while (children.getLength() > i) {
                Node node = children.item(i);
                // Elements named Value or Key directly under a Key stay as children. Any other
                // element, including one under a Value, becomes an attribute set to its full text
                // content, which includes the text of its nested descendants.
                if (node.getNodeType() != Node.ELEMENT_NODE || (element.getNodeName().equals("Key") && (node.getNodeName().equals("Value") || node.getNodeName().equals("Key")))) {
                    i++;
                    continue;
                }
                element.setAttribute(node.getNodeName(), node.getTextContent());
                element.removeChild(node);
            }

            // Returns the same element it was given, now modified in place.
            return element;
        }

        /**
         * Builds one JSON object per key. Typed values become properties named after each value,
         * then each sub-key is converted recursively and stored under the last dot-separated part
         * of its name. Values are read only when key is a Key instance.
         */
        static JSONObject keyToJson(IKey key) {
            List<IKey> subKeys = key.getSubKeys();
            List<KeyValue> values = key.getValues();
            JSONObject obj = new JSONObject();

            // Add values to JSON if any
            if (key instanceof Key && values != null) {
                Key c = (Key) key;
                for (KeyValue v :  values) {
                    try {
                        // Each type is read through its matching typed getter. A value whose type
                        // is not long, string, boolean, double or integer is left out, and one
                        // whose getter throws KeyValueException is logged and skipped.
                        if ("long".equals(v.getType())) {
                            obj.put(v.getName(), c.getLongValue(v.getName()));
                        } else if ("string".equals(v.getType())) {
                            obj.put(v.getName(), c.getStringValue(v.getName()));
                        } else if ("boolean".equals(v.getType())) {
                            obj.put(v.getName(), c.getBooleanValue(v.getName()));
                        } else if ("double".equals(v.getType())) {
                            obj.put(v.getName(), c.getDoubleValue(v.getName()));
                        } else if ("integer".equals(v.getType())) {
                            obj.put(v.getName(), c.getIntegerValue(v.getName()));
                        }
                    } catch (KeyValueException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Add subkeys to JSON if any
            if (subKeys != null) {
                for (IKey k : subKeys) {
                    String name = k.getKeyName();
                    // Keeps the trimmed text after the last dot, so a.b.Schedule gives Schedule. A
                    // name with no dot is kept whole, because lastIndexOf returns -1.
                    name = name.substring(name.lastIndexOf(".") + 1).trim();

                    // Keys that allow multiple instances collect in one array, appended in list
                    // order. A single-instance key with a repeated name overwrites the earlier
                    // entry.
                    if (k.isAllowMultiple()) {
                        // Convert name to array
                        JSONArray array = obj.optJSONArray(name);

                        if (array == null) {
                            array = new JSONArray();
                        }

                        array.put(keyToJson(k));
                        obj.put(name, array);
                    } else {
                        obj.put(name, keyToJson(k));
                    }
                }
            }
            return obj;
        }
        
        /**
         * Moves the "data" entry, if any, to "msg".
         */
        static void renameDataToMsg(JSONObject jsonObj){
        	// Moves the value unchanged and leaves an object without data as it is. Actions call
        	// this in finally, so both success and error responses expose msg instead of data.
        	if(!jsonObj.has("data"))
        		return;
        	jsonObj.put("msg", jsonObj.get("data"));
        	jsonObj.remove("data");
        }
}
