/*
 * Checks HarpSession against the test server: lookups of missing items return null, zip downloads
 * of an unknown project throw HttpResponseException, and pull accepts an empty base path.
 */
package com.eltetra.harp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.google.api.client.http.HttpResponseException;

class HarpSessionTest extends StubTestBase {

    @Test
    void missingItemsGiveNullAndReleaseTheirConnections() {
        // The preemptive 30-second limit turns a stall during the 201 missing-item lookups, such
        // as one from connections not being released, into a failure instead of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            try (HarpSession sess = session()) {
                for (int i = 0; i < 201; i++)
                    assertNull(sess.getFileRecord("docs", "/missing" + i));
                assertNull(sess.getFileHeaders("docs", "/missing.txt"));
                assertNull(sess.getFile("docs", "/missing.txt"));
            }
        });
    }

    @Test
    void zipDownloadsRaiseErrorsAndPullTakesAnEmptyBasePath() throws Exception {
        upload("/a.txt", "A");
        try (HarpSession sess = session()) {
            // Both the zip download and the download to a directory must throw for the unknown
            // project "nope" rather than return an empty result.
            assertThrows(HttpResponseException.class, () -> sess.downloadProjectAsZip("nope"));
            assertThrows(HttpResponseException.class, () -> sess.downloadProjectToDirectory("nope", tmp.resolve("t").toFile(), false, false));
            // With an empty base path and the single path "/a.txt", the zip must hold exactly one
            // entry.
            File zip = sess.pull("docs", "", Collections.singletonList("/a.txt"));
            try (ZipFile z = new ZipFile(zip)) {
                assertEquals(1, z.size());
            }
        }
    }
}
