/*
 * Keeps a local directory and a HARP project, or one folder of it, in step. sync does a single
 * pass: when two-way or delete mode is on, it first walks the remote files, downloading newer ones
 * or deleting remote files missing locally, then uploads the local tree through UploadManager,
 * skipping files it just downloaded. launchDaemon then polls the directory on a background monitor
 * thread, and eventHandler uploads changed files, deletes removed ones and asks the server to
 * reprocess the project after a scan that saw changes. Both paths read the mode booleans set from
 * the constructor flags, so the setters take effect on the next sync or scan.
 */
package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFile;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.utils.FileVisitor;
import com.eltetra.harp.client.utils.MD5Util;
import com.eltetra.harp.client.utils.ProjectWalker;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;

/**
 * Synchronizes a local folder with a HARP project (or a folder within it), optionally watching the local folder for changes.
 */
@Deprecated
public class FolderSync {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Bit flags combined with | for the constructor's flags argument, each turning on one boolean
	 * mode field; e.g. FLAG_DELETE | FLAG_TWO_WAY = 3 turns on delete and twoWay and leaves zip
	 * extraction and reprocessing off.
	 */
	public static final short FLAG_DELETE = 1;
	public static final short FLAG_TWO_WAY = 2;
	public static final short FLAG_EXTRACT_ZIPS = 4;
	public static final short FLAG_REPROCESS = 8;

	private HarpSession session;
	private FileAlterationMonitor folderWatcher;
	/**
	 * Root of the local tree that every local relative path is computed against; the constructor
	 * rejects anything that is not a directory.
	 */
	private File localFile;
	private String projectKey;
	/**
	 * Remote folder inside the project, stored without a trailing slash, or null to sync the whole
	 * project.
	 */
	private String folderPath;

	/**
	 * Polling period in milliseconds that launchDaemon uses when it is given zero or a negative
	 * interval.
	 */
	public static final long DFLT_INTERVAL = 10000;
	/**
	 * The monitor's worker thread, captured by the thread factory in launchDaemon so that
	 * stopDaemon can interrupt it.
	 */
	private Thread thread;
	/**
	 * Optional user filter; null accepts every file.
	 */
	private IOFileFilter filter;
	private boolean delete;
	private boolean twoWay;
	private MetadataSource mdSource;
	private boolean extractZips;
	private boolean reprocess;

	/**
	 * The folder is checked before any field is set, and a null metadata source becomes
	 * MetadataSource.NONE, so later calls need no null check on mdSource.
	 */
	public FolderSync(HarpSession session, File folder, String projectKey, String folderPath, IOFileFilter filter, MetadataSource mdSource, int flags) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("File is not a folder.");
		}
		this.session = session;
		localFile = folder;
		this.projectKey = projectKey;
		this.filter = filter;
		this.mdSource = mdSource;
		if (mdSource == null)
			this.mdSource = MetadataSource.NONE;
		// Stripping the trailing slash makes "docs/" and "docs" both give "docs", which
		// getRelativePath then joins as "docs/" plus the path.
		this.folderPath = folderPath == null ? null : StringUtils.removeEnd(folderPath, "/");

		// Each mode is one bit of flags; e.g. flags 12 = 8 | 4 sets reprocess and extractZips,
		// while delete and twoWay stay false.
		twoWay = (flags & FLAG_TWO_WAY) != 0;
		delete = (flags & FLAG_DELETE) != 0;
		reprocess = (flags & FLAG_REPROCESS) != 0;
		extractZips = (flags & FLAG_EXTRACT_ZIPS) != 0;
	}

	/**
	 * Defaults to reprocessing only, with no delete, no two-way sync and no zip extraction.
	 */
	public FolderSync(HarpSession session, File folder, String projectKey, String folderPath, IOFileFilter filter, MetadataSource mdSource) {
		this(session, folder, projectKey, folderPath, filter, mdSource, FLAG_REPROCESS);
	}

	public FolderSync(HarpSession session, File folder, String projectKey, String folderPath) {
		this(session, folder, projectKey, folderPath, null, null, FLAG_REPROCESS);
	}

	/**
	 * Receives the observer's callbacks; commons-io calls onStart, then the per-file events, then
	 * onStop for each scan, so hasChanges collects the activity of one scan.
	 */
	private final FileAlterationListener eventHandler = new FileAlterationListener() {
		private long lastPing = System.currentTimeMillis();
		// The session is pinged at most once per 1000 * 60 * 5 = 300000 ms, i.e. five minutes, and
		// the check runs only at the start of a scan.
		private static final long PING_INTERVAL = 1000 * 60 * 5;
		private boolean hasChanges = false;

		@Override
		public void onStop(final FileAlterationObserver observer) {
			// Reprocessing is requested once per scan rather than once per file, and only when a
			// change was seen and reprocessing is on; a failure is printed and the flag still
			// resets.
			if (hasChanges && reprocess)
				try {
					session.reprocessProjectContent(projectKey, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			hasChanges = false;
		}

		@Override
		public void onStart(final FileAlterationObserver observer) {
			hasChanges = false;
			if (System.currentTimeMillis() - lastPing > PING_INTERVAL) {
				lastPing = System.currentTimeMillis();
				try {
					session.ping();
				} catch (Exception e) {
					System.err.println("ERROR: Session ping failed.");
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFileDelete(final File file) {
			// Nothing is deleted remotely unless delete mode is on and the filter, when present,
			// accepts the file; a path with no server record is only reported.
			if (!delete || filter != null && !filter.accept(file))
				return;
			String relPath = getRelativePath(file);
			System.out.print(String.format("[%s] Deleteing %s...", DATE_FORMAT.format(new Date()), relPath));
			try {
				HARPFileRecord record = session.getFileRecord(projectKey, relPath);
				if (record == null) {
					System.out.println("Does not exist on server.");
				} else {
					session.deleteFile(record.getIdentifier());
					System.out.println("Done.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFileCreate(final File file) {
			onFileChange(file);
		}

		@Override
		public void onFileChange(final File file) {
			// The flag is raised before the checks below, so even a skipped dot-file, directory or
			// filtered file makes onStop request reprocessing.
			hasChanges = true;
			if (file.getName().startsWith("."))
				return;
			if (file.isDirectory())
				return;
			if (filter != null && !filter.accept(file))
				return;
			String relPath = getRelativePath(file);
			// Metadata side-files are never uploaded as content.
			if (mdSource.isMetadataArtifact(relPath, file))
				return;
			System.out.print(String.format("[%s] Uploading %s...", DATE_FORMAT.format(new Date()), relPath));
			// Starts empty so that a failed metadata load still lets the file upload, just without
			// metadata.
			List<HARPMetadataEntry> md = Collections.emptyList();
			try {
				md = mdSource.getMetadata(relPath, file);
			} catch (MetadataLoadingException e) {
				System.err.println("Error loading metadata for \"" + relPath + "\"");
				e.printStackTrace();
			}
			try {
				// Daemon uploads always pass NO_EXTRACT_ZIP, whatever extractZips holds; an
				// IOException is printed and the scan goes on with the next file.
				session.putFile(projectKey, relPath, UploadManager.getContentType(file), file, HarpSession.NO_EXTRACT_ZIP, md);
				System.out.println("Done.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDirectoryDelete(final File directory) {
			// A removed directory is looked up on the server by its own relative path, the same
			// way as a file.
			this.onFileDelete(directory);
		}

		@Override
		public void onDirectoryCreate(final File directory) {
		}

		@Override
		public void onDirectoryChange(final File directory) {
		}
	};

	/**
	 * Gets the path of the file, relative to the project root. Assumes {@link #localFile} and or {@link #folderPath} is set correctly.
	 * 
	 * @param f The local file.
	 * @return The path of the file, relative to the top-level of the project.
	 */
	private String getRelativePath(File f) {
		// localFile is a directory, so its URI ends in a slash and relativize strips it as a
		// prefix: with localFile /data/proj and f /data/proj/a/b.txt, rel is "a/b.txt", and with
		// folderPath "docs" the result is "docs/a/b.txt".
		URI localDir = localFile.toURI();
		URI file = f.toURI();
		URI rel = localDir.relativize(file);
		String relPath = rel.toString();
		return folderPath == null ? relPath : String.format("%s/%s", folderPath, relPath);
	}

	/**
	 * Maps a remote record to a path under localFile by cutting the folderPath prefix and keeping
	 * the separator after it, e.g. folderPath "docs" and project path "docs/a/b.txt" give
	 * "/a/b.txt"; without a folderPath the project path is returned whole.
	 */
	private String getRelativePath(HARPFileRecord f) {
		if (folderPath == null)
			return f.getProjectPath();
		return StringUtils.substringAfter(f.getProjectPath(), folderPath);
	}

	private boolean isInsideLocalFolder(File f) throws IOException {
		// Both sides are made canonical, so "." and ".." segments and symbolic links are resolved
		// before the prefix test; a remote path such as "../x" resolves outside localFile and is
		// rejected.
		return f.getCanonicalFile().toPath().startsWith(localFile.getCanonicalFile().toPath());
	}

	public boolean isDelete() {
		return delete;
	}

	public boolean isTwoWay() {
		return twoWay;
	}

	public boolean isExtractZips() {
		return extractZips;
	}

	public void setExtractZips(boolean extractZips) {
		this.extractZips = extractZips;
	}

	public void setReprocess(boolean reprocess) {
		this.reprocess = reprocess;
	}

	public void setTwoWay(boolean twoWay) {
		this.twoWay = twoWay;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	public boolean isReprocess() {
		return reprocess;
	}

	public void sync() throws IOException {
		// Local files written by the download pass; the upload filter excludes them so they are
		// not sent straight back to the server.
		final Set<File> skipFiles = new HashSet<>();
		// The remote walk is needed only to pull files (two-way) or to remove remote files missing
		// locally (delete). Two-way takes precedence, so with both flags set a missing local file
		// is downloaded rather than deleted remotely.
		if (twoWay || delete) {
			ProjectWalker walker = new ProjectWalker(session);
			FileVisitor visitor = file -> {
				if (file.isFolder())
					return;
				File f = new File(localFile, getRelativePath(file));
				if (twoWay) {
					if (!isInsideLocalFolder(f)) {
						System.err.println(String.format("Skipping remote file %s: path lies outside the local folder.", file.getProjectPath()));
						return;
					}
					// A file is pulled when it is absent locally or its remote timestamp is later;
					// equal or older remote times keep the local copy.
					if (!f.exists() || file.getLastModified() > f.lastModified()) {
						System.out.print(String.format("Downloading newer remote file %s...", file.getProjectPath()));
						HARPFile temp = session.getFile(projectKey, file.getProjectPath());
						try {
							f.getParentFile().mkdirs();
							// Identical contents skip the copy, but the timestamp is still aligned and
							// the file is still kept out of the upload. A missing file is always copied.
							if (f.exists() && MD5Util.computeMD5(f).equals(MD5Util.computeMD5(temp.getLocalFile()))) {
								System.out.println("File contents are identical.");
							} else {
								FileUtils.copyFile(temp.getLocalFile(), f);
								System.out.println("Done.");
							}
							// Copying the remote timestamp makes the next comparison equal, so the
							// file is not downloaded again on the following sync.
							f.setLastModified(file.getLastModified());
							skipFiles.add(f);
						} finally {
							// The downloaded copy is removed even when the checksum or copy fails.
							temp.getLocalFile().delete();
						}
					}
				} else if (delete && !f.exists()) {
					// Reached only when two-way is off: a remote file with no local counterpart is
					// deleted from the server.
					System.out.print(String.format("Deleting remote file %s...", file.getProjectPath()));
					session.deleteFile(file.getIdentifier());
					System.out.println("Done.");
				}
			};

			System.out.println("Comparing folder structures...");
			// A null folderPath walks the whole project, otherwise only that folder, matching how
			// getRelativePath maps the records.
			if (folderPath == null) {
				walker.walkProject(projectKey, visitor);
			} else {
				walker.walkFolder(projectKey, folderPath, visitor);
			}
		}
		// A file passes the upload filter only when it is not a dot-file, was not just downloaded,
		// is accepted by the user filter if one is set, and is not a metadata artifact; the
		// directory-and-name overload delegates to the File overload.
		new UploadManager().upload(session, localFile, projectKey, folderPath, true, new IOFileFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return this.accept(new File(dir, name));
			}

			@Override
			public boolean accept(File file) {
				return !file.getName().startsWith(".") && !skipFiles.contains(file) && (filter == null || filter.accept(file)) && (mdSource == null || !mdSource.isMetadataArtifact(getRelativePath(file), file));
			}
		}, mdSource, reprocess, extractZips);
	}

	public void launchDaemon(long interval) {
		// Calling again while a monitor exists does nothing, so each instance has at most one
		// watcher.
		if (folderWatcher != null)
			return;

		if (interval <= 0)
			interval = DFLT_INTERVAL;
		final FileAlterationObserver observer = new FileAlterationObserver(localFile);
		observer.addListener(eventHandler);

		folderWatcher = new FileAlterationMonitor(interval, observer);
		// The factory records the thread it creates in thread, which stopDaemon later interrupts.
		folderWatcher.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable task) {
				thread = new Thread(task);
				return thread;
			}

		});
		try {
			folderWatcher.start();
		} catch (Exception e) {
			// Start failures are rethrown wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public void stopDaemon() {
		if (folderWatcher == null)
			return;
		try {
			// stop(1) waits at most 1 ms for the monitor thread to end, and the interrupt that
			// follows wakes it if it is still sleeping between scans; folderWatcher is cleared
			// only after both calls succeed.
			folderWatcher.stop(1);
			thread.interrupt();
			folderWatcher = null;
		} catch (IllegalStateException e) {

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isRunning() {
		// True from launchDaemon setting up a monitor until stopDaemon clears it.
		return folderWatcher != null;
	}
}
