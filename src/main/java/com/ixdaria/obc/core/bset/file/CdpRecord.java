/*
 * One queue entry: a type byte plus key and value strings, written with DataOutput in the order
 * that CdpRowIterator reads them back.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.DataOutput;
import java.io.IOException;

public final class CdpRecord {

   private byte type;
   private String key;
   private String value;

   public CdpRecord(byte type, String key, String value) {
      this.type = type;

      // A null key or value is stored as "", because writeUTF rejects null.
      if (key == null) {
         this.key = "";
      } else {
         this.key = key;
      }
      if (value == null) {
         this.value = "";
      } else {
         this.value = value;
      }
   }

   public final void write(DataOutput out) throws IOException {
      out.writeByte(this.type);
      // writeUTF throws UTFDataFormatException for a string whose encoded form is longer than
      // 65535 bytes.
      out.writeUTF(this.key);
      out.writeUTF(this.value);
   }

   public final byte getType() {
      return this.type;
   }

   public final String getKey() {
      return this.key;
   }

   public final String getValue() {
      return this.value;
   }
}
