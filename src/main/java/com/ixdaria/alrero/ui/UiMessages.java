/*
 * Gives the Swing screens one message registry backed by the "UiMessages" bundle, reachable under
 * several static field names.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.alrero.MessageRegistry;

/**
 * Messages of the Swing screens (bundle "UiMessages"). The screens reach the one instance under
 * three names.
 */
public class UiMessages extends MessageRegistry
{
    /**
     * Created once when the class loads; the private constructor means every field below holds
     * this same object.
     */
    public static final UiMessages messages = new UiMessages();
    public static final UiMessages bundle = messages;
    public static final UiMessages INSTANCE = messages;
    public static final UiMessages resource = messages;
    public static final UiMessages instance = messages;

    private UiMessages()
    {
        super("UiMessages");
    }
}
