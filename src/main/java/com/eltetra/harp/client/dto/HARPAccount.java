package com.eltetra.harp.client.dto;

import java.util.ArrayList;
import java.util.List;

import com.google.api.client.util.Key;

/**
 * The signed-in account and the projects it is a member of.
 */
public class HARPAccount extends AbstractHarpDTO {
	@Key private String key;
	/**
	 * Starts empty rather than null, so callers can iterate it even when the JSON has no list.
	 */
	@Key private List<HARPAccountProject> projectMemberships = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public List<HARPAccountProject> getProjectMemberships() {
		return projectMemberships;
	}
}
