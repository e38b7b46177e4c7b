/*
 * Journal record: its byte size, serialization into an array, and type code.
 */
package com.ixdaria.afc.db.bdb2;

public interface IJournalBlock
{
    public int getSize();
    
    public int writeTo(byte[] byteAry, int iOffset);
    
    public int getType();
}
