/*
 * Adapter for the options menu that highlights each row whose setting is active, reading the
 * activity's state every time a row is drawn. Row positions must match the string order in
 * ProxyPanel.setupMenu and the cases in OptionItemClickListener.
 */
package com.fenmenix.proxymon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

final class MenuAdapter2 extends ArrayAdapter<CharSequence> {
	// fields
	private ProxyPanel panel = null;

	// constructors
	MenuAdapter2(final ProxyPanel panel, final Context context, final int resource, final String[] objects) {
		super(context, R.layout.list_option, objects);
		this.panel = panel;
	}

	@Override
	final public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Rows 4 to 7 are highlighted only when maxLength equals their exact limit, and rows 0 and
		// 1 never are. Resource 0 clears the background, so a recycled view does not keep an old
		// highlight.
		view.setBackgroundResource(position == 2 && panel.activity.sslOn != 0 || position == 3 && panel.activity.interceptCa != 0 || position == 4 && panel.activity.maxLength == 4096 || position == 5 && panel.activity.maxLength == 65536 || position == 6 && panel.activity.maxLength == 1048576 || position == 7 && panel.activity.maxLength == 1073741824 || position == 8 && panel.activity.saveExtraSize != 0 || position == 9 && panel.activity.searchBarVisible ? R.drawable.list_item_highlight : 0);
		return view;
	}
}
