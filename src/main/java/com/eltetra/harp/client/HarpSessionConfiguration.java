package com.eltetra.harp.client;

import org.apache.http.client.HttpClient;

/**
 * Settings for a {@link HarpSession}: the server URL, the HTTP client to use and the connection
 * options for a client that the session builds itself.
 */
public class HarpSessionConfiguration {
	private String url;
	/**
	 * This class has no setter for the client, so only the copy constructor can fill it; otherwise
	 * it stays null.
	 */
	private HttpClient httpClient;
	/**
	 * This flag and both timeouts only affect a client that the session builds itself.
	 */
	private boolean ignoreUntrustedCerts = false;
	/**
	 * Timeouts in milliseconds; 0 disables them.
	 */
	private int connectionTimeout = 20000;
	/**
	 * Also in milliseconds, and 0 disables it; the default of 20000 is 20 seconds.
	 */
	private int requestTimeout = 20000;

	public HarpSessionConfiguration() {
	}

	public HarpSessionConfiguration(String url) {
		this.url = url;
	}

	/**
	 * Copies every field. The HttpClient reference is shared with the source, so both
	 * configurations use the same client object.
	 */
	public HarpSessionConfiguration(HarpSessionConfiguration other) {
		this.url = other.url;
		this.httpClient = other.httpClient;
		this.ignoreUntrustedCerts = other.ignoreUntrustedCerts;
		this.connectionTimeout = other.connectionTimeout;
		this.requestTimeout = other.requestTimeout;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public boolean isIgnoreUntrustedCerts() {
		return ignoreUntrustedCerts;
	}

	public void setIgnoreUntrustedCerts(boolean ignoreUntrustedCerts) {
		this.ignoreUntrustedCerts = ignoreUntrustedCerts;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
}
