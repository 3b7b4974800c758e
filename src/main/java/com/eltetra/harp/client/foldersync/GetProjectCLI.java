/*
 * Command-line tool that downloads a HARP project, or one folder of it, into a local directory. It
 * parses the options, takes the first positional argument as the target folder and requires a
 * project key. The session then does the download, applying the overwrite and force switches.
 */
package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.utils.CLIUtils;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GetProjectCLI {

	/**
	 * Shared by parsing and by the usage output, and filled once in the static block.
	 */
	private static final Options opts = new Options();

	static {
		CLIUtils.addConnectionOptions(opts);
		CLIUtils.addProjectKeyOption(opts);
		CLIUtils.addFolderPathOption(opts);
		CLIUtils.addHelpOpt(opts);
		// This adds a second option with short name "f", the same one that addFolderPathOption
		// registers, so main reads both options by their long names.
		Option opt = new Option("f", "force", false, "Force overwriting of local files.");
		opts.addOption(opt);
		opt = new Option("o", "overwrite", false, "Overwrite existing files with newer files from the server.");
		opts.addOption(opt);
	}

	private static void printUsage() {
		new HelpFormatter().printHelp("getproject [options] [targetFolder]", opts);
	}

	public static void main(String[] args) throws Exception {
		CommandLine cmd;
		try {
			cmd = new DefaultParser().parse(opts, args);
		} catch (ParseException e) {
			System.err.println(e.getLocalizedMessage());
			printUsage();
			System.exit(-1);
			return;
		}

		args = cmd.getArgs();

		// With no positional argument the working directory is the target; any extra arguments are
		// ignored.
		String targetFolder = args.length == 0 ? "." : args[0];
		File dir = new File(targetFolder).getCanonicalFile();
		// The directory is created before the project key is checked, so it may exist even when
		// the run then exits.
		FileUtils.forceMkdir(dir);

		final String projKey = cmd.getOptionValue('k');
		final String folderPath = cmd.getOptionValue("folderPath");
		boolean overwrite = cmd.hasOption('o');
		boolean force = cmd.hasOption("force");

		// A blank key ends the process with status -1.
		if (StringUtils.isBlank(projKey)) {
			System.err.println("No project key specified.");
			printUsage();
			System.exit(-1);
		}

		// try-with-resources closes the session whether the download finishes or fails.
		try (HarpSession sess = CLIUtils.initSession(cmd)) {
			if (!StringUtils.isBlank(folderPath))
				sess.downloadFolderToDirectory(projKey, folderPath, dir, overwrite, force);
			else
				sess.downloadProjectToDirectory(projKey, dir, overwrite, force);
		}
	}

}
