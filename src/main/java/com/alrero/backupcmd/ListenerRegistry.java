/*
 * Keeps a list of progress listeners that has no duplicates and no nulls, and hands each info or
 * error message to all of them. Adding and removing lock the registry; firing works on a copy
 * taken under the lock.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The listeners of the routine job's messages; each message goes to every listener in the order
 * they were added.
 */
public class ListenerRegistry
{
  private final ArrayList listeners = new ArrayList();

  public synchronized void addListener(ProgressEventListener l)
  {
    if (l != null && !listeners.contains(l))
    {
      listeners.add(l);
    }
  }

  public synchronized void removeListener(ProgressEventListener l)
  {
    listeners.remove(l);
  }

  private synchronized ArrayList snapshot()
  {
    // Listeners run on this copy, outside the lock, so a listener may add or remove listeners
    // during a message without upsetting the loop.
    return new ArrayList(listeners);
  }

  public void fireInfo(Object source, String message)
  {
    EventMessage e = new EventMessage(source, message);
    // An exception from one listener ends the loop, so the listeners after it miss that message.
    for (Iterator i = snapshot().iterator(); i.hasNext();)
    {
      ((ProgressEventListener) i.next()).onInfo(e);
    }
  }

  public void fireError(Object source, String message)
  {
    EventMessage e = new EventMessage(source, message);
    for (Iterator i = snapshot().iterator(); i.hasNext();)
    {
      ((ProgressEventListener) i.next()).onError(e);
    }
  }
}
