/*
 * Holds one computer's name and its daily, weekly, monthly and custom schedule lists as a settings
 * key that disallows multiple instances. preWrite turns the name and every schedule into the key's
 * value and sub-keys. postRead rebuilds the four lists from those sub-keys, copying each one.
 * Within a list, schedules are matched by id, so reading and copying replace an entry with the
 * same id in place rather than adding a second one. copyInto fills an existing instance and reuses
 * its list and schedule objects where ids match, so callers holding those references see the new
 * values.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ScheduleSettings extends Key
{
	private String computerName;
	
	/**
	 * Elements are DailySchedule objects; preWrite, postRead and cloneList cast to that type.
	 */
	private ArrayList dailySchedules;
	
	private ArrayList weeklySchedules;
	
	private ArrayList monthlySchedules;
	
	private ArrayList customSchedules;
	
	public ScheduleSettings()
	{
		// Starts with an empty name and four separate empty lists, so every method can be used at
		// once.
		this("", new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList());
	}
	
	public ScheduleSettings(String tmpComputerName, ArrayList dailyScheduleList, ArrayList weeklyScheduleList, ArrayList monthlyScheduleList, ArrayList customScheduleList)
	{
		super("com.ixdaria.obx.cxp.cloud.ScheduleSettings");
		setAllowMultiple(false);
		computerName = tmpComputerName;
		// The given lists are stored as they are, not copied, so changes made through the caller's
		// references show here and the reverse. A null list is handled by getScheduleList,
		// preWrite, postRead and copyInto but not by removeSchedule.
		dailySchedules = dailyScheduleList;
		weeklySchedules = weeklyScheduleList;
		monthlySchedules = monthlyScheduleList;
		customSchedules = customScheduleList;
	}
	
	public final String getComputerName()
	{
		return computerName;
	}
	
	public final void setComputerName(String tmpComputerName)
	{
		computerName = tmpComputerName;
	}
	
	/**
	 * Linear search that returns the first position whose schedule id equals id. It returns -1 for
	 * a null or empty list or a null id. Every element must be an AbstractSchedule or the cast
	 * throws ClassCastException.
	 */
	private static int indexOfSchedule(ArrayList scheduleList, String id)
	{
		if (scheduleList == null || scheduleList.isEmpty() || id == null)
		{
			return -1;
		}
		for (int i = 0; i < scheduleList.size(); i++)
		{
			if (id.equals(((AbstractSchedule) scheduleList.get(i)).getId()))
			{
				return i;
			}
		}
		return -1;
	}
	
	private static void putDailySchedule(ArrayList scheduleList, DailySchedule schedule)
	{
		if (scheduleList == null || schedule == null)
		{
			return;
		}
		
		int index = indexOfSchedule(scheduleList, schedule.getId());
		// Replaces the entry in place so the list keeps its order. For [a(id 1), b(id 2)] and a
		// new b2 with id 2, index is 1, b is removed and b2 is inserted at 1, giving [a, b2]. An
		// unknown id is appended instead.
		if (index != -1)
		{
			scheduleList.remove(index);
			scheduleList.add(index, schedule);
		}
		else
		{
			scheduleList.add(schedule);
		}
	}
	
	private static void putWeeklySchedule(ArrayList scheduleList, WeeklySchedule schedule)
	{
		if (scheduleList == null || schedule == null)
		{
			return;
		}
		
		int index = indexOfSchedule(scheduleList, schedule.getId());
		if (index != -1)
		{
			scheduleList.remove(index);
			scheduleList.add(index, schedule);
		}
		else
		{
			scheduleList.add(schedule);
		}
	}
	
	private static void putMonthlySchedule(ArrayList scheduleList, MonthlySchedule schedule)
	{
		if (scheduleList == null || schedule == null)
		{
			return;
		}
		
		int index = indexOfSchedule(scheduleList, schedule.getId());
		if (index != -1)
		{
			scheduleList.remove(index);
			scheduleList.add(index, schedule);
		}
		else
		{
			scheduleList.add(schedule);
		}
	}
	
	private static void putCustomSchedule(ArrayList scheduleList, CustomSchedule schedule)
	{
		if (scheduleList == null || schedule == null)
		{
			return;
		}
		
		int index = indexOfSchedule(scheduleList, schedule.getId());
		if (index != -1)
		{
			scheduleList.remove(index);
			scheduleList.add(index, schedule);
		}
		else
		{
			scheduleList.add(schedule);
		}
	}
	
	/** A copy of every schedule: daily, weekly, monthly, then custom ones. */
	public final ArrayList getScheduleList()
	{
		// Shallow: a new list holding the same schedule objects, so editing a schedule through it
		// changes this key, but adding or removing entries does not.
		ArrayList list = new ArrayList();
		if (dailySchedules != null)
		{
			list.addAll(dailySchedules);
		}
		if (weeklySchedules != null)
		{
			list.addAll(weeklySchedules);
		}
		if (monthlySchedules != null)
		{
			list.addAll(monthlySchedules);
		}
		if (customSchedules != null)
		{
			list.addAll(customSchedules);
		}
		return list;
	}

	public final void removeSchedule(AbstractSchedule schedule)
	{
		// ArrayList.remove(Object) drops only the first element equal to the schedule in each
		// list, and all four lists must be non-null here.
		dailySchedules.remove(schedule);
		weeklySchedules.remove(schedule);
		monthlySchedules.remove(schedule);
		customSchedules.remove(schedule);
	}

	public final ArrayList getDailySchedules()
	{
		return dailySchedules;
	}
	
	public final ArrayList getWeeklySchedules()
	{
		return weeklySchedules;
	}
	
	public final ArrayList getMonthlySchedules()
	{
		return monthlySchedules;
	}
	
	public final ArrayList getCustomSchedules()
	{
		return customSchedules;
	}
	
	protected void preWrite()
	{
		clear();
		updateValue("computer-name", computerName);
		if (dailySchedules != null)
		{
			Iterator iterator = dailySchedules.iterator();
			while (iterator.hasNext())
			{
				// The cast makes a schedule of the wrong type in a list fail here with
				// ClassCastException instead of being written.
				addSubKey((DailySchedule) iterator.next());
			}
		}
		
		if (weeklySchedules != null)
		{
			Iterator iterator = weeklySchedules.iterator();
			while (iterator.hasNext())
			{
				addSubKey((WeeklySchedule) iterator.next());
			}
		}
		
		if (monthlySchedules != null)
		{
			Iterator iterator = monthlySchedules.iterator();
			while (iterator.hasNext())
			{
				addSubKey((MonthlySchedule) iterator.next());
			}
		}
		
		if (customSchedules != null)
		{
			Iterator iterator = customSchedules.iterator();
			while (iterator.hasNext())
			{
				addSubKey((CustomSchedule) iterator.next());
			}
		}
	}
	
	protected void postRead() throws ConfigException
	{
		computerName = getStringValue("computer-name");
		Collection subKeys = null;
		if (dailySchedules != null)
		{
			// Clears the existing list rather than replacing it, so a list obtained earlier from
			// getDailySchedules stays in use and sees the reloaded content.
			dailySchedules.clear();
		} else
		{
			dailySchedules = new ArrayList();
		}

		try
		{
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.DailySchedule");
		} catch (KeyNotFoundException ex)
		{
			// Having no daily sub-keys leaves the daily list empty, but the other three kinds must
			// still be loaded, so they are loaded before returning.
			loadWeeklySchedules();
			loadMonthlySchedules();
			loadCustomSchedules();
			return;
		}

		if (subKeys != null)
		{
			Iterator iterator = subKeys.iterator();
			while (iterator.hasNext())
			{
				Key tmpKey = (Key) iterator.next();
				// Sub-keys of other types are skipped. Each match is copied so the list does not
				// share objects with the sub-key collection. putDailySchedule replaces a duplicate
				// id, so the last one read wins at the first one's position.
				if (!(tmpKey instanceof DailySchedule))
				{
					continue;
				}
				DailySchedule schedule = ((DailySchedule) tmpKey).copy();

				if (dailySchedules == null)
				{
					dailySchedules = new ArrayList();
				}

				putDailySchedule(dailySchedules, schedule);
			}
		}
		loadWeeklySchedules();
		loadMonthlySchedules();
		loadCustomSchedules();
	}
	
	/**
	 * Uses the same reset-then-fill steps as the daily part of postRead; a missing or null sub-key
	 * collection leaves the list empty.
	 */
	private void loadWeeklySchedules()
	{
		Collection subKeys = null;
		if (weeklySchedules != null)
		{
			weeklySchedules.clear();
		} else
		{
			weeklySchedules = new ArrayList();
		}

		try
		{
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.WeeklySchedule");
		} catch (KeyNotFoundException ex)
		{
			return;
		}

		if (subKeys == null)
		{
			return;
		}
		Iterator iterator = subKeys.iterator();
		while (iterator.hasNext())
		{
			Key tmpKey = (Key) iterator.next();
			if (!(tmpKey instanceof WeeklySchedule))
			{
				continue;
			}
			WeeklySchedule schedule = ((WeeklySchedule) tmpKey).copy();

			if (weeklySchedules == null)
			{
				weeklySchedules = new ArrayList();
			}

			putWeeklySchedule(weeklySchedules, schedule);
		}
	}
	
	private void loadMonthlySchedules()
	{
		Collection subKeys = null;
		if (monthlySchedules != null)
		{
			monthlySchedules.clear();
		} else
		{
			monthlySchedules = new ArrayList();
		}

		monthlySchedules.clear();
		try
		{
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.MonthlySchedule");
		} catch (KeyNotFoundException ex)
		{
			return;
		}

		if (subKeys == null)
		{
			return;
		}
		Iterator iterator = subKeys.iterator();
		while (iterator.hasNext())
		{
			Key tmpKey = (Key) iterator.next();
			if (!(tmpKey instanceof MonthlySchedule))
			{
				continue;
			}
			MonthlySchedule schedule = ((MonthlySchedule) tmpKey).copy();

			if (monthlySchedules == null)
			{
				monthlySchedules = new ArrayList();
			}

			putMonthlySchedule(monthlySchedules, schedule);
		}
	}
	
	private void loadCustomSchedules()
	{
		Collection subKeys = null;
		if (customSchedules != null)
		{
			customSchedules.clear();
		} else
		{
			customSchedules = new ArrayList();
		}

		try
		{
			subKeys = getSubKeys("com.ixdaria.obx.cxp.cloud.CustomSchedule");
		} catch (KeyNotFoundException ex)
		{
			return;
		}

		if (subKeys == null)
		{
			return;
		}
		Iterator iterator = subKeys.iterator();
		while (iterator.hasNext())
		{
			Key tmpKey = (Key) iterator.next();
			if (!(tmpKey instanceof CustomSchedule))
			{
				continue;
			}
			CustomSchedule schedule = ((CustomSchedule) tmpKey).copy();

			if (customSchedules == null)
			{
				customSchedules = new ArrayList();
			}

			putCustomSchedule(customSchedules, schedule);
		}
	}
	
	public boolean equals(Object obj)
	{
		// Compares the name with StringSplitter.isEqual and the four lists with
		// BackupUtil.equalLists, stopping at the first difference.
		if (obj == null || obj instanceof ScheduleSettings == false)
		{
			return false;
		}
		
		ScheduleSettings value = (ScheduleSettings) obj;
		if (!StringSplitter.isEqual(computerName, value.computerName))
		{
			return false;
		}
		if (!BackupUtil.equalLists(dailySchedules, value.dailySchedules))
		{
			return false;
		}
		if (!BackupUtil.equalLists(weeklySchedules, value.weeklySchedules))
		{
			return false;
		}
		if (!BackupUtil.equalLists(monthlySchedules, value.monthlySchedules))
		{
			return false;
		}
		return BackupUtil.equalLists(customSchedules, value.customSchedules);
	}
	
	public String toString()
	{
		return new StringBuffer("Schedule Settings: Computer Name = ").append(computerName).append(", Daily Schedule List = [")
				.append(BackupUtil.listToString(dailySchedules)).append("], Weekly Schedule List = [").append(BackupUtil.listToString(weeklySchedules))
				.append("], Monthly Schedule List = [").append(BackupUtil.listToString(monthlySchedules)).append("], Custom Schedule List = [")
				.append(BackupUtil.listToString(customSchedules)).append("]").toString();
	}
	
	public final ScheduleSettings copy()
	{
		// Fills a fresh default instance whose lists are new, so the result shares no list object
		// with this one.
		return copyInto(new ScheduleSettings());
	}
	
	public final ScheduleSettings copyInto(ScheduleSettings value)
	{
		if (value == null)
		{
			// A null target falls back to a new copy instead of failing.
			return copy();
		}
		value.setAllowMultiple(isAllowMultiple());
		value.computerName = computerName;
		// Each list is rebuilt inside the target's own list object, reusing target schedules whose
		// ids match. A null source list sets the target's list to null.
		value.dailySchedules = cloneList(dailySchedules, value.dailySchedules);
		value.weeklySchedules = cloneWeeklySchedulesList(weeklySchedules, value.weeklySchedules);
		value.monthlySchedules = cloneMonthlySchedulesList(monthlySchedules, value.monthlySchedules);
		value.customSchedules = cloneCustomSchedulesList(customSchedules, value.customSchedules);
		return value;
	}
	
	/**
	 * Copies list into result, reusing result's schedule objects by id. Example: result [x(id 1),
	 * y(id 9)] and list [a(id 1), b(id 2)]. a is copied into x, which is taken out of result, and
	 * b gets a fresh copy, so copyList is [x, b']. result is then cleared and refilled to [x, b'],
	 * and y is dropped. Taking a matched object out means a second source item with the same id
	 * gets a fresh copy rather than the same object twice.
	 */
	private ArrayList cloneList(ArrayList list, ArrayList result)
	{
		if (list == null)
		{
			return null;
		}
		
		if (result == null)
		{
			result = new ArrayList(list.size());
		}
		
		ArrayList copyList = new ArrayList(list.size());
		Iterator iterator = list.iterator();
		
		while (iterator.hasNext())
		{
			DailySchedule item = (DailySchedule) iterator.next();
			DailySchedule dailyItem = null;
			int index = indexOfSchedule(result, item.getId());
			if (index == -1)
			{
				dailyItem = item.copy();
			}
			else
			{
				dailyItem = item.copyInto((DailySchedule) result.remove(index));
			}
			
			copyList.add(dailyItem);
		}
		
		// Clearing and refilling, instead of returning copyList, keeps the target's original list
		// object, so outside references to it see the copied schedules.
		result.clear();
		
		Iterator i = copyList.iterator();
		
		while (i.hasNext())
		{
			DailySchedule newDaily = (DailySchedule) i.next();
			result.add(newDaily);
		}
		
		return result;
	}
	
	/**
	 * Same reuse-by-id merge as cloneList, for WeeklySchedule elements.
	 */
	private ArrayList cloneWeeklySchedulesList(ArrayList list, ArrayList result)
	{
		if (list == null)
		{
			return null;
		}
		
		if (result == null)
		{
			result = new ArrayList(list.size());
		}
		
		ArrayList copyList = new ArrayList(list.size());
		Iterator iterator = list.iterator();
		
		while (iterator.hasNext())
		{
			WeeklySchedule item = (WeeklySchedule) iterator.next();
			WeeklySchedule weeklyItem = null;
			
			int index = indexOfSchedule(result, item.getId());
			if (index == -1)
			{
				weeklyItem = item.copy();
			}
			else
			{
				weeklyItem = item.copyInto((WeeklySchedule) result.remove(index));
			}

			copyList.add(weeklyItem);
		}
		
		result.clear();
		
		Iterator i = copyList.iterator();
		
		while (i.hasNext())
		{
			WeeklySchedule newWeekly = (WeeklySchedule) i.next();
			result.add(newWeekly);
		}
		return result;
	}
	
	/**
	 * Same reuse-by-id merge as cloneList, for MonthlySchedule elements.
	 */
	private ArrayList cloneMonthlySchedulesList(ArrayList list, ArrayList result)
	{
		if (list == null)
		{
			return null;
		}
		
		if (result == null)
		{
			result = new ArrayList(list.size());
		}
		
		ArrayList copyList = new ArrayList(list.size());
		Iterator iterator = list.iterator();
		
		while (iterator.hasNext())
		{
			MonthlySchedule item = (MonthlySchedule) iterator.next();
			MonthlySchedule monthlyItem = null;
			
			int index = indexOfSchedule(result, item.getId());
			if (index == -1)
			{
				monthlyItem = item.copy();
			}
			else
			{
				monthlyItem = item.copyInto((MonthlySchedule) result.remove(index));
			}
			copyList.add(monthlyItem);
		}
		
		result.clear();
		
		Iterator i = copyList.iterator();
		
		while (i.hasNext())
		{
			MonthlySchedule newMonthly = (MonthlySchedule) i.next();
			result.add(newMonthly);
		}		
		return result;
	}
	
	/**
	 * Same reuse-by-id merge as cloneList, for CustomSchedule elements.
	 */
	private ArrayList cloneCustomSchedulesList(ArrayList list, ArrayList result)
	{
		if (list == null)
		{
			return null;
		}
		
		if (result == null)
		{
			result = new ArrayList(list.size());
		}
		
		ArrayList copyList = new ArrayList(list.size());
		Iterator iterator = list.iterator();
		
		while (iterator.hasNext())
		{
			CustomSchedule item = (CustomSchedule) iterator.next();
			CustomSchedule customItem = null;
			
			int index = indexOfSchedule(result, item.getId());
			if (index == -1)
			{
				customItem = item.copy();
			}
			else
			{
				// A matched custom schedule is filled through copyTo rather than copyInto.
				customItem = item.copyTo((CustomSchedule) result.remove(index));
			}
			
			copyList.add(customItem);
		}
		
		result.clear();
		
		Iterator i = copyList.iterator();
		
		while (i.hasNext())
		{
			CustomSchedule newCustom = (CustomSchedule) i.next();
			result.add(newCustom);
		}
		return result;
	}
	
	public Object clone()
	{
		// Returns an instance built by copy(), with its own lists and schedule objects, not a
		// field-by-field Object clone.
		return copy();
	}
}
