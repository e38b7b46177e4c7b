/*
 * Copies a Jersey form-data content disposition and replaces its header text with just the type,
 * name and filename, leaving out the dates and size the library would otherwise add.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.sun.jersey.core.header.FormDataContentDisposition;

public final class FileContentDisposition extends FormDataContentDisposition
{
    public FileContentDisposition(final FormDataContentDisposition fileContentDisposition) {
        // All fields are copied, so the getters still return the dates and size even though the
        // header text leaves them out.
        super(fileContentDisposition.getType(), fileContentDisposition.getName(), fileContentDisposition.getFileName(), fileContentDisposition.getCreationDate(), fileContentDisposition.getModificationDate(), fileContentDisposition.getReadDate(), fileContentDisposition.getSize());
    }

    protected final StringBuilder toStringBuffer() {
        final StringBuilder contentDisposition = new StringBuilder();
        // For example, type form-data, name file and filename a.txt give: form-data; name="file";
        // filename="a.txt".
        contentDisposition.append(this.getType()).append("; name=\"").append(this.getName()).append("\"; filename=\"").append(this.getFileName()).append("\"");
        return contentDisposition;
    }
}
