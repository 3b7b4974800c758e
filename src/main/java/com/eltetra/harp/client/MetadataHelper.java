package com.eltetra.harp.client;

import com.eltetra.harp.client.dto.HARPMetadataCarrier;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is a wrapper around the HARPMetadataEntry list embedded in a
 * HARPMetadataCarrier DTO.<br/>
 * It provides a java.util.Map interface for viewing and manipulating the
 * metadata.
 */
public class MetadataHelper extends AbstractMap<String, Set<Object>> {

	private final HARPMetadataCarrier object;

	/**
	 * Map entry backed directly by a metadata entry, so setValue writes through to the carrier.
	 */
	private static class HARPMetadataEntryMapEntry implements Entry<String, Set<Object>> {
		private final HARPMetadataEntry mdEntry;

		public HARPMetadataEntryMapEntry(HARPMetadataEntry mdEntry) {
			this.mdEntry = mdEntry;
		}

		@Override
		public String getKey() {
			return mdEntry.getName();
		}

		@Override
		public Set<Object> getValue() {
			return mdEntry.getValue();
		}

		@Override
		public Set<Object> setValue(Set<Object> value) {
			Set<Object> o = mdEntry.getValue();
			mdEntry.setValue(value);
			return o;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry && Objects.equals(getKey(), ((Entry<?, ?>) obj).getKey())
					&& Objects.equals(getValue(), ((Entry<?, ?>) obj).getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
		}
	}

	public MetadataHelper(HARPMetadataCarrier object) {
		this.object = object;
	}

	@Override
	public Set<Entry<String, Set<Object>>> entrySet() {
		// Duplicate names are not merged here, so this set can hold several entries with the same
		// key, unlike get().
		return new AbstractSet<Entry<String, Set<Object>>>() {
			@Override
			public Iterator<Entry<String, Set<Object>>> iterator() {
				Iterator<HARPMetadataEntry> entries = object.getMetadataEntries().iterator();
				return new Iterator<Entry<String, Set<Object>>>() {
					@Override
					public boolean hasNext() {
						return entries.hasNext();
					}

					@Override
					public Entry<String, Set<Object>> next() {
						return new HARPMetadataEntryMapEntry(entries.next());
					}

					@Override
					public void remove() {
						entries.remove();
					}
				};
			}

			@Override
			public int size() {
				return object.getMetadataEntries().size();
			}
		};
	}

	/**
	 * Returns the first entry matching the specified key, if it exists, or null if it does not.
	 * If <code>omitCalculated</code> is false, then the first entry matching the key regardless
	 *  of its 'calculated' status is returned. If true, then the first <strong>non-calculated</strong>
	 *  entry is returned.
	 * @param key The key to look for.
	 * @param omitCalculated True to return only the first non-calculated metadata entry with the
	 *  specific key, or false to return the first metadata entry with that key, regardless of its 
	 *  'calculated' value.
	 * @return the first entry matching the specified key, if it exists, or null if it does not.
	 */
	public HARPMetadataEntry findEntry(String key, boolean omitCalculated) {
		for (HARPMetadataEntry e : object.getMetadataEntries()) {
			if (key.equals(e.getName()) && (!omitCalculated || !e.isCalculated()))
				return e;
		}
		return null;
	}

	/**
	 * Checks if the dto has a non-calculated entry matching the specified
	 * <code>key</code>, and if so replaces the values of that key with the
	 * values specified and returns the old values for this key.<br/>
	 * If no such entry exists, then a new HARPMetadataEntry is created and
	 * added, using the specified value, and null is returned.
	 */
	@Override
	public Set<Object> put(String key, Set<Object> value) {
		// Calculated entries are never overwritten; if only calculated entries exist for the key,
		// a new entry is appended beside them.
		HARPMetadataEntry entry = findEntry(key, true);
		if (entry == null) {
			entry = new HARPMetadataEntry(key, value);
			object.getMetadataEntries().add(entry);
			return null;
		} else {
			Set<Object> o = entry.getValue();
			entry.setValue(value);
			return o;
		}
	}

	/**
	 * Look up the specified key among the metadata entries for the carrier.
	 * The values of all entries with that name are merged into a linked set,
	 *  so duplicate values appear only once.
	 */
	@Override
	public Set<Object> get(Object key) {
		// A missing key yields an empty set, not null; only a null key returns null.
		if (null == key) return null;
		Set<Object> result = new LinkedHashSet<>();
		for (HARPMetadataEntry entry : object.getMetadataEntries()) {
			// Assumes every entry has a non-null name, else this throws NullPointerException.
			if (entry.getName().equals(key)) {
				result.addAll(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * This method first attempts to find an existing non-calculated metadata
	 * entry for the key specified, and adds the value(s) specified to that
	 * entry's value set. If none exists, a new entry is created with the
	 * values specified.
	 * @param key
	 *            The key to find.
	 * @param value
	 *            The value to add to this key's value set.
	 */
	public void addValue(String key, Object...value) {
		HARPMetadataEntry entry = findEntry(key, true);

		if (entry == null) {
			entry = HARPMetadataEntry.create(key, value);
			object.getMetadataEntries().add(entry);
		} else if (value == null) {
			entry.getValue().add(null);
		} else {
			Collections.addAll(entry.getValue(), value);
		}
	}
	
	/**
	 * This method first attempts to find an existing non-calculated metadata
	 * entry for the key specified, and adds the values specified to that
	 * entry's value set. If none exists, a new one is created and assigned
	 * the set values.
	 * @param key
	 *            The key to find.
	 * @param values
	 *            The values to add to the key's value set.
	 */
	public void addValues(String key, Set<Object> values) {
		HARPMetadataEntry entry = findEntry(key, true);

		if (entry == null) {
			put(key, values);
		} else {
			entry.getValue().addAll(values);
		}
	}

	/**
	 * Accumulates the metadata entries of the carrier into the given map.
	 *
	 * @param map
	 *            The map which receives the results. Values are added to
	 *            any existing value set for a name; missing names get a new
	 *            TreeSet.
	 * @param obj
	 *            The DTO from which to derive the metadata
	 */
	public static void addValues(Map<String, Set<Object>> map, HARPMetadataCarrier obj) {
		if (obj == null)
			return;

		for (HARPMetadataEntry entry : obj.getMetadataEntries()) {
			// New sets are TreeSets, so values must be mutually comparable; mixing strings and
			// numbers under one name throws ClassCastException.
			Set<Object> v = map.computeIfAbsent(entry.getName(), k -> new TreeSet<>());
			v.addAll(entry.getValue());
		}
	}
}
