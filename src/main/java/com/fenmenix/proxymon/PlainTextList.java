/*
 * A fixed list of paths taken from the panel when it is built; later changes to hostGroups do not
 * reach it.
 */
package com.fenmenix.proxymon;

import java.util.ArrayList;
import java.util.HashMap;

final class PlainTextList extends ArrayList<CharSequence> {
	// fields
	private ProxyPanel panel = null;

	// constructors
	PlainTextList(final ProxyPanel panel) {
		// The current path first, then the path of each listed group.
		this.panel = panel;

		add(this.panel.currentPath);
		for (final HashMap<CharSequence, String> group : this.panel.hostGroups) {
			// A group map without a path key adds null.
			add(group.get("path"));
		}
	}
}
