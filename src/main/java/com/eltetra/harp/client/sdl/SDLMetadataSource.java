/*
 * Supplies per-file metadata read from XML sidecar files that sit next to content files, share
 * their base name and carry a ".met" extension. One of the init variants must run first. It fixes
 * baseDir, against which source paths are made relative, and mdConfig, which every read consults
 * to drop, rename, mark as cascading or keep empty fields. The three getMetadata variants differ
 * only in how they find sidecars: from a source file, from a given sidecar, or by scanning the
 * whole tree. All of them parse through readMetadata.
 */
package com.eltetra.harp.client.sdl;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;
import com.eltetra.harp.client.foldersync.MetadataSource;
import com.eltetra.harp.client.tdsync.ForcableMetadataDriver;
import com.eltetra.harp.client.tdsync.MetadataDriver;
import com.eltetra.harp.client.tdsync.MetadataSyncConfig;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.harp.client.tdsync.WatchableMetadataDriver;
import com.eltetra.harp.client.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDLMetadataSource implements MetadataSource, MetadataDriver, ForcableMetadataDriver, WatchableMetadataDriver {

    /**
     * Field rules applied in readMetadata; once either init has run it is never null.
     */
    private MetadataSyncConfig mdConfig;
    /**
     * Root whose canonical path is stripped from source paths to form keys such as "/docs/a.xml".
     */
    private File baseDir;

    /**
     * Resolves the "configFile" parameter against dir unless it is absolute, so "md.xml" with dir
     * /work reads /work/md.xml. A name that is given but is not an existing regular file fails at
     * once rather than falling back to defaults. Parse failures of the config are wrapped as
     * MetadataLoadingException.
     */
    @Override
    public void init(File dir, Map<String, String> params, SyncConfig config) throws MetadataLoadingException {
        String cfgFilename = params.get("configFile");
        if (!StringUtils.isBlank(cfgFilename)) {
            File cfgFile = new File(cfgFilename);
            if (!cfgFile.isAbsolute()) {
                cfgFile = new File(dir, cfgFilename);
            }
            if (!cfgFile.isFile()) {
                throw new MetadataLoadingException("Could not load metadata configuration file \"" + cfgFilename + "\"");
            }
            try {
                this.mdConfig = new MetadataSyncConfig(cfgFile);
            } catch (IOException | XPathException e) {
                throw new MetadataLoadingException("Error loading metadata config file " + cfgFilename, e);
            }
        }
        // Reached when no config file was named; a config loaded by an earlier init call is kept,
        // and otherwise defaults apply.
        if (this.mdConfig == null) {
            this.mdConfig = new MetadataSyncConfig();
        }
        this.baseDir = dir;
    }

    /**
     * Reads only the "mdc" option from the command line's leftover arguments and, when it is
     * present, delegates to the map-based init with its value as "configFile". A ParseException
     * from those arguments, such as one for an unrecognized option, is rethrown as
     * MetadataLoadingException.
     */
    @Override
    public void init(File baseDir, String tdUrl, String projectKey, String folderPath, CommandLine cl) throws MetadataLoadingException {
        DefaultParser parser = new DefaultParser();
        Options ops = new Options();
        ops.addOption("mdc", true, "Metadata configuration file.");
        try {
            CommandLine subLine = parser.parse(ops, cl.getArgs());
            String cfgFilename = subLine.getOptionValue("mdc");
            if (!StringUtils.isBlank(cfgFilename)) {
                this.init(baseDir, Collections.singletonMap("configFile", cfgFilename), new SyncConfig());
            }
        } catch (ParseException e) {
            throw new MetadataLoadingException("Error reading command-line options", e);
        }
        // The delegated init also sets baseDir and the config. These assignments cover the case
        // where no "mdc" was given, which uses the default config.
        if (this.mdConfig == null) {
            this.mdConfig = new MetadataSyncConfig();
        }
        this.baseDir = baseDir;
    }

    @Override
    public void close() {
    }

    @Override
    public List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile) throws MetadataLoadingException {
        // Derives the sidecar name by swapping the source's last extension, so "topic.xml" maps to
        // "topic.met" in the same directory.
        File dir = sourceFile.getParentFile();
        String basename = FilenameUtils.getBaseName(sourceFile.getName());
        File mdFile = new File(dir, basename + ".met");
        // Returns null rather than an empty list when no sidecar exists, which keeps "no sidecar"
        // apart from "sidecar with no kept fields".
        if (!mdFile.exists()) {
            return null;
        } else {
            return readMetadata(mdFile);
        }
    }

    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata(File mdFile) throws MetadataLoadingException {
        // Stays empty when the sidecar has no matching source file in its directory.
        Map<String, List<HARPMetadataEntry>> entries = Collections.emptyMap();
        String baseName = StringUtils.substringBeforeLast(mdFile.getName(), ".");
        // Sources are paired with a sidecar by base name, as getMetadata(String, File) looks them
        // up, so "a.met" pairs with "a.xml" but not "ab.xml". Only the first match is used.
        File[] sourceFiles = mdFile.getParentFile().listFiles(f -> f.isFile() && FilenameUtils.getBaseName(f.getName()).equals(baseName) && !f.getName().toUpperCase().endsWith(".MET"));
        if (sourceFiles.length > 0) {
            try {
                // Both paths are canonicalized and given forward slashes before the base is
                // removed, so with baseDir C:\work and source C:\work\docs\a.xml the key becomes
                // "/docs/a.xml".
                String basePath = baseDir.getCanonicalPath().replaceAll("\\\\", "/");
                String path = sourceFiles[0].getCanonicalPath().replaceAll("\\\\", "/").replace(basePath, "");
                List<HARPMetadataEntry> data = readMetadata(mdFile);
                entries = Collections.singletonMap(path, data);
            } catch (IOException ioe) {
                throw new MetadataLoadingException(ioe);
            }
        }
        return entries;
    }

    /**
     * Builds one entry per ishfield element under /ishobject/ishfields, in document order. The
     * name attribute gives the field name and the element's trimmed text gives the value. A field
     * name that repeats yields separate entries.
     */
    private List<HARPMetadataEntry> readMetadata(File mdFile) throws MetadataLoadingException {
        List<HARPMetadataEntry> mdEntries = new ArrayList<>();
        Document doc;
        try {
            doc = XMLUtils.readXML(mdFile);
        } catch (IOException e) {
            throw new MetadataLoadingException(e);
        }
        try {
            NodeList nodes = XMLUtils.xpathNodes(doc, "/ishobject/ishfields/ishfield");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element el = (Element) nodes.item(i);
                String key = el.getAttribute("name");
                String val = XMLUtils.xpathString(el, ".").trim();
                // Omitted fields are skipped before any entry is built; kept ones are renamed
                // through the config and marked as not calculated.
                if (!mdConfig.omit(key)) {
                    HARPMetadataEntry entry = HARPMetadataEntry.create(mdConfig.getTDName(key), val);
                    entry.setCalculated(false);
                    entry.setCascades(mdConfig.cascades(key));
                    // A blank value is dropped unless the config asks to keep that field when
                    // empty.
                    if (!StringUtils.isBlank(val) || mdConfig.includeEmpty(key)) {
                        mdEntries.add(entry);
                    }
                }
            }
            return mdEntries;
        } catch (XPathExpressionException e) {
            throw new MetadataLoadingException(e);
        }
    }

    /**
     * Decides by the path suffix alone, ignoring case, so "a.MET" counts as a sidecar whether or
     * not the file exists.
     */
    @Override
    public boolean isMetadataArtifact(String sourcePath, File sourceFile) {
        return sourcePath.toUpperCase().endsWith(".MET");
    }

    /**
     * Scans baseDir recursively for files with a .met or .MET extension and pairs each with a
     * source exactly as getMetadata(File) does. Sidecars with no matching source are skipped. If
     * two sidecars pair with the same source path, the one visited last replaces the other in the
     * result.
     */
    @Override
    public Map<String, List<HARPMetadataEntry>> getMetadata() throws MetadataLoadingException {
        Map<String, List<HARPMetadataEntry>> entries = new HashMap<>();

        Collection<File> metFiles = FileUtils.listFiles(baseDir, new String[] { "met", "MET" }, true);
        try {
            // Computed once outside the loop, since every key is made relative to the same root.
            String basePath = baseDir.getCanonicalPath().replaceAll("\\\\", "/");
            for (File metFile : metFiles) {
                String baseName = StringUtils.substringBeforeLast(metFile.getName(), ".");
                File[] sourceFiles = metFile.getParentFile().listFiles(f -> f.isFile() && FilenameUtils.getBaseName(f.getName()).equals(baseName) && !f.getName().toUpperCase().endsWith(".MET"));
                if (sourceFiles.length > 0) {
                    String path = sourceFiles[0].getCanonicalPath().replaceAll("\\\\", "/").replace(basePath, "");
                    List<HARPMetadataEntry> data = readMetadata(metFile);
                    entries.put(path, data);
                }
            }
            return entries;
        } catch (IOException ioe) {
            throw new MetadataLoadingException(ioe);
        }
    }

    @Override
    public void addMetadataChangeListener(Consumer<Map<String, List<HARPMetadataEntry>>> listener) {
    }

}
