package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

/**
 * Membership of an account in a project; the identity is the project key.
 */
public class HARPAccountProject extends HARPMemberAssociation<String> {
	@Key private String type;
	/**
	 * owner and ownerName are separate fields, and either may be null when the JSON lacks it.
	 */
	@Key private HARPPrincipalInfo owner;
	@Key private String ownerName;

	public String getType() {
		return type;
	}

	public HARPPrincipalInfo getOwner() {
		return owner;
	}

	public String getOwnerName() {
		return ownerName;
	}
}
