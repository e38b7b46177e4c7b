/*
 * Holds an immutable description of a source backup set, with equality over all four fields.
 */
package com.ixdaria.obc.core.rset.file;

/**
 * The backup set a restore set restores from: its id, name, type (e.g. "FILE",
 * "Microsoft Exchange Server") and the label shown for it.
 */
public class BackupSetInfo implements Cloneable
{
    private final String id;
    private final String name;
    private final String type;
    private final String label;

    public BackupSetInfo(String id, String name, String type, String label)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        // A null label falls back to the name, so toString and equals use the name in its place.
        this.label = label == null ? name : label;
    }

    public final String getId()
    {
        return id;
    }

    public final String getName()
    {
        return name;
    }

    public final String getType()
    {
        return type;
    }

    public final String getLabel()
    {
        return label;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BackupSetInfo)) return false;
        BackupSetInfo b = (BackupSetInfo) o;
        return eq(id, b.id) && eq(name, b.name) && eq(type, b.type) && eq(label, b.label);
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        // Hashing only the id keeps the contract, because objects that are equal share an id; sets
        // that differ only in name collide but stay distinct.
        return id == null ? 0 : id.hashCode();
    }

    public Object clone()
    {
        try
        {
            // All fields are final strings, so the shallow copy from Object.clone shares them and
            // neither copy can change them.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    public String toString()
    {
        // For example, label "Docs", id "7" and type "FILE" print as "Docs (7, FILE)".
        return label + " (" + id + ", " + type + ")";
    }
}
