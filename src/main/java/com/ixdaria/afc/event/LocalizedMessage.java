/*
 * The key and arguments are kept as given and never formatted here.
 */
package com.ixdaria.afc.event;

/** A message given as a resource key and its arguments, translated by whoever logs it. */
public class LocalizedMessage implements java.io.Serializable
{
    private final String key;
    private final Object[] args;

    public LocalizedMessage(String key, Object... args)
    {
        this.key = key;
        // A null argument array becomes an empty one, so toString and getArgs never see null.
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey()
    {
        return key;
    }

    public Object[] getArgs()
    {
        return args;
    }

    public String toString()
    {
        // No arguments gives the key alone; key "k" with arguments 1 and "a" gives "k [1, a]".
        return args.length == 0 ? key : key + " " + java.util.Arrays.toString(args);
    }
}
