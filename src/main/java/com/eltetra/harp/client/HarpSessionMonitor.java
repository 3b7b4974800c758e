package com.eltetra.harp.client;

import com.google.api.client.http.HttpResponse;

/**
 * Receives each request payload and raw response per API version and resource; DEFAULT ignores
 * both.
 */
public interface HarpSessionMonitor {
	public static HarpSessionMonitor DEFAULT = new HarpSessionMonitor() {
		@Override
		public void request(String version, String resource, Object payload) {
		}

		@Override
		public void response(String version, String resource, HttpResponse payload) {
		}
	};

	void request(String version, String resource, Object payload);
	void response(String version, String resource, HttpResponse payload);
}
