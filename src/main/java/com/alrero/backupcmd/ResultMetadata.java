/*
 * Plain bean holding an answer's error message and code; both stay null until their setters are
 * called.
 */
package com.alrero.backupcmd;

/**
 * The "metadata" of a REST service's answer (BaseResult): the error message and code that
 * RestService reports for a failed request.
 */
public class ResultMetadata
{
    private String errorMessage;

    private String errorCode;

    public final String getErrorMessage() { return errorMessage; }

    public final void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public final String getErrorCode() { return errorCode; }

    public final void setErrorCode(String errorCode) { this.errorCode = errorCode; }
}
