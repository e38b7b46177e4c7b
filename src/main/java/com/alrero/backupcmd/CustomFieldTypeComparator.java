/*
 * Orders CustomValue objects by the managed object type of their single field definition.
 * ExtensibleObjectConfig runs this sort first and the stable name sort second, so values with
 * equal names keep this type order.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

final class CustomFieldTypeComparator implements Comparator
{
	CustomFieldTypeComparator(ExtensibleObjectConfig config)
	{
	}

	public final int compare(Object oObj1, Object oObj2)
	{
		try
		{
			if((oObj1 instanceof CustomValue) && (oObj2 instanceof CustomValue))
			{
				CustomValue cv1 = (CustomValue) oObj1;
				CustomValue cv2 = (CustomValue) oObj2;
				CustomFieldDef[] fieldDefs1= cv1.getFieldDefs();
				CustomFieldDef[] fieldDefs2= cv2.getFieldDefs();
				if((fieldDefs1 != null) && (fieldDefs1.length == 1) && (fieldDefs2 != null) && (fieldDefs2.length == 1))
				{
					String type1 = fieldDefs1[0].getManagedObjectType();
					if(type1 == null)
					{
						type1 = "";
					}
					
					String type2 = fieldDefs2[0].getManagedObjectType();
					if(type2 == null)
					{
						type2 = "";
					}
					
					return type1.compareTo(type2);
				}
				else
				{
					boolean single1 = (fieldDefs1 != null) && (fieldDefs1.length == 1);
					boolean single2 = (fieldDefs2 != null) && (fieldDefs2.length == 1);
					// Values without exactly one definition sort after valid ones and tie with
					// each other; arguments that are not CustomValue, and any exception, also give
					// 0.
					return (single1 == single2) ? 0 : (single1 ? -1 : 1);
				}
			}
			else
			{
				return 0;
			}
		}
		catch(Exception e)
		{
			return 0;
		}
	}
}
