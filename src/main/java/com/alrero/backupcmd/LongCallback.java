package com.alrero.backupcmd;

/*
 Callback that receives a long value.
 */

interface LongCallback
{
    /**
     * Receives one long value per call.
     */
    void setValue(long value);
}
