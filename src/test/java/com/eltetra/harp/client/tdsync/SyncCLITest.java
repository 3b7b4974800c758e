/*
 * Drives the tdsync tool end to end against the test server, through SyncCLI.main, through a
 * SyncManager built in the test, or as a separate JVM process. Each test writes files under the
 * temp folder, runs a push, pull, dry run or watch, and checks server items, their metadata and
 * jobs, local files or the printed output. Settings reach the tool as command-line options, as
 * .tdsyncrc files inside the synced directories, or as a SyncConfig of overrides.
 */
package com.eltetra.harp.client.tdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.eltetra.harp.client.StubTestBase;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.watch.PollingFolderWatcher;

import harpstub.HarpStubServer;

class SyncCLITest extends StubTestBase {

    /**
     * Connection options come first, then the test's extras, and the directory to sync comes last
     * as the positional argument.
     */
    private String[] args(String dir, String... extra) {
        List<String> args = new ArrayList<>(Arrays.asList("--url", url(), "--username", "admin", "--password", "secret", "--projectKey", "docs"));
        args.addAll(Arrays.asList(extra));
        args.add(tmp.resolve(dir).toString());
        return args.toArray(new String[0]);
    }

    /**
     * A SyncConfig holding only the connection settings, for tests that build SyncManager directly
     * instead of parsing options.
     */
    private SyncConfig overrides() {
        SyncConfig cfg = new SyncConfig();
        cfg.setBaseUrl(url());
        cfg.setUsername("admin");
        cfg.setPassword("secret");
        cfg.setProjectKey("docs");
        return cfg;
    }

    /**
     * Starts SyncCLI in a new JVM with this test's class path and user.home, working in the given
     * directory; stderr is merged into stdout so one stream holds all output. Used where a test
     * must feed standard input or keep the tool running.
     */
    private Process tdsync(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), SyncCLI.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Collects the metadata change listeners that SyncHandler adds. */
    public static class ListenedDriver extends com.eltetra.harp.client.foldersync.TDMetadataSource {
        /**
         * Static, so the test can reach the listeners of the instance that the sync code creates
         * from the class name; the field outlives each test, so a test clears it before use.
         */
        static final List<Consumer<Map<String, List<HARPMetadataEntry>>>> listeners = new CopyOnWriteArrayList<>();

        /**
         * Only records the listener, so the test can fire a change itself and count how many were
         * added.
         */
        @Override
        public void addMetadataChangeListener(Consumer<Map<String, List<HARPMetadataEntry>>> listener) {
            listeners.add(listener);
        }
    }

    private long jobs(String path, String type) {
        return item(path).jobs.stream().filter(j -> type.equals(j.get("type"))).count();
    }

    @Test
    void pushSendsNewAndChangedFilesWithTheirMetadata() throws Exception {
        write("dir/b.txt", "old");
        write("dir/c.txt", "same");
        // The first run uploads b.txt and c.txt, so the second run sees one changed, one unchanged
        // and one new file.
        SyncCLI.main(args("dir"));
        write("dir/b.txt", "new content");
        write("dir/a.txt", "A");
        // HARP-META.json supplies metadata keyed by project path; it is read and not uploaded.
        write("dir/HARP-META.json", "{\"/a.txt\":[{\"name\":\"author\",\"value\":[\"me\"]}]}");
        // "--max-chunk-files 1" puts at most one file in each zip chunk, so the two files sent
        // need a second chunk. "--reprocess" queues reprocessing even for the unchanged c.txt,
        // which keeps its single import job.
        String out = stdout(() -> SyncCLI.main(args("dir", "--reprocess", "--max-chunk-files", "1")));

        assertEquals("A", content("/a.txt"));
        assertEquals(Set.of("me"), metadata("/a.txt", "author"));
        assertEquals("new content", content("/b.txt"));
        assertEquals(1, jobs("/c.txt", "import"));
        assertTrue(jobs("/c.txt", "reprocess") > 0);
        assertNull(item("/HARP-META.json"));
        assertTrue(out.contains("Uploading zip chunk 2"), out);
    }

    @Test
    void pullWritesRemoteFilesIntoTheDirectory() throws Exception {
        upload("/p/x.txt", "X");
        upload("/p/sub/y.txt", "Y");
        Files.createDirectories(tmp.resolve("dir"));
        // With "--projectFolder /p" and "--pull", the contents of /p, subfolders included, are
        // written into dir without the /p prefix.
        SyncCLI.main(args("dir", "--projectFolder", "/p", "--pull"));
        assertEquals("X", Files.readString(tmp.resolve("dir/x.txt")));
        assertEquals("Y", Files.readString(tmp.resolve("dir/sub/y.txt")));
    }

    @Test
    void dryRunListsActionsAndSendsNothing() throws Exception {
        upload("/gone.txt", "G");
        write("dir/a.txt", "A");
        // A dry run prints "-> path" for an upload and "x path" for a delete, and sends nothing,
        // so /a.txt stays absent and /gone.txt stays on the server.
        String out = stdout(() -> SyncCLI.main(args("dir", "--dry-run", "--missingFiles", "delete")));
        assertTrue(out.contains("-> /a.txt") && out.contains("x /gone.txt"), out);
        assertNull(item("/a.txt"));
        assertNotNull(item("/gone.txt"));
    }

    @Test
    void forceResendsFilesOrSendsMetadataAlone() throws Exception {
        write("dir/c.txt", "C");
        SyncCLI.main(args("dir"));
        // "--force" resends an unchanged file, giving it a second import job.
        SyncCLI.main(args("dir", "--force"));
        assertEquals(2, jobs("/c.txt", "import"));

        write("mdonly/HARP-META.json", "{\"/c.txt\":[{\"name\":\"author\",\"value\":[\"x\"]}]}");
        // The folder mdonly holds only a metadata file for /c.txt, so "--force" sends the metadata
        // on its own and prints that it did.
        String out = stdout(() -> SyncCLI.main(args("mdonly", "--force")));
        assertTrue(out.contains("Forced metadata sync completed"), out);
        assertEquals(Set.of("x"), metadata("/c.txt", "author"));
    }

    @Test
    void watchUploadsAddedAndDeletesRemovedFiles() throws Exception {
        File dir = write("w/a.txt", "A").getParentFile();
        try (SyncManager manager = new SyncManager(Collections.singletonList(dir), overrides(), new DefaultSyncMonitor())) {
            // The watcher is set before startWatching; the first sync uploads a.txt before
            // watching begins.
            manager.setFolderWatcher(new PollingFolderWatcher(100));
            manager.connect();
            manager.sync(false, false);
            manager.startWatching();
            assertNotNull(item("/a.txt"));
            write("w/b.txt", "B");
            Files.delete(tmp.resolve("w/a.txt"));
            // eventually polls for up to 15 seconds until both the upload of b.txt and the
            // deletion of a.txt have reached the server.
            assertTrue(eventually(() -> item("/b.txt") != null && item("/a.txt") == null));
            // A change to the metadata file while watching also pushes its entries.
            write("w/HARP-META.json", "{\"/b.txt\":[{\"name\":\"author\",\"value\":[\"w\"]}]}");
            assertTrue(eventually(() -> metadata("/b.txt", "author").contains("w")));
        }
    }

    @Test
    void setupWritesAConfigThatTheNextRunUses() throws Exception {
        File dir = write("s/a.txt", "A").getParentFile();
        write("s/b.tmp", "T");
        // The answers are written in the order the prompts come and the stream is then closed, so
        // the tool sees the end of input; they include the URL, the credentials, project choice 1
        // and the pattern *.tmp, and the output must list the project as "[1] docs".
        Process p = tdsync(dir, "--setup");
        p.getOutputStream().write(String.join("\n", url(), "admin", "secret", "?", "1", "", "ignore", "*.tmp", "", "")
                .getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("[1] docs"), out);

        // Only the directory is given, so this run takes all its settings from the config that
        // setup wrote; b.tmp stays local because of the saved pattern.
        SyncCLI.main(new String[] { dir.toString() });
        assertEquals("A", content("/a.txt"));
        assertNull(item("/b.tmp"));
    }

    @Test
    void nestedConfigsSyncEachDirectoryOnItsOwn() throws Exception {
        write("top/.tdsyncrc", "url=" + url() + "\nusername=admin\npassword=secret\n");
        write("top/a/.tdsyncrc", "projectKey=docs\nprojectFolder=/a\n");
        write("top/a/x.txt", "X");
        write("top/a/b/.tdsyncrc", "projectFolder=/b\n");
        write("top/a/b/y.txt", "Y");
        // Settings cascade downward: top gives the connection, a adds the project and folder /a,
        // and b replaces the folder with /b. Each directory with a config syncs on its own, so
        // y.txt lands at /b/y.txt and not at /a/b/y.txt.
        SyncCLI.main(new String[] { tmp.resolve("top").toString() });
        assertEquals("X", content("/a/x.txt"));
        assertEquals("Y", content("/b/y.txt"));
        assertNull(item("/a/b/y.txt"));
    }

    @Test
    void csvDriverReadsContinuationRowsAndCascadingColumns() throws Exception {
        write("dir/docs/x.xml", "<x/>");
        write("dir/y.txt", "Y");
        // Rows with an empty path add values to the previous file, and the blank line ends that,
        // so P3 is dropped. A trailing "*" on a column name makes its entries cascade and is
        // stripped from the name, while title has no star and does not cascade.
        write("dir/meta.csv", "path,title,product*\ndocs/x.xml,Title X,P1\n,,P2\n\n,,P3\ny.txt,Title Y,\n");
        // "--metadataLoader." passes loader options as key=value pairs, here the CSV file, which
        // is then not uploaded itself.
        SyncCLI.main(args("dir", "--metadataLoader", "csv", "--metadataLoader.", "csvFile=meta.csv"));
        assertEquals(Set.of("P1", "P2"), metadata("/docs/x.xml", "product"));
        assertEquals(Set.of("Title Y"), metadata("/y.txt", "title"));
        assertTrue(item("/docs/x.xml").metadata.stream().anyMatch(e -> e.name.equals("product") && e.cascades));
        assertTrue(item("/y.txt").metadata.stream().anyMatch(e -> e.name.equals("title") && !e.cascades));
        assertNull(item("/meta.csv"));
    }

    @Test
    void sdlDriverShapesSideFilesByItsConfig() throws Exception {
        // The defaults make fields not cascade; FTITLE is renamed to title and cascades, FSECRET
        // is omitted and FKEEP is kept even when empty.
        File cfg = write("mdconfig.xml", "<config><defaults cascades=\"false\"/><field name=\"FTITLE\" tdname=\"title\" cascades=\"true\"/>"
                + "<field name=\"FSECRET\" omit=\"true\"/><field name=\"FKEEP\" includeEmptyValues=\"true\"/></config>");
        write("dir/topic.xml", "<topic/>");
        write("dir/topic.met", "<ishobject><ishfields><ishfield name=\"FTITLE\"> Hello </ishfield><ishfield name=\"FSECRET\">x</ishfield>"
                + "<ishfield name=\"FEMPTY\"></ishfield><ishfield name=\"FKEEP\"></ishfield><ishfield name=\"FLANG\">en</ishfield></ishfields></ishobject>");
        // Backslashes become forward slashes because the properties syntax reads a backslash as an
        // escape.
        write("dir/.tdsyncrc", "metadataLoader=sdl\nmetadataLoader.configFile=" + cfg.getAbsolutePath().replace("\\", "/") + "\n");
        SyncCLI.main(args("dir"));
        HarpStubServer.Item topic = item("/topic.xml");
        Map<String, Boolean> cascades = new HashMap<>();
        topic.metadata.stream().filter(e -> !e.calculated).forEach(e -> cascades.put(e.name, e.cascades));
        // FEMPTY has no value and no includeEmptyValues, so it is dropped; FLANG takes the default
        // of false; the title value " Hello " is trimmed.
        assertEquals(Map.of("title", true, "FKEEP", false, "FLANG", false), cascades);
        assertEquals(Set.of("Hello"), metadata("/topic.xml", "title"));
        assertNull(item("/topic.met"));
    }

    @Test
    void missingFilesAreDeletedOrDownloadedAsConfigured() throws Exception {
        write("dir/a.txt", "A");
        upload("/extra1.txt", "E1");
        // "delete" removes server items that have no local file; "download" instead fetches them
        // into the directory, and the local a.txt remains on the server.
        SyncCLI.main(args("dir", "--missingFiles", "delete"));
        assertNull(item("/extra1.txt"));
        upload("/extra2.txt", "E2");
        SyncCLI.main(args("dir", "--missingFiles", "download"));
        assertEquals("E2", Files.readString(tmp.resolve("dir/extra2.txt")));
        assertNotNull(item("/a.txt"));
    }

    @Test
    void noCheckCertificateAcceptsASelfSignedServer() throws Exception {
        Path ks = tmp.resolve("stub.p12");
        // keytool creates a self-signed key pair in a PKCS12 store, so a second server can serve
        // HTTPS with an untrusted certificate.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        HarpStubServer https = HarpStubServer.start("--port", "0", "--user", "admin:secret", "--project", "docs",
                "--keystore", ks.toString(), "--storepass", "changeit");
        try {
            write("dir/a.txt", "A");
            String[] plain = { "--url", https.getBaseUrl(), "--username", "admin", "--password", "secret", "--projectKey", "docs",
                    tmp.resolve("dir").toString() };
            // Without "--no-check-certificate" the untrusted certificate stops the sync and
            // nothing is stored.
            SyncCLI.main(plain);
            assertTrue(https.projects.get("docs").items.isEmpty());
            String[] insecure = new String[plain.length + 1];
            // The flag is placed first, ahead of the other options.
            insecure[0] = "--no-check-certificate";
            System.arraycopy(plain, 0, insecure, 1, plain.length);
            SyncCLI.main(insecure);
            assertNotNull(https.projects.get("docs").items.get("/a.txt"));
        } finally {
            https.stop();
        }
    }

    @Test
    void digestComparisonAndExclusionsDecideWhatIsSent() throws Exception {
        upload("/same.txt", "abc");
        // samesize.txt keeps the server's length but changes its content, so only a digest
        // comparison can tell it apart; longer.txt already differs in size.
        upload("/samesize.txt", "abc");
        upload("/longer.txt", "abc");
        write("dir/same.txt", "abc");
        write("dir/samesize.txt", "xyz");
        write("dir/longer.txt", "abcd");
        // skip.TMP must be excluded by the override pattern *.tmp, so exclusion ignores case.
        write("dir/skip.TMP", "t");
        write("dir/build/out.txt", "o");
        write("dir/.tdsyncrc", "excludes.1=build/**\n");
        // A nested config with its own folder gets its own manifest, keyed here by the directory
        // name, and its files are left out of the parent's manifest.
        write("dir/nested/.tdsyncrc", "projectFolder=/n\n");
        write("dir/nested/n.txt", "n");
        SyncConfig overrides = overrides();
        overrides.setExcludePatterns(Collections.singletonList("*.tmp"));
        Map<String, SyncManifest> manifests = new HashMap<>();
        SyncMonitor monitor = new DefaultSyncMonitor() {
            @Override
            public void syncReady(File dir, SyncManifest manifest) {
                manifests.put(dir.getName(), manifest);
            }
        };
        try (SyncManager manager = new SyncManager(Collections.singletonList(tmp.resolve("dir").toFile()), overrides, monitor)) {
            manager.connect();
            // The dry run reports each manifest through syncReady without sending anything.
            manager.dryRun(false, false);
        }
        assertEquals(Set.of("/samesize.txt", "/longer.txt"), manifests.get("dir").toUpload);
        assertEquals(Set.of("/same.txt"), manifests.get("dir").matchingFiles);
        assertEquals(Set.of("/n.txt"), manifests.get("nested").toUpload);
    }

    @Test
    void fragmentKeysBelongToTheirFile() throws Exception {
        // The keys of a file include those with a "#" fragment suffix, matched ignoring case as
        // with /A.XML#s2, but not fragments of another file or longer names such as /a.xml.bak.
        File dir = write("f/HARP-META.json", "{\"/a.xml\":[],\"/a.xml#s1\":[],\"/A.XML#s2\":[],\"/b.xml#s1\":[],\"/a.xml.bak\":[]}").getParentFile();
        com.eltetra.harp.client.foldersync.TDMetadataSource td = new com.eltetra.harp.client.foldersync.TDMetadataSource();
        td.init(dir, Collections.emptyMap(), new SyncConfig());
        assertEquals(Set.of("/a.xml", "/a.xml#s1", "/A.XML#s2"), td.getFragmentMetadata("/a.xml", new File(dir, "a.xml")).keySet());
    }

    @Test
    void aDirectoryWatchedLaterReportsOnlyNewFiles() throws Exception {
        write("w1/a.txt", "A");
        write("w2/b.txt", "B");
        Set<String> added = ConcurrentHashMap.newKeySet();
        SyncMonitor monitor = new DefaultSyncMonitor() {
            @Override
            public void fileAdded(File dir, File file, String filePath) {
                added.add(filePath);
            }
        };
        // Neither directory is synced before watching, so a.txt and b.txt already exist when
        // watching starts and must not be reported as added.
        try (SyncManager manager = new SyncManager(Arrays.asList(tmp.resolve("w1").toFile(), tmp.resolve("w2").toFile()), overrides(), monitor)) {
            manager.setFolderWatcher(new PollingFolderWatcher(100));
            manager.connect();
            manager.startWatching();
            write("w2/c.txt", "C");
            assertTrue(eventually(() -> added.contains("c.txt")));
        }
        // Only c.txt is reported, by its path relative to the watched directory with no leading
        // slash.
        assertEquals(Set.of("c.txt"), added);
    }

    @Test
    void watchRestartsWithOneMetadataListener() throws Exception {
        upload("/a.txt", "A");
        SyncConfig cfg = overrides();
        // The metadata loader is chosen by class name, so ListenedDriver receives the listeners.
        cfg.setMetadataLoaderClass(ListenedDriver.class.getName());
        ListenedDriver.listeners.clear();
        try (SyncManager manager = new SyncManager(Collections.singletonList(Files.createDirectories(tmp.resolve("r")).toFile()), cfg, null)) {
            manager.setFolderWatcher(new PollingFolderWatcher(100));
            manager.connect();
            manager.startWatching();
            manager.stopWatching();
            // Stopping and starting again must leave one registered listener, not two.
            manager.startWatching();
            assertEquals(1, ListenedDriver.listeners.size());
            // Firing the listener with an entry for /a.txt must push that metadata to the server.
            ListenedDriver.listeners.get(0).accept(Map.of("/a.txt", Collections.singletonList(HARPMetadataEntry.create("author", "r"))));
            assertTrue(eventually(() -> metadata("/a.txt", "author").contains("r")));
        }
    }

    @Test
    void watchGoesOnWithStandardInputClosed() throws Exception {
        File dir = write("in/a.txt", "A").getParentFile();
        // The child process watches with polling; its standard input is closed at once, and
        // watching must go on anyway.
        Process p = tdsync(dir, args("in", "--watch", "--poll", "--poll-interval", "100"));
        p.getOutputStream().close();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            // Output is read until the watcher reports that it started, so the new file is written
            // only after watching begins.
            for (String line = out.readLine(); line != null && !line.startsWith("Started watching"); line = out.readLine()) {
            }
            write("in/b.txt", "B");
            assertTrue(eventually(() -> item("/b.txt") != null));
        } finally {
            // The watch never ends by itself, so the process is destroyed and then awaited.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void aFailedUploadFailsThePush() throws Exception {
        write("fail/a.txt", "A");
        SyncMonitor monitor = new DefaultSyncMonitor() {
            // Stopping the server once the manifest is ready makes the upload fail after a
            // successful connect, and push must then return false.
            @Override
            public void syncReady(File dir, SyncManifest manifest) {
                server.stop();
            }
        };
        try (SyncManager manager = new SyncManager(Collections.singletonList(tmp.resolve("fail").toFile()), overrides(), monitor)) {
            manager.connect();
            assertFalse(manager.push(false));
        }
    }

    @Test
    void relativeSyncDirectoriesAreFound() throws Exception {
        write("rel/a.txt", "A");
        // The directory is given relative to the working directory, and the session lookup must
        // accept that same relative File.
        File rel = Paths.get("").toAbsolutePath().relativize(tmp.resolve("rel")).toFile();
        try (SyncManager manager = new SyncManager(Collections.singletonList(rel), overrides(), null)) {
            manager.connect();
            assertNotNull(manager.getSessionForDir(rel));
            manager.push(false);
        }
        assertEquals("A", content("/a.txt"));
    }

    @Test
    void sdlSideFilesPairOnlyWithTheirOwnSource() throws Exception {
        upload("/ab.xml", "<ab/>");
        upload("/b.xml", "<b/>");
        write("pair/ab.xml", "<ab/>");
        write("pair/b.xml", "<b/>");
        write("pair/a.met", "<ishobject><ishfields><ishfield name=\"FTITLE\">A</ishfield></ishfields></ishobject>");
        write("pair/b.met", "<ishobject><ishfields><ishfield name=\"FTITLE\">B</ishfield></ishfields></ishobject>");
        // The .xml files are excluded from upload, so "--force" sends only metadata for the items
        // already on the server.
        write("pair/.tdsyncrc", "metadataLoader=sdl\nexcludes.1=*.xml\n");
        SyncCLI.main(args("pair", "--force"));
        assertEquals(Set.of("B"), metadata("/b.xml", "FTITLE"));
        // a.met must not pair with ab.xml by a shared name part; only b.met belongs to b.xml.
        assertTrue(metadata("/ab.xml", "FTITLE").isEmpty());
    }
}
