/*
 * Checks two client behaviours: a SyncConfig written to a file reads back with every value set
 * here unchanged, and the sync command line's version option prints the client's long version. The
 * first test round-trips through a directory JUnit creates for each test and removes afterwards;
 * the second swaps System.out to capture what main prints, then restores it.
 */
package com.eltetra.harp.client.tdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.eltetra.harp.client.Version;

class SyncConfigTest {
    @TempDir
    Path tmp;

    @Test
    void writtenConfigReadsBackTheSameValues() throws Exception {
        SyncConfig cfg = new SyncConfig();
        cfg.setBaseUrl("http://127.0.0.1:8080/admin");
        cfg.setUsername("sync user");
        // The password has a leading space, '=', ':', '#', '!', a backslash and a non-ASCII
        // letter, so the round trip fails if writing or reading loses or alters any of these
        // characters.
        cfg.setPassword(" p=w:d#!\\ é");
        cfg.setProjectKey("docs");
        cfg.setProjectFolder("/manuals/en");
        cfg.setMissingFileBehavior(SyncConfig.MissingFileBehavior.DELETE);
        // The second pattern starts with '#', so this checks that a value beginning with that
        // character survives the round trip.
        cfg.setExcludePatterns(Arrays.asList("**/*.tmp", "#build/**"));
        cfg.setMetadataLoaderClass("csv");
        cfg.setMetadataLoaderParams(Collections.singletonMap("csvFile", "meta data.csv"));
        cfg.setSyncMissingMetadata(SyncConfig.MissingMetadataBehavior.IGNORE);
        File f = tmp.resolve(".tdsyncrc").toFile();
        cfg.write(f);

        SyncConfig read = new SyncConfig(null, f);
        assertEquals(cfg.getBaseUrl(), read.getBaseUrl());
        assertEquals(cfg.getUsername(), read.getUsername());
        assertEquals(cfg.getPassword(), read.getPassword());
        assertEquals(cfg.getProjectKey(), read.getProjectKey());
        assertEquals(cfg.getProjectFolder(), read.getProjectFolder());
        assertEquals(SyncConfig.MissingFileBehavior.DELETE, read.getMissingFileBehavior());
        assertEquals(cfg.getExcludePatterns(), read.getExcludePatterns());
        assertEquals("csv", read.getMetadataLoaderClass());
        assertEquals(cfg.getMetadataLoaderParams(), read.getMetadataLoaderParams());
        assertEquals(SyncConfig.MissingMetadataBehavior.IGNORE, read.getSyncMissingMetadata());
    }

    @Test
    void versionOptionPrintsTheBundledVersion() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so output from main reaches the buffer before the buffer is read.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            SyncCLI.main(new String[] { "--version" });
        } finally {
            // Restoring in finally keeps later tests printing to the real stream even if main
            // throws.
            System.setOut(old);
        }
        // trim drops surrounding whitespace such as a trailing line break.
        assertEquals(Version.CLIENT_VERSION.getLongVersion(), bytes.toString(StandardCharsets.UTF_8).trim());
        // Pins the short form of the bundled version, so this assertion fails whenever that
        // version changes.
        assertEquals("1.0.0 (build 0)", Version.CLIENT_VERSION.toString());
    }
}
