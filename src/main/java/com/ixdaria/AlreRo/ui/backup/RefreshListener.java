/*
 * Extends EventListener so it can be kept in Swing listener lists such as EventListenerList.
 */
package com.ixdaria.AlreRo.ui.backup;

import java.util.EventListener;

/**
 * Told to reload what it shows after the underlying data changed.
 */
public interface RefreshListener extends EventListener
{
    void refresh();
}
