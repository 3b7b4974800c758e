/*
 * Carries a project's key and name as parsed from JSON; only the name has a setter.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

/**
 * A project's key and name.
 */
public class HARPProjectInfo extends AbstractHarpDTO {
	@Key private String key;
	@Key private String name;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
