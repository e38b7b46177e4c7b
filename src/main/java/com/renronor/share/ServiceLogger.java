package com.renronor.share;

import com.ixdaria.alrero.MenuOption;

/**
 * Default logger that writes every message to standard output. The failure, event and mode hooks
 * do nothing or return fixed values here.
 */
public class ServiceLogger
{
    public boolean isVerbose()
    {
        return false;
    }

    protected void logSiteUrl( String methodName, String siteUrl, String requestUrl )
    {
        logWithSource( methodName, "siteUrl: " + siteUrl + ", requestUrl: " + requestUrl );
    }

    protected void logSiteRequest( String methodName, String siteUrl, String requestUrl, String requestBody )
    {
        logWithSource( methodName, "siteUrl: " + siteUrl + ", requestUrl: " + requestUrl + ", requestBody: " + requestBody );
    }

    public void logWithSource( String source, String output )
    {
        // Example: source "getList" with service name "ServiceInstance" gives
        // "[ServiceInstance.getList] " followed by output.
        print( "[" + getServiceName() + "." + source + "] " + output );
    }

    public void print( String log )
    {
        System.out.println( log );
    }
    
    /**
     * Log a INFO message.
     * 
     * @param msg
     */
    public void logInfo( MenuOption msg )
    {
        print( "[INFO]" + msg.getText() );
    }

    /**
     * Log a WARN message.
     * 
     * @param msg
     */
    public void logWarn( MenuOption msg )
    {
        print( "[WARN]" + msg.getText() );
    }

    /**
     * Log a WARN message with throwable.
     * 
     * @param msg
     * @param t
     */
    public void logWarnWithCause( MenuOption msg, Throwable t )
    {
        // t must not be null. A Throwable without a message prints "Reason=null".
        print( "[WARN]" + msg.getText() + ". " + "Reason=" + t.getMessage() );
    }

    /**
     * Log a ERROR message with throwable.
     * 
     * @param msg
     * @param t
     */
    public void logError( MenuOption msg, Throwable t )
    {
        print( "[ERRO]" + msg.getText() + ". " + "Error=" + t.getMessage() );
    }

    /**
     * Log a HIDE message.
     * 
     * @param message
     */
    public void logHidden( String message )
    {
        print( "[HIDE]" + message );
    }

    /**
     * Get the service name
     */
    public String getServiceName()
    {
        return "ServiceInstance";
    }

    /**
     * Handle failure
     * 
     * @param serviceUrl service server url
     * @param uri failed request uri
     * @param delay failed delay
     * @param numOfFailures number of failures
     * @param t throwable
     * @return always -1
     */
    public long handleFailure( String serviceUrl, String uri, long delay, int numOfFailures, Exception t )
    {
        // Ignores all arguments and returns -1.
        return -1;
    }

    /**
     * Is debug enabled
     */
    public boolean isDebugEnabled()
    {
        return false;
    }
    
    public boolean isTestMode()
    {
        return false;
    }
    
    /**
     * No-op, so events are dropped unless a subclass overrides it.
     */
    public void logEvent( long request, long response, String uri, String phrase, String servletName )
    {
    }
}
