package com.eltetra.harp.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class HarpSessionTest extends StubTestBase {

    @Test
    void missingItemsGiveNullAndReleaseTheirConnections() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            try (HarpSession sess = session()) {
                for (int i = 0; i < 201; i++)
                    assertNull(sess.getFileRecord("docs", "/missing" + i));
                assertNull(sess.getFileHeaders("docs", "/missing.txt"));
                assertNull(sess.getFile("docs", "/missing.txt"));
            }
        });
    }
}
