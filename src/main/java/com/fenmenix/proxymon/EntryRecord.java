/*
 * Builds one child row of the capture list from a server line split on spaces and a file name
 * split on underscores; ProxyPanel reads these keys when copying and deleting.
 */
package com.fenmenix.proxymon;

import java.util.HashMap;

final class EntryRecord extends HashMap<CharSequence, Object> {
	// fields
	private ServerMessageHandler handler = null;

	// constructors
	EntryRecord(final ServerMessageHandler handler, final String[] parsed, final String[] cacheParts) {
		this.handler = handler;

		put("path", parsed[2]);
		// Example: "1a_tcp_1_2_h" gives utc 26, type "tcp", port "1 - 2", host "h". A single part
		// gives that part as the type, an empty host and a null port.
		put("host", cacheParts.length > 4 ? cacheParts[4] : cacheParts.length > 1 ? cacheParts[1] : "");
		put("type", cacheParts.length > 3 ? cacheParts[1] : cacheParts[0]);
		put("port", cacheParts.length > 3 ? cacheParts[2] + " - " + cacheParts[3] : null);
		put("utc", ProxyPanel.parseLongOrDefault(cacheParts[0], 16, null));
		// A length that cannot be parsed becomes 0.
		put("len", ProxyPanel.parseLongOrDefault(parsed[3], 10, 0L));
	}
}
