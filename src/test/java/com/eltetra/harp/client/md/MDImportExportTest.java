/*
 * Checks MDImportExport: "get" writes a JSON file of each item's metadata keyed by project path,
 * and "put" sends such a file back. Put merges values into the existing manual entries, leaves
 * calculated entries alone and reports items whose metadata needs no change.
 */
package com.eltetra.harp.client.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.StubTestBase;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

class MDImportExportTest extends StubTestBase {

    /**
     * Connection options come first, then the command and file of each test.
     */
    private String[] args(String... extra) {
        String[] conn = { "-l", url(), "-u", "admin", "-p", "secret", "-k", "docs" };
        String[] all = new String[conn.length + extra.length];
        System.arraycopy(conn, 0, all, 0, conn.length);
        System.arraycopy(extra, 0, all, conn.length, extra.length);
        return all;
    }

    @Test
    void getExportsManualMetadataAndPutMergesItBack() throws Exception {
        try (HarpSession sess = session()) {
            sess.putFile("docs", "/a.txt", "text/plain", write("a.txt", "A"), 0, Collections.singletonList(HARPMetadataEntry.create("author", "ann")));
            sess.putFile("docs", "/b.txt", "text/plain", write("b.txt", "B"), 0, Collections.singletonList(HARPMetadataEntry.create("author", "bob")));
        }
        File json = tmp.resolve("md.json").toFile();
        // By default only manual entries are exported, so each file has just its author entry.
        MDImportExport.main(args("get", json.toString()));
        Map<String, List<HARPMetadataEntry>> exported = JSONMetadataHelper.readEntries(json.toPath());
        assertEquals(Set.of("/a.txt", "/b.txt"), exported.keySet());
        assertEquals(1, exported.get("/a.txt").size());
        assertEquals(Set.of("ann"), exported.get("/a.txt").get(0).getValue());
        File withCalculated = tmp.resolve("mdc.json").toFile();
        // "-c" adds calculated entries, giving /a.txt two entries.
        MDImportExport.main(args("-c", "get", withCalculated.toString()));
        assertEquals(2, JSONMetadataHelper.readEntries(withCalculated.toPath()).get("/a.txt").size());

        // /a.txt gets a new author value, a contentType that is also a calculated name and a new
        // keywords entry; /b.txt repeats its current value; /none.txt has no item on the server.
        write("put.json", "{\"/a.txt\":[{\"name\":\"author\",\"value\":[\"zed\"]},{\"name\":\"contentType\",\"value\":[\"x/y\"]},"
                + "{\"name\":\"keywords\",\"value\":[\"k\"]}],\"/b.txt\":[{\"name\":\"author\",\"value\":[\"bob\"]}],"
                + "\"/none.txt\":[{\"name\":\"author\",\"value\":[\"n\"]}]}");
        // Expected: zed is merged with ann, the contentType value creates no manual entry and the
        // calculated text/plain stays, and /b.txt is reported as already up to date while the run
        // ends with "Metadata updated."
        String out = stdout(() -> MDImportExport.main(args("put", tmp.resolve("put.json").toString())));
        assertEquals(Set.of("ann", "zed"), metadata("/a.txt", "author"));
        assertEquals(Set.of("k"), metadata("/a.txt", "keywords"));
        assertTrue(item("/a.txt").metadata.stream().anyMatch(e -> e.calculated && e.value.equals(Set.of("text/plain"))));
        assertTrue(item("/a.txt").metadata.stream().noneMatch(e -> !e.calculated && e.name.equals("contentType")));
        assertEquals(Set.of("bob"), metadata("/b.txt", "author"));
        assertTrue(out.contains("Metadata already up-to-date; skipping.") && out.trim().endsWith("Metadata updated."), out);
    }
}
