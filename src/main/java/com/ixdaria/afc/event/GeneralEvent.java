/*
 * Delivers each fired message by reflection. A fire method picks the handler names for one level;
 * then, for every registered listener and every name, it looks up a matching public method and
 * calls it on the firing thread. A listener needs no handler interface, and a name it lacks is
 * skipped. The argument for a one-parameter handler comes from convert. An exception a handler
 * throws reaches the firing caller and stops delivery to every handler after it.
 */
package com.ixdaria.afc.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An event source. Listeners of any kind register here; each fire method delivers its message to
 * every registered listener, in registration order, by calling the listener's public handler
 * methods of the names the fire method lists (a handler takes no argument, or one that accepts
 * the message; a message of another type is wrapped in the handler's EventMessage type).
 */
public class GeneralEvent
{
    /**
     * A copy-on-write list, so fire iterates over a snapshot; listeners may be added or removed
     * during delivery, even from inside a handler.
     */
    protected final List listeners = new CopyOnWriteArrayList();
    protected final Lock listenerLock = new ReentrantLock();

    public void addListener(EventListener listener)
    {
        // Null is ignored, and a listener already present (by equals) is not added again, so it is
        // never called twice for the same name.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener)
    {
        listeners.remove(listener);
    }

    public void removeAllListeners()
    {
        listeners.clear();
    }

    public List getListeners()
    {
        return listeners;
    }

    public Lock getReadLock()
    {
        return listenerLock;
    }

    public void fireInfoEvent(Object message)
    {
        // A listener having several of these names gets each one called, in this order; one with
        // both onInfoEvent and infoEvent receives the message twice.
        fire(message, "onInfoEvent", "onGeneralInfo", "onBackupSetInfo", "infoEvent");
    }

    public void fireWarnEvent(Object message)
    {
        fire(message, "onWarnEvent", "onGeneralWarn", "onBackupSetWarn", "warnEvent");
    }

    public void fireErrorEvent(Object message)
    {
        fire(message, "onErrorEvent", "onGeneralError", "onBackupSetError", "errorEvent");
    }

    public void fireDebugEvent(Object message)
    {
        fire(message, "onDebugEvent", "debugEvent");
    }

    public void fireFatalEvent(Object message)
    {
        fire(message, "onFatalEvent");
    }

    public void fireNoticeEvent(Object message)
    {
        fire(message, "onNoticeEvent");
    }

    public void fireSystemInfoEvent(Object message)
    {
        fire(message, "onSystemInfo", "onSystemInfoEvent", "systemInfoEvent");
    }

    public void fireSystemErrorEvent(Object message)
    {
        fire(message, "onSystemError", "onSystemErrorEvent", "systemErrorEvent");
    }

    /** Delivers the message to the handlers of the given names of every listener. */
    protected final void fire(Object message, String... handlers)
    {
        fire(new Object[] { message }, handlers);
    }

    /**
     * Delivers to every listener: for each handler name, the first public method of that name
     * that takes no argument or one argument that one of the messages (in order) fits.
     */
    protected final void fire(Object[] messages, String... handlers)
    {
        // All handler names of one listener run before the next listener is reached.
        for (Object listener : listeners)
        {
            for (String name : handlers)
            {
                call(listener, name, messages);
            }
        }
    }

    private void call(Object listener, String name, Object[] messages)
    {
        Method found = null;
        Object arg = null;
        // getMethods returns only public methods, inherited ones included, in no fixed order;
        // Object's methods are excluded so a name like toString is never picked.
        for (Method m : listener.getClass().getMethods())
        {
            if (!m.getName().equals(name) || m.getParameterCount() > 1 || m.getDeclaringClass() == Object.class)
            {
                continue;
            }
            // A no-argument method is only a fallback: the first one seen is kept, and a
            // one-argument method that convert can fill replaces it and ends the search.
            if (m.getParameterCount() == 0)
            {
                if (found == null)
                {
                    found = m;
                }
                continue;
            }
            Object a = convert(m.getParameterTypes()[0], messages);
            if (a != NO_MATCH)
            {
                found = m;
                arg = a;
                break;
            }
        }
        // No method of that name, or none whose parameter fits, so nothing is delivered under this
        // name.
        if (found == null)
        {
            return;
        }
        try
        {
            // Required to invoke a public method declared in a non-public class, such as an
            // anonymous listener.
            found.setAccessible(true);
            found.invoke(listener, found.getParameterCount() == 0 ? new Object[0] : new Object[] { arg });
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the handler's own unchecked exception unchanged; a checked one is wrapped
            // in a RuntimeException.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            if (t instanceof Error)
            {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A sentinel distinct from null, because null is itself a valid argument.
     */
    private static final Object NO_MATCH = new Object();

    private Object convert(Class type, Object[] messages)
    {
        for (Object m : messages)
        {
            // A null message fits any non-primitive parameter; a primitive parameter never
            // matches, because isInstance is false for primitive types.
            if (m == null ? !type.isPrimitive() : type.isInstance(m))
            {
                return m;
            }
        }
        // String and EventMessage conversions use the last message: for fire({a, b}, ...), a
        // String parameter receives b.toString().
        Object content = messages.length == 0 ? null : messages[messages.length - 1];
        if (type == String.class)
        {
            return content == null ? null : content.toString();
        }
        // For fireInfoEvent("done") to onInfoEvent(EventMessage), a new EventMessage is built with
        // this GeneralEvent as source and "done" as content, one per call.
        if (EventMessage.class.isAssignableFrom(type))
        {
            try
            {
                EventMessage e = (EventMessage) type.getDeclaredConstructor().newInstance();
                e.source = this;
                e.content = content;
                return e;
            }
            catch (ReflectiveOperationException e)
            {
                // A type with no usable no-argument constructor, such as ErrorLogEvent, counts as
                // not matching.
                return NO_MATCH;
            }
        }
        return NO_MATCH;
    }
}
