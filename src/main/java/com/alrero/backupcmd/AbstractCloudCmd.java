package com.alrero.backupcmd;

import com.ixdaria.afc.net.HttpsConnector;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Abstract base class implementation of the {@code CloudCmd} interface.
 */
public abstract class AbstractCloudCmd implements CloudCmd {
	/**
	 * May be null when ForceJavaFlags is off; doPost then posts to a fixed fallback host.
	 */
	private URL codeBase;
	private String userId;
	private String sessionKey;

	/**
	 * Full constructor.
	 * @param codeBase The URL of the code base.
	 * @param userId The user ID of the user. May not be <code>null</code>.
	 * @param sessionKey The session key of the user.
	 * May not be <code>null</code>.
	 */
	protected AbstractCloudCmd(URL codeBase, String userId, String sessionKey) {
		// codeBase is required only when ForceJavaFlags is enabled.
		if (ForceJavaFlags.enabled && codeBase == null) {
			throw new IllegalArgumentException("[AbstractCmd] codeBase cannot be null.");
		}
		// A user ID is always required; an empty string is rejected like null.
		if (userId == null || "".equals(userId)) {
			throw new IllegalArgumentException("[AbstractCmd] sUserId cannot be null.");
		}
		if (ForceJavaFlags.enabled && sessionKey == null || "".equals(sessionKey)) {
			throw new IllegalArgumentException("[AbstractCmd] sSessionKey cannot be null.");
		}
		this.codeBase = codeBase;
		this.userId = userId;
		this.sessionKey = sessionKey;
	}

	/**
	 * Method to throw successive specific exceptions depending on server error type.
	 * @param type The error type from the server response.
	 * @param message The error message from the server response.
	 * @throws ServerException
	 */
	protected void throwServerError(long type, String message) throws ServerException {
		// Compares against the enum ordinal, so reordering ErrorType changes which codes map here.
		// Every other type becomes a plain ServerException.
		if (type == ErrorType.IncorrectSessionKey.ordinal()) {
			throw new IncorrectSessionKeyException(message);
		}
		throw new ServerException(message);
	}

	/**
	 * Method to add sessionKey to request parameters if required.
	 * Default implementation is to always add sessionKey.
	 * Derived classes may override this method to modify this behavior.
	 * @param jsoRequest The request json object.
	 */
	protected void addSessionKey(JSONObject jsoRequest) {
		jsoRequest.put("SessionKey", sessionKey);
	}

	/**
	 * Method to govern creation of connector object.
	 * Can be overriden for subclasses with different connector requirements.
	 * @return Connector object with specified timeout value.
	 */
	protected HttpsConnector newConnector() {
		// 15 * 60 * 1000 = 900000, i.e. 15 minutes expressed in milliseconds.
		return new HttpsConnector(null, null, 15 * 60 * 1000); 
	}

	/**
	 * Method to handle the common command/request sending and response management.
	 * Sub-classes should leverage on this method to process the response json accordingly.
	 * @param jsoRequest The request json object.
	 * @return The json object containing the response of the request.
	 */
	protected final JSONObject doPost(JSONObject jsoRequest) {
		try {
			if (jsoRequest == null) {
				throw new IllegalArgumentException("[AbstractCmd.doPost] jsoRequest cannot be null.");
			}
			// These keys are written into the caller's object and overwrite any existing values.
			jsoRequest.put("Version", "1.9.2.22");
			jsoRequest.put("UserID", userId);
			addSessionKey(jsoRequest);
			String sJsonInputStream = jsoRequest.toJSONString();
			// Always port 443, with the body encoded as UTF-8.
			InputStream iso = newConnector().post((codeBase != null? codeBase.getHost() : "backup-server.example"), "443", getPath(), sJsonInputStream.getBytes("UTF-8"));
			JSONObject jsoResponse = parseJson(iso);
			// process response to get response code
			long lCode;
			// json-simple parses integers as Long. A missing ResponseCode throws
			// NullPointerException on unboxing.
			lCode = (Long)jsoResponse.get("ResponseCode");
			if (lCode == ResponseCode.Success.ordinal()) {
				return jsoResponse;
			}
			else if (lCode == ResponseCode.Error.ordinal()) {
				String sErrorMsg = (String)jsoResponse.get("ErrorMessage");
				// throwServerError always throws, so the line below is reached only for unknown
				// codes.
				throwServerError((Long)jsoResponse.get("ErrorType"), sErrorMsg);
			}
			throw new Exception("[AbstractCmd.execute] Unknown response code: " + lCode);
		}
		catch (Throwable t) {
			// Any failure, checked ones included, propagates unchanged without a throws clause.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Method to generate the url (w/o domain and port) depending on the command.
	 * Derived class should override this method to add to the command and request directory.
	 * @return The url
	 */
	protected String getPath() {
		// For a command named "Foo" this gives "/cbf/Foo".
		return "/cbf/"+getCommandName();
	}

	/**
	 * Method to return the command name.
	 * @return The command name.
	 */
	protected abstract String getCommandName();

	/**
	 * The reply must be a single JSON object; anything else fails the cast with
	 * ClassCastException.
	 */
	private static JSONObject parseJson(InputStream io) {
		try {
			JSONParser jsp = new JSONParser();
			Reader isr = new InputStreamReader(io, "UTF-8");
			try {
				return (JSONObject)jsp.parse(isr);
			}
			finally {
				// Closing the reader also closes the underlying response stream.
				isr.close();
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
