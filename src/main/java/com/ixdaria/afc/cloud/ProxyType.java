/*
 * Proxy protocols a connection can use: HTTP or SOCKS5.
 */
package com.ixdaria.afc.cloud;

public enum ProxyType
{
    HTTP
    , SOCKS5
    ;
}
