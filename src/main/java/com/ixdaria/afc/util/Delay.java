package com.ixdaria.afc.util;

/** A {@link Sleeper} whose sleep is called waitFor. */
public class Delay extends IObjectBusy
{
}
