package com.eltetra.harp.client.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.api.client.util.Key;

/**
 * One named metadata entry of an item, with its set of values.
 */
public class HARPMetadataEntry extends AbstractHarpDTO {
	@Key private String name;
	/**
	 * LinkedHashSet keeps values in the order they were added and drops duplicates.
	 */
	@Key private Set<Object> value = new LinkedHashSet<>();
	@Key private boolean calculated;
	/**
	 * Defaults to true; calculated defaults to false.
	 */
	@Key private boolean cascades = true;

	public HARPMetadataEntry() {
		super();
	}

	public HARPMetadataEntry(String name, Set<Object> value) {
		this();
		this.name = name;
		// The given set is stored as is, so later changes to it show in this entry.
		this.value = value;
	}

	/**
	 * Creates an entry holding the given values; a null array stands for one null value.
	 */
	public static HARPMetadataEntry create(String name, Object... values) {
		// For example, create("a", "x", "x") holds one "x", create("a") holds an empty set, and
		// create("a", (Object[]) null) holds one null.
		return new HARPMetadataEntry(name, new LinkedHashSet<>(values == null ? Collections.singleton(null) : Arrays.asList(values)));
	}

	public String getName() {
		return name;
	}

	public Set<Object> getValue() {
		return value;
	}

	public void setValue(Set<Object> value) {
		this.value = value;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	public boolean isCascades() {
		return cascades;
	}

	public void setCascades(boolean cascades) {
		this.cascades = cascades;
	}
}
