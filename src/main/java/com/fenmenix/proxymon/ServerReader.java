/*
 * Runs on its own thread for the life of one server process.
 */
package com.fenmenix.proxymon;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Hands each line of the server's output to the log and the capture page, and marks the
 * connection gone when the output ends.
 */
final class ServerReader implements Runnable {
	// fields
	private ProxyActivity activity = null;
	private final Process process;

	// constructors
	ServerReader(final ProxyActivity activity, final Process process) {
		this.activity = activity;
		this.process = process;
	}

	@Override
	final public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()))) {
			// readLine blocks until a full line arrives; null means the process closed its output.
			for (String line; (line = reader.readLine()) != null; ) {
				this.activity.addLogLine(line, false);
				this.activity.panel.handleServerLine(line);
			}
		}
		catch (Exception e) {
		}
		// Reached after a normal end and after an exception, so connection is null once reading
		// stops; the activity's server field is left set.
		this.activity.connection = null;
	}
}
