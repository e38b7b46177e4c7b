/*
 * Collects serial strings in order; addSerial is a plain list add.
 */
package com.ixdaria.ani.util;

/** Hard disk serial numbers as the native helper reports them. */
public class HardDiskSerialList extends NativeResultList
{
    public void addSerial(String serial)
    {
        add(serial);
    }
}
