/*
 * Constants for URL-encoded form bodies in UTF-8; RequestMessage.getContentType returns
 * CONTENT_TYPE.
 */
package com.ixdaria.afc.adt;

/** Names shared by the HTTP requests of the backup server protocol. */
public interface IRequestConstant
{
    String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    String CHARSET = "UTF-8";
}
