package com.alrero.backupcmd;

/** Follows the delta work of a request generator: a DeltaSource tells it when the work on a file failed or was stopped. */
public abstract class DeltaListener extends DeltaEventListener
{
}
