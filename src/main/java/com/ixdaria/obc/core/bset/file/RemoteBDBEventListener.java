/*
 * Relays events raised on a RemoteBDB's general event source to that object's backup set log.
 * RemoteBDB.translateEvent turns localized messages into text, and any other message uses
 * toString. Info, warn and error map to the matching log calls; notice is logged as info, fatal as
 * error, and debug as info only while debug logging is on. Every handler is synchronized on the
 * listener, and a null backupSetEvent drops the message.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventListenerAdapter;
import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.LocalizedMessage;
import com.ixdaria.obc.core.DebugLog;

final class RemoteBDBEventListener extends EventListenerAdapter
{
    /**
     * Constructor
     */
     RemoteBDBEventListener(RemoteBDB rbdb)
    {
        this.rbdb = rbdb;
    }

    @Override
    public final synchronized void onDebugEvent(EventMessage anEvent)
    {
        // Debug events are dropped unless debug logging is on.
        if(!DebugLog.debugEnabled) {
            return;
        }
        onInfoEvent(anEvent);
    }

    @Override
    public final synchronized void onInfoEvent(EventMessage anEvent)
    {
        String msg = null;
        Object tobeLogged = anEvent.getContent();
        if( tobeLogged instanceof LocalizedMessage)
        {
            msg= RemoteBDB.translateEvent((LocalizedMessage)tobeLogged);
        }
        else
        {
            msg = anEvent.toString();
        }

        // backupSetEvent is read from the owner on each call rather than kept here.
        if(rbdb.backupSetEvent != null)
        {
            rbdb.backupSetEvent.fireLogInfoEvent(msg);
        }
    }

    @Override
    public final synchronized void onWarnEvent(EventMessage anEvent)
    {
        String msg = null;
        Object tobeLogged = anEvent.getContent();

        if( tobeLogged instanceof LocalizedMessage)
        {
            msg= RemoteBDB.translateEvent((LocalizedMessage)tobeLogged);
        }
        else
        {
            msg = anEvent.toString();
        }

        if(rbdb.backupSetEvent != null)
        {
            rbdb.backupSetEvent.fireLogWarnEvent(msg);
        }
    }

    @Override
    public final synchronized void onErrorEvent(EventMessage anEvent)
    {
        String msg = null;
        Object tobeLogged = anEvent.getContent();
        if(tobeLogged instanceof LocalizedMessage)
        {
            msg= RemoteBDB.translateEvent((LocalizedMessage)tobeLogged);
        }
        else
        {
            msg = anEvent.toString();
        }
        if(rbdb.backupSetEvent != null)
        {
            rbdb.backupSetEvent.fireLogErrorEvent(msg);
        }
    }

    @Override
    public final synchronized void onNoticeEvent(EventMessage anEvent)
    {
        onInfoEvent(anEvent);
    }

    @Override
    public final synchronized void onFatalEvent(EventMessage anEvent)
    {
        onErrorEvent(anEvent);
    }

    /**
     * Owner whose backupSetEvent receives the messages.
     */
    private final RemoteBDB rbdb;
}
