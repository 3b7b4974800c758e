/*
 * Runs FolderSyncCLI and GetProjectCLI against the test server with connection options for project
 * "docs". The tests check which local files are uploaded, downloaded, skipped or deleted, which
 * jobs the server records and which metadata comes from side files. Each CLI run is a direct call
 * to main, except the daemon test, which runs main on its own thread and ends it through a pipe on
 * standard input.
 */
package com.eltetra.harp.client.foldersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.eltetra.harp.client.StubTestBase;

class FolderSyncCLITest extends StubTestBase {
	/**
	 * A fixed past time in epoch milliseconds; a local file stamped with it is older than any
	 * upload made during the test.
	 */
	private static final long YEAR_2020 = 1577836800000L;

	/**
	 * Puts the URL, credentials and project key first and appends the options of each test.
	 */
	private String[] args(String... extra) {
		List<String> args = new ArrayList<>(Arrays.asList("-l", url(), "-u", "admin", "-p", "secret", "-k", "docs"));
		args.addAll(Arrays.asList(extra));
		return args.toArray(new String[0]);
	}

	private String dir(String name) {
		return tmp.resolve(name).toString();
	}

	/**
	 * Counts the jobs of one type on a server item, such as "import" or "reprocess".
	 */
	private long jobs(String path, String type) {
		return item(path).jobs.stream().filter(j -> type.equals(j.get("type"))).count();
	}

	@Test
	void uploadSkipsUpToDateAndIgnoredFiles() throws Exception {
		upload("/f/old.txt", "server");
		// The local old.txt has other content but an older time than the server copy, so it must
		// not replace it.
		write("up/old.txt", "local").setLastModified(YEAR_2020);
		write("up/new.txt", "N");
		write("up/x.tmp", "T");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(tmp.resolve("up/z.zip").toFile()))) {
			zout.putNextEntry(new ZipEntry("inner.txt"));
			zout.write("I".getBytes(StandardCharsets.UTF_8));
		}
		// "-g *.tmp" must leave x.tmp out, and "-r" must give the newly uploaded file exactly one
		// reprocess job.
		FolderSyncCLI.main(args("-f", "/f", "-ld", dir("up"), "-g", "*.tmp", "-r"));
		assertEquals("server", content("/f/old.txt"));
		assertEquals("N", content("/f/new.txt"));
		assertEquals(1, jobs("/f/new.txt", "reprocess"));
		assertNull(item("/f/x.tmp"));
		assertNotNull(item("/f/z.zip"));
		// Without "-z" the zip is stored as one item and its entry is not unpacked.
		assertNull(item("/f/inner.txt"));

		// With "-z" the same zip is unpacked into folder /g, so inner.txt becomes its own item.
		FolderSyncCLI.main(args("-f", "/g", "-ld", dir("up"), "-z"));
		assertEquals("I", content("/g/inner.txt"));
	}

	@Test
	void bidiDownloadsNewerServerFilesWithoutSendingThemBack() throws Exception {
		upload("/remote.txt", "R");
		write("bidi/local.txt", "L");
		// With "-b" the newer server file is downloaded and local.txt is uploaded; remote.txt
		// keeps the single import job from its first upload, which shows that the downloaded copy
		// was not sent back.
		FolderSyncCLI.main(args("-ld", dir("bidi"), "-b"));
		assertEquals("R", Files.readString(tmp.resolve("bidi/remote.txt")));
		assertEquals(1, jobs("/remote.txt", "import"));
		assertEquals("L", content("/local.txt"));
	}

	@Test
	void deleteRemovesServerFilesMissingLocally() throws Exception {
		upload("/gone.txt", "G");
		write("del/keep.txt", "K");
		// "-D" deletes server items that have no local file, here gone.txt, while keep.txt is
		// uploaded.
		FolderSyncCLI.main(args("-ld", dir("del"), "-D"));
		assertNull(item("/gone.txt"));
		assertEquals("K", content("/keep.txt"));
	}

	@Test
	void daemonUploadsChangesUntilALineIsEntered() throws Exception {
		write("d/keep.txt", "K");
		InputStream oldIn = System.in;
		PipedOutputStream enter = new PipedOutputStream();
		// Standard input is replaced by a pipe, so the test ends the daemon by writing a newline,
		// and is restored in the finally block.
		System.setIn(new PipedInputStream(enter));
		Thread t = new Thread(() -> {
			try {
				// "-d" keeps the tool running after the first sync; "-D" makes local deletions
				// remove server items.
				FolderSyncCLI.main(args("-ld", dir("d"), "-d", "-D", "-i", "100"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			t.start();
			assertTrue(eventually(() -> item("/keep.txt") != null));
			Thread.sleep(1000); // the watcher starts after the first sync
			write("d/added.txt", "A");
			assertTrue(eventually(() -> item("/added.txt") != null));
			Files.delete(tmp.resolve("d/keep.txt"));
			assertTrue(eventually(() -> item("/keep.txt") == null));
			enter.write('\n');
			enter.flush();
			// join waits at most ten seconds; the isAlive check after the finally block fails the
			// test if the daemon did not stop.
			t.join(10000);
		} finally {
			System.setIn(oldIn);
		}
		assertTrue(!t.isAlive());
	}

	@Test
	void getProjectFetchesAProjectOrAFolder() throws Exception {
		upload("/a.txt", "A");
		upload("/f/b.txt", "B");
		// With no folder option the whole project is fetched, keeping the subfolder f.
		GetProjectCLI.main(args(dir("all")));
		assertEquals("A", Files.readString(tmp.resolve("all/a.txt")));
		assertEquals("B", Files.readString(tmp.resolve("all/f/b.txt")));
		// "--folderPath /f" fetches only that folder's contents into a target folder that does not
		// yet exist.
		GetProjectCLI.main(args("--folderPath", "/f", dir("new/folder")));
		assertEquals("B", Files.readString(tmp.resolve("new/folder/b.txt")));
	}

	@Test
	void getProjectKeepsLocalFilesUnlessToldToOverwrite() throws Exception {
		upload("/f/a.txt", "server");
		File local = write("t/a.txt", "local");
		local.setLastModified(YEAR_2020);
		GetProjectCLI.main(args("--folderPath", "/f", dir("t")));
		// Without "-o" the older local file is kept.
		assertEquals("local", Files.readString(local.toPath()));
		GetProjectCLI.main(args("--folderPath", "/f", "-o", dir("t")));
		assertEquals("server", Files.readString(local.toPath()));

		Files.writeString(local.toPath(), "mine");
		// The local file is stamped an hour in the future, so "-o" alone keeps it as newer, and
		// "-f" forces the overwrite anyway.
		local.setLastModified(System.currentTimeMillis() + 3600000);
		GetProjectCLI.main(args("--folderPath", "/f", "-o", dir("t")));
		assertEquals("mine", Files.readString(local.toPath()));
		GetProjectCLI.main(args("--folderPath", "/f", "-o", "-f", dir("t")));
		assertEquals("server", Files.readString(local.toPath()));
	}

	@Test
	void sdlMetadataComesFromSideFilesShapedByTheConfigGivenAfterDashes() throws Exception {
		// The config renames FTITLE to title and omits FSECRET.
		Path cfg = write("mdc.xml", "<config><field name=\"FTITLE\" tdname=\"title\"/><field name=\"FSECRET\" omit=\"true\"/></config>").toPath();
		write("sdl/topic.xml", "<topic/>");
		write("sdl/topic.met", "<ishobject><ishfields><ishfield name=\"FTITLE\">Hi</ishfield><ishfield name=\"FSECRET\">x</ishfield></ishfields></ishobject>");
		// Options after "--" go to the sdl metadata loader; the .met side file supplies metadata
		// and is not uploaded itself.
		FolderSyncCLI.main(args("-ld", dir("sdl"), "-m", "sdl", "--", "-mdc", cfg.toString()));
		assertEquals(Set.of("Hi"), metadata("/topic.xml", "title"));
		assertTrue(metadata("/topic.xml", "FSECRET").isEmpty());
		assertNull(item("/topic.met"));

		write("plain/t.xml", "<t/>");
		write("plain/t.met", "<ishobject><ishfields><ishfield name=\"FTITLE\">Plain</ishfield></ishfields></ishobject>");
		// Without a config the field keeps its original name FTITLE.
		FolderSyncCLI.main(args("-f", "/plain", "-ld", dir("plain"), "-m", "sdl"));
		assertEquals(Set.of("Plain"), metadata("/plain/t.xml", "FTITLE"));
	}
}
