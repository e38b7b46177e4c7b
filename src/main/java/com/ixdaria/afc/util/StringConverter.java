package com.ixdaria.afc.util;

/** {@link StringUtil} under the name these callers use. */
public class StringConverter extends StringUtil
{
}
