/*
 * Draws the capture page's expandable list from the ProxyPanel's own data, not from the maps given
 * to the base adapter. The base class still inflates and recycles a TextView for each row; this
 * class then overwrites its text and activated state. A group row shows its host, and a child row
 * shows a two-line summary of one captured entry. The panel's selectedGroup and selectedChild
 * decide which single row is activated, and selectedChild -1 means the group row itself.
 */
package com.fenmenix.proxymon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Rows read the panel's hostGroups and hostEntries; the selected row is activated.
 */
final class CaptureExpandableAdapter extends SimpleExpandableListAdapter {
	// fields
	private ProxyPanel panel = null;

	// constructors
	CaptureExpandableAdapter(final ProxyPanel panel, final Context context, final List<? extends Map<CharSequence, ?>> groups, final int groupLayout, final String[] groupFrom, final int[] groupTo, final List<? extends List<? extends Map<CharSequence, ?>>> children, final int childLayout, final String[] childFrom, final int[] childTo) {
		// The raw List casts let maps keyed by CharSequence pass to a constructor that expects
		// String keys.
		super(context, (List) groups, groupLayout, groupFrom, groupTo, (List) children, childLayout, childFrom, childTo);
		this.panel = panel;
	}

	@Override
	final public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		final TextView view = (TextView) super.getGroupView(groupPosition, isExpanded, convertView, parent);
		view.setText(this.panel.hostGroups.get(groupPosition).get("host"));
		view.setActivated(this.panel.selectedGroup == groupPosition && this.panel.selectedChild == -1);
		return view;
	}

	@Override
	final public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
		final TextView view = (TextView) super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		// hostEntries must hold a list for every group and an entry for every child position the
		// base adapter reports, or get throws.
		final Map<CharSequence, Object> entry = this.panel.hostEntries.get(groupPosition).get(childPosition);
		// A null utc shows no time.
		view.setText((entry.get("utc") == null ? "" : this.panel.dateFormat.format(new Date((Long) entry.get("utc")))) + "  " + entry.get("type") + "  " + entry.get("len") + " B\n" + entry.get("host") + "  " + entry.get("port"));
		view.setActivated(this.panel.selectedGroup == groupPosition && this.panel.selectedChild == childPosition);
		return view;
	}
}
