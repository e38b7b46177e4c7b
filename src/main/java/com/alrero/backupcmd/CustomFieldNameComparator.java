/*
 * Orders CustomValue objects by the name of their single field definition, for use as a raw
 * Comparator when sorting custom values. A null name sorts as an empty string. A value whose
 * definition array is null, or not of length one, goes after valid values. Arguments that are not
 * CustomValue, and any exception, compare as equal.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

final class CustomFieldNameComparator implements Comparator
{
	CustomFieldNameComparator(ExtensibleObjectConfig config)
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
					String name1 = fieldDefs1[0].getName();
					if(name1 == null)
					{
						name1 = "";
					}
					
					String name2 = fieldDefs2[0].getName();
					if(name2 == null)
					{
						name2 = "";
					}
					
					// String.compareTo is case-sensitive, so "Zone" sorts before "app" because 'Z'
					// has a lower code than 'a'.
					return name1.compareTo(name2);
				}
				else
				{
					// Values without exactly one field definition compare as greater, and equal among themselves.
					boolean valid1 = (fieldDefs1 != null) && (fieldDefs1.length == 1);
					boolean valid2 = (fieldDefs2 != null) && (fieldDefs2.length == 1);
					return (valid1 == valid2) ? 0 : (valid1 ? -1 : 1);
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
