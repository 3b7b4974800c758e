package com.eltetra.harp.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import harpstub.HarpStubServer;

/**
 * Starts the stand-in server on a free loopback port for each test, with user admin:secret and
 * project "docs", and points user.home at an empty folder.
 */
public abstract class StubTestBase {
	public interface Action {
		void run() throws Exception;
	}

	@TempDir
	protected Path tmp;
	protected HarpStubServer server;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() returns the base URL that was chosen.
		server = HarpStubServer.start("--port", "0", "--user", "admin:secret", "--project", "docs");
		// Each test gets its own empty home folder, so nothing under user.home carries over from
		// another run.
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	protected String url() {
		return server.getBaseUrl();
	}

	protected HarpStubServer.Item item(String path) {
		// Null when the item does not exist; content() and metadata() then throw
		// NullPointerException.
		return server.projects.get("docs").items.get(path);
	}

	protected String content(String path) {
		return new String(item(path).data, StandardCharsets.UTF_8);
	}

	/** The values of the item's manual metadata entry with that name. */
	protected Set<String> metadata(String path, String name) {
		// Calculated entries are left out, and values are compared as strings.
		return item(path).metadata.stream().filter(e -> name.equals(e.name) && !e.calculated)
				.flatMap(e -> e.value.stream()).map(String::valueOf).collect(Collectors.toSet());
	}

	protected File write(String relPath, String text) throws IOException {
		Path p = tmp.resolve(relPath);
		// Creates missing parent folders, so relPath may name nested folders.
		Files.createDirectories(p.getParent());
		return Files.write(p, text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	protected HarpSession session() throws IOException {
		HarpSession sess = new HarpSession(url());
		sess.login("admin", "secret");
		return sess;
	}

	/** Uploads one file to project "docs" as the library does. */
	protected void upload(String projectPath, String text) throws IOException {
		try (HarpSession sess = session()) {
			// The local copy goes under upload.tmp, apart from the folders that tests sync.
			sess.putFile("docs", projectPath, "text/plain", write("upload.tmp/" + projectPath, text), 0);
		}
	}

	/** Runs the action and returns what it printed to standard output. */
	protected static String stdout(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8, so the captured bytes decode the same whatever the default charset
		// is.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			// Restored in finally, so a failing action does not leave later output captured.
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** Polls the condition for up to 15 seconds. */
	protected static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 150 polls of 100 ms make 15 seconds. The check after the loop counts a condition that
		// turns true during the last sleep.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}
}
