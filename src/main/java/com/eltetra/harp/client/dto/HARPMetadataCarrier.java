/*
 * Base for DTOs that carry a list of metadata entries, starting empty; MetadataHelper wraps this
 * list as a live map from name to value set.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public abstract class HARPMetadataCarrier extends AbstractHarpDTO {
	@Key
	private List<HARPMetadataEntry> metadataEntries = new ArrayList<>();
	public List<HARPMetadataEntry> getMetadataEntries() {
		return metadataEntries;
	}
	public void setMetadataEntries(List<HARPMetadataEntry> metadataEntries) {
		this.metadataEntries = metadataEntries;
	}
}
