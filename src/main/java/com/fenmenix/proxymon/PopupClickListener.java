/*
 * Bridges a ListPopupWindow's row clicks to a plain View.OnClickListener, so the same listener
 * classes serve every popup.
 */
package com.fenmenix.proxymon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

final class PopupClickListener implements AdapterView.OnItemClickListener {
	// fields
	private final ListPopupWindow popup;
	private final View.OnClickListener listener;

	// constructors
	PopupClickListener(final ListPopupWindow popup, final View.OnClickListener listener) {
		this.popup = popup;
		this.listener = listener;
	}

	@Override
	final public void onItemClick(final AdapterView<?> parent, final View row, final int position, final long id) {
		// The popup is dismissed before the listener runs, so it is already closed when the action
		// happens; AppTest.pick checks this.
		this.popup.dismiss();
		this.listener.onClick(row);
	}
}
