/*
 * Both methods do nothing, so a subclass overrides only the kind of message it needs.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

/**
 * Receives the info and error messages of the routine job (see ListenerRegistry).
 */
public abstract class ProgressEventListener implements java.util.EventListener
{
  public void onInfo(EventMessage e)
  {
  }

  public void onError(EventMessage e)
  {
  }
}
