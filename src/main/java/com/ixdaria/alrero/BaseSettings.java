package com.ixdaria.alrero;

/** Base of the settings a set type provides for its backup (the VMware host and its options). */
public abstract class BaseSettings
{
}
