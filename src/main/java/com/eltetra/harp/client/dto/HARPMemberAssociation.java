/*
 * Base for a member entry whose identity type is chosen by the subclass, either a plain string or
 * a principal record, alongside a detail and a display name, all JSON-mapped.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

public abstract class HARPMemberAssociation<I> extends AbstractHarpDTO {
	@Key private I identity;
	@Key private String detail;
	@Key private String displayName;

	public I getIdentity() {
		return identity;
	}

	public void setIdentity(I identity) {
		this.identity = identity;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
