/*
 * A swipe reruns the panel's search with its current prefix and stops the spinner right away; the
 * list's parent must be the SwipeRefreshLayout, or the cast throws.
 */
package com.fenmenix.proxymon;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshListener2 implements SwipeRefreshLayout.OnRefreshListener {
	// fields
	private ProxyPanel panel = null;

	// constructors
	RefreshListener2(final ProxyPanel panel) {
		this.panel = panel;
	}

	@Override
	final public void onRefresh() {
		this.panel.search(this.panel.findPrefix);
		((SwipeRefreshLayout) this.panel.listView.getParent()).setRefreshing(false);
	}
}
