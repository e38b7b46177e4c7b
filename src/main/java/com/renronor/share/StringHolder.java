package com.renronor.share;

import java.util.LinkedHashMap;

/**
 * Text results of one object read through several connections, by their request context's key.
 */
public class StringHolder extends LinkedHashMap<String, String>
{
}
