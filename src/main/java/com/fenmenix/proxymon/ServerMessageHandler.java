/*
 * Applies one line from the capture server to ProxyPanel on the UI thread. A line starting "#
 * server :" makes it resend every stored setting as a command. Any other line that names a capture
 * file under the current folder is inserted into the sorted host groups and child rows, or updates
 * the length of an existing row. The binary searches depend on both lists staying sorted, and the
 * selection indices are shifted so they keep pointing at the same rows.
 */
package com.fenmenix.proxymon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

final class ServerMessageHandler implements Runnable { // executed on ui thread
	// fields
	ProxyPanel panel = null;
	private final String line;

	// constructors
	ServerMessageHandler(final ProxyPanel panel, final String line) {
		this.panel = panel;
		this.line = line;
	}

	@Override
	final public void run() {
		if (this.line.startsWith("# server :")) {
			// Sends the scan value, or 0 when scanning is off.
			this.panel.activity.sendCommand("scan " + (this.panel.activity.scanEnabled ? this.panel.activity.scanValue : 0));
			this.panel.activity.sendCommand("find " + this.panel.currentPath);
			this.panel.activity.sendCommand("sslon " + this.panel.activity.sslOn);
			this.panel.activity.sendCommand("intca " + this.panel.activity.interceptCa);
			this.panel.activity.sendCommand("savex " + this.panel.activity.saveExtra);
			this.panel.activity.sendCommand("savexs " + this.panel.activity.saveExtraSize);
			this.panel.activity.sendCommand("timeo " + this.panel.activity.timeout);
			this.panel.activity.sendCommand("maxlen " + this.panel.activity.maxLength + (this.panel.activity.connection == null ? "" : " " + this.panel.activity.connection.getAddress() + " " + this.panel.activity.connection.getPort()));
		}
		else {
			final String[] parsed = this.line.split(" ");
			final String[] pathParts = (parsed.length > 2 ? parsed[2].split("/") : null);

			// Needs at least four tokens, with the path in token 2 and the length in token 3. The
			// path must split on slashes into four parts: "/a/b/c" gives "", "a", "b", "c". The
			// token count is checked first, so pathParts is not null when it is read.
			if (parsed.length >= 4 && pathParts.length == 4 && parsed[2].startsWith(this.panel.currentPath)) {
				// While a filter is active, a line that is not a find result gets a filtered find
				// for its path in reply, instead of being listed.
				if (!parsed[1].startsWith("find") && !this.panel.findPrefix.isEmpty()) {
					this.panel.activity.sendCommand("find " + parsed[2] + " 0 " + this.panel.findPrefix);
					return;
				}
				// At the root the host is the first folder; below it, the host is the second. So
				// "/a/b/c" gives "a" at "/" and "b" at "/a/".
				final String hostName = pathParts[this.panel.currentPath.length() < 2 ? 1 : 2];
				int groupIndex = Collections.binarySearch(panel.hostGroups, null, new HostComparator2(this, hostName));

				// binarySearch returns -(insertion point) - 1 when the key is missing, so this
				// recovers the insertion point; for example, -3 becomes 2. A selected group at or
				// after that point moves down by one.
				if (groupIndex < 0 && (groupIndex = -groupIndex - 1) >= 0) {
					this.panel.selectedGroup += (this.panel.selectedGroup >= groupIndex ? 1 : 0);
					this.panel.hostEntries.add(groupIndex, new ArrayList<HashMap<CharSequence, Object>>());
					this.panel.hostGroups.add(groupIndex, new HostEntry(this, hostName));
				}

				// The file name, split on underscores, supplies the type, ports, host and time for
				// EntryRecord.
				final String[] cacheParts = pathParts[3].split("_");
				int fileIndex = Collections.binarySearch(this.panel.hostEntries.get(groupIndex), null, new PathComparator(this, parsed));

				if (fileIndex < 0 && (fileIndex = -fileIndex - 1) >= 0) {
					this.panel.selectedChild += (this.panel.selectedGroup == groupIndex && this.panel.selectedChild >= fileIndex ? 1 : 0);
					this.panel.hostEntries.get(groupIndex).add(fileIndex, new EntryRecord(this, parsed, cacheParts));
				}
				else {
					// An existing row keeps all its other fields and gets only the new length.
					this.panel.hostEntries.get(groupIndex).get(fileIndex).put("len", ProxyPanel.parseLongOrDefault(parsed[3], 10, 0L));
				}
				this.panel.listAdapter.notifyDataSetChanged();
			}
		}
	}
}
