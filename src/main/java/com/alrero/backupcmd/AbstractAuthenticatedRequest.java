/*
 * Builds a request for the backup server and sends it through a static HTTP client chosen from the
 * profile's proxy settings. Subclasses name the request type. The constructor stores the login
 * name, password and sequence in the serialized properties, which openRequestStream posts as a
 * stream; openStream posts a plain parameter form instead. Both send paths resolve the host first
 * and return null when none is known, then rebuild the shared client under the class lock. The
 * first response cookie that names a server is kept in the static activeServer and passed to every
 * later streamed post in the process.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class AbstractAuthenticatedRequest extends BinaryPropertyFile {
	/**
	 * Serializes the rebuild and read of the static connectionPool between threads.
	 */
	private static final Object lock = new Object();
    
    /**
     * Numbers the debug header dumps; it is static, so numbering runs across every request in the
     * process.
     */
    private static int blockCounter = 0;

    /**
     * Set only while still null, from a response cookie, and never reset here, so it is shared by
     * all instances.
     */
    private static String activeServer = null;

    private String serverHost;
    private String serverPort;
    private String proxyHost;

    private static HttpClient connectionPool = null;
    private boolean connected = false;

    private static HttpClient unusedPool = null;
    
    protected ProjectInfo context = null;
    protected String loginName = "";
    protected String password = "";
    
    
	/**
	 * Uses the fixed name and password "dummy" with sequence 0, so requests made this way differ
	 * only in their context.
	 */
	public AbstractAuthenticatedRequest(ProjectInfo context) {
		this("dummy", "dummy", 0, context);
	}

    /**
     * Constructor.
     * @param loginName String. login name of the user to login to the server.
     * @param password String. password of the user to login to the server.
     * @param seq long. sequence number.
    **/
    public AbstractAuthenticatedRequest(String loginName, String password, long seq, ProjectInfo context) {
        // The credentials and sequence go into the serialized properties, so they travel in the
        // body that writeTo writes and postStream sends; the fields below hold them as well.
        putString("LOGIN_NAME", loginName);
        putString("PASSWORD", password);
        putString("SEQ", Long.toString(seq));
        
        this.context = context;
        
        this.loginName = loginName;
        this.password = password;
    }


    /** The backup server to send to, instead of the profile's. */
    protected final void setServerHost(String host) {
        // Once this is set, getServerHost stops reading the profile, so serverPort stays null
        // unless setServerPort is also called.
        serverHost = host;
    }

    protected final void setServerPort(String port) {
        serverPort = port;
    }

    /**
     * Returns the name of the request.
     * @return String. name of the request.
    **/
    public abstract String getRequestType();

	/**
	 * Opens the request stream to the server.
	 * @throws IOException
	 */
	public final InputStream openRequestStream() throws IOException {
		// Returns null instead of throwing when neither setServerHost nor the profile supplies a
		// host.
		String theAuthenticatedServerHost = getServerHost();
		
		if(theAuthenticatedServerHost == null) {
			return null;
		}
		
		// in debug mode, dump the request header to a numbered file
		if(AppConfig.DEBUG) {
			// Dumps go to debug/block0, debug/block1 and so on, relative to the working directory;
			// the size printed is the header that writeTo then writes.
			File headerFile= new File("debug" + File.separator + "block"+ (blockCounter++));
			File parent = headerFile.getParentFile();
			if(parent!=null && !parent.exists()) NameDecoder.mkdirs(parent, true);
			System.out.println(headerFile.getPath()+ " header-size="+getSerializedSize());
			OutputStream out = new FileOutputStream(headerFile);
			try {
				writeTo(out);
			} finally {
				out.close();
			}
		}
	
		HttpClient theClient;
		
		// The client is rebuilt on every call, so a changed proxy setting in the profile applies
		// from the next request.
		synchronized(lock) {
			initConnectionPool(context);
			theClient = connectionPool;
		}

		// Always sent empty. It is put just before posting so it is among the properties carried
		// by this.
		putString("SUB_ADMIN_HOSTNAME","");
		InputStream inputStream = theClient.postStream(theAuthenticatedServerHost, serverPort, getRequestType(), this, activeServer);
		// Scans the client's cookies after the post until the first one with a non-null server is
		// found.
		if(activeServer==null) {
			Iterator iter = theClient.getCookies().listIterator();
			while(iter.hasNext()) {
				Cookie cookie = (Cookie) iter.next();
				String server = cookie.getServer();
				if(server!=null) {
					activeServer = server;
					System.out.println(Thread.currentThread()+ " "+activeServer);
					break;
				}
			}
		}
		return inputStream;
	}
        
        /**
         * A client for the profile's proxy settings: an HTTP proxy, a SOCKS4 or SOCKS5 proxy, or
         * a direct connection.
         */
        private static void initConnectionPool(ProjectInfo context) {
            // A missing context or profile counts as no proxy; the type match ignores case.
            com.ixdaria.obx.cxp.cloud.ProxySettings p = context != null && context.getProfile() != null ? context.getProfile().getProxySettings() : null;
            if (p == null || !p.isEnabled()) {
                connectionPool = new HttpClient(null, null, 900000);
            } else if ("SOCKS5".equalsIgnoreCase(p.getType())) {
                connectionPool = new Socks5HttpClient(p.getHost(), p.getPort(), p.getUserName(), p.getPassword(), 900000, null, null);
            } else if ("SOCKS4".equalsIgnoreCase(p.getType())) {
                connectionPool = new Socks4HttpClient(p.getHost(), p.getPort(), 900000, null, null);
            } else {
                // Any other type value, null included, gets the HTTP proxy client.
                connectionPool = new ProxyHttpClient(p.getHost(), p.getPort(), p.getUserName(), p.getPassword(), 900000, null, null);
            }
        }

        /**
         * The backup server of the profile (its server settings: host and port).
         */
        private String getServerHost() {
            com.ixdaria.obx.cxp.cloud.ServerSettings s = context != null && context.getProfile() != null ? context.getProfile().getServerSettings() : null;
            // The profile is read only while serverHost is null and its host is non-empty. After
            // that, host and port stay cached in the fields and later profile changes are not
            // seen.
            if (serverHost == null && s != null && s.getHost() != null && !"".equals(s.getHost())) {
                serverHost = s.getHost();
                serverPort = Integer.toString(s.getPort());
            }
            return serverHost;
        }

    /**
     * Sends the request with the given parameters to the server.
     * @param request String. the request.
     * @param params HashMap. the request parameters.
     *
     * @returns the input stream, if any.
     */
    public final InputStream openStream(String request, HashMap params) throws IOException {
        return openStream(request, params, null);
    }
    
    /**
     * Same host resolution and client rebuild as openRequestStream, but it posts params as a form
     * with the given cookie table (null from the shorter form). params must not be null, because
     * SUB_ADMIN_HOSTNAME is added to it in place. activeServer is neither read nor updated here.
     */
    public final InputStream openStream(String request, HashMap params, Hashtable cookieTable) throws IOException {
        String theAuthenticatedServerHost = getServerHost();
        
        if(theAuthenticatedServerHost == null) {
            return null;
        }
        
        HttpClient theClient;
        
        synchronized(lock) {
            initConnectionPool(context);
            theClient = connectionPool;
        }

        params.put("SUB_ADMIN_HOSTNAME","");
        
        return theClient.postFormWithCookies(theAuthenticatedServerHost, serverPort, request, params, cookieTable);
    }
}
