/*
 * Maps taps on the capture options menu to ProxyPanel setters. It flips the 0/1 and boolean
 * settings or picks one of four request length limits, then redraws the menu so MenuAdapter2
 * applies the highlights again.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class OptionItemClickListener implements AdapterView.OnItemClickListener {
	// fields
	private ProxyPanel panel = null;
	private final ListView menuList;

	// constructors
	OptionItemClickListener(final ProxyPanel panel, final ListView menuList) {
		this.panel = panel;
		this.menuList = menuList;
	}

	@Override
	final public void onItemClick(final AdapterView<?> list, final View clicked, final int position, final long id) {
		if (position == 0) {
			this.panel.removeSelected(true);
		}
		if (position == 1) {
			this.panel.clearAll(true);
		}
		if (position == 2) {
			// Each toggle reads the current value on the activity and sends the opposite, so sslOn
			// 0 becomes 1 and 1 becomes 0.
			this.panel.setSslOn(this.panel.activity.sslOn == 0 ? 1 : 0);
		}
		if (position == 3) {
			this.panel.setInterceptCa(this.panel.activity.interceptCa == 0 ? 1 : 0);
		}
		if (position == 4) {
			// 0x1000 is 4096, 0x10000 is 65536, 0x100000 is 1048576 and 0x40000000 is 1073741824,
			// the exact values MenuAdapter2 compares maxLength with.
			this.panel.setMaxLength(0x1000);
		}
		if (position == 5) {
			this.panel.setMaxLength(0x10000);
		}
		if (position == 6) {
			this.panel.setMaxLength(0x100000);
		}
		if (position == 7) {
			this.panel.setMaxLength(0x40000000);
		}
		if (position == 8) {
			this.panel.setSaveExtraSize(this.panel.activity.saveExtraSize == 0 ? 1 : 0);
		}
		if (position == 9) {
			// The flipped flag is stored on the activity before it is passed on, because
			// setSearchBarVisible does not store it.
			this.panel.setSearchBarVisible(this.panel.activity.searchBarVisible = !this.panel.activity.searchBarVisible);
		}
		this.menuList.invalidateViews();
	}
}
