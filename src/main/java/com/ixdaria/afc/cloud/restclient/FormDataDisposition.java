/*
 * Copies a multipart content disposition and renders its header value with only the type, name and
 * file name, leaving out the date and size fields the parent copied.
 */
package com.ixdaria.afc.cloud.restclient;

import com.sun.jersey.core.header.FormDataContentDisposition;

public final class FormDataDisposition extends FormDataContentDisposition
{
    public FormDataDisposition(FormDataContentDisposition other)
    {

        super(other.getType(),
              other.getName(),
              other.getFileName(),
              other.getCreationDate(),
              other.getModificationDate(),
              other.getReadDate(),
              other.getSize());

    }

    @Override
    protected final StringBuilder toStringBuffer()
    {
        StringBuilder b = new StringBuilder();

        b.append(getType()).append("; ");
        // Name and file name are always quoted; example output: form-data; name="file";
        // filename="a.txt".
        b.append("name=\"" + getName() + "\"");
        b.append("; filename=\"" + getFileName() + "\"");

        return b;
    }
}
