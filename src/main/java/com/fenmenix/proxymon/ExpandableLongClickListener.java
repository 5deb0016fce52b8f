/*
 * Turns a long press on the capture list into a copy of that row through ProxyPanel.copyEntry.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

final class ExpandableLongClickListener implements AdapterView.OnItemLongClickListener {
	// fields
	private ProxyPanel panel = null;

	// constructors
	ExpandableLongClickListener(final ProxyPanel panel) {
		this.panel = panel;
	}

	/**
	 * The child of a group row is -1, so copyEntry copies the group's host.
	 */
	@Override
	final public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The flat position counts every visible row, so it is first converted to a packed group
		// and child pair. For example, if group 0 is expanded with two children, flat position 3
		// is group 1.
		final long packed = this.panel.listView.getExpandableListPosition(position);
		return this.panel.copyEntry(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
	}
}
