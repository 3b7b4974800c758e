package com.eltetra.harp.client;

import com.google.api.client.http.HttpResponse;

/**
 * Receives the method, URL and payload of each request and each raw response; DEFAULT ignores
 * both.
 */
public interface HarpSessionMonitor {
	public static HarpSessionMonitor DEFAULT = new HarpSessionMonitor() {
		@Override
		public void request(String method, String url, Object payload) {
		}

		@Override
		public void response(String method, String url, HttpResponse response) {
		}
	};

	void request(String method, String url, Object payload);
	void response(String method, String url, HttpResponse response);
}
