/*
 * Runs the sync tool from the command line: it parses options, handles the early exits for help,
 * version and setup, and resolves the directories to sync. It then builds a SyncManager from a
 * command-line-only config and applies the numeric, polling, timeout and certificate options.
 * After that it connects and runs a dry run, a sync, or a sync followed by watching. Every setting
 * must be applied before connect, and the try-with-resources block closes the manager on each
 * return path. In watch mode, a shutdown hook closes it when the process exits.
 */
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.Version;
import com.eltetra.harp.client.watch.PollingFolderWatcher;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command-line interface for the <code>tdsync</code> tool.
 *
 */
public class SyncCLI
{
	/**
	 * Builds the single Options set that is used for parsing and for the help text. Options made
	 * with hasArg take one value, which main parses as a number.
	 */
	private static Options setupOptions()
	{

		Options opts = new Options();
		opts.addOption(Option.builder().longOpt("watch-only").desc("Runs in watch mode without an initial sync.").build());
		opts.addOption(Option.builder("w").longOpt("watch")
				.desc("Run in watch mode. Changes to files will automatically be uploaded after the initial sync.").build());
		opts.addOption(Option.builder("h").longOpt("help").desc("Print this message.").build());
		opts.addOption(Option.builder().longOpt("setup").desc("Generates a .tdsyncrc file using user prompts.").build());
		opts.addOption(Option.builder().longOpt("version").desc("Prints version information").build());
		opts.addOption(Option.builder().longOpt("dry-run").desc("List the files to be included or excluded; do not actually sync.").build());
		opts.addOption(Option.builder().longOpt("pull").desc("Download modified files from the server instead of uploading.").build());
		opts.addOption(Option.builder("v").longOpt("verbose").desc("Verbose mode.").build());
		opts.addOption(Option.builder("r").longOpt("reprocess").desc("Reprocess other affected files after uploading.").build());
		opts.addOption(Option.builder("d").longOpt("delete-search-index").desc("Delete search index and reprocess after uploading.").build());
		opts.addOption(Option.builder().longOpt("force")
				.desc("Force upload/download of files and metadata, even if files are unmodified.").build());
		opts.addOption(Option.builder().longOpt("http-trace").desc("Enables verbose printing of HTTP traffic.").build());
		opts.addOption(Option.builder().longOpt("poll").desc(
				"Forces watch mode to actively poll for changes instead of relying on file system events. May be necessary when watching remote file systems.")
				.build());
		opts.addOption(Option.builder().longOpt("poll-interval").hasArg().argName("ms")
				.desc("The interval in milliseconds at which to poll when using --poll.").build());
		// main reads the value with Long.parseLong, so a value such as 10MB throws
		// NumberFormatException out of main. Per the description, -1 turns splitting off.
		opts.addOption(Option.builder().longOpt("max-upload-size").hasArg().argName("bytes").desc(
				"Specifies the maximum size zip file to upload. Sync breaks down the upload package into one or more zip archives for transfer to the server. "
						+ "This specifies the maximum size of zip archive to build before starting a new one. Default is 10 megabytes (10000000 bytes). "
						+ "Use -1 to disable upload package splitting.")
				.build());
		opts.addOption(Option.builder().longOpt("max-chunk-files").hasArg().argName("count")
				.desc("Specifies the maximum number of files to include in each payload sent to the server. The default is 1000 files.").build());
		opts.addOption(Option.builder().longOpt("connect-timeout").hasArg().argName("ms").desc(
				"The timeout, in milliseconds, to wait for a network connection to the server. "
						+ "The default is 20000 (20 seconds). Set to 0 to disable the timeout.")
				.build());
		opts.addOption(Option.builder().longOpt("request-timeout").hasArg().argName("ms")
				.desc("The timeout, in milliseconds, to wait for responses from the server. "
						+ "The default is 20000 (20 seconds). Set to 0 to disable the timeout.")
				.build());
		opts.addOption(Option.builder().longOpt("no-check-certificate").desc(
				"If specified, insecure or invalid HTTPS certificates will not prevent syncing. USE WITH CARE.")
				.build());

		// SyncConfig adds its own config-related options to the same set, so they are parsed and
		// listed in help together with these.
		SyncConfig.configureCommandLine(opts);

		return opts;
	}

	private static void printUsage(Options opts)
	{
		HelpFormatter help = new HelpFormatter();

		// Formats the help at 80 columns, with the syntax line and header text and no footer.
		help.printHelp(80, "tdsync [options] [directory1 [directory2 [...directoryN]]]",
				"\nThis is a tool for syncing one or more local directories with Titania Delivery. If no directories are specified, the current directory is used.\n\n"
						+ "Configuration settings are stored in a .tdsyncrc file. Use --setup to generate a configuration file.\n\n"
						+ "Configuration options can also be specified from the command-line for single, one-off syncs. Command-line options will take precedence over "
						+ "those in configuration files.\n\n"
						+ ".tdsyncrc files inherit from those in higher-level directories as well as one in the current user's home directory. The full runtime settings "
						+ "are the combination of those in the directory to be synced, and those specified in the parent configurations. For example, you might "
						+ "store the URL, username, and password in your home directory, while storing the project, folder, and exclusion patterns in each directory "
						+ "to be synced.\n\n"
						+ "Subdirectories containing .tdsyncrc files will be synced independently, and will not be included in the parent directory's sync.",
				opts, null);
	}

	/**
	 * The main method for parsing arguments, validating config, setup verbosity and executing the sync.
	 * @param args
	 *            the command-line arguments.
	 *
	 * @throws ParseException
	 *             if something goes wrong parsing the command-line arguments
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InterruptedException
	 *             if watching with standard input closed is interrupted
	 */
	public static void main(String[] args) throws ParseException, IOException, InterruptedException
	{
		Options opts = setupOptions();
		CommandLine commandLine;

		try
		{
			CommandLineParser parser = new DefaultParser();
			// A parse error prints its message to stderr and exits with -1. The return after
			// System.exit is needed because the compiler does not know that exit never returns,
			// and without it commandLine would count as unassigned below.
			commandLine = parser.parse(opts, args);
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			System.exit(-1);
			return;
		}

		// Help is checked before version, so when both are given only the usage is printed.
		if (commandLine.hasOption("help"))
		{
			printUsage(opts);
			return;
		}

		if (commandLine.hasOption("version"))
		{
			System.out.println(Version.CLIENT_VERSION);
			return;
		}

		boolean verbose = commandLine.hasOption("verbose");

		// The monitor is created before the setup branch, so parent-config discovery during setup
		// reports through it.
		SyncMonitor monitor = new DefaultSyncMonitor(verbose);

		if (commandLine.hasOption("http-trace"))
			HarpSession.enableHttpTraceLogging();

		List<File> dirs;
		// With no arguments, the canonical current directory is used. Otherwise each argument is
		// canonicalized and any that is not a directory is reported and dropped. For example, the
		// arguments a and missing, where missing does not exist, give dirs = [canonical a], so
		// dirs can end up empty.
		if (commandLine.getArgList().isEmpty())
			dirs = Collections.singletonList(new File(".").getCanonicalFile());
		else
			dirs = commandLine.getArgList().stream().map(path -> Utils.canonicalize(new File(path))).filter(dir ->
			{
				if (!dir.isDirectory())
				{
					System.err.println("Skipping non-existent directory " + dir);
					return false;
				}
				return true;
			}).collect(Collectors.toList());

		if (commandLine.hasOption("setup"))
		{
			// Setup reads only the first directory's parent configs and writes .tdsyncrc into that
			// directory. If every argument was skipped, there is nothing to set up.
			if (dirs.isEmpty())
			{
				System.exit(-1);
				return;
			}
			// Parent .tdsyncrc values are combined with the command-line values as the starting
			// point for the prompts.
			SyncConfig rootConfig = new SyncConfig(SyncConfig.findParentConfigs(dirs.get(0), monitor), commandLine);
			File configFile = new File(dirs.get(0), SyncConfig.CONFIG_FILE);
			try (ConfigGenerator generator = new ConfigGenerator())
			{
				// The file is written only when the generator returns true, and try-with-resources
				// closes the generator either way.
				if (generator.generateConfig(rootConfig, configFile))
				{
					rootConfig.write(configFile);
					System.out.println("Configuration saved to .tdsyncrc");
				}
			}
			// Setup never goes on to sync.
			return;
		}

		// The parent is null here: this config holds only the command-line values, which the
		// manager combines with each directory's own files.
		SyncConfig clConfig = new SyncConfig(null, commandLine);

		try (SyncManager syncer = new SyncManager(dirs, clConfig, monitor))
		{
			// Directories without a complete configuration are left out of getSyncingDirs, so an
			// empty result means there is nothing to run.
			if (syncer.getSyncingDirs().isEmpty())
			{
				System.err.println("No complete configurations found. Use --setup to generate one. Exiting.");
				System.exit(-1);
				return;
			}

			if (commandLine.hasOption("poll"))
			{
				try
				{
					// The poll interval defaults to the watcher's own. A value that is not a number
					// is caught below and ends the process with status -1.
					long interval = PollingFolderWatcher.DEFAULT_INTERVAL;
					if (commandLine.hasOption("poll-interval"))
						interval = Long.parseLong(commandLine.getOptionValue("poll-interval"));
					// The polling watcher replaces the manager's folder watcher before any
					// watching starts.
					syncer.setFolderWatcher(new PollingFolderWatcher(interval));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.exit(-1);
					return;
				}
			}
			if (commandLine.hasOption("max-upload-size"))
			{
				String size = commandLine.getOptionValue("max-upload-size");
				// Unlike the poll interval, a bad value here is not caught, and the
				// NumberFormatException ends main.
				long sizeBytes = Long.parseLong(size);
				syncer.setUploadBufferSize(sizeBytes);
			}
			if (commandLine.hasOption("max-chunk-files"))
			{
				String count = commandLine.getOptionValue("max-chunk-files");
				int countNum = Integer.parseInt(count);
				syncer.setMaxFilesPerChunk(countNum);
			}
			if (commandLine.hasOption("connect-timeout"))
			{
				int connectTimeout = Integer.parseInt(commandLine.getOptionValue("connect-timeout"));
				// Per the help text, the timeouts are in milliseconds and 0 disables them. They go
				// to the default session config that connect uses.
				syncer.getDefaultSessionConfig().setConnectionTimeout(connectTimeout);
			}
			if (commandLine.hasOption("request-timeout"))
			{
				int requestTimeout = Integer.parseInt(commandLine.getOptionValue("request-timeout"));
				syncer.getDefaultSessionConfig().setRequestTimeout(requestTimeout);
			}
			if (commandLine.hasOption("no-check-certificate"))
			{
				syncer.getDefaultSessionConfig().setIgnoreUntrustedCerts(true);
			}

			// Deleting the search index implies reprocessing, so -d alone turns both on.
			syncer.setReprocess(
					commandLine.hasOption("reprocess") || commandLine.hasOption("delete-search-index"));
			syncer.setDeleteSearchIndex(commandLine.hasOption("delete-search-index"));

			try
			{
				// All the session settings above must be made before connect, which builds the
				// sessions from them.
				syncer.connect();
			}
			catch (SSLException e)
			{
				// Only SSL failures are reported briefly, with the trace shown only in verbose
				// mode. Other IOExceptions from connect propagate out of main.
				System.err.println("Unable to establish a secure HTTPS connection: " + e.getMessage());
				if (verbose)
					e.printStackTrace();
				return;
			}
			boolean pull = commandLine.hasOption("pull");
			boolean force = commandLine.hasOption("force");

			// A dry run connects but returns before syncing or watching, so --watch is ignored
			// when it is given.
			if (commandLine.hasOption("dry-run"))
			{
				syncer.dryRun(pull, force);
				return;
			}

			// --watch-only skips the initial sync but still enters the watch block below, because
			// either flag enables watching.
			if (!commandLine.hasOption("watch-only"))
				syncer.sync(pull, force);

			if (commandLine.hasOption("watch") || commandLine.hasOption("watch-only"))
			{
				syncer.startWatching();

				// The hook closes the manager when the JVM shuts down, whether through the
				// System.exit below or an interrupt. System.exit never returns, so the
				// try-with-resources close is not reached on that path.
				Runtime.getRuntime().addShutdownHook(new Thread(() ->
				{
					System.out.println("Stopping...");
					try
					{
						syncer.close();
					}
					catch (IOException e)
					{
						// A failure to close is printed, but shutdown continues.
						e.printStackTrace();
					}
				}));

				// Keep watching until a line is entered on stdin, then exit. With stdin closed, keep
				// watching until the process is stopped.
				if (!new Scanner(System.in).hasNextLine())
					Thread.currentThread().join();
				// Exits explicitly so that the shutdown hook runs and the process ends even while
				// watch activity is still running.
				System.exit(0);
			}
		}
	}
}
