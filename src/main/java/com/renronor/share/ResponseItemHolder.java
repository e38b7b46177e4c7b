package com.renronor.share;

import java.util.LinkedHashMap;

/**
 * Results of one object read through several connections, by their request context's key.
 */
public class ResponseItemHolder extends LinkedHashMap<String, ResponseItem>
{
}
