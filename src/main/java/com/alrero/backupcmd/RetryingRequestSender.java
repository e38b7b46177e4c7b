/*
 * Sends a request form through AbstractAuthenticatedRequest.openStream, retrying on any exception
 * until a deadline of 6 hours, or 1 minute in debug mode. Each failure logs the error and the
 * coming delay to the restore context's dispatcher, sleeps, then doubles the delay up to 300000
 * ms. A RetryListener stays on the dispatcher for the whole attempt and is removed in finally.
 * openStream instead sends the request's own serialized body once, with no retry.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.Pauser;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.RestoreContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class RetryingRequestSender {
    /*
     * This variable is to allow full debugging of backup during debug mode only.
     * 1 mins - debug mode
     * 6 hours - normal mode
     */
    private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug"));
    private ObcRes messages = ProjectInfo.getResources();
    /**
     * Per instance it grows 5000, 10000, 20000, 40000, 80000, 160000, then 320000, which is capped
     * to 300000. It is not reset between calls.
     */
    private long retryDelay = 5000; 
    private AbstractAuthenticatedRequest request;
    private Pauser sleeper = new Pauser();
	private String requestCommand;
	private HashMap requestParams;
	/**
	 * A static sum of every delay across instances; only resetRetryCounter clears it.
	 */
	private static long totalRetryWait = 0;
	
	public RetryingRequestSender(AbstractAuthenticatedRequest request) {
		this.request = request;
	}
	
	public RetryingRequestSender(AbstractAuthenticatedRequest request, String command, HashMap params) {
		this(request);
		this.requestCommand = command;
		this.requestParams = params;
	}
	
    public final InputStream openWithRetry(final RestoreContext restoreContext) throws IOException
    {
    	RetryListener listener = new RetryListener(this);
    	restoreContext.eventDispatcher.addListener(listener);
    	try {
    		// retry for 6 hours (21600000 ms) by default
    		// During debug only run for 1 min (60000 ms)
    		long duration = (debug ? 60000 : 21600000);
    		long endtime = System.currentTimeMillis() + duration; 
    		// The deadline is checked only before each try, so the last sleep can end after it.
    		while(System.currentTimeMillis() <= endtime) {
    			AbstractAuthenticatedRequest request = this.request;
    			try {
    				return request.openStream(requestCommand, requestParams);
    			}
    			catch (Exception e) {
    				// display error message before retrying
    				restoreContext.eventDispatcher.fireLogMessage(messages.getMessage(e.getMessage()), "", -1);
    				String sRetryMsg = messages.getMessage("BS_RETRY_BLOCK", new Long(retryDelay/1000));
    				restoreContext.eventDispatcher.fireLogMessage(sRetryMsg, "", -1);
    				
    				sleeper.pause(retryDelay);
    				
                	totalRetryWait += retryDelay;
                	if (retryDelay == 300000) {
                		// do nothing, as we have reached maximum allowed interval
                	} else {
                		// double the retry interval for each retry
                		retryDelay = retryDelay << 1; // double
                		if (retryDelay > 300000) {
                			retryDelay = 300000;
                		}
                	}
    			}
    		}
    		String errorMsg = "Send request Fail";
    		throw new IOException(errorMsg);
    	} finally {
    		restoreContext.eventDispatcher.removeListener(listener);
    	}
    }
    
    public final InputStream openStream() throws IOException {
    	return request.openRequestStream();
    }

	public static void resetRetryCounter() {
		totalRetryWait = 0;
	}    
}
