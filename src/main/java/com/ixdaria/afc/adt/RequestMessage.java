/*
 * Builds the body of a form POST. Parameters are kept as a list of name and value pairs, so their
 * order and repeated names survive, and toBytes encodes them anew on every call. All access to the
 * list is synchronized on the message, so a parameter can be set from another thread while a body
 * is encoded.
 */
package com.ixdaria.afc.adt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a request, sent as a form body: name=value pairs, URL-encoded (UTF-8) and
 * joined with '&amp;', in the order they were added. setParameter replaces a value, addParameter
 * appends another one.
 */
public class RequestMessage
{
    private final List<String[]> parameters = new ArrayList<String[]>();

    public RequestMessage()
    {
    }

    public synchronized void addParameter(String name, String value)
    {
        // A null value is stored as "", so encoding never meets a null value.
        parameters.add(new String[] { name, value == null ? "" : value });
    }

    public synchronized void setParameter(String name, String value)
    {
        for (String[] p : parameters)
        {
            // Only the first pair with this name is replaced; later pairs of the same name added
            // by addParameter keep their values.
            if (p[0].equals(name))
            {
                p[1] = value == null ? "" : value;
                return;
            }
        }
        addParameter(name, value);
    }

    public synchronized String getParameter(String name)
    {
        for (String[] p : parameters)
            if (p[0].equals(name))
                return p[1];
        return null;
    }

    /** The encoded body. */
    public synchronized byte[] toBytes()
    {
        StringBuilder sb = new StringBuilder();
        for (String[] p : parameters)
        {
            if (sb.length() > 0)
                sb.append('&');
            // Example: the pair ("a b", "x&y") is encoded as a+b=x%26y.
            sb.append(URLEncoder.encode(p[0], StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Size in bytes of the encoded body. */
    public int getHeaderSize()
    {
        // Encodes the whole body again only to count its bytes.
        return toBytes().length;
    }

    public String getContentType()
    {
        return IRequestConstant.CONTENT_TYPE;
    }

    public void writeTo(OutputStream out) throws IOException
    {
        out.write(toBytes());
        out.flush();
    }
}
