/*
 * Builds the group row map for one host. Its "path" is the current folder plus the host and a
 * slash, so "/" and "h" give "/h/".
 */
package com.fenmenix.proxymon;

import java.util.HashMap;

final class HostEntry extends HashMap<CharSequence, String> {
	// fields
	private ServerMessageHandler handler = null;

	// constructors
	HostEntry(final ServerMessageHandler handler, final String hostName) {
		this.handler = handler;

		put("path", this.handler.panel.currentPath + hostName + "/");
		put("host", hostName);
	}
}
