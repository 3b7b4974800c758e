/*
 * Keeps one local directory in step with a remote project, or a folder in it, through a
 * HarpSession, in both directions. prepare scans the directory with an Ant scanner, compares each
 * file with the remote digest by size and then MD5, and sorts paths into a SyncManifest; sync then
 * sends uploads and deletions as one SyncWriter package and extracts downloads from a zip into the
 * directory. While watching, folder events pass the same scanner selectors and excludes and are
 * pushed one file at a time. The metadata driver, chosen when the handler is built, supplies
 * per-file metadata that travels with uploads. setSession must be called before any remote work,
 * since every remote call goes through that session.
 */
package com.eltetra.harp.client.tdsync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;
import com.eltetra.harp.client.foldersync.TDMetadataSource;
import com.eltetra.harp.client.sdl.SDLMetadataSource;
import com.eltetra.harp.client.utils.SyncWriter;
import com.eltetra.harp.client.watch.FileEvent;
import com.eltetra.harp.client.watch.WatchRegistration;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.selectors.FileSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncHandler implements Closeable {

	private Logger logger = LoggerFactory.getLogger(SyncHandler.class);

	public static final String TD_DRIVER_ALIAS = "td";

	public static final String SDL_DRIVER_ALIAS = "sdl";

	public static final String CSV_DRIVER_ALIAS = "csv";

	/**
	 * Local root; remote paths are the paths relative to it, with a leading "/".
	 */
	private final File rootDir;

	private final SyncConfig config;

	private final SyncManager syncManager;

	private final RuntimeScanner scanner;

	private HarpSession session;

	/**
	 * Used as is when the config names no loader class.
	 */
	private MetadataDriver metadataDriver = new TDMetadataSource();

	/**
	 * Non-null exactly while watching; startWatching returns early when it is set.
	 */
	private WatchRegistration watchRegistration;

	/**
	 * Runs metadata change events while watching, and is null otherwise; the driver's listener is
	 * added once and hands its events to this.
	 */
	private volatile Executor metadataChangeHandler;

	/**
	 * Stays true across stop and start, so restarting never adds a second listener to the driver.
	 */
	private boolean metadataListenerAdded;

	/**
	 * Supplies the content type passed to putFile for watched uploads.
	 */
	private MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();

	/* package */SyncHandler(SyncManager manager, File dir, SyncConfig config) {
		this.syncManager = manager;
		this.rootDir = dir;
		this.config = config;
		// load metadata loader
		String mdClass = config.getMetadataLoaderClass();
		if (mdClass != null) {
			// translate to class name if passed in as an alias
			switch (mdClass) {
			case TD_DRIVER_ALIAS:
				mdClass = TDMetadataSource.class.getName();
				break;
			case SDL_DRIVER_ALIAS:
				mdClass = SDLMetadataSource.class.getName();
				break;
			case CSV_DRIVER_ALIAS:
				mdClass = CSVMetadataDriver.class.getName();
				break;
			default:
				break;
			}
			try {
				// Needs a public no-argument constructor; any failure, including a class that is
				// not a MetadataDriver, is wrapped so the handler cannot be built.
				metadataDriver = (MetadataDriver) Class.forName(mdClass).newInstance();
				metadataDriver.init(dir, config.getMetadataLoaderParams(), config);
			} catch (Exception e) {
				throw new RuntimeException("Could not instantiate metadata driver " + mdClass, e);
			}
		}
		scanner = new RuntimeScanner();
		scanner.setBasedir(dir);
		// These selectors hide the contents of nested sync directories (the scanner still descends
		// into a deselected directory, so each file is checked for its nearest sync directory), the
		// config file, the driver's own metadata artifacts and Finder files. They also decide which
		// watch events are ignored, through RuntimeScanner.test.
		scanner.setSelectors(new FileSelector[] {
				(basedir, filename, file) -> handleWatchedFile(file),
				(basedir, filename, file) -> (!SyncConfig.CONFIG_FILE.equals(filename)),
				(basedir, filename, file) -> (!metadataDriver.isMetadataArtifact(Utils.getRelativePath(rootDir, file), file)),
				(basedir, filename, file) -> (!".DS_Store".equals(filename))
		});
		// Ant-style exclude patterns, matched without regard to case, so "*.TMP" also excludes
		// "a.tmp".
		scanner.setExcludes(config.getExcludePatterns().toArray(new String[config.getExcludePatterns().size()]));
		scanner.setCaseSensitive(false);
	}

	/* package */ void setSession(HarpSession session) {
		this.session = session;
	}

	public File getRootDir() {
		return rootDir;
	}

	public SyncConfig getConfig() {
		return config;
	}

	public HarpSession getSession() {
		return session;
	}

	public MetadataDriver getMetadataDriver() {
		return metadataDriver;
	}

	public SyncManager getSyncManager() {
		return syncManager;
	}

	public void push(boolean force) throws SyncFailedException, MetadataLoadingException {
		sync(false, force);
	}

	public void pull(boolean force) throws SyncFailedException, MetadataLoadingException {
		sync(true, force);
	}

	/**
	 * Changes nothing locally or remotely; only reports to the monitor (syncBegun, digestReceived,
	 * syncReady) and returns the manifest that sync acts on.
	 */
	public SyncManifest prepare(boolean pull, boolean force) throws SyncFailedException {
		syncManager.getMonitor().syncBegun(rootDir);

		// load remote state
		Map<String, ContentDigestDTO> testDigests;
		try {
			if (config.getProjectFolder() != null) {
				testDigests = session.getFolderDigest(config.getProjectKey(), config.getProjectFolder());
				// could not find folder, all files are new
				if (testDigests == null) {
					testDigests = Collections.emptyMap(); // empty remote folder
				}
			} else {
				testDigests = session.getProjectDigest(config.getProjectKey());
				// A null project digest means the key is not valid; this exception is thrown
				// inside the try, so the catch below reports it and wraps it as a metadata loading
				// failure.
				if (testDigests == null) {
					throw new SyncFailedException("Invalid project key");
				}
			}
		} catch (Exception e) {
			syncManager.getMonitor().syncFailed(rootDir, pull, Collections.singletonList(e));
			throw new SyncFailedException("Failed to load remote file metadata", e);
		}
		// An effectively final copy, so the lambdas below can read it.
		final Map<String, ContentDigestDTO> remoteDigests = testDigests;
		syncManager.getMonitor().digestReceived(rootDir, remoteDigests);

		SyncManifest manifest = new SyncManifest();

		// find all files that should exist in the local directory and compare them to the remote system
		Set<String> considered = new HashSet<>();
		// Rescanned on every call, so the manifest reflects the disk as it is now.
		scanner.scan();
		// normalize paths to always exist with normal ("/") separator
		Arrays.stream(scanner.getIncludedFiles())
				.map(path -> path.replace(File.separatorChar, '/'))
				.forEach(path -> {
					File f = new File(rootDir, path);
					// Separators are already normalized, so "docs\a.txt" on Windows becomes the
					// key "/docs/a.txt".
					String fullPath = "/" + path;
					considered.add(fullPath);
					// test against the remote digest
					ContentDigestDTO remoteDigest = remoteDigests.get(fullPath);
					// missing remotely or forcing a sync
					boolean needsSync = force || remoteDigest == null;
					// Size is checked first so equal-length files alone are hashed; a 10-byte
					// local file against a 12-byte remote one is marked without reading it. A
					// failed hash also counts as a difference.
					if (remoteDigest != null && !force) {
						if (remoteDigest.getSize() != f.length()) {
							needsSync = true;
						} else {
							// compute MD5 and compare
							try {
								String md5 = Utils.calculateMD5(f);
								if (!md5.equals(remoteDigest.getMd5())) {
									needsSync = true;
								}
							} catch (Exception e) {
								needsSync = true;
							}
						}
					}
					// The direction decides the list, so on pull a changed local file is
					// overwritten from the remote copy.
					if (needsSync) {
						if (pull) {
							manifest.toDownload.add(fullPath);
						} else {
							manifest.toUpload.add(fullPath);
						}
					} else {
						manifest.matchingFiles.add(fullPath);
					}
				});

		// handle files that exist remotly but not locally
		SyncConfig.MissingFileBehavior actualBehavior = pull ? SyncConfig.MissingFileBehavior.DOWNLOAD : config.getMissingFileBehavior();
		// Remote-only files are always downloaded on pull; on push the configured behavior
		// applies, and any behavior other than DOWNLOAD or DELETE leaves them alone.
		remoteDigests.forEach((path, digest) -> {
			// ignore non-files and files that were found during local scan
			if (digest.isFolder() || considered.contains(path)) {
				return;
			}
			// respect configured behavior
			switch (actualBehavior) {
			case DOWNLOAD:
				manifest.toDownload.add(path);
				break;
			case DELETE:
				manifest.toDelete.add(path);
				break;
			default:
				break;
			}
		});

		syncManager.getMonitor().syncReady(rootDir, manifest);

		return manifest;
	}

	/**
	 * Uploads and deletions go first, in one package, then downloads; each failure is reported to
	 * the monitor before it is thrown. When the manifest is empty the method returns without
	 * calling syncComplete, and only a forced sync with a ForcableMetadataDriver sends the
	 * driver's metadata.
	 */
	public void sync(boolean pull, boolean force) throws SyncFailedException, MetadataLoadingException {
		SyncManifest manifest = prepare(pull, force);
		SyncMonitor monitor = syncManager.getMonitor();
		List<Exception> errors = new ArrayList<>();

		if (manifest.toUpload.isEmpty() && manifest.toDownload.isEmpty() && manifest.toDelete.isEmpty()) {
			if (force && metadataDriver instanceof ForcableMetadataDriver) {
				Map<String, List<HARPMetadataEntry>> syncMetadataMap = ((ForcableMetadataDriver) metadataDriver).getMetadata();
				if (!syncMetadataMap.isEmpty()) {
					syncMetadata(syncMetadataMap);
					monitor.syncMetadataComplete(rootDir);
				}
			}
			return;
		}

		if (!manifest.toUpload.isEmpty() || !manifest.toDelete.isEmpty()) {
			// The flags are bit values that add up. The same set is built in handleWatchEvent, and
			// syncMetadata uses only MERGE_METADATA and KEEP_MISSING_METADATA.
			int flags = syncManager.isReprocess() ? HarpSession.REPROCESS : 0;
			if (syncManager.isDeleteSearchIndex()) {
				flags += HarpSession.DELETE_SEARCH_INDEX;
			}
			if (config.getSyncMetadataBehavior().equals(SyncConfig.SyncMetadataBehavior.MERGE)) {
				flags+= HarpSession.MERGE_METADATA;
			}
			if (config.getSyncMissingMetadata().equals(SyncConfig.MissingMetadataBehavior.IGNORE)) {
				flags+= HarpSession.KEEP_MISSING_METADATA;
			}
			SyncWriter syncWriter = null;
			try {
				// The last argument is the number of paths planned for upload.
				syncWriter = new SyncWriter(session, rootDir, config.getProjectKey(), config.getProjectFolder(), syncManager.getUploadBufferSize(), syncManager.getMaxFilesPerChunk(), flags, manifest.toUpload.size());
				Map<String, List<HARPMetadataEntry>> metadataMap = new HashMap<>();
				// use sendFile to handle large files automatically by chunking them
				for (String path : manifest.toUpload) {
					File curFile = new File(rootDir, path);
					// A path that is no longer a regular file, for example one deleted since the
					// scan, is skipped.
					if (!curFile.isFile()) {
						continue;
					}
					syncWriter.sendFile(curFile);
					// With SKIP the file is still uploaded, but no metadata is gathered for it.
					if (config.getSyncMetadataBehavior().equals(SyncConfig.SyncMetadataBehavior.SKIP)) {
						continue;
					}
					// get metadata
					try {
						List<HARPMetadataEntry> metadata = metadataDriver.getMetadata(path, curFile);
						if (metadata != null && !metadata.isEmpty()) {
							metadataMap.put(path, metadata);
						}
						if (metadataDriver instanceof FragmentAwareMetadataDriver) {
							((FragmentAwareMetadataDriver) metadataDriver).getFragmentMetadata(path, curFile).forEach((k, v) -> {
								// Keys become fragment paths under the file: for path "/a.pdf",
								// "#p2" gives "/a.pdf#p2", "page1" gives "/a.pdf#page1", and
								// "/A.PDF#x" is kept because the prefix test ignores case.
								if (k.charAt(0) == '#') {
									// can use the path with hash prefix
									k = path + k;
								} else if (!k.toLowerCase().startsWith(path.toLowerCase())) {
									k = path + "#" + k;
								}
								// A key already present has the new entries appended to the list
								// stored in the map.
								metadataMap.merge(k, v, (l1, l2) -> {
									l1.addAll(l2);
									return l1;
								});
							});
						}
					} catch (MetadataLoadingException e) {
						// A metadata failure is reported for that file only; the file has already
						// been sent and the loop goes on.
						syncManager.getMonitor().metadataLoadFailed(rootDir, curFile, e);
					}
				}
				// write delete.txt if necessary
				if (!manifest.toDelete.isEmpty()) {
					// One remote path per line, UTF-8, inside the same package as the uploaded
					// files.
					try (OutputStream out = syncWriter.getOutputStream("HARP-META/delete.txt")) {
						try (OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8")) {
							for (String path : manifest.toDelete) {
								w.write(path);
								w.write('\n');
							}
						}
					}
				}
				// write metadata if necessary
				if (!metadataMap.isEmpty()) {
					ObjectMapper jsonWriter = new ObjectMapper();
					jsonWriter.configure(SerializationFeature.INDENT_OUTPUT, true);
					// the stream is closed by the try-with-resources below, not by the mapper
					jsonWriter.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
					try (OutputStream out = syncWriter.getOutputStream("HARP-META/metadata.json")) {
						jsonWriter.writeValue(out, metadataMap);
					}
				}
			} catch (IOException e) {
				// Reported and rethrown; the finally block still reports partial results and
				// closes the writer.
				syncManager.getMonitor().syncFailed(rootDir, pull, Collections.singleton(e));
				throw new SyncFailedException("Error uploading files", e);
			} finally {
				if (syncWriter != null) {
					// Any partial result is reported even after a failure, before the writer is
					// closed, which sends the last chunk.
					if (!syncWriter.getResult().getItems().isEmpty()) {
						HARPImportResult result = syncWriter.getResult();
						syncManager.getMonitor().uploadPackageSent(rootDir, result);
					}
					try {
						syncWriter.close();
					} catch (IOException e) {
						// A SyncFailedException thrown here replaces any exception already leaving
						// the try block.
						syncManager.getMonitor().syncFailed(rootDir, pull, Collections.singleton(e));
						throw new SyncFailedException("Error uploading files", e);
					}
				}
			}
		}
		if (!manifest.toDownload.isEmpty()) {
			File zipFile = null;
			try {
				// Returns a zip of the requested paths, fetched only after the upload step has
				// finished.
				zipFile = session.pull(config.getProjectKey(), config.getProjectFolder(), new ArrayList<>(manifest.toDownload));
				monitor.downloadPackageReceived(rootDir, zipFile);
			} catch (IOException e) {
				monitor.syncFailed(rootDir, pull, Collections.singletonList(e));
				throw new SyncFailedException("Error downloading files", e);
			}
			// effectively unzip.
			logger.debug("Extracting downloaded files from " + zipFile);
			try (ZipFile zip = new ZipFile(zipFile)) {
				zip.stream().forEach(ze -> {
					String path = ze.getName();
					// A leading slash is dropped so the entry resolves under the root:
					// "/docs/a.txt" becomes rootDir/docs/a.txt.
					if (path.charAt(0) == '/') {
						path = path.substring(1);
					}
					final File f = new File(rootDir, path);
					// skip entries that would resolve outside the sync directory
					if (!f.toPath().toAbsolutePath().normalize().startsWith(rootDir.toPath().toAbsolutePath().normalize())) {
						logger.warn("Skipping archive entry outside of " + rootDir + ": " + ze.getName());
						return;
					}
					// Missing directories are created; for a file entry that is its parent
					// directory.
					if (!f.exists()) {
						File dir = ze.isDirectory() ? f : f.getParentFile();
						if (!dir.isDirectory()) {
							if (!dir.mkdirs()) {
								errors.add(new IOException("Could not create directory " + f.getParentFile()));
								return;
							}
						}
					}
					if (ze.isDirectory()) {
						return;
					}
					logger.debug("Extracting " + ze.getName() + " to " + f);
					// Replaces any existing local file of the same name.
					try (FileOutputStream fout = new FileOutputStream(f)) {
						try(InputStream is = zip.getInputStream(ze)) {
							IOUtils.copy(is, fout);
						}
					} catch (IOException e) {
						logger.error("Error extracting " + ze.getName() + " to " + f, e);
						errors.add(e);
					}
				});
				// Errors are collected per entry, so one bad entry does not stop the others, and
				// are thrown together once all entries are handled.
				if (!errors.isEmpty()) {
					monitor.syncFailed(rootDir, pull, errors);
					throw new SyncFailedException("Errors unzipping downloaded files", errors);
				}
			} catch (IOException e) {
				monitor.syncFailed(rootDir, pull, Collections.singleton(e));
				logger.error("Error reading downloaded archive", e);
				throw new SyncFailedException("Error reading downloaded archive", e);
			} finally {
				// Reached only after pull returned a file, so the downloaded archive is removed
				// whether extraction worked or not.
				zipFile.delete();
			}
		}

		monitor.syncComplete(rootDir);
	}

	/**
	 * Walks up from the parent until it finds a sync directory or the filesystem root. With root
	 * /r and a nested sync directory /r/sub, /r/sub/x stops at /r/sub and gives false, and a file
	 * under no sync directory ends at the filesystem root and also gives false.
	 */
	private boolean handleWatchedFile(File file) {
		// find the nearest sync directory
		File nearestSyncDir = file.getParentFile();
		while (!syncManager.isSyncDir(nearestSyncDir) && nearestSyncDir.getParent() != null) {
			nearestSyncDir = nearestSyncDir.getParentFile();
		}
		// this handler should handle change only if the nearest sync directory is this handler's directory
		// if the handler is rooted in a child directory, this method should return false
		if (nearestSyncDir.equals(rootDir)) {
			return true;
		}
		return false;
	}

	/**
	 * Each event is checked against ownership, then the scanner's excludes and selectors, then
	 * sent at once; failures go to the monitor rather than the caller, since this runs on the
	 * watch executor.
	 */
	private void handleWatchEvent(FileEvent event) {
		File f = event.getFile();
		if (!handleWatchedFile(f)) {
			return;
		}
		String relPath = Utils.getRelativePath(rootDir, f);
		// should not be notified on directories
		if (f.isDirectory()) {
			return;
		}
		// test if the file should be synced at all
		// if it is not a metadata artifact, or metadata is skipped, check whether it is included
		boolean isMetadataArtifact = metadataDriver.isMetadataArtifact(relPath, f) && metadataDriver instanceof WatchableMetadataDriver;
		if (!scanner.test(relPath) && (!isMetadataArtifact || config.getSyncMetadataBehavior().equals(SyncConfig.SyncMetadataBehavior.SKIP))) {
			syncManager.getMonitor().watchChangeIgnored(rootDir, f, relPath);
			return;
		}
		// handle the change.
		String projectPath = "/" + relPath;
		// The project folder is prefixed with one "/" if it lacks one: folder "docs" and "a/b.txt"
		// give "/docs/a/b.txt", as does folder "/docs".
		if (!StringUtils.isBlank(config.getProjectFolder())) {
			StringBuilder sb = new StringBuilder();
			// prefix folder with '/'
			if (config.getProjectFolder().charAt(0) != '/') {
				sb.append("/");
			}
			projectPath = sb.append(config.getProjectFolder()).append("/").append(relPath).toString();
		}
		try {
			switch (event.getType()) {
			case ADDED:
			case MODIFIED:
				if (event.getType() == FileEvent.Type.ADDED) {
					syncManager.getMonitor().fileAdded(rootDir, f, relPath);
				} else {
					syncManager.getMonitor().fileChanged(rootDir, f, relPath);
				}
				// The same flag set that sync builds for uploads.
				int flags = syncManager.isReprocess() ? HarpSession.REPROCESS : 0;
				if (syncManager.isDeleteSearchIndex()) {
					flags += HarpSession.DELETE_SEARCH_INDEX;
				}
				if (config.getSyncMetadataBehavior().equals(SyncConfig.SyncMetadataBehavior.MERGE)) {
					flags+= HarpSession.MERGE_METADATA;
				}
				if (config.getSyncMissingMetadata().equals(SyncConfig.MissingMetadataBehavior.IGNORE)) {
					flags+= HarpSession.KEEP_MISSING_METADATA;
				}
				// A changed artifact sends the metadata parsed from it instead of the file itself.
				if (isMetadataArtifact) {
					WatchableMetadataDriver wmd = (WatchableMetadataDriver) metadataDriver;
					Map<String, List<HARPMetadataEntry>> entries = wmd.getMetadata(f);
					if (!entries.isEmpty()) {
						syncMetadata(entries);
					}
				} else {
					session.putFile(config.getProjectKey(), projectPath, mimeMap.getContentType(f), f, flags);
				}
				break;
			case DELETED:
				syncManager.getMonitor().fileDeleted(rootDir, f, relPath);
				// The remote copy is deleted at once; the missing-file setting used by push is not
				// consulted here.
				session.deleteFile(config.getProjectKey(), projectPath);
				break;
			default:
				break;
			}
		} catch (IOException | MetadataLoadingException e) {
			syncManager.getMonitor().watchSyncFailed(rootDir, f, relPath, e);
		}
	}

	/**
	 * Without an executor, events run on the watcher's own thread.
	 */
	public void startWatching(Executor handler) {
		// already watching
		if (watchRegistration != null) {
			return;
		}
		Executor realHandler = handler == null ? (r -> r.run()) : handler;
		try {
			// Calling this again while a registration exists does nothing. The metadata-change
			// listener is registered only on the first start, and acts only while watching.
			watchRegistration = syncManager.getFolderWatcher().watch(rootDir, (evt) ->{
				realHandler.execute(() -> handleWatchEvent(evt));
			});
			// The driver's listener reads the volatile field on each event, so events that arrive
			// after stopWatching are dropped.
			if (metadataDriver instanceof WatchableMetadataDriver) {
				WatchableMetadataDriver wmd = (WatchableMetadataDriver) metadataDriver;
				metadataChangeHandler = realHandler;
				if (!metadataListenerAdded) {
					metadataListenerAdded = true;
					wmd.addMetadataChangeListener(mdMap -> {
						Executor current = metadataChangeHandler;
						if (current != null) {
							current.execute(() -> syncMetadata(mdMap));
						}
					});
				}
			}
			syncManager.getMonitor().watchStarted(rootDir);
		} catch (IOException e) {
			// On failure the registration stays null, so a later call can try again.
			syncManager.getMonitor().watchSyncFailed(rootDir, null, null, e);
		}
	}

	/**
	 * Clearing the handler makes the metadata listener ignore changes until the next start.
	 */
	public void stopWatching() {
		if (watchRegistration != null) {
			watchRegistration.stop();
			watchRegistration = null;
			metadataChangeHandler = null;
			syncManager.getMonitor().watchStopped(rootDir);
		}
	}

	/**
	 * Paths are relative to the root and keep the platform separator, unlike the "/"-based keys in
	 * prepare.
	 */
	public List<String> getMatchingFiles() {
		scanner.scan();
		return Arrays.asList(scanner.getIncludedFiles());
	}

	/**
	 * Directories first, then files; these are what the exclude patterns remove, which does not
	 * cover paths hidden by the selectors.
	 */
	public List<String> getExcludedFiles() {
		scanner.scan();
		List<String> list = new ArrayList<>();
		list.addAll(Arrays.asList(scanner.getExcludedDirectories()));
		list.addAll(Arrays.asList(scanner.getExcludedFiles()));
		return list;
	}

	/**
	 * Sends only a metadata.json package with the merge and keep-missing flags, and reports
	 * failures instead of throwing, since watch listeners also call it.
	 */
	private void syncMetadata(Map<String, List<HARPMetadataEntry>> metadataMap) {
		int flags = 0;
		if (config.getSyncMetadataBehavior().equals(SyncConfig.SyncMetadataBehavior.MERGE)) {
			flags+= HarpSession.MERGE_METADATA;
		}
		if (config.getSyncMissingMetadata().equals(SyncConfig.MissingMetadataBehavior.IGNORE)) {
			flags+= HarpSession.KEEP_MISSING_METADATA;
		}
		SyncWriter syncWriter = null;
		try {
			// Unlike the upload path in sync, no planned file count is passed.
			syncWriter = new SyncWriter(session, rootDir, config.getProjectKey(), config.getProjectFolder(), syncManager.getUploadBufferSize(), syncManager.getMaxFilesPerChunk(), flags);
			ObjectMapper jsonWriter = new ObjectMapper();
			jsonWriter.configure(SerializationFeature.INDENT_OUTPUT, true);
			// the stream is closed by the try-with-resources below, not by the mapper
			jsonWriter.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
			try (OutputStream out = syncWriter.getOutputStream("HARP-META/metadata.json")) {
				jsonWriter.writeValue(out, metadataMap);
			}
		} catch (IOException e) {
			syncManager.getMonitor().syncFailed(rootDir, false, Collections.singleton(e));
		} finally {
			if (syncWriter != null) {
				if (!syncWriter.getResult().getItems().isEmpty()) {
					HARPImportResult result = syncWriter.getResult();
					syncManager.getMonitor().uploadPackageSent(rootDir, result);
				}
				try {
					syncWriter.close();
				} catch (IOException e) {
					syncManager.getMonitor().syncFailed(rootDir, false, Collections.singleton(e));
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Watching stops first, so no further watch event reaches a closed driver.
		stopWatching();
		metadataDriver.close();
	}

	/**
	 * An inner class so it can reach rootDir and the scanner's protected exclude and selector
	 * checks.
	 */
	private class RuntimeScanner extends DirectoryScanner {

		public RuntimeScanner() {
			// this only ever includes a single glob
			setIncludes(new String[] {"**"});
		}

		public boolean test(String relPath) {
			// Matches a single path without a full scan: it must not be excluded and must pass
			// every selector, while the "**" include matches anything and so is not checked.
			return !isExcluded(relPath) && isSelected(relPath, new File(rootDir, relPath));
		}
	}

}
