/*
 * Keeps a process-wide list of clean-up actions under the class lock; cleanUp takes and empties
 * the list, then runs each action once.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/** Clean-up actions registered while a backup job runs (temporary files, open handles), run once when its request generator shuts down. */
public final class ResourceCleaner
{
    private static final ArrayList actions = new ArrayList();

    private ResourceCleaner()
    {
    }

    public static synchronized void register(Runnable action)
    {
        actions.add(action);
    }

    public static void cleanUp()
    {
        Object[] list;
        synchronized (ResourceCleaner.class)
        {
            // The list is emptied inside the lock but the actions run outside it, so other threads
            // may register meanwhile; those actions wait for the next cleanUp.
            list = actions.toArray();
            actions.clear();
        }
        for (int i = 0; i < list.length; i++)
        {
            try
            {
                ((Runnable) list[i]).run();
            }
            catch (RuntimeException e)
            {
                // A failing action is printed and the rest still run; throwables other than
                // RuntimeException propagate.
                e.printStackTrace();
            }
        }
    }
}
