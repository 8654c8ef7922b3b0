/*
 * Backs a Swing list with plugins ordered by name: every addition re-sorts the whole list and
 * reports it all as changed, while a removal reports only the vacated slot.
 */
package com.peltaren.core;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.AbstractListModel;

/**
 * The Editor's plugin list, kept sorted by plugin name.
 */
public class SortingListModel extends AbstractListModel<HSPlugin> {
	static final long serialVersionUID = 0L;
	private final ArrayList<HSPlugin> items = new ArrayList<HSPlugin>();

	public int getSize() {
		return items.size();
	}

	public HSPlugin getElementAt(int index) {
		return items.get(index);
	}

	public void addAll(Object[] plugins) {
		for (Object p : plugins) {
			items.add((HSPlugin) p);
		}
		// List.sort is stable, so plugins with equal names keep their insertion order.
		items.sort(Comparator.comparing(HSPlugin::getName));
		fireContentsChanged(this, 0, getSize() - 1);
	}

	public void addElement(HSPlugin plugin) {
		addAll(new Object[] { plugin });
	}

	public void removeElement(HSPlugin plugin) {
		int index = items.indexOf(plugin);
		if (index >= 0) {
			items.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}

	public void clear() {
		int size = items.size();
		items.clear();
		// The event is skipped when the list was already empty, since the range 0 to -1 names no
		// rows.
		if (size > 0) fireIntervalRemoved(this, 0, size - 1);
	}
}
