package com.ixdaria.afc.util;

/** An action a factory creates for the user interface to run. */
public interface Job extends Runnable
{
}
