/*
 * Serves the login page and its form posts. The value of "login.buttons.submit" selects login,
 * register or forgot. Each of these builds a JSON command, sends it through ApiClient and returns
 * the reply as JSON. Failures go through ErrorResponses as codes -8, -9, -16 or -3. With no submit
 * value, the HTML page is assembled from the header, login and footer templates plus a script
 * block of JavaScript variables. Those variables are filled from the saved profile when the
 * settings file exists, and a saved login without MFA hands off straight to PageResource. The
 * language field is set during handleRequest and read by later error and template rendering on the
 * same instance.
 */
package com.ixdaria.nas.middleware;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obx.cxp.CxpParser;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.ServerSettings;
import com.ixdaria.obx.cxp.cloud.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class LoginPage {
	/**
	 * Starts as "en" and is overwritten by handleRequest. The value can become null when a request
	 * has no "l" parameter, and it is read by buildErrorResponse and by the final
	 * TemplateRenderer.
	 */
	private String language = "en";
	private String debugMode;
	private final String settingsPath;
	private final String timestamp;

	private final SysConfig config = new SysConfig();

		public LoginPage() {
			// to read settings.sys
			settingsPath = config.getValue("USER_BASE") + "/config/settings.sys";
			debugMode = config.getValue("APP_DEBUG_MODE");

			// current time in seconds
			String ms = String.valueOf(System.currentTimeMillis());
			// Dropping the last three digits of the millisecond count gives whole seconds; for
			// example "12345" becomes "12".
			timestamp = ms.substring(0, ms.length() - 3);
		}

		/**
		 * Send register api
		 * @param sProto
		 * @param sHost
		 * @param sPort
		 * @param sUsername
		 * @param sPassword
		 * @param sEmail
		 * @param sLang
		 * @param oProxy
		 * @return
		 */
		private JSONObject sendRegister(String sProto, String sHost, String sPort, String sUsername, String sPassword, String sEmail, String sLang, JSONObject oProxy) {
			JSONObject req = new JSONObject();
			req.put("cmd", "register");
			// When the protocol, host or port is empty, the request is sent with only "cmd".
			// oProxy always holds every field because buildProxySettings fills them all, so the
			// getString calls here cannot miss a key.
			if (!sProto.equals("") && !sHost.equals("") && !sPort.equals("")) {
				req.put("user", sUsername);
				req.put("pass", sPassword);
				req.put("email", sEmail);
				req.put("lang", sLang);
				req.put("host", sHost);
				req.put("proto", sProto);
				req.put("port", sPort);

				String sProxyEnabled = oProxy.getString("enabled");
				// Register, like forgot password, sends the "proxy" flag only when it is "Y".
				if (sProxyEnabled.equals("Y")) { // proxy enabled
					req.put("proxy", sProxyEnabled);
					req.put("proxy_host", oProxy.getString("host"));
					req.put("proxy_port", oProxy.getString("port"));
					req.put("proxy_user", oProxy.getString("username"));
					req.put("proxy_pass", oProxy.getString("password"));
				}
			}
			ApiClient apiClient = new ApiClient();
			return new JSONObject(apiClient.send(req.toString()));
		}

		@SneakyThrows
		private User getProfile() {
			JSONObject req = new JSONObject();

			req.put("cmd", "getprofile");

			ApiClient apiClient = new ApiClient();
			String sRes = apiClient.send(req.toString());
			JSONObject jRes = new JSONObject(sRes);

			// A non-zero code yields null. Otherwise the "data" string is a CXP document, which is
			// parsed as UTF-8 into a User.
			if (jRes.getInt("code") != 0) {
				return null;
			}
			String sData = jRes.getString("data");

			User user = (User) CxpParser.parse(
				 new ByteArrayInputStream(sData.getBytes(StandardCharsets.UTF_8)));

			return user;
		}

		/**
		 * Every field is blank, so the guard in sendLogin skips all credential fields and the
		 * request is just {"cmd":"login"}. The empty proxy object is never read.
		 */
		private JSONObject checkSavedLogin() {
			String sProto = "";
			String sHost = "";
			String sPort = "";
			String sUsername = "";
			String sPassword = "";
			String sSavePassword = "";
			String sLang = "";
			JSONObject oProxy = new JSONObject();
			
			return sendLogin(sProto, sHost, sPort, sUsername, sPassword, sSavePassword, sLang, oProxy);
		}

		private JSONObject sendLogin(String sProto, String sHost, String sPort, String sUsername, String sPassword, String sSave, String sLang, JSONObject oProxy) {
			JSONObject req = new JSONObject();

			req.put("cmd", "login");

			if (!sProto.equals("") && !sHost.equals("") && !sPort.equals("")) {
				req.put("user", sUsername);
				req.put("pass", sPassword);
				req.put("save", sSave);
				req.put("lang", sLang);
				req.put("host", sHost);
				req.put("proto", sProto);
				req.put("port", sPort);

				String sProxyEnabled = oProxy.getString("enabled");
				// Unlike register and forgot password, login always sends the proxy flag, "Y" or
				// "N".
				req.put("proxy", sProxyEnabled);

				if (sProxyEnabled.equals("Y")) {
					// proxy enabled
					req.put("proxy_host", oProxy.getString("host"));
					req.put("proxy_port", oProxy.getString("port"));
					req.put("proxy_user", oProxy.getString("username"));
					req.put("proxy_pass", oProxy.getString("password"));
				}
			}

			ApiClient apiClient = new ApiClient();

			return new JSONObject(apiClient.send(req.toString()));
		}

		/**
		 * Get custom info, such as gui
		 * @return
		 */
		private JSONObject fetchCustomInfo() {
			JSONObject req = new JSONObject();

			req.put("cmd", "getCustomInfo");

			ApiClient apiClient = new ApiClient();
			JSONObject data = new JSONObject(apiClient.send(req.toString()));

			// Returns null for a non-zero code or a missing "data" object; otherwise returns the
			// nested "conf" object.
			if ( data.getInt("code") != 0) {
				return null;
			}
			JSONObject resData = data.optJSONObject("data");
			return (resData != null) ? resData.getJSONObject("conf") : null;
		}

		private JSONObject sendForgotPassword(String sProto, String sHost, String sPort, String sUsername, JSONObject oProxy) {
			// Returns null when any required field is empty. The forgotPassword checks normally
			// reject those inputs before this point.
			if ("".equals(sProto) || "".equals(sHost) || "".equals(sPort) || "".equals(sUsername)) { // need more details to send the request
				return null;
			}

			// create JSON object to send
			JSONObject req = new  JSONObject();
			req.put("cmd", "forgotpassword"); // send forgot password command
			req.put("host", sHost);
			req.put("proto", sProto);
			req.put("port", sPort);
			req.put("user", sUsername);

			String sProxyEnabled = oProxy.getString("enabled");
			if (sProxyEnabled.equals("Y")) { // proxy enabled
				req.put("proxy", sProxyEnabled);
				req.put("proxy_host", oProxy.getString("host"));
				req.put("proxy_port", oProxy.getString("port"));
				req.put("proxy_user", oProxy.getString("username"));
				req.put("proxy_pass", oProxy.getString("password"));
			}

			ApiClient apiClient = new ApiClient();
			JSONObject resData = new JSONObject(apiClient.send(req.toString())); // send request

			// return response result
			return resData;
		}

		/**
		 * Returns the raw reply, or null for a null or empty language. handleRequest ignores the
		 * result.
		 */
		private String changeLanguage(String lang) {
			ApiClient apiClient = new ApiClient();

			if (lang != null && !lang.equals("")) {
				JSONObject jReq = new JSONObject();
				jReq.put("cmd", "changelang");
				jReq.put("lang", lang);
				return apiClient.send(jReq.toString());
			} else {
				return null;
			}
		}

		private Response errorResponse(int nErrCode) {
			return buildErrorResponse(nErrCode, true, null);
		}

		/**
		 * A fresh ErrorResponses is built for each call, so it uses whatever the language field
		 * holds at that moment.
		 */
		private Response buildErrorResponse(int nErrCode, boolean isJsonResp, String sMsg) {
			ErrorResponses ep = new ErrorResponses(language);
			return isJsonResp ? ep.jsonError(nErrCode, sMsg) : ep.buildHtmlError(nErrCode, sMsg);
		}

		private Response jsonResponse(JSONObject response) {
			return Response.ok(response.toString()).status(HttpServletResponse.SC_OK).type(MediaType.APPLICATION_JSON_TYPE).build();
		}

		/**
		 * Always produces all five keys. When the checkbox value is not "true" (case-insensitive),
		 * enabled is "N" and the other four are "", and missing parameters also become "".
		 */
		private JSONObject buildProxySettings(MultivaluedMap<String, String> req) {
			JSONObject proxy = new JSONObject();
			boolean bProxyEnabled = "true".equalsIgnoreCase(req.getFirst("login.input.proxy.enabled"));
			proxy.put("enabled", bProxyEnabled ? "Y" : "N");
			String sProxyParam = bProxyEnabled ? req.getFirst("login.input.proxy.host") : "";
			proxy.putOpt("host", (sProxyParam == null) ? "" : sProxyParam);
			sProxyParam = bProxyEnabled ? req.getFirst("login.input.proxy.port") : "";
			proxy.putOpt("port", (sProxyParam == null) ? "" : sProxyParam);
			sProxyParam = bProxyEnabled ? req.getFirst("login.input.proxy.username") : "";
			proxy.putOpt("username", (sProxyParam == null) ? "" : sProxyParam);
			sProxyParam = bProxyEnabled ? req.getFirst("login.input.proxy.password") : "";
			proxy.putOpt("password", (sProxyParam == null) ? "" : sProxyParam);
			return proxy;
		}

		private JSONObject forgotPassword(MultivaluedMap<String, String> req) {
			JSONObject proxy = buildProxySettings(req);

			String sUsernameParam = req.getFirst("login.input.username");
			String sProtoParam = req.getFirst("login.input.protocol");
			String sHostParam = req.getFirst("login.input.hostname");
			String sPortParam = req.getFirst("login.input.port");

			// Username and host must be non-null and non-empty. An empty protocol or port is
			// rejected, while a missing protocol is accepted and defaulted to "http" below. The
			// IllegalArgumentException becomes error -16 in handleRequest.
			if (sUsernameParam == null || sUsernameParam.isEmpty()  ||
					"".equals(sProtoParam) || sHostParam == null || sHostParam.isEmpty() ||
					"".equals(sPortParam)) {
				throw new IllegalArgumentException();
			}

			return sendForgotPassword(sProtoParam != null ? sProtoParam : "http", sHostParam, sPortParam, sUsernameParam, proxy);
		}

		private JSONObject login(MultivaluedMap<String, String> req) {
			String sLangParam = "";
			JSONObject proxy = buildProxySettings(req);
			String sUsernameParam = req.getFirst("login.input.username");
			String sPasswordParam = req.getFirst("login.input.password");
			// Only the checkbox value "on" saves the password. The language defaults to "en" here,
			// but to "" in register.
			String sSavePassword = "on".equals(req.getFirst("login.input.savepassword")) ? "Y" : "N";
			String sProtoParam = req.getFirst("login.input.protocol");
			String sHostParam = req.getFirst("login.input.hostname");
			String sPortParam = req.getFirst("login.input.port");
			sLangParam = req.getFirst("login.input.language");

			// Missing host or port become "", which makes sendLogin send no credentials at all.
			return sendLogin(sProtoParam != null ? sProtoParam : "http",
					sHostParam != null ? sHostParam : "",
					sPortParam != null ? sPortParam : "",
					sUsernameParam != null ? sUsernameParam : "",
					sPasswordParam != null ? sPasswordParam : "",
					sSavePassword,
					sLangParam != null ? sLangParam : "en",
					proxy);
		}

		private JSONObject register(MultivaluedMap<String, String> req) {
			String sLangParam = "";

 			String sUsernameParam = req.getFirst("login.input.newusername");
			String sPasswordParam = req.getFirst("login.input.newpassword");
			String sEmailParam    = req.getFirst("login.input.email");
			String sProtoParam = req.getFirst("login.input.protocol");
			String sHostParam = req.getFirst("login.input.hostname");
			String sPortParam = req.getFirst("login.input.port");
			sLangParam = req.getFirst("login.input.language");
 			JSONObject proxy = buildProxySettings(req);

						JSONObject registerResult = sendRegister(sProtoParam != null ? sProtoParam : "http",
																										 sHostParam != null ? sHostParam       : "",
																										 sPortParam != null ? sPortParam       : "",
																										 sUsernameParam != null ? sUsernameParam: "",
																										 sPasswordParam != null ? sPasswordParam: "",
																										 sEmailParam != null ? sEmailParam      : "",
																										 sLangParam != null ? sLangParam        : "",
																										 proxy);
			// Login is attempted only after a successful registration (code 0), with password
			// saving off. Any other code returns the registration reply unchanged.
			if (registerResult.getInt("code") != 0) {
				// cannot register, we no need to login
				return registerResult;
			}

			return sendLogin(sProtoParam != null ? sProtoParam : "http",
																	 sHostParam != null ? sHostParam : "",
																	 sPortParam != null ? sPortParam : "",
																	 sUsernameParam != null ? sUsernameParam : "",
																	 sPasswordParam != null ? sPasswordParam : "",
																	 "N",
																	 sLangParam != null ? sLangParam : "",
																	 proxy);

		}

		public Response handleRequest(MultivaluedMap<String, String> req) {
			// The language switch is sent to the service before any dispatch, whatever the request
			// type.
			String sLang = req.getFirst("l"); // user selected language like fr or jp

			if (sLang != null) {
				changeLanguage(sLang);
			}
			if ("login".equals(req.getFirst("login.buttons.submit"))) {
				// The language is set before the call so that error messages use the requested
				// language.
				language = sLang;
				try {
					return jsonResponse(login(req));
				} catch (Exception e) {
					// Any exception from login, including a failing service call or an unparsable
					// reply, becomes error -8 with the exception message as detail.
					return buildErrorResponse(-8, true, e.getMessage());
				}
			} else if ("register".equals(req.getFirst("login.buttons.submit"))) {
				language = sLang;
				try {
					return jsonResponse(register(req));
				} catch (Exception e) {
					return buildErrorResponse(-9, true, e.getMessage());
				}
			} else if ("forgot".equals(req.getFirst("login.buttons.submit"))) {
				// todo retrieve error message for i18n and find matching error code
				try {
					return jsonResponse(forgotPassword(req));
				} catch (IllegalArgumentException iae) {
					// Missing or empty form fields give -16; every other failure gives -3.
					return errorResponse(-16);
				} catch (Exception e) {
					return buildErrorResponse(-3, true, e.getMessage());
				}
			} else {
				// The page script starts with error code 0. An auto-login failure below replaces
				// this whole buffer with a string code, and further variables are then appended
				// after it.
				StringBuilder jsContent = new StringBuilder("var error = {\"code\":0, \"msg\":\"\"};\n");

				File f = new File(settingsPath);

				User user;
				// The profile is fetched only when the settings file exists, so a new installation
				// renders an empty form.
				if (f.exists()) {
					user = getProfile();
					if (user != null) {
						String sUser = user.getName();
						if (sUser != null) {
							jsContent.append("var username = ").append(JSONObject.quote(sUser)).append(";\n");
						}
						// The profile language is used only when the request gave none.
						if (sLang == null) {
							String sSettingsLang = user.getLanguage();
							if (sSettingsLang != null) {
								sLang = sSettingsLang;
							}
						}
						JSONObject oCustomInfo = fetchCustomInfo();
						boolean hideSavePassword = false;
						if (oCustomInfo != null) {
							JSONObject oGUI  = oCustomInfo.getJSONObject("gui");

							if (oGUI != null) {
								// optBoolean treats an absent key as false.
								hideSavePassword = oGUI.optBoolean("hideSavePassword");
							}
						}
						// Auto-login is tried only when the profile saves the password and the
						// custom GUI settings do not hide that option. Code 0 without MFA returns
						// the main page. Code 0 with MFA sets a flag for the page script. Code -8
						// rewrites the error variable with a reason and data, and any other code
						// rewrites it with data only.
						if (user.isSavePassword() && !hideSavePassword) {
							JSONObject jRes = checkSavedLogin();
							if (jRes.getInt("code") == 0) {
								// The forwarded parameters hold only "_" with the construction
								// timestamp. PageResource therefore sees no "p" and no "l" and
								// renders the main page in "en".
								if (!user.getSecuritySettings().isEnable()) {
									// mfa not enabled, show the main page directly
									MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
									params.putSingle("_", timestamp);
									PageResource idxRes = new PageResource();
									return idxRes.handleRequest(params);
								} else {
				// saved password exist, mfa enabled.
									jsContent.append("var savedPasswordWithEnableMFA = \"true\";\n");
								}
							} else if (jRes.getInt("code") == -8) {
				// update error code, reason and data for login result
									jsContent  = new StringBuilder("var error = {\"code\":\"")
													.append(jRes.getInt("code"))
													.append("\", \"reason\":")
													.append(JSONObject.quote(jRes.getString("reason")))
													.append(", \"data\":")
													.append(JSONObject.quote(jRes.getString("data")))
													.append("};\n");
							} else {
				// update error code and data for login result
									jsContent  = new StringBuilder("var error = {\"code\":\"")
													.append(jRes.getInt("code"))
													.append("\", \"data\":")
													.append(JSONObject.quote(jRes.getString("data")))
													.append("};\n");
							}
						}
						ServerSettings ss = user.getServerSettings();
						if (ss != null) {
							// The protocol comes from the SSL flag, and the port is emitted as a
							// quoted string.
							jsContent.append("var proto = \"").append(ss.isSsl() ? "https" : "http").append("\";\n");
							String sHost = ss.getHost();
							if (sHost != null) {
								jsContent.append("var host = ").append(JSONObject.quote(sHost)).append(";\n");
							}
							jsContent.append("var port = \"").append(ss.getPort()).append("\";\n");
						}
						ProxySettings cps = user.getProxySettings();
						jsContent.append("var proxy_enabled = ").append(cps.isEnabled()).append(";\n");
						String sProxyType = cps.getType();
						if (sProxyType != null) {
							jsContent.append("var proxy_type = ").append(JSONObject.quote(sProxyType)).append(";\n");
						}
						String sProxyHost = cps.getHost();
						if (sProxyHost != null) {
							jsContent.append("var proxy_host = ").append(JSONObject.quote(sProxyHost)).append(";\n");
						}
						String sProxyPort = cps.getPort();
						if (sProxyPort != null) {
							jsContent.append("var proxy_port = ").append(JSONObject.quote(sProxyPort)).append(";\n");
						}
						String sProxyUser = cps.getUserName();
						if (sProxyUser != null) {
							jsContent.append("var proxy_user = ").append(JSONObject.quote(sProxyUser)).append(";\n");
						}
						// A stored proxy password only triggers an empty proxy_pass variable; its
						// value is never written into the page.
						String sProxyPass = cps.getPassword();
						if (sProxyPass != null) {
							jsContent.append("var proxy_pass = \"\";\n");
						}
					}
				}

				// The page is assembled as header, login, script, footer. The script sits after
				// the form markup from the login template.
				StringBuilder sb = new StringBuilder();
				appendTemplate(sb, "templates/header");
				appendTemplate(sb, "templates/login");

				// The language variable is emitted only when it resolved from the request or the
				// profile.
				if (sLang != null) {
					language = sLang;
					jsContent.append("var language = ").append(JSONObject.quote(language)).append(";\n");
				}
				sb.append("<script>").append(jsContent).append("</script>");
				appendTemplate(sb, "templates/footer");

				// Placeholders in the whole page, including the script block, are replaced using
				// the current language field. That field keeps its earlier value when no language
				// resolved.
				TemplateRenderer tp = new TemplateRenderer(language);
				return Response.ok(tp.replacePlaceholders(sb.toString()))
					.status(HttpServletResponse.SC_OK)
					.type(MediaType.TEXT_HTML_TYPE)
					.build();
			}
		}

		@SneakyThrows
		private void appendTemplate(StringBuilder sb, String tempFile) {
			String sBase = System.getProperty("catalina.base");
			if (sBase == null || sBase.isEmpty()) {
				sBase = new File("").getAbsolutePath();
			}

			tempFile = FileUtil.normalizePath(sBase) + '/' + "wui" + '/' + tempFile;

			FileReader fr = new FileReader(tempFile);

			BufferedReader br=new BufferedReader(fr);

			String sLine = null;
			try {
				while((sLine = br.readLine())!=null){
					sb.append(sLine).append("\n");
				}
			} finally {
				br.close();
			}
		}
}
