package com.ixdaria.obcs;

/**
 * A panel shown as one step of logging in (password, MFA phone and passcode steps).
 */
public interface LoginPanel
{
}
