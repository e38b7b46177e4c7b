package com.ixdaria.afc.util;

/** {@link StringUtil} under the name these callers use. */
public class StringSplitter extends StringUtil
{
}
