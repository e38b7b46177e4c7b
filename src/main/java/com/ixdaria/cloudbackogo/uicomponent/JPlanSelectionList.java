/*
 * Shows plan items in one horizontal row with single selection, every cell drawn by a renderer
 * built around the one ButtonPanel passed in. A selection listener turns each settled selection of
 * a plan into a selectionChanged call on the registered SelectionListeners.
 */
package com.ixdaria.cloudbackogo.uicomponent;

import com.ixdaria.alrero.uicomponent.SelectionListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Horizontal list of plan tiles. Every item is drawn through the one ButtonPanel given at
 * construction; a selection change that leaves a plan selected is passed on to the
 * SelectionListeners (clearing the list reports nothing).
 */
public class JPlanSelectionList extends JList
{
	/**
	 * Tile that shows one AbstractListItem; load fills it from the item.
	 */
	public abstract static class ButtonPanel extends JPanel
	{
		private AbstractListItem item;

		public abstract void load(AbstractListItem toLoad);

		public void setItem(AbstractListItem item)
		{
			this.item = item;
			load(item);
		}

		public AbstractListItem getItem()
		{
			return item;
		}
	}

	private final DefaultListModel model = new DefaultListModel();
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public JPlanSelectionList(ButtonPanel buttonPanel)
	{
		super();
		setModel(model);
		setOpaque(false);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(1);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new JPlanSelectionList$PlanSelectionListCellRenderer(buttonPanel));
		addListSelectionListener(e -> {
			// Events still adjusting during a drag are skipped, and so is any change that leaves
			// nothing selected or selects a value that is not an AbstractListItem.
			if (!e.getValueIsAdjusting() && getSelectedItem() != null)
			{
				// Listeners are called over a copy, so one may add or remove listeners while being
				// notified.
				for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners))
				{
					l.selectionChanged();
				}
			}
		});
	}

	public void addSelectionListener(SelectionListener l)
	{
		selectionListeners.add(l);
	}

	public void removeSelectionListener(SelectionListener l)
	{
		selectionListeners.remove(l);
	}

	public void addItem(AbstractListItem item)
	{
		model.addElement(item);
	}

	public int getItemCount()
	{
		return model.getSize();
	}

	public void clearItems()
	{
		// The selection is cleared before the items, so the resulting event finds no selected item
		// and reports nothing.
		clearSelection();
		model.clear();
	}

	/**
	 * Drops the items and the selection.
	 */
	public void reset()
	{
		clearItems();
	}

	public AbstractListItem getSelectedItem()
	{
		Object o = getSelectedValue();
		return (o instanceof AbstractListItem) ? (AbstractListItem) o : null;
	}
}
