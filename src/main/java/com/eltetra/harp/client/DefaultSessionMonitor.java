package com.eltetra.harp.client;

import java.io.PrintStream;

import com.google.api.client.http.HttpResponse;

/**
 * Session monitor that, in verbose mode, prints each request's method and URL and each response's
 * status. It never reads a response body.
 */
public class DefaultSessionMonitor implements HarpSessionMonitor {
	/**
	 * The payload is never printed, even in verbose mode.
	 */
	protected final PrintStream out;
	protected final boolean verbose;

	public DefaultSessionMonitor(PrintStream out, boolean verbose) {
		this.out = out;
		this.verbose = verbose;
	}

	@Override
	public void request(String method, String url, Object payload) {
		if (verbose)
			out.println(String.format("%s %s", method, url));
	}

	@Override
	public void response(String method, String url, HttpResponse response) {
		// Prints the status line only. The body is never read, so the caller can still consume it.
		if (verbose)
			out.println(String.format("%s %s -> %d %s", method, url, response.getStatusCode(), response.getStatusMessage()));
	}
}
