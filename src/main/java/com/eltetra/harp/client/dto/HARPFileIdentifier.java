/*
 * Names a stored file by project key and item key, read and written as JSON fields of those names
 * through the Google HTTP client's @Key mapping.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

public class HARPFileIdentifier extends AbstractHarpDTO {
	@Key private String projectKey;
	@Key private String itemKey;

	public HARPFileIdentifier() {
		super();
	}

	public HARPFileIdentifier(String projectKey, String itemKey) {
		this();
		this.projectKey = projectKey;
		this.itemKey = itemKey;
	}

	/**
	 * Copies both keys from a file record, using the record's own key as the item key.
	 */
	public HARPFileIdentifier(HARPFileRecord record) {
		this();
		this.projectKey = record.getProjectKey();
		this.itemKey = record.getKey();
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}
}
