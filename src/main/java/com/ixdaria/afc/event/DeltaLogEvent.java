package com.ixdaria.afc.event;

/** The progress of the delta of the current file; a new one starts the display afresh. */
public class DeltaLogEvent extends ProgressEvent
{
    /** The percentage of the delta made. */
    public int percent;
}
