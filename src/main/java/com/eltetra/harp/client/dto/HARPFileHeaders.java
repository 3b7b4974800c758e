/*
 * Reads the content type, content length, request URL and parsed Last-Modified header from a
 * Google HTTP client response.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.http.HttpResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HARPFileHeaders {
	/**
	 * This is an instance field, so each object gets its own formatter, and the constructor sets
	 * it to GMT before any parse.
	 */
	private final DateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	private String contentType;
	private Date lastModified;
	private long size;
	private String url;

	public HARPFileHeaders(HttpResponse resp, String name) {
		HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));

		contentType = resp.getContentType();
		// A response without Content-Length reports size 0.
		size = resp.getHeaders().getContentLength() == null ? 0 : resp.getHeaders().getContentLength().longValue();
		url = resp.getRequest().getUrl().toString();

		String lmStr = resp.getHeaders().getLastModified();
		if (lmStr != null) {
			try {
				// A header that does not match the pattern aborts construction with a
				// RuntimeException wrapping the ParseException.
				lastModified = HTTP_DATE_FORMAT.parse(lmStr);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		} else {
			lastModified = null;
		}
	}

	public String getContentType() {
		return contentType;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}
}
