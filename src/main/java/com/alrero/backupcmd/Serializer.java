/*
 * Writes typed values to a DataOutput in a compact binary form. Nullable ints and strings get a
 * one-byte presence flag (0 absent, 1 present) before the data, enums become a short ordinal, and
 * writeValue2 puts a ValueType tag byte before the value's text. Every method is static and turns
 * any exception from the stream, such as an IOException, into an undeclared throw through
 * sneakyThrow, so callers need no throws clause.
 */
package com.alrero.backupcmd;

import java.io.DataOutput;
import java.util.Calendar;

public final class Serializer
{
   public static Serializer create()
   {
      // There is no instance state and every method is static.
      return new Serializer();
   }

   private Serializer()
   {
   }

   public static void writeInteger(DataOutput output, Integer value)
   {
      try
      {
         if(value == null)
         {
            output.writeByte(0);
         }
         else
         {
            output.writeByte(1);
            // A present value takes 5 bytes: flag 1, then the 4-byte big-endian int. Null takes
            // the single 0 byte.
            output.writeInt(value);
         }
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static void writeString(DataOutput output, String str)
   {
      try
      {
         if(str == null)
         {
            output.writeByte(0);
         }
         else
         {
            output.writeByte(1);
            // writeUTF writes a 2-byte length followed by modified UTF-8. It throws for text whose
            // encoded form exceeds 65535 bytes, and that exception surfaces unchecked.
            output.writeUTF(str);
         }
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static void writeValue2(DataOutput output, Object value)
   {
      try
      {
         if(value == null)
         {
            // Null is written as the tag byte alone, with no text after it.
            output.writeByte(ValueType.Null.ordinal());
            return;
         }

         if(value instanceof Calendar)
         {
            output.writeByte(ValueType.Null.ordinal());
            return;
         }
         else if(value instanceof Boolean)
         {
            // The tag is the enum's ordinal, so reordering the ValueType constants changes the
            // bytes written for every type.
            output.writeByte(ValueType.Boolean.ordinal());
         }
         else if(value instanceof Byte)
         {
            output.writeByte(ValueType.Byte.ordinal());
         }
         else if(value instanceof Character)
         {
            output.writeByte(ValueType.Char.ordinal());
         }
         else if(value instanceof Double)
         {
            output.writeByte(ValueType.Double.ordinal());
         }
         else if(value instanceof Float)
         {
            output.writeByte(ValueType.Float.ordinal());
         }
         else if(value instanceof Long)
         {
            output.writeByte(ValueType.Long.ordinal());
         }
         else if(value instanceof Integer)
         {
            output.writeByte(ValueType.Integer.ordinal());
         }
         else if(value instanceof Short)
         {
            output.writeByte(ValueType.Short.ordinal());
         }
         else if(value instanceof String)
         {
            output.writeByte(ValueType.String.ordinal());
         }
         else
         {
            // Any other type, such as a BigDecimal, is rejected, and the catch below rethrows this
            // exception unchanged.
            throw new SerializationException("[writeValue(Object)] Unknown method argument type =" + value.toString());
         }

         // Every tagged value is stored as its toString() text. For example, Integer 42 becomes
         // the Integer tag followed by the string "42".
         output.writeUTF(value.toString());
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static boolean writePresence(DataOutput output, Object obj)
   {
      try
      {
         if(obj == null)
         {
            // The return value tells the caller whether to write the object's fields after the
            // flag.
            output.writeByte(0);

            return false;
         }
         else
         {
            output.writeByte(1);

            return true;
         }
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static void writeEnum(DataOutput output, Enum theEnum)
   {
      try
      {
         if(theEnum == null)
         {
            // The sentinel for null is -1, because ordinals start at 0.
            output.writeShort(-1);
         }
         else
         {
            output.writeShort(theEnum.ordinal());
         }
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static void writeBoolean(DataOutput output, boolean value)
   {
      try
      {
         // Written as one byte: 1 for true, 0 for false.
         output.writeBoolean(value);
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   public static void writeInt(DataOutput output, int value)
   {
      try
      {
         output.writeInt(value);
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   // Only the low 16 bits of the value are written.
   public static void writeShort(DataOutput output, int value)
   {
      try
      {
         output.writeShort(value);
      }
      catch(Throwable throwable)
      {
         throw sneakyThrow(throwable);
      }
   }

   // Rethrows the given throwable unchanged without declaring checked exceptions.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // T is inferred as an unchecked type at each call site, so the cast never fails and the
      // original throwable propagates as is. The RuntimeException return type exists only so
      // callers can write "throw sneakyThrow(...)".
      throw (T)thrown;
   }
}
