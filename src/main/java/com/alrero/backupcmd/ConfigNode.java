package com.alrero.backupcmd;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base class of the nodes that serialize vCenter entities and their
 * configuration data within an inventory context.
 * 
 */
public abstract class ConfigNode implements Persistable {
  /**
   * Required for every write and lookup. The constructor does not check it for null, so a null
   * context fails on first use.
   */
  private ConnectionContext context;

  /**
   * Express this configuration node by providing its context
   * @param context the context of the inventory mapper
   */
  public ConfigNode(ConnectionContext context) {
    new ArrayList<>();
    this.context = context;
  }

  public final ConnectionContext getContext() {
    return context;
  }

  public final ServiceInstance getServiceInstance() {
    return context.getServiceInstance();
  }

  public final void writeBoolean(DataOutput output, boolean value) {
    try {
      context.getManager();
      output.writeBoolean(value);
    } catch(IOException e) {
      // The IOException itself is rethrown, unwrapped and undeclared, so callers catching
      // IOException still see it.
      throw sneakyThrow(e);
    }
  }

  /**
   * Write boolean object to the data output. This value can be null.
   * @param output the serialization stream to write to
   * @param value the Boolean Object to write
   */
  public final void writeBooleanObject(DataOutput output, Boolean value) {
    // Null is written as byte 0. A value is written as byte 1 followed by the boolean: TRUE
    // becomes 01 01, FALSE becomes 01 00.
    try {
      context.getManager();
      if(value == null) {
        output.writeByte(0);
        return;
      }
      output.writeByte(1);
      output.writeBoolean(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Unlike the other writers, this one lets IOException propagate as a declared checked exception.
   */
  public final void writeByte(DataOutput output, byte value)
      throws IOException {
    context.getManager();
    output.writeByte(value);
  }

  public final void writeLong(DataOutput output, long value) {
    try {
      context.getManager();
      output.writeLong(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Write long object to the data output. This value can be null.
   * @param output the serialization stream to write to
   * @param value the long Object to write
   */
  public final void writeLongObject(DataOutput output, Long value) {
    // A present value takes 9 bytes: the marker 1 and then 8 bytes of long.
    try {
      context.getManager();
      if(value == null) {
        output.writeByte(0);
        return;
      }
      output.writeByte(1);
      output.writeLong(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  public final void writeInt(DataOutput output, int value) {
    try {
      context.getManager();
      output.writeInt(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  public final void writeIntegerObject(DataOutput output, Integer value) {
    context.getManager().writeInteger(output, value);
  }

  public final void writeShort(DataOutput output, short value) {
    try {
      context.getManager();
      output.writeShort(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Write short object to the data output. This value can be null.
   * @param output the serialization stream to write to
   * @param value the Short Object to write
   */
  public final void writeShortObject(DataOutput output, Short value) {
    // A present value takes 3 bytes: the marker 1 and then 2 bytes of short.
    try {
      context.getManager();
      if(value == null) {
        output.writeByte(0);
        return;
      }
      output.writeByte(1);
      output.writeShort(value.shortValue());
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Write string to the data output. This value can be null.
   * @param output the serialization stream to write to
   * @param value the string to write
   */
  public final void writeString(DataOutput output, String value) {
    context.getManager().writeString(output, value);
  }

  /**
   * Write object to the data output. This can be of any object
   * @param output the serialization stream to write to
   * @param value the object to write
   */
  public final void writeObject(DataOutput output, Object value) {
    context.getManager().writeValue2(output, value);
  }

  /**
   * Write a calendar as its time zone id and time in milliseconds. This value can be null.
   * @param output the serialization stream to write to
   * @param calendar the calendar object to write
   */
  public final void writeCalendar(DataOutput output, Calendar calendar) {
    // The calendar's field values follow from its zone and instant, so only the zone id and the
    // millisecond time are kept. Null writes just the absent marker.
    try {
      if(context.getManager().writePresence(output, calendar)) {
        context.getManager().writeString(output, calendar.getTimeZone().getID());
        output.writeLong(calendar.getTimeInMillis());
      }
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Write an int value as a short to the data output.
   * @param output the serialization stream to write to
   * @param value the value to write
   */
  public final void writeShortValue(DataOutput output, int value) {
    // DataOutput.writeShort keeps only the low 16 bits. For example, 70000 is written as 4464
    // (70000 − 65536).
    try {
      context.getManager();
      output.writeShort(value);
    } catch(IOException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Writes whether the object is present.
   * @param output the serialization stream to write to
   * @param object the object to check presence
   * @return true if present and false if null
   */
  public final boolean writeNullable(DataOutput output, Object object) {
    // Callers write the object's body only when this returns true. The marker is written in both
    // cases.
    return context.getManager().writePresence(output, object);
  }

  public final void writeEnum(DataOutput output, Enum value) {
    context.getManager().writeEnum(output, value);
  }

  protected final void writeManagedObjectReference(DataOutput output, ManagedObjectReference obj) {
    EntityReference ref = new EntityReference(context, obj);
    ref.writeTo(output);
  }

  /**
   * Reports an error message through the context.
   * 
   * @param message
   *          Description of the error
   * @see ConfigNode#getContext()
   */
  public final void logError(String message) {
    // Errors reported here go to the context's debug log.
    context.logDebug(message);
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
