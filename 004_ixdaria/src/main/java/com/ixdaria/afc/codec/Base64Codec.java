package com.ixdaria.afc.codec;

/** Base64 ({@link com.ixdaria.ani.util.Base64Util}). */
public class Base64Codec extends com.ixdaria.ani.util.Base64Util
{
}
