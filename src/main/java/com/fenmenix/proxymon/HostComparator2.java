/*
 * A comparator for Collections.binarySearch over host group maps. It compares each element's
 * "host" with a fixed name and ignores its second argument, so callers pass null as the search
 * key.
 */
package com.fenmenix.proxymon;

import java.util.Comparator;
import java.util.HashMap;

final class HostComparator2 implements Comparator<Object> {
	// fields
	private ServerMessageHandler handler = null;
	private final String hostName;

	// constructors
	HostComparator2(final ServerMessageHandler handler, final String hostName) {
		this.handler = handler;
		this.hostName = hostName;
	}

	@Override
	final public int compare(final Object o1, final Object o2) {
		return ((HashMap<CharSequence, ?>) o1).get("host").toString().compareTo(this.hostName);
	}
}
