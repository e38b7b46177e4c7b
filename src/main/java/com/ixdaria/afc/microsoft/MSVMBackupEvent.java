/*
 * Sends snapshot start, finish and retry notices to every object in the inherited listeners
 * collection. Each fire method wraps the source in an ObjectEvent with this object as the first
 * argument. It then calls the matching Listener callback on each entry, in the collection's
 * iteration order. Any entry that is not a Listener throws ClassCastException.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.ObjectEvent;

import java.util.Iterator;

public class MSVMBackupEvent extends GeneralEvent
{
    // *** Methods ***//
    public final void fireStartSnapShotEvent(Object source)
    {
        // One event object is built per fire call and shared by all listeners.
        ObjectEvent event = new ObjectEvent(this, source);
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            MSVMBackupEvent.Listener listener = (MSVMBackupEvent.Listener) it.next();
            // If a listener throws, the loop stops and later listeners are not called.
            listener.doStartSnapShot(event);
        }
    }
    
    public final void fireFinishSnapShotEvent(Object source)
    {
        ObjectEvent event = new ObjectEvent(this, source);
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            MSVMBackupEvent.Listener listener = (MSVMBackupEvent.Listener) it.next();
            listener.doFinishSnapShot(event);
        }
    }
    
    public final void fireRetrySnapShotEvent(Object source)
    {
        ObjectEvent event = new ObjectEvent(this, source);
        Iterator it = listeners.iterator();
        while (it.hasNext())
        {
            MSVMBackupEvent.Listener listener = (MSVMBackupEvent.Listener) it.next();
            listener.doRetrySnapShot(event);
        }
    }

    public interface Listener
    {
        public void doStartSnapShot(ObjectEvent event);
        
        public void doFinishSnapShot(ObjectEvent event);
        
        public void doRetrySnapShot(ObjectEvent event);
    }
}
