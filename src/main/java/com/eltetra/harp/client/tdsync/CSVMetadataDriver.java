/*
 * Loads metadata from one CSV table and keeps it in memory as path to name to entry. The first
 * column holds a file path and the remaining header names are metadata names. Each entry holds a
 * set of values, so repeated rows for one path add values rather than replace them. A row with a
 * blank path continues the previous row's file, which is why load passes the last path through
 * parseRecord. Paths containing "#" address fragments of a file, and getFragmentMetadata gathers
 * them per file.
 */
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;

public class CSVMetadataDriver implements MetadataDriver, ForcableMetadataDriver, WatchableMetadataDriver, FragmentAwareMetadataDriver {

    /**
     * Keys read from the init parameter map.
     */
    public static final String FILE_PARAM     = "csvFile";
    public static final String ENCODING_PARAM = "csvEncoding";
    public static final String FORMAT_PARAM   = "csvFormat";

    /**
     * Outer keys are paths with forward slashes and a leading "/"; inner keys are header names
     * without a trailing "*". Each load adds to this map, and only getMetadata(File) clears it.
     */
    protected final Map<String, Map<String, HARPMetadataEntry>> metadata = new HashMap<>();
    protected       File                                        csvFile;
    protected       String                                      encoding;
    protected       CSVFormat                                   format;

    /**
     * Defaults are "metadata.csv" in dir, the platform charset and the EXCEL format; an
     * unrecognized format name also falls back to EXCEL.
     */
    @Override
    public void init(File dir, Map<String, String> params, SyncConfig config) throws MetadataLoadingException {
        String fileName = params.get(FILE_PARAM);
        if (fileName == null) {
            fileName = "metadata.csv";
        }
        String csvEncoding = params.get(ENCODING_PARAM);
        if (csvEncoding == null) {
            csvEncoding = Charset.defaultCharset().name();
        }

        String formatName = params.get(FORMAT_PARAM);
        if (formatName == null) {
            formatName = "EXCEL";
        }

        CSVFormat fmt;
        switch (formatName.toUpperCase()) {
            case "DEFAULT":
                fmt = CSVFormat.DEFAULT;
                break;
            case "TDF":
                fmt = CSVFormat.TDF;
                break;
            case "INFORMIX_UNLOAD":
                fmt = CSVFormat.INFORMIX_UNLOAD;
                break;
            case "INFORMIX_UNLOAD_CSV":
                fmt = CSVFormat.INFORMIX_UNLOAD_CSV;
                break;
            case "RFC4180":
                fmt = CSVFormat.RFC4180;
                break;
            case "EXCEL":
            default:
                fmt = CSVFormat.EXCEL;
                break;
        }
        // setHeader() with no names takes the column names from the first row, and parseRecord
        // looks values up by those names.
        this.format = fmt.builder().setHeader().setSkipHeaderRecord(false).build();

        this.encoding = csvEncoding;
        // A missing CSV is not an error and leaves metadata empty. An existing one is
        // canonicalized before loading so that isMetadataArtifact can compare paths exactly.
        this.csvFile = new File(dir, fileName);
        if (this.csvFile.isFile()) {
            try {
                this.csvFile = this.csvFile.getCanonicalFile();
                load(this.csvFile, csvEncoding);
            } catch (IOException e) {
                throw new MetadataLoadingException(e);
            }
        }
    }

    @Override
    public boolean isMetadataArtifact(String sourcePath, File sourceFile) {
        // Canonicalizes the candidate the same way init canonicalized csvFile, so different
        // spellings of one path still match.
        try {
            sourceFile = sourceFile.getCanonicalFile();
        } catch (IOException e) {
            // fall back to the absolute path
            sourceFile = sourceFile.getAbsoluteFile();
        }
        return sourceFile.equals(this.csvFile);
    }

    public void load(File f, String encoding) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f), encoding)) {
            try (CSVParser parser = new CSVParser(reader, this.format)) {
                // The header map follows column order, which parseRecord relies on to skip the
                // path column.
                Map<String, Integer> columns = parser.getHeaderMap();
                // Starts null so that a leading row with a blank path is dropped instead of being
                // attached to some file.
                String lastFile = null;
                for (CSVRecord record : parser) {
                    lastFile = parseRecord(lastFile, columns, record);
                }
            }
        }
    }

    protected boolean isBlank(CSVRecord record) {
        for (int i = 0; i < record.size(); i++) {
            String v = record.get(i);
            if (StringUtils.isNotBlank(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the path the next record should inherit. With header "File,Audience,Product*", the
     * row "docs\a.xml,admin,X" yields path "/docs/a.xml" with Audience {admin} and a cascading
     * Product {X}. A following row ",user," then adds "user" to Audience for the same file.
     */
    protected String parseRecord(String lastFilePath, Map<String, Integer> columns, CSVRecord record) {
        String filePath = record.get(0);
        if (StringUtils.isBlank(filePath)) {
            // A fully blank row returns null and so ends continuation: later blank-path rows are
            // dropped until a row names a file again.
            if (this.isBlank(record) || StringUtils.isBlank(lastFilePath)) {
                return null;
            }
            filePath = lastFilePath;
        }
        filePath = filePath.replace('\\', '/');
        if (filePath.charAt(0) != '/') {
            filePath = "/" + filePath;
        }
        Map<String, HARPMetadataEntry> entries = this.metadata.get(filePath);
        if (entries == null) {
            entries = new HashMap<>();
        }

        // The first header belongs to the path column and is skipped.
        Iterator<String> names = columns.keySet().iterator();
        if (names.hasNext()) {
            names.next();
        }
        while (names.hasNext()) {
            String key = names.next();
            if (StringUtils.isBlank(key)) {
                continue;
            }
            // The value is fetched by the header as written, before any "*" is removed, since the
            // record knows only that name.
            String val = record.get(key);
            if (StringUtils.isBlank(val)) {
                continue;
            }
            // Only the exact uppercase spellings are lowered, so "TRUE" becomes "true" but "True"
            // stays as it is.
            if ("TRUE".equals(val) || "FALSE".equals(val)) {
                val = val.toLowerCase();
            }
            boolean cascades = false;
            if (key.charAt(key.length() - 1) == '*') {
                cascades = true;
                key = key.substring(0, key.length() - 1);
            }
            HARPMetadataEntry entry = entries.get(key);
            // The cascade flag comes from whichever column first creates the entry; "Product*" and
            // "Product" columns share one entry.
            if (entry == null) {
                entry = new HARPMetadataEntry(key, new HashSet<>());
                entries.put(key, entry);
                entry.setCascades(cascades);
            }
            entry.getValue().add(val.trim());
        }

        // A row that adds no values still returns its path, so continuation rows can follow it.
        if (!entries.isEmpty()) {
            this.metadata.put(filePath, entries);
        }
        return filePath;
    }

    /**
     * Looks sourcePath up exactly, so it must already be in the form with a leading "/". Returns
     * null for a path with no rows and a new list otherwise.
     */
    @Override
    public List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile) throws MetadataLoadingException {
        Map<String, HARPMetadataEntry> entries = this.metadata.get(sourcePath);
        return entries == null ? null : new ArrayList<>(entries.values());
    }

    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata() throws MetadataLoadingException {
        Map<String, List<HARPMetadataEntry>> entries = new HashMap<>();
        this.metadata.forEach((k, v) -> entries.put(k, v.values().stream().collect(Collectors.toList())));
        return entries;
    }

    /**
     * Replaces the held metadata with the contents of mdFile, read with the encoding chosen in
     * init, and returns the full map.
     */
    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata(File mdFile) throws MetadataLoadingException {
        this.metadata.clear();
        try {
            load(mdFile, this.encoding);
        } catch (IOException e) {
            throw new MetadataLoadingException(e);
        }

        return getMetadata();
    }

    @Override
    public void addMetadataChangeListener(Consumer<Map<String, List<HARPMetadataEntry>>> listener) {

    }

    /**
     * Selects every key whose part before the last "#" equals sourcePath, ignoring case. A key
     * without "#" is compared whole, so the file's own entries are included too. Results are
     * grouped by metadata name: "/a.xml#f1" and "/a.xml#f2" that both carry Audience give Audience
     * mapped to two entries.
     */
    @Override
    public Map<String, List<HARPMetadataEntry>> getFragmentMetadata(String sourcePath, File sourceFile) throws MetadataLoadingException {
        Map<String, List<HARPMetadataEntry>> fragmentMetadata = new HashMap<>();
        this.metadata.entrySet().stream()
                // find the fragment entries for the given file
                .filter(e -> StringUtils.equalsIgnoreCase(sourcePath, StringUtils.substringBeforeLast(e.getKey(), "#"))).forEach(e -> {
                    e.getValue()
                            .forEach((k, v) -> fragmentMetadata.merge(k, new ArrayList<>(Collections.singletonList(v)), (l1, l2) -> {
                                l1.addAll(l2);
                                return l1;
                            }));
                });
        return fragmentMetadata;
    }
}
