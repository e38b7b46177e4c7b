/*
 * The callback carries no data; listeners read the new selection themselves.
 */
package com.ixdaria.alrero.uicomponent;

import java.util.EventListener;

/**
 * Told when the selection of a selection list changes.
 */
public interface SelectionListener extends EventListener
{
    void selectionChanged();
}
