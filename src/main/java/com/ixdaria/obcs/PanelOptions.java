package com.ixdaria.obcs;

/**
 * The options a settings panel is shown with (handed on to the panel; no page reads one yet).
 */
public class PanelOptions
{
}
