package com.ixdaria.afc.util;

/** Date and time helpers of {@link DateTimeUtil} under the name these callers use. */
public class CalendarUtil extends DateTimeUtil
{
}
