/*
 * Keeps an ArrayList sorted by a comparator by binary-searching each added element's place. Equal
 * elements stay in the order they were added. Only add and addAll keep the order; the inherited
 * index-based methods put elements where they are told.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in the order of its comparator: add inserts each element at its sorted place
 * (after equal elements), so get(i) walks the elements in order.
 */
public class SortedList<E> extends ArrayList<E>
{
	private final Comparator<? super E> comparator;

	public SortedList(Comparator<? super E> comparator)
	{
		this.comparator = comparator;
	}

	public SortedList(Collection<? extends E> elements, Comparator<? super E> comparator)
	{
		// The comparator is set before addAll because addAll calls add, which needs it.
		this.comparator = comparator;
		if (elements != null) {
			addAll(elements);
		}
	}

	@Override
	public boolean add(E element)
	{
		// binarySearch requires the list to be sorted, which add keeps true. When equal elements
		// exist it may return any one of them.
		int pos = Collections.binarySearch(this, element, comparator);
		if (pos < 0) {
			// When the element is not found, binarySearch returns -(insertion point)-1. Adding 4
			// to [1,3,3,5] returns -4, so pos is 3.
			pos = -pos - 1;
		} else {
			// When the element is found, pos steps past every equal element so the new one goes
			// last among them. Adding 3 to [1,3,3,5] inserts at index 3.
			while (pos < size() && comparator.compare(get(pos), element) == 0) {
				pos++;
			}
		}
		super.add(pos, element);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> elements)
	{
		for (E e : elements) {
			add(e);
		}
		// Returns true whenever anything was given, because add always inserts. A null collection
		// throws.
		return !elements.isEmpty();
	}

	public final Comparator<? super E> comparator()
	{
		return comparator;
	}
}
