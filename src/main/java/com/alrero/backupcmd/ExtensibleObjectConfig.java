/*
 * Holds a connection context and the custom string field values of a managed object, and writes
 * them through the context's manager. loadCustomValues reads the values from getManagedObject,
 * wraps each one as a CustomValue and sorts them. writeData then writes a count followed by each
 * value. Every write helper delegates to context.getManager(), so subclasses share one encoding.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ExtensibleObjectConfig implements Persistable
{
	private ConnectionContext context = null;
	private CustomValue[] customValues = null;
	
	protected ExtensibleObjectConfig(ConnectionContext context)
	{
		List temp = new ArrayList();
		this.context = context;
	}
	
	public abstract ExtensibleManagedObject getManagedObject();
	
	protected final ServiceInstance getServiceInstance()
	{
		return context.getServiceInstance();
	}
	
	protected final ConnectionContext getContext()
	{
		return context;
	}
	
	/**
	 * customValues is reset first; when there is no managed object or any step fails, including
	 * the exception thrown below for a non-string value and caught here, it stays null.
	 */
	public void loadCustomValues()
	{
		customValues = null;
		ExtensibleManagedObject obj = getManagedObject();
		if(obj != null)
		{
			try
			{
				CustomFieldValue[] values = obj.getValues();
				List valueList = new ArrayList();
				for(CustomFieldValue value : values)
				{
					if(value instanceof CustomFieldStringValue)
					{
						valueList.add(new CustomValue(context, (CustomFieldStringValue) value));
					}
					else
					{
						throw new SerializationException("[ExtensibleManagedObjectConfig.serialize] Unexpected non CustomFieldStringValue. Class=" + value.getClass().getName());
					}
				}
				// Collections.sort is stable, so sorting by type and then by name gives name
				// order, with equal names ordered by managed object type.
				Collections.sort(valueList, new CustomFieldTypeComparator(this));
				Collections.sort(valueList, new CustomFieldNameComparator(this));
				customValues = (CustomValue[]) valueList.toArray(new CustomValue[valueList.size()]);
			}
			catch(Exception e)
			{
				//do nothing
			}
		}
	}

	public void writeData(DataOutput oOutput)
	{
		//custom values
		if(customValues == null)
		{
			// A count of 0 is written both when there are no values and when loading failed, so a
			// reader cannot tell these cases apart.
			writeShort(oOutput, 0);
		}
		else
		{
			writeShort(oOutput, customValues.length);
			for(CustomValue cv : customValues)
			{
				cv.writeData(oOutput);
			}
		}
	}

	protected final void writeBoolean(DataOutput dataOutput, boolean b)
	{
		context.getManager().writeBoolean(dataOutput, b);
	}

	protected final void writeInt(DataOutput dataOutput, int i)
	{
		context.getManager().writeInt(dataOutput, i);
	}
	
	protected final void writeInteger(DataOutput dataOutput, Integer intObject)
	{
		context.getManager().writeInteger(dataOutput, intObject);
	}

	protected final void writeString(DataOutput dataOutput, String name)
	{
		context.getManager().writeString(dataOutput, name);
	}
	
	protected final void writeObject(DataOutput dataOutput, Object value)
	{
		context.getManager().writeValue2(dataOutput, value);
	}

	protected final void writeShort(DataOutput dataOutput, int i)
	{
		context.getManager().writeShort(dataOutput, i);
	}

	/**
	 * Returns what the manager's writePresence reports, so callers can branch on it.
	 */
	protected final boolean writeCheckedObject(DataOutput dataOutput, Object value)
	{
		return context.getManager().writePresence(dataOutput, value);
	}

	protected final void writeEnum(DataOutput dataOutput, Enum enumValue)
	{
		context.getManager().writeEnum(dataOutput, enumValue);
	}
}
