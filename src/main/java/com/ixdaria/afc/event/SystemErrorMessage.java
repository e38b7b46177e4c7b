/*
 * The exception is stored as the content, and the detail separately.
 */
package com.ixdaria.afc.event;

/** A system error: the exception that occurred, with its detail; its text is the exception's message. */
public class SystemErrorMessage extends EventMessage
{
    private final String detail;

    public SystemErrorMessage(Throwable error, String detail)
    {
        super(null, error);
        this.detail = detail;
    }

    public Throwable getError()
    {
        // A cast of the content back to Throwable; the constructor always stores a Throwable or
        // null there.
        return (Throwable) content;
    }

    public String getDetail()
    {
        return detail;
    }

    public String toString()
    {
        Throwable t = getError();
        // A null error gives ""; an exception with no message falls back to its toString, for
        // example "java.lang.NullPointerException".
        return t == null ? "" : t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
