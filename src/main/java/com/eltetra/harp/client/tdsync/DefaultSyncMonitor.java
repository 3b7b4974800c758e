/*
 * Turns each sync, session and watch callback into one formatted line on the output stream that
 * the superclass holds. Every message goes through the private print helper, which drops messages
 * marked verbose unless the monitor was built with verbose on. Failure callbacks print their
 * summary line at every verbosity and then write the exception's stack trace to the same stream.
 * Paths are shown either canonicalized or relative to the synced directory, depending on the
 * callback.
 */
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.DefaultSessionMonitor;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPImportResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The default <code>SyncMonitor</code> implementation used by the command-line interface. It writes
 * status messages to stdout, filtering by the verbosity setting.
 *
 */
public class DefaultSyncMonitor extends DefaultSessionMonitor implements SyncMonitor
{
	/**
	 * Creates a new monitor that writes to stdout with verbosity disabled.
	 */
	public DefaultSyncMonitor()
	{
		// Chains to the verbose constructor with verbose off, which in turn uses System.out.
		this(false);
	}

	/**
	 * Creates a new monitor that writes to stdout.
	 *
	 * @param verbose
	 *            controls whether verbose messages should be written
	 */
	public DefaultSyncMonitor(boolean verbose)
	{
		this(System.out, verbose);
	}

	/**
	 * Creates a new monitor.
	 *
	 * @param out
	 *            the stream to write status output to
	 * @param verbose
	 *            controls whether verbose messages should be written
	 */
	public DefaultSyncMonitor(PrintStream out, boolean verbose)
	{
		// The superclass constructor stores the stream and flag that print reads as out and
		// verbose.
		super(out, verbose);
	}

	/**
	 * The message is a String.format pattern filled from args. It is synchronized on the monitor,
	 * so lines sent through this method by different threads come out whole and in sequence. Stack
	 * traces are written straight to out and bypass this lock.
	 */
	private synchronized void print(boolean isVerbose, String message, Object... args)
	{
		// A message marked verbose is printed only in verbose mode, and an unmarked one is always
		// printed. For example, print(true, ...) is skipped when verbose is false, while
		// print(false, ...) prints either way.
		if (verbose || !isVerbose)
			out.println(String.format(message, args));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#configFileDiscovered(java.io.File, com.eltetra.harp.client.tdsync.SyncConfig)
	 */
	@Override
	public void configFileDiscovered(File f, SyncConfig config)
	{
		print(true, "Found config file \"%s\"", f);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#configFileParseFailed(java.io.File, java.io.IOException)
	 */
	@Override
	public void configFileParseFailed(File f, IOException e)
	{
		print(false, "Failed to load configuration file \"%s\": %s", f, e.getMessage());
		// The stack trace follows the summary line whatever the verbosity.
		e.printStackTrace(out);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#sessionCreated(java.lang.String, java.lang.String)
	 */
	@Override
	public void sessionCreated(String url, String username)
	{
		print(true, "Logged in as %s to %s", username, url);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#sessionClosed(java.lang.String, java.lang.String)
	 */
	@Override
	public void sessionClosed(String url, String username)
	{
		print(true, "%s logged out of %s", username, url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#syncBegun(java.io.File)
	 */
	@Override
	public void syncBegun(File dir)
	{
		// The directory is shown through Utils.canonicalize rather than as it was passed.
		print(false, "Beginning sync of %s", Utils.canonicalize(dir));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#digestReceived(java.io.File, java.util.Map)
	 */
	@Override
	public void digestReceived(File dir, Map<String, ContentDigestDTO> digests)
	{
		print(true, "Received file list from server. Comparing with local files");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#syncReady(java.io.File, com.eltetra.harp.client.tdsync.SyncManifest)
	 */
	@Override
	public void syncReady(File dir, SyncManifest manifest)
	{
		// Only the upload, download and delete lists decide this case, so a manifest that holds
		// only unmodified matching files still reports that everything is up to date.
		if (manifest.toUpload.isEmpty() && manifest.toDownload.isEmpty() && manifest.toDelete.isEmpty())
			print(false, "All files up-to-date. No content to sync.");
		else
		{
			print(false, "The following sync actions will occur:");

			if (!manifest.toUpload.isEmpty())
			{
				print(false, "  Will upload:");
				// The prefixes tell the three lists apart: -> marks an upload, <- a download and x
				// a delete.
				manifest.toUpload.forEach(p -> print(false, "    -> %s", p));
			}
			if (!manifest.toDownload.isEmpty())
			{
				print(false, "  Will download:");
				manifest.toDownload.forEach(p -> print(false, "    <- %s", p));
			}
			if (!manifest.toDelete.isEmpty())
			{
				print(false, "  Will delete:");
				manifest.toDelete.forEach(p -> print(false, "     x %s", p));
			}
			// The inner lines are already marked verbose, and this outer check only saves walking
			// matchingFiles when they would be dropped anyway.
			if (verbose)
			{
				if (!manifest.matchingFiles.isEmpty())
				{
					print(true, "  Unmodified files excluded from sync:");
					manifest.matchingFiles.forEach(p -> print(true, "       %s", p));
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#uploadPackageSent(java.io.File, com.eltetra.harp.client.dto.HARPImportResult)
	 */
	@Override
	public void uploadPackageSent(File dir, HARPImportResult result)
	{
		print(true, "Upload package delivered.");

		// Server-side errors are shown at every verbosity, one line per error in the form path:
		// message.
		if (!result.getErrors().isEmpty())
		{
			print(false, "Server reported problems with the upload.");
			result.getErrors().stream().forEach(error -> print(false, "%s: %s", error.getItemPath(), error.getMessage()));
		}

		// The list of acknowledged item paths can be long, so it is printed only in verbose mode.
		if (verbose)
		{
			print(true, "Acknowledged files:");
			result.getItems().stream().forEach(item -> print(true, "  %s", item.getProjectPath()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#downloadPackageReceived(java.io.File, java.io.File)
	 */
	@Override
	public void downloadPackageReceived(File dir, File archive)
	{
		print(true, "Download archive \"%s\" received", archive);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#syncFailed(java.io.File, boolean, java.util.Collection)
	 */
	@Override
	public void syncFailed(File dir, boolean pull, Collection<Exception> e)
	{
		print(false, "Sync failed with errors");
		// The summary line comes first, then one stack trace for each collected exception, in the
		// collection's iteration order.
		e.stream().forEach(ex -> ex.printStackTrace(out));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#metadataLoadFailed(java.io.File, java.io.File, java.lang.Exception)
	 */
	@Override
	public void metadataLoadFailed(File dir, File file, Exception exception)
	{
		print(false, "Failed to load metadata for %s", file);
		exception.printStackTrace(out);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#syncComplete(java.io.File)
	 */
	@Override
	public void syncComplete(File dir)
	{
		// The time is taken when the call is made and formatted with the JVM's default date-time
		// style and locale.
		print(false, "Sync completed at %s", DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchStarted(java.io.File)
	 */
	@Override
	public void watchStarted(File dir)
	{
		print(false, "Started watching %s", Utils.canonicalize(dir));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchStopped(java.io.File)
	 */
	@Override
	public void watchStopped(File dir)
	{
		print(false, "Stopped watching %s", Utils.canonicalize(dir));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#fileChanged(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public void fileChanged(File dir, File file, String filePath)
	{
		// Change, delete and add events from watch mode are printed at every verbosity, while
		// ignored changes below need verbose.
		print(false, "%s changed", Utils.canonicalize(file));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#fileDeleted(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public void fileDeleted(File dir, File file, String filePath)
	{
		print(false, "%s deleted", Utils.canonicalize(file));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#fileAdded(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public void fileAdded(File dir, File file, String filePath)
	{
		print(false, "%s added", Utils.canonicalize(file));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchChangeIgnored(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public void watchChangeIgnored(File dir, File file, String filePath)
	{
		print(true, "%s ignored", Utils.canonicalize(file));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchSyncComplete(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public void watchSyncComplete(File dir, File file, String filePath)
	{
		// Unlike the other watch events, the file is shown relative to the synced directory.
		print(false, "%s synced", Utils.getRelativePath(dir, file));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchSyncFailed(java.io.File, java.io.File, java.lang.String, java.lang.Exception)
	 */
	@Override
	public void watchSyncFailed(File dir, File file, String filePath, Exception e)
	{
		// A null file means the watch itself failed to start, not a single file's sync, so the
		// message names the directory instead.
		if (file != null)
			print(false, "ERROR: %s failed to sync.", Utils.getRelativePath(dir, file));
		else
			print(false, "Watch failed to start on %s", dir);
		e.printStackTrace(out);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#watchSessionPingFailed(com.eltetra.harp.client.HarpSession, java.lang.Exception)
	 */
	@Override
	public void watchSessionPingFailed(HarpSession sess, Exception e)
	{
		// Only the session's base URL is printed, and the exception's details are not written.
		print(false, "Session ping failed for %s", sess.getBaseUrl());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.eltetra.harp.client.tdsync.SyncMonitor#syncMetadataComplete(java.io.File)
	 */
	@Override
	public void syncMetadataComplete(File dir)
	{
		// Uses the same timestamp formatting as syncComplete.
		print(false, "Forced metadata sync completed at %s", DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
	}
}
