/*
 * Command-line entry point that turns parsed options into a FolderSync run. It parses the
 * arguments, builds an ignore filter from comma-separated wildcards, folds the switches into
 * FolderSync flag bits, and picks a MetadataSource by short name or class name. It then opens a
 * session, initialises the metadata source and syncs once. In daemon mode it keeps watching until
 * enter is pressed, and a finally block releases the metadata source and the session.
 */
package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.sdl.SDLMetadataSource;
import com.eltetra.harp.client.utils.CLIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PatternOptionBuilder;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;

/**
 * CLI tool to sync files from a local folder to a remote HARP server. Command-line argument processing is handled by Apache CLI.
 */
@Deprecated
public class FolderSyncCLI {

	/**
	 * Short names accepted by -m; any other value is treated as a fully qualified class name.
	 */
	private static final Map<String, Class<? extends MetadataSource>> MD_SYNONYMS = new HashMap<>();

	static {
		MD_SYNONYMS.put("td", TDMetadataSource.class);
		MD_SYNONYMS.put("sdl", SDLMetadataSource.class);
	}

	/**
	 * Built fresh on every call, both for parsing and for printing help.
	 */
	private static Options setupOptions() {
		Options opts = new Options();
		CLIUtils.addConnectionOptions(opts);
		CLIUtils.addProjectKeyOption(opts);
		CLIUtils.addFolderPathOption(opts);
		CLIUtils.addHelpOpt(opts);

		Option opt = new Option("g", "ignore", true, "File patterns to ignore, separated by commas.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("ld", "localdir", true, "The local directory to sync. Uses the current directory by default.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("z", "extractZips", false, "If present, zips will be extracted on the server.");
		opts.addOption(opt);

		opt = new Option("r", "reprocess", false, "If present, the server will be instructed to reprocess content after syncing.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("d", "daemon", false, "If present, runs in daemon mode, watching the specified folder for changes after the initial sync.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("b", "bidi", false, "Enables bi-directional syncing. Files will be downloaded from the server at the beginning of the sync process. Newer files from the server will replace local files, and missing local files will be added.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("D", "delete", false, "Enables deletion of server-side files when a file is deleted locally. Additionally, on startup, if a file is present remotely but missing locally, it will be deleted, unless bi-directional syncing is enabled.");
		opt.setRequired(false);
		opts.addOption(opt);

		opt = new Option("i", "interval", true, "The interval (in ms) at which to scan the directory. Applies only in daemon mode. Optional; default is 10 seconds.");
		opt.setRequired(false);
		// NUMBER_VALUE makes getParsedOptionValue return a Number rather than a String, so main
		// can read the interval with longValue.
		opt.setType(PatternOptionBuilder.NUMBER_VALUE);
		opts.addOption(opt);

		opt = new Option("m", "metadata", true, "The name of the Metadata system to use to import metadata for files being synced. Valid values are:\n" + "  - td (default) - reads metadata from HARP-META.json\n  - sdl - reads metadata from SDL exported metadata side-files.\n" + "May also be a fully-qualified Java class name, which must implement the "
			+ MetadataSource.class.getName() + " interface.");
		opt.setRequired(false);
		opt.setType(PatternOptionBuilder.STRING_VALUE);
		opts.addOption(opt);

		return opts;
	}

	private static void printHelp() {
		HelpFormatter help = new HelpFormatter();
		help.printHelp("harpsync -l url -k key -f projectFolder -u user -p password [-ld localFolder] [options]", "\nIf no -ld option is passed, the current directory is used.\nOptions:\n", setupOptions(), "");
	}

	private static CommandLine getCommandLine(String[] args) {
		Options opts = setupOptions();
		CommandLineParser parser = new DefaultParser();
		try {
			// The true argument stops parsing at the first unrecognised token, leaving it and
			// everything after it as plain arguments instead of raising an error.
			CommandLine cl = parser.parse(opts, args, true);
			// A help request and a parse error both print help and return null, which main treats
			// as a signal to exit without doing anything.
			if (cl.hasOption('h')) {
				printHelp();
				return null;
			}
			return cl;
		} catch (ParseException e) {
			printHelp();
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		CommandLine cl;
		if ((cl = getCommandLine(args)) == null)
			return;

		final String projectKey = cl.getOptionValue('k');
		final String folderPath = cl.getOptionValue('f');

		boolean daemon = cl.hasOption('d');
		// Starts at the default, so if parsing throws the default stays, e.g. "-i abc" leaves
		// 10000; the warning is printed only in daemon mode, the only mode that uses the interval.
		Number interval = FolderSync.DFLT_INTERVAL;

		try {
			interval = cl.getParsedOptionValue("i");
			if (interval == null)
				interval = FolderSync.DFLT_INTERVAL;
		} catch (ParseException e) {
			if (daemon)
				System.err.println(String.format("Invalid interval. Using the default (%s)", interval));
		}

		final String ignorePatterns = cl.getOptionValue("g");

		IOFileFilter filter = null;

		if (!StringUtils.isBlank(ignorePatterns)) {
			filter = new IOFileFilter() {

				// Patterns are split once per filter; StringUtils.split drops empty tokens, so
				// "*.tmp,,*.bak" yields two patterns.
				String[] patterns = StringUtils.split(ignorePatterns, ",");

				@Override
				public boolean accept(File dir, String name) {
					// Only the bare file name is matched, so "*.tmp" rejects "a/b/c.tmp" at any
					// depth; any match means the file is rejected.
					for (String p : patterns) {
						if (FilenameUtils.wildcardMatch(name, p))
							return false;
					}
					return true;
				}

				@Override
				public boolean accept(File file) {
					return accept(file.getParentFile(), file.getName());
				}
			};
		}

		// Flags start empty, so unlike FolderSync's shorter constructors, reprocessing happens
		// only with -r; e.g. -z -D gives 4 | 1 = 5.
		int flags = 0;
		if (cl.hasOption('z'))
			flags |= FolderSync.FLAG_EXTRACT_ZIPS;

		if (cl.hasOption('r'))
			flags |= FolderSync.FLAG_REPROCESS;

		if (cl.hasOption('b'))
			flags |= FolderSync.FLAG_TWO_WAY;

		if (cl.hasOption('D'))
			flags |= FolderSync.FLAG_DELETE;

		String mdSourceSpec = cl.getOptionValue('m');
		if (mdSourceSpec == null)
			mdSourceSpec = "td";
		
		// The synonym table is tried first, and an unknown name goes to Class.forName, whose
		// ClassNotFoundException propagates out of main.
		Class<?> mdsClass = MD_SYNONYMS.get(mdSourceSpec);
		if (mdsClass == null) {
			mdsClass = Class.forName(mdSourceSpec);
		}
		
		// A class that loads but does not implement MetadataSource ends the process with status 1
		// before any session is opened.
		if (!MetadataSource.class.isAssignableFrom(mdsClass)) {
			System.err.println("Metadata source does not implement \"" + MetadataSource.class.getName() + "\"");
			System.exit(1);
		}
		
		// newInstance needs an accessible no-argument constructor.
		MetadataSource mdSource = (MetadataSource) mdsClass.newInstance();		

		String localDirname = cl.getOptionValue("ld");
		if (localDirname == null)
			localDirname = ".";

		File localDir = new File(localDirname);
		HarpSession sess = CLIUtils.initSession(cl);
		// The metadata source is closed and the session logged out even when init or the sync
		// fails.
		try {
			// The -l value is handed to the metadata source as the server URL.
			mdSource.init(localDir, cl.getOptionValue('l'), projectKey, folderPath, cl);
			FolderSync sync = new FolderSync(sess, localDir, projectKey, folderPath, filter, mdSource, flags);
			sync.sync();
			if (daemon) {
				sync.launchDaemon(interval.longValue());
				System.out.println(String.format("Now watching folder\n  %s\nPress enter to stop.", localDir.getCanonicalPath()));
				// Wait for enter; with standard input closed, watch until the process is stopped:
				if (new BufferedReader(new InputStreamReader(System.in)).readLine() == null)
					Thread.currentThread().join();
				System.out.println("Stopping...");
				sync.stopDaemon();
			}
		} finally {
			try {
				mdSource.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				sess.logout();
			} catch (IOException e) {
			}
		}
		// Printed only when the run finishes without an exception.
		System.out.println("Sync complete.");
	}
}
