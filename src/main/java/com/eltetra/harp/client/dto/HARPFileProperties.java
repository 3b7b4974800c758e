/*
 * Holds the properties of one file on top of its metadata entries: its identifier, manually
 * specified details, a free-form property map and a numeric creation time, each mapped by @Key to
 * a JSON field of the same name.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

import java.util.HashMap;
import java.util.Map;

public class HARPFileProperties extends HARPMetadataCarrier {
	@Key private HARPFileIdentifier item;
	@Key private HARPFileManualDetails specifiedDetails;
	/**
	 * Starts as an empty HashMap, so a new instance has a non-null map to add to.
	 */
	@Key private Map<String, Object> propertyMap = new HashMap<>();
	/**
	 * This field is primitive, so an absent value reads as 0.
	 */
	@Key private long createDate;

	public HARPFileIdentifier getItem() {
		return item;
	}

	public void setItem(HARPFileIdentifier item) {
		this.item = item;
	}

	public HARPFileManualDetails getSpecifiedDetails() {
		return specifiedDetails;
	}

	public void setSpecifiedDetails(HARPFileManualDetails specifiedDetails) {
		this.specifiedDetails = specifiedDetails;
	}

	public Map<String, Object> getPropertyMap() {
		return propertyMap;
	}

	public void setPropertyMap(Map<String, Object> propertyMap) {
		this.propertyMap = propertyMap;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
