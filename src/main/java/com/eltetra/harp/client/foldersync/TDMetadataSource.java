/*
 * Loads a map from project-relative path to metadata entries out of a JSON file in a base folder,
 * trying HARP-META.json first and then HARP-META/metadata.json. One of the init methods must run
 * before lookups; until then, or when neither file exists, the map stays empty. Per-file lookups,
 * artifact detection and fragment lookups all read that one map. Change listeners are ignored and
 * close does nothing, so the map is only refreshed by another init.
 */
package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.md.JSONMetadataHelper;
import com.eltetra.harp.client.tdsync.ForcableMetadataDriver;
import com.eltetra.harp.client.tdsync.FragmentAwareMetadataDriver;
import com.eltetra.harp.client.tdsync.MetadataDriver;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.harp.client.tdsync.WatchableMetadataDriver;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

/**
 * Metadata source strategy impl, getting metadata from a local JSON file stored in
 * project folder, under the name <strong>HARP-META.json</strong> or <strong>HARP-META/metadata.json</strong>.
 *
 */
public class TDMetadataSource implements MetadataSource, MetadataDriver, WatchableMetadataDriver,
    ForcableMetadataDriver, FragmentAwareMetadataDriver {
    private static final String METADATA_FILE = "HARP-META.json";

    private static final String ALT_METADATA_FILE = "HARP-META/metadata.json";

    private Map<String, List<HARPMetadataEntry>> entries;

    public TDMetadataSource() {
        // Starts with an immutable empty map, so lookups made before init, or when no metadata
        // file exists, find nothing instead of failing.
        this.entries = Collections.emptyMap();
    }

    @Override
    public void init(File baseDir, String tdUrl, String projectKey, String folderPath, CommandLine cl)
        throws MetadataLoadingException {
        File metaFile = new File(baseDir, METADATA_FILE);
        if (!metaFile.isFile()) {
            metaFile = new File(baseDir, ALT_METADATA_FILE);
        }
        // When neither candidate is a regular file, the previous map is kept and no exception is
        // raised.
        if (metaFile.isFile()) {
            try {
                entries = JSONMetadataHelper.readEntries(metaFile.toPath());
            } catch (IOException e) {
                throw new MetadataLoadingException(e);
            }
        }
    }

    @Override
    public void init(File dir, Map<String, String> params, SyncConfig config) throws MetadataLoadingException {
        // The params map is ignored and no command line is passed; only base URL, project key and
        // folder come from the config.
        init(dir, config.getBaseUrl(), config.getProjectKey(), config.getProjectFolder(), null);
    }

    @Override
    public List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile)
        throws MetadataLoadingException {
        // Map.get, so a path with no key gives null rather than an empty list.
        return entries.get(sourcePath);
    }

    @Override
    public boolean isMetadataArtifact(String sourcePath, File sourceFile) {
        // The top-level file is recognised by bare name in any folder, but the nested file only by
        // this exact source path.
        return sourceFile.getName()
            .equals(METADATA_FILE)
            || sourcePath.equals(ALT_METADATA_FILE)
            ;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata() throws MetadataLoadingException {
        return entries;
    }

    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata(File mdFile) throws MetadataLoadingException {
        // The file is located from the parent directory, not from mdFile itself, so the usual
        // two-name lookup applies there.
        init(mdFile.getParentFile(), null, null, null, null);
        return entries;
    }
    
    @Override
    public void addMetadataChangeListener(Consumer<Map<String, List<HARPMetadataEntry>>> listener) {
        // do nothing
    }

    /**
     * Enable fragment-to-file metadata mapping
     */
    @Override
    public Map<String, List<HARPMetadataEntry>> getFragmentMetadata(String sourcePath,
        File sourceFile)
        throws MetadataLoadingException {
        // A key "docs/a.xml#s1" is cut at its last '#' to "docs/a.xml" and matches sourcePath
        // "Docs/A.xml" case-insensitively; a key with no '#' stays whole, so the file's own entry
        // is returned too.
        Map<String, List<HARPMetadataEntry>> fragmentMetadata = new HashMap<>();
        entries.entrySet()
            .stream()
            .filter(e -> StringUtils.equalsIgnoreCase(sourcePath,
                StringUtils.substringBeforeLast(e.getKey(), "#")))
            .forEach(e -> {
                fragmentMetadata.merge(e.getKey(), e.getValue(), (l1,l2) -> { l1.addAll(l2); return l1; });
            });
        return fragmentMetadata;
    }
}
