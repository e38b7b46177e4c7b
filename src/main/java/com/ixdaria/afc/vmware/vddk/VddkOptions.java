package com.ixdaria.afc.vmware.vddk;

/**
 * The options of a VDDK transfer, handed on to the readers (no reader takes one yet).
 */
public class VddkOptions
{
}
