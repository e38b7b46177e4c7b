package com.ixdaria.afc.uicomponent;

/**
 * Marks a Swing part of the client's look; the colours and fonts it shares come from UiConstants.
 */
public interface IIxdariaComponent extends UiConstants
{
}
