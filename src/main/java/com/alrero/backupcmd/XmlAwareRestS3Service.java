/*
 * JetS3t REST S3 service that widens the XML content-type check, so responses labelled text/xml or
 * application/xml are both treated as XML. The one-argument constructor leads to the full
 * constructor with no application description, no credentials provider, and JetS3t properties
 * loaded from the standard properties file name.
 */
package com.alrero.backupcmd;

import java.util.Locale;

import org.apache.http.client.CredentialsProvider;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.ProviderCredentials;

/**
 * Extension of the RestS3Service class which treats both 'text/xml' and 'application/xml' content types as XML.
 * 
 */
public final class XmlAwareRestS3Service extends RestS3Service
{
    public XmlAwareRestS3Service(ProviderCredentials credentials) 
    {
        this(credentials, null, null);
    }

    private XmlAwareRestS3Service(ProviderCredentials credentials, String invokingApplicationDescription, CredentialsProvider credentialsProvider)
    {
        this(credentials, null, null, Jets3tProperties.getInstance(Jets3tDefaults.JETS3T_PROPERTIES_FILENAME));
    }

    public XmlAwareRestS3Service(ProviderCredentials credentials, String invokingApplicationDescription, CredentialsProvider credentialsProvider,
        Jets3tProperties jets3tProperties)
    {
        super(credentials, invokingApplicationDescription, credentialsProvider, jets3tProperties);
    }

    /**
     * Accepts both 'text/xml' and 'application/xml' content types (case-insensitive prefix match).
     */
    protected final boolean isXmlContentType(String contentType)
    {
        // A missing Content-Type is never treated as XML.
        if (contentType == null)
        {
            return false;
        }

        String lowerCaseContentType = contentType.toLowerCase(Locale.US);
        // A prefix match accepts parameters after the type, so "application/xml; charset=UTF-8"
        // passes.
        if (lowerCaseContentType.startsWith("text/xml"))
        {
            return true;
        }
        if (lowerCaseContentType.startsWith("application/xml"))
        {
            return true;
        }
        return false;
    }
}
