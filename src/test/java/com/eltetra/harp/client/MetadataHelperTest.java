/*
 * Follows MetadataHelper over one HARPFileProperties that starts with a calculated "type" entry
 * and two manual "author" entries, checking what get, put and addValue return and how they change
 * the list.
 */
package com.eltetra.harp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

class MetadataHelperTest {

    @Test
    void calculatedEntriesAreNeverOverwrittenAndDuplicatesMerge() {
        HARPFileProperties props = new HARPFileProperties();
        HARPMetadataEntry calculated = HARPMetadataEntry.create("type", "x");
        calculated.setCalculated(true);
        props.getMetadataEntries().addAll(Arrays.asList(calculated, HARPMetadataEntry.create("author", "a"),
                HARPMetadataEntry.create("author", "b")));
        MetadataHelper md = new MetadataHelper(props);

        // get merges the values of every entry with that name, here both author entries.
        assertEquals(Set.of("a", "b"), md.get("author"));
        // The only "type" entry is calculated, so put returns null, leaves its values alone and
        // adds a new manual entry; get then merges the calculated and manual values.
        assertNull(md.put("type", new HashSet<>(Collections.singleton("y"))));
        assertEquals(Set.of("x"), calculated.getValue());
        assertEquals(Set.of("x", "y"), md.get("type"));
        // put returns the old values of the first author entry only and replaces them, so the
        // later addValue lands in that same entry at index 1.
        assertEquals(Set.of("a"), md.put("author", new HashSet<>(Collections.singleton("c"))));
        md.addValue("author", "d");
        assertEquals(Set.of("c", "d"), props.getMetadataEntries().get(1).getValue());
        md.addValue("type", "z");
        assertEquals(Set.of("x"), calculated.getValue());
        // A null varargs array adds a null value, as in HARPMetadataEntry.create. After this call
        // the list holds five entries: the three from the start, the manual type entry added by
        // put and this one.
        md.addValue("empty", (Object[]) null);
        assertTrue(md.get("empty").contains(null));
        assertEquals(5, props.getMetadataEntries().size());
    }
}
