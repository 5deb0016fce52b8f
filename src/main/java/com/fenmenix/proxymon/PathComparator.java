/*
 * A comparator for Collections.binarySearch over one host's child rows. It compares each element's
 * "path" with the path token parsed[2] and ignores the null search key.
 */
package com.fenmenix.proxymon;

import java.util.Comparator;
import java.util.HashMap;

final class PathComparator implements Comparator<Object> {
	// fields
	private ServerMessageHandler handler = null;
	private final String[] parsed;

	// constructors
	PathComparator(final ServerMessageHandler handler, final String[] parsed) {
		this.handler = handler;
		this.parsed = parsed;
	}

	@Override
	final public int compare(final Object o1, final Object o2) {
		return ((HashMap<CharSequence, ?>) o1).get("path").toString().compareTo(parsed[2]);
	}
}
