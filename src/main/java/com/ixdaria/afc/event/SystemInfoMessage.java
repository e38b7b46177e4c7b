/*
 * The message becomes the content and so the text; the source is always null and the detail is
 * kept separately.
 */
package com.ixdaria.afc.event;

/** A system information message with its detail. */
public class SystemInfoMessage extends EventMessage
{
    private final String detail;

    public SystemInfoMessage(String message, String detail)
    {
        super(null, message);
        this.detail = detail;
    }

    public String getDetail()
    {
        return detail;
    }
}
