/*
 * Passes a clicked popup row's text to ProxyPanel.setFilterText; a row view that is not a TextView
 * makes the cast throw.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class CommandClickListener2 implements View.OnClickListener {
	// fields
	private ProxyPanel panel = null;

	// constructors
	CommandClickListener2(final ProxyPanel panel) {
		this.panel = panel;
	}

	@Override
	final public void onClick(final View view) {
		// A search-history row puts its text in the filter field.
		this.panel.setFilterText(((TextView) view).getText().toString());
	}
}
