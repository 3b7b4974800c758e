/*
 * Identifies a principal by a key and a type string, both mapped to JSON fields of the same names;
 * it serves as a project member's identity.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

public class HARPPrincipalInfo extends AbstractHarpDTO {
	@Key private String key;
	@Key private String principalType;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(String principalType) {
		this.principalType = principalType;
	}
}
