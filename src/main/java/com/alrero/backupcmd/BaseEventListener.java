package com.alrero.backupcmd;

import java.util.EventListener;

/**
 * Base of the listeners that events find by their handler names (infoEvent, warnEvent, ...).
 */
public abstract class BaseEventListener implements EventListener
{
}
