/*
 * Command-line tool that exports a project's metadata to a JSON file ("get") or imports it from
 * one ("put"). Export walks every project file, reads its metadata, drops calculated entries
 * unless asked not to, and writes indented JSON keyed by project path. Import reads that JSON,
 * keeps only manual entries, reconciles them per file with what the server holds, and writes back
 * only files whose metadata changed. Two static flags set in main steer the walk callback, so they
 * must be assigned before any walk starts.
 */
package com.eltetra.harp.client.md;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.utils.CLIUtils;
import com.eltetra.harp.client.utils.ProjectWalker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Import or export metadata from/to a Titania Delivery project.
 *
 */
public class MDImportExport {
    /**
     * Set from -v in main; read by readMdFromTD during the walk to print each path.
     */
    private static boolean verbose;

    /**
     * Set from -c; when false, export keeps only non-calculated entries.
     */
    private static boolean includeCalculated;

    /**
     * Built afresh for both parsing and help text so the two always list the same options.
     */
    private static Options setupOptions() {

        Options opts = new Options();
        CLIUtils.addConnectionOptions(opts);
        CLIUtils.addProjectKeyOption(opts);
        CLIUtils.addVerboseOption(opts);
        CLIUtils.addHelpOpt(opts);

        Option opt = new Option("c",
                                "includeCalculated",
                                false,
                                "If present, will include calculated (implicit) metadata."
                                    + " By default only manually-entered metadata is included in the export."
                                    + " Does not apply for import, which will only load manual metadata.");
        opts.addOption(opt);
        return opts;
    }

    private static void printHelp() {
        new HelpFormatter().printHelp("tdmd [options] get|put {file}",
                                      "This tool imports or exports manual metadata to/from a Titania Delivery project",
                                      setupOptions(),
                                      "");
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printHelp();
            return;

        }

        Options opts = setupOptions();
        CommandLineParser cli = new DefaultParser();
        CommandLine cl = cli.parse(opts, args);
        if (cl.hasOption('h')) {
            printHelp();
            return;
        }

        // Positional arguments left after option parsing: the first must be the mode, the second
        // the JSON file.
        args = cl.getArgs();
        if (args.length < 2 || (!"get".equals(args[0]) && !"put".equals(args[0]))) {
            System.err.println("Must specify either 'get' or 'put' and a file name.");
            printHelp();
            return;
        }

        includeCalculated = cl.hasOption('c');
        verbose = cl.hasOption('v');

        String filePath = args[1];
        // Only a leading tilde is expanded, so "~/md.json" becomes the user.home folder followed
        // by "/md.json".
        Path jsonFile = Paths.get(filePath.replaceFirst("^~", System.getProperty("user.home")));

        // open session..
        try (HarpSession sess = CLIUtils.initSession(cl)) {
            String projectKey = cl.getOptionValue('k');
            switch (args[0]) {
                case "get":
                    // read metadata and write to json
                    if (Files.exists(jsonFile) && !Files.isWritable(jsonFile)) {
                        System.err.println("Cannot write to JSON file \"" + jsonFile + "\"");
                        return;
                    }
                    // An existing but unwritable file is refused before the project walk; a
                    // missing file passes and Files.write creates it.
                    Map<String, List<HARPMetadataEntry>> entries = readProjectMetadata(sess, projectKey);
                    String json = toJSON(entries);
                    if (verbose) {
                        System.out.println(json);
                    }
                    Files.write(jsonFile, json.getBytes());
                    System.out.println("Wrote metadata to \"" + jsonFile + "\"");
                    break;
                case "put":
                    // read metadata from json file and upload to project
                    if (Files.isReadable(jsonFile) == false) {
                        System.err.println("Cannot read metadata from \"" + jsonFile + "\"");
                        break;
                    }
                    // Fails with IOException unless the JSON root is an object mapping paths to
                    // entry lists.
                    entries = JSONMetadataHelper.readEntries(jsonFile);
                    loadEntries(sess, projectKey, entries);
                    break;
                default:
                    break;
            } // switch mode
        }

    }

    private static String toJSON(Object o) throws Exception {
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        return om.writeValueAsString(o);
    }

    /**
     * A null list yields an empty one; order of the kept entries is preserved.
     */
    private static List<HARPMetadataEntry> getManualEntries(List<HARPMetadataEntry> md) {
        List<HARPMetadataEntry> filtered = new ArrayList<>();
        if (md != null) {
            for (HARPMetadataEntry e : md) {
                if (!e.isCalculated()) {
                    filtered.add(e);
                }
            }
        }
        return filtered;
    }

    private static void loadEntries(HarpSession sess,
                                    String projectKey,
                                    Map<String, List<HARPMetadataEntry>> entries)
        throws IOException {
        // For each path: resolve the file record, skip unknown paths, fetch server metadata, keep
        // manual imported entries, reconcile, and write only when reconcile reports a change.
        for (String path : entries.keySet()) {
            // map path in project to file ID..
            HARPFileRecord fileRecord = sess.getFileRecord(projectKey, path);
            if (fileRecord == null) {
                System.err.println("File \"" + path + "\" not found. Skipping.");
                continue;
            }
            System.out.println("Updating metadata on \"" + path + "\"");
            // fetch existing metadata from this file
            HARPFileProperties fileProps = sess.getFileProperties(fileRecord.getIdentifier());
            // now merge imported md with existing md:
            List<HARPMetadataEntry> serverEntries = fileProps.getMetadataEntries();

            // and update entries with user's values
            List<HARPMetadataEntry> newEntries = getManualEntries(entries.get(path));
            List<HARPMetadataEntry> mergedEntries = reconcile(serverEntries, newEntries);
            // reconcile returns null when nothing changed, which skips the write for this file.
            if (mergedEntries == null || mergedEntries.isEmpty()) {
                System.out.println("Metadata already up-to-date; skipping.");
                continue;
            }
            // Sends the whole merged list, including server entries the import did not touch.
            sess.setFileMetadata(fileRecord.getIdentifier(), mergedEntries);
        } // for each path
        System.out.println("Metadata updated.");
    } // loadEntries method

    /**
     * Merges imported entries into existing ones by name: values of matching manual entries are
     * unioned, unmatched names are appended, and any name that is calculated on the server is
     * refused. Example: existing author=[A], imports author=[B] and tag=[x] give author={A,B} plus
     * a new tag entry, and the list is returned; if the union equals the existing values and
     * nothing is new, null is returned.
     */
    private static List<HARPMetadataEntry> reconcile(List<HARPMetadataEntry> existing, List<HARPMetadataEntry> updates) {
        // check not to override calculated md.
        // and also check against imported duplicates - so, don't append just add !
        Set<String> handled = new HashSet<>();
        Set<String> calcEntries = new HashSet<>();
        // A new list, but it holds the same entry objects, so setValue below changes the server
        // entries in place.
        List<HARPMetadataEntry> newList = new ArrayList<>(existing);
        boolean changed = false;
        for (HARPMetadataEntry e : existing) {
            HARPMetadataEntry u = getEntry(updates, e.getName());
            if (e.isCalculated()) {
                calcEntries.add(e.getName());
            }
            if (u == null) {
                continue; // no match => no change
            }
            // Recorded even when the entry is then refused, so the second loop does not process
            // that name again.
            handled.add(e.getName());
            if (e.isCalculated()) {
                System.err.println("Metadata \"" + e.getName() + "\" is callculated and cannot be overridden.");
                continue;
            }

            // merge values and set back...
            Set<Object> uniqueValues = new HashSet<>();
            // The HashSet drops duplicate values across both sides and does not keep their order.
            uniqueValues.addAll(e.getValue());
            uniqueValues.addAll(u.getValue());
            // if different - then new value
            if (!uniqueValues.equals(e.getValue())) {
                e.setValue(uniqueValues);
                changed = true;
            }
        } // for each existing entry
        // now add all updates that are not handled
        for (HARPMetadataEntry u : updates) {
            // Names merged or refused above are skipped here so they are not added or refused twice.
            if (handled.contains(u.getName())) {
                continue; // actually handled above
            }
            // check if existing entry is calculated
            if (calcEntries.contains(u.getName())) {
                // Guards imported names that only match a calculated server entry.
                System.err.println("Metadata \"" + u.getName() + "\" is callculated and cannot be overridden.");
                continue; // don't overwrite
            }
            // else: add as new entry
            newList.add(u);
            changed = true;
        }
        // if real changes occurred return them. else return null
        return changed ? newList : null;
    }

    /**
     * Linear scan with case-sensitive name match; the first entry with that name wins.
     */
    private static HARPMetadataEntry getEntry(List<HARPMetadataEntry> entries, String name) {
        // no direct lookup by name available... so, check by name..
        for (HARPMetadataEntry e : entries) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, List<HARPMetadataEntry>> readProjectMetadata(HarpSession sess,
                                                                            String projectKey)
        throws IOException {
        // walk the project's files:
        System.out.println("Reading project");
        Map<String, List<HARPMetadataEntry>> mdByPath = new HashMap<>();
        // The walker calls back for each record; results build up in mdByPath through the lambda.
        new ProjectWalker(sess).walkProject(projectKey,
                                            (file) -> readMdFromTD(sess, file, mdByPath));
        System.out.println("Metadata loaded.");
        return mdByPath;
    }

    private static void readMdFromTD(HarpSession sess, HARPFileRecord file,
                                     Map<String, List<HARPMetadataEntry>> mdByPath)
        throws IOException {
        // if folder, nothing to do
        if (file.isFolder()) {
            // Folders have no metadata to export.
            return;
        }

        if (verbose)
            System.out.println("Reading " + file.getProjectPath());

        // read metadata
        HARPFileProperties props = sess.getFileProperties(file.getIdentifier());
        List<HARPMetadataEntry> md = props.getMetadataEntries();
        if (!includeCalculated) {
            md = getManualEntries(md);
        }
        // Files left with no entries are omitted, so the JSON lists only paths that carry
        // metadata.
        if (!md.isEmpty()) {
            mdByPath.put(file.getProjectPath(), md);
        }
    }
}
