/*
 * Sends JSON commands to a backup server over HTTPS and turns each reply into a result or an
 * exception. A subclass supplies the command path through getCommandPath. doPost adds the user id
 * and session key captured at construction to the request, posts it to port 443 under "/cbf/" plus
 * that path, and parses the UTF-8 JSON reply. A Success reply is returned to the caller. An Error
 * reply goes to handleErrorResponse, which subclasses may override, and any other code raises an
 * exception.
 */
package com.alrero.backup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import com.alrero.backupcmd.CloudCmd;
import com.alrero.backupcmd.ErrorType;
import com.alrero.backupcmd.ForceJavaFlags;
import com.alrero.backupcmd.ResponseCode;
import com.ixdaria.afc.net.HttpsConnector;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class AbstractCloudCmd implements CloudCmd
{
	private URL serverUrl;

	private String userId;

	private String sessionKey;

	/**
	 * User id and session key must be non-empty. The server URL may be null only while
	 * ForceJavaFlags.enabled is false; doPost then falls back to a fixed host name.
	 */
	protected AbstractCloudCmd(URL serverUrl, String userId, String sessionKey)
	{
		if (ForceJavaFlags.enabled && serverUrl == null)
		{
			throw new IllegalArgumentException("[AbstractCmd] codeBase cannot be null.");
		}
		if (userId == null || "".equals(userId))
		{
			throw new IllegalArgumentException("[AbstractCmd] sUserId cannot be null.");
		}
		if (sessionKey == null || "".equals(sessionKey))
		{
			throw new IllegalArgumentException("[AbstractCmd] sSessionKey cannot be null.");
		}

		this.serverUrl = serverUrl;
		this.userId = userId;
		this.sessionKey = sessionKey;
	}

	
	/**
	 * Never returns normally: the IncorrectSessionKey ordinal maps to
	 * IncorrectSessionKeyException, and every other error type maps to a plain CloudCmdException.
	 */
	protected void handleErrorResponse(long lErrorType, String sErrorMessage)
			throws CloudCmdException
	{
		if (lErrorType == ErrorType.IncorrectSessionKey.ordinal())
			throw new IncorrectSessionKeyException(sErrorMessage);
		else
			throw new CloudCmdException(sErrorMessage);
	}

	@SneakyThrows
	protected final JSONObject doPost(JSONObject jsoRequest)
	{
		if (jsoRequest == null)
		{
			throw new IllegalArgumentException("[AbstractCmd.doPost] jsoRequest cannot be null.");
		}
		// These puts overwrite any entries the caller already set under the same keys.
		jsoRequest.put("Version", "1.7.2.0");
		jsoRequest.put("UserID", userId);
		jsoRequest.put("SessionKey", sessionKey);

		String sRequest = jsoRequest.toJSONString();

		// Prepare for POST procedure.
		HttpsConnector InvokePostCmd = new HttpsConnector(null, null,
				900000);

		// Prepare step parameters.
		String sServerURL = serverUrl != null ? serverUrl.getHost() : "free.backup-service.example";
		String sPort = "443";
		String sFirstPartofURI = "/cbf/";

		// The path is simply appended, so a subclass returning "List" posts to "/cbf/List".
		StringBuffer sbFullURI = new StringBuffer(sFirstPartofURI);
		sbFullURI.append(getCommandPath());

		// Send HTTP Post request to the server.
		InputStream isInvokePostSync = InvokePostCmd.post(sServerURL, sPort,
				sbFullURI.toString(), sRequest.getBytes("UTF-8"));

		// Parse response string.
		JSONObject jsoResponse = parseJson(isInvokePostSync);

		// Compute response code.
		long responseCode = ((Long) jsoResponse.get("ResponseCode")).longValue();

		// Codes are compared with ResponseCode ordinals, so reordering that enum changes how
		// responses are read.
		if (responseCode == ResponseCode.Success.ordinal())
		{
			return jsoResponse;
		}
		else if (responseCode == ResponseCode.Error.ordinal())
		{
			// The casts assume the server sends these fields as a string and a JSON integer; a
			// missing ErrorType gives a NullPointerException.
			String sErrorMessage = (String) jsoResponse.get("ErrorMessage");
			long lErrorType = ((Long) jsoResponse.get("ErrorType")).longValue();

			// Report error if this process encounters error.
			handleErrorResponse(lErrorType, sErrorMessage);
		}
			
		// Reached for codes that are neither Success nor Error, or when an overriding
		// handleErrorResponse returns instead of throwing.
		throw new Exception("[AbstractCmd.execute] Unknown response code: "+responseCode);

		
	}

	
	protected abstract String getCommandPath();

	/**
	 * Closes the reader, and with it the response stream, even when parsing fails. A reply whose
	 * top level is not an object fails the cast.
	 */
	@SneakyThrows
	private static JSONObject parseJson(InputStream iS)
	{
		// Parse response string.
		JSONParser parser = new JSONParser();

		Reader readerDataProvider = new InputStreamReader(iS, "UTF-8");
		try
		{
			JSONObject jsonDataProvider = (JSONObject) parser.parse(readerDataProvider);

			return jsonDataProvider;
		}
		finally
		{
			readerDataProvider.close();
		}
	}
}
