/*
 * Dialog button handler that calls removeSelected on the panel; the button it serves is chosen
 * where the dialog is built.
 */
package com.fenmenix.proxymon;

import android.content.DialogInterface;

final class StopClickListener implements DialogInterface.OnClickListener {
	// fields
	private ProxyPanel panel = null;

	// constructors
	StopClickListener(final ProxyPanel panel) {
		this.panel = panel;
	}

	@Override
	final public void onClick(final DialogInterface dialog, final int id) {
		// Passes false so the delete runs now and no second prompt appears.
		this.panel.removeSelected(false);
	}
}
