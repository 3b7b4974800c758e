/*
 * Holds one project item as the JSON parser fills its @Key fields; lastModified is in epoch
 * milliseconds, so it can be compared directly with a local file's time.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

/**
 * A file or folder item of a project.
 */
public class HARPFileRecord extends AbstractHarpDTO {
	@Key private String key;
	@Key private String projectKey;
	@Key private String projectPath;
	@Key private boolean folder;
	/**
	 * Epoch milliseconds, comparable with File.lastModified.
	 */
	@Key private long lastModified;

	public String getKey() {
		return key;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public boolean isFolder() {
		return folder;
	}

	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Builds a new HARPFileIdentifier from this record on every call, so two calls never return
	 * the same object.
	 */
	public HARPFileIdentifier getIdentifier() {
		return new HARPFileIdentifier(this);
	}
}
