/*
 * Checked exception for REST service failures, carrying an HTTP status code and a service error
 * code when known.
 */
package com.alrero.backupcmd;

/**
 * REST exception related to Cloud class of RestService 
 */
public final class RestServiceException extends Exception {

	private int statusCode;
	
    private String errorCode;
	
	public RestServiceException()
    {
        this("[ServiceException] No exception messages defined");
    }

    public RestServiceException(String sMsg)
    {
        super(sMsg);
    }

    public RestServiceException(String sMsg, Throwable oExcep)
    {
        // A message with a cause leaves the status at 0 and the error code null.
        this(sMsg, 0, null, oExcep);
    }

    public RestServiceException(String sMsg, int statusCode, String errorCode)
    {
    	// Status and error code without a cause leave the cause unset.
    	this(sMsg, statusCode, errorCode, null);
    }
    
    private RestServiceException(String sMsg, int statusCode, String errorCode, Throwable oExcep)
    {
        super(sMsg);
        if (oExcep != null)
            initCause(oExcep);
        
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
    
    public final int getStatusCode() {return this.statusCode;}
    public final String getErrorCode() {return this.errorCode;}
}
