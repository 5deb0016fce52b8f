/*
 * Passes a clicked TextView's text to ProxyPanel.showTitle; any other view type makes the cast
 * throw.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.TextView;

final class TextClickListener implements View.OnClickListener {
	// fields
	private ProxyPanel panel = null;

	// constructors
	TextClickListener(final ProxyPanel panel) {
		this.panel = panel;
	}

	@Override
	final public void onClick(final View view) {
		this.panel.showTitle(((TextView) view).getText().toString());
	}
}
