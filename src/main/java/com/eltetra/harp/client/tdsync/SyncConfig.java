package com.eltetra.harp.client.tdsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains applicable configuration settings for sync operations.
 * This type is used hierarchically. The top-level entry represents
 * the global system default, then overridden at successively more
 * local levels. The less specific types represent the fields as
 * they are set in the config at the given level, and managed using
 * getters that fall back to the parent if the local value is not
 * set.
 */
public class SyncConfig {
    private final Logger logger = LoggerFactory.getLogger(SyncConfig.class);

    /**
     * The local configuration file name.
     */
    public static final String CONFIG_FILE = ".tdsyncrc";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String PROJECT_KEY = "projectKey";
    public static final String PROJECT_FOLDER = "projectFolder";
    public static final String MISSING_FILES = "missingFiles";
    public static final String EXCLUDES = "excludes";
    public static final String EXCLUDES_PREFIX = "excludes.";
    public static final String METADATA_LOADER = "metadataLoader";
    public static final String METADATA_LOADER_PARAM_PREFIX = "metadataLoader.";
    public static final String SYNC_METADATA = "metadataBehavior";
    public static final String MISSING_METADATA = "missingMetadata";

    /**
     * Registers one long option per setting, named by the same keys the config file uses, so each
     * setting has one name on the command line and in the file.
     */
    public static void configureCommandLine(Options opts) {
        opts.addOption(Option.builder().longOpt(URL).hasArg().argName("url").desc("Base URL of the admin web application").build());
        opts.addOption(Option.builder().longOpt(USERNAME).hasArg().desc("User name").argName("username").build());
        opts.addOption(Option.builder().longOpt(PASSWORD).hasArg().desc("Password").argName("password").build());
        opts.addOption(Option.builder().longOpt(PROJECT_KEY).hasArg().argName("key").desc("Project key of project in which to load files.").build());
        opts.addOption(Option.builder().longOpt(PROJECT_FOLDER).hasArg().argName("folderPath").desc("Folder within the project (specified by --projectKey) where to load files.").build());
        opts.addOption(Option.builder().longOpt(MISSING_FILES).hasArg().desc("Behavior for extra remote files. Must be one of \"ignore\" (the default), \"download\", or \"delete\"").build());
        // Takes any number of values; all of them become local exclude patterns.
        opts.addOption(Option.builder().longOpt(EXCLUDES).hasArgs().argName("pattern").desc("Exclusion patterns. May have any number of values.").build());
        opts.addOption(Option.builder().longOpt(METADATA_LOADER).hasArg().argName("className").desc("Metadata loader class.").build());
        // Each use takes a param=value pair split at '=', which getOptionProperties reads back as
        // a key and value in the command-line constructor.
        opts.addOption(Option.builder().longOpt(METADATA_LOADER_PARAM_PREFIX).numberOfArgs(2).valueSeparator().argName("param=value").desc("Options with this prefix are passed to the metadata loader.").build());
        opts.addOption(Option.builder().longOpt(SYNC_METADATA).hasArg().desc("How to handle changed metadata values. Must be one of \"skip\", \"merge\", or \"replace\" (default)").build());
        opts.addOption(Option.builder().longOpt(MISSING_METADATA).hasArg().desc("How to handle excess metadata keys. Must be one of \"ignore\" or \"delete\" (default)").build());
    }

    /**
     * Option text maps to these names by upper-casing and is written back lower-cased, so renaming
     * a constant changes the accepted text. IGNORE applies when no level sets a value.
     */
    public enum MissingFileBehavior {
        /**
         * Download missing files.
         */
        DOWNLOAD,
        /**
         * Delete missing local files.
         */
        DELETE,
        /**
         * Ignore missing files.
         */
        IGNORE
    }

    /**
     * Parsed and written like MissingFileBehavior; REPLACE applies when no level sets a value.
     */
    public enum SyncMetadataBehavior {
        /**
         * Skip files with changed metadata.
         */
        SKIP,
        /**
         * Merge local metadata with remote
         * (may cause local changes to be saved back to the server unintentionally).
         */
        MERGE,
        /**
         * Load remote metadata, replacing any local values (the default).
         */
        REPLACE
    }

    /**
     * Parsed and written like MissingFileBehavior; DELETE applies when no level sets a value.
     */
    public enum MissingMetadataBehavior {
        /**
         * Don't change remote metadata; leave any settings that are present.
         */
        IGNORE,
        /**
         * Delete settings that are present remotely but are missing locally.
         */
        DELETE
    }

    /**
     * Null for the root of the chain. Getters walk up through it while the local value is null.
     */
    private final SyncConfig parent;

    private String baseUrl;
    private String username;
    private String password;
    private String projectKey;
    private String projectFolder;
    private List<String> excludePatterns;
    private MissingFileBehavior missingFileBehavior;
    private SyncMetadataBehavior syncMetadataBehavior;
    private MissingMetadataBehavior syncMissingMetadata;
    /**
     * The file and command-line constructors overwrite this with null when their source has no
     * loader setting, so the parent is consulted; only an instance that never replaces it keeps
     * "td".
     */
    private String metadataLoaderClass = "td";
    private Map<String, String> metadataLoaderParams = new HashMap<>();

    /**
     * Create an empty configuration.
     */
    public SyncConfig() {
        this.parent = null;
    }

    /**
     * Create a configuration from a parent using a config file.
     * @param parent
     *  The parent configuration; config options not present in the file will be
     *  taken from this parent instead.
     * @param configFile
     *  The file from which to load local configuration options.
     * @throws IOException
     *  if the file cannot be read.
     */
    public SyncConfig(SyncConfig parent, File configFile) throws IOException {
        this.parent = parent;

        // Without a file this level keeps only its field initializers and defers the rest to the
        // parent.
        if (configFile == null) {
            return;
        }

        Properties props = new Properties();

        try (InputStream is = new FileInputStream(configFile)) {
            // Read as UTF-8; Properties.load on a raw stream would decode as ISO-8859-1.
            try (Reader r = new InputStreamReader(is, Charset.forName("utf8"))) {
                props.load(r);
            }
        }

        // An absent key yields null, which leaves the setting to the parent.
        baseUrl = props.getProperty(URL);
        username = props.getProperty(USERNAME);
        password = props.getProperty(PASSWORD);
        projectKey = props.getProperty(PROJECT_KEY);
        projectFolder = props.getProperty(PROJECT_FOLDER);
        String missingFiles = props.getProperty(MISSING_FILES);
        if (missingFiles != null) {
            try {
                // Matching ignores case and surrounding spaces, so " Download" gives DOWNLOAD. An
                // unknown value is logged and left null, so the parent's value or the default
                // applies instead of the load failing.
                missingFileBehavior = MissingFileBehavior.valueOf(missingFiles.toUpperCase().trim());
            } catch (IllegalArgumentException ex) {
                logger.warn("Invalid missingFiles value: " + missingFiles);
            }
        }

        String syncMetadata = props.getProperty(SYNC_METADATA);
        if (syncMetadata != null) {
          try {
            syncMetadataBehavior = SyncMetadataBehavior.valueOf(syncMetadata.toUpperCase().trim());
          } catch (IllegalArgumentException ex) {
            logger.warn("Invalid syncMetadata value: " + syncMetadata);
          }
        }

        String missingMetadata = props.getProperty(MISSING_METADATA);
        if (missingMetadata != null) {
          try {
            syncMissingMetadata = MissingMetadataBehavior.valueOf(missingMetadata.toUpperCase().trim());
          } catch (IllegalArgumentException ex) {
            logger.warn("Invalid missingMetadata value: " + missingMetadata);
          }
        }

        // Always non-null after a file load, even when the file lists no patterns.
        excludePatterns = new ArrayList<>();
        // A single "excludes" key comes first, then excludes.1, excludes.2 and so on.
        String excludeSpec = props.getProperty(EXCLUDES);
        if (!StringUtils.isBlank(excludeSpec)) {
            excludePatterns.add(excludeSpec);
        }

        // Stops at the first missing or blank index: with excludes.1 and excludes.3 but no
        // excludes.2, only excludes.1 is loaded.
        for (int n = 1; ; n++) {
            String key = EXCLUDES_PREFIX + n;
            excludeSpec = props.getProperty(key);
            if (StringUtils.isBlank(excludeSpec)) {
                break;
            }
            excludePatterns.add(excludeSpec);
        }

        metadataLoaderClass = props.getProperty(METADATA_LOADER);
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            // The bare "metadataLoader" key lacks the trailing dot, so it is never taken as a
            // parameter. "metadataLoader.sheet=2" gives parameter "sheet" with value "2".
            if (name.startsWith(METADATA_LOADER_PARAM_PREFIX)) {
                String key = name.substring(METADATA_LOADER_PARAM_PREFIX.length());
                metadataLoaderParams.put(key, props.getProperty(name));
            }
        }
    }

    /**
     * @param parent
     *  The parent configuration on which this value is based.
     * @param commandLine
     *  The command line arguments whose option values should be used in the configuration.
     */
    public SyncConfig(SyncConfig parent, CommandLine commandLine) {
        this.parent = parent;
        // getOptionValue returns null for an option not given, which leaves the setting to the
        // parent.
        baseUrl = commandLine.getOptionValue(URL);
        username = commandLine.getOptionValue(USERNAME);
        password = commandLine.getOptionValue(PASSWORD);
        projectKey = commandLine.getOptionValue(PROJECT_KEY);
        projectFolder = commandLine.getOptionValue(PROJECT_FOLDER);
        excludePatterns = new ArrayList<>();
        // This local array shadows the field; the field is reached through this.
        String[] excludePatterns = commandLine.getOptionValues(EXCLUDES);
        if (excludePatterns != null && excludePatterns.length != 0) {
            this.excludePatterns.addAll(Arrays.asList(excludePatterns));
        }
        metadataLoaderClass = commandLine.getOptionValue(METADATA_LOADER);
        metadataLoaderParams = new HashMap<>();
        Properties props = commandLine.getOptionProperties(METADATA_LOADER_PARAM_PREFIX);
        for (String key : props.stringPropertyNames()) {
            metadataLoaderParams.put(key, props.getProperty(key));
        }
        String extra = commandLine.getOptionValue(MISSING_FILES);
        // Unlike the file constructor, the value is not trimmed and an unknown value throws
        // IllegalArgumentException out of the constructor.
        if (!StringUtils.isEmpty(extra)) {
            missingFileBehavior = MissingFileBehavior.valueOf(extra.toUpperCase());
        }

        String behavior = commandLine.getOptionValue(SYNC_METADATA);
        if (!StringUtils.isEmpty(behavior)) {
          syncMetadataBehavior = SyncMetadataBehavior.valueOf(behavior.toUpperCase());
        }

        String missingMetadata = commandLine.getOptionValue(MISSING_METADATA);
        if (!StringUtils.isEmpty(missingMetadata)) {
          syncMissingMetadata = MissingMetadataBehavior.valueOf(missingMetadata.toUpperCase());
        }
    }

    /**
     * Create a configuration based on another but with possible overrides.
     * @param parent
     *  The parent configuration on which this value is based.
     * @param overrides
     *  The configuration null/missing values are inherited from the parent.
     *  It must directly represent values set in a config file, not
     *  using parent fall-throughs.
     */
    public SyncConfig(SyncConfig parent, SyncConfig overrides) {
        // Only the local fields of overrides are taken; its own parent is dropped in favour of the
        // given one. Lists and maps are copied, so later changes to overrides do not reach this
        // instance.
        this.parent = parent;
        baseUrl = overrides.baseUrl;
        username = overrides.username;
        password = overrides.password;
        projectKey = overrides.projectKey;
        projectFolder = overrides.projectFolder;
        if (overrides.excludePatterns != null) {
            this.excludePatterns = new ArrayList<>(overrides.excludePatterns);
        }
        // Copied even when null, so a null here defers to the new parent.
        this.metadataLoaderClass = overrides.metadataLoaderClass;
        if (overrides.metadataLoaderParams != null) {
            this.metadataLoaderParams = new HashMap<>(overrides.metadataLoaderParams);
        }
        if (overrides.missingFileBehavior != null) {
            this.missingFileBehavior = overrides.missingFileBehavior;
        }
        if (overrides.syncMetadataBehavior != null) {
          syncMetadataBehavior = overrides.syncMetadataBehavior;
        }
        if (overrides.syncMissingMetadata != null) {
          syncMissingMetadata = overrides.syncMissingMetadata;
        }
    }

    /**
     * @return
     *  The parent configured to which this instance implicitly defers if its fields are null.
     */
    public SyncConfig getParent() {
        return parent;
    }

    /**
     * @return
     *  The base URL of the admin web application to sync with.
     */
    public String getBaseUrl() {
        // Nearest non-null value up the chain, or null when no level sets one. The other string
        // getters follow the same rule.
        if (baseUrl != null) {
            return baseUrl;
        }
        if (parent != null) {
            return parent.getBaseUrl();
        }
        return null;
    }

    /**
     * Set the base URL in this config item, overriding inherited values.
     * @param baseUrl
     *  The new value for this item.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return
     *  The username to use in logging in.
     */
    public String getUsername() {
        if (username != null) {
            return username;
        }
        if (parent != null) {
            return parent.getUsername();
        }
        return null;
    }

    /**
     * Set the username in this config item, overriding inherited values.
     * @param username
     *  The new value for this item.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return
     *  The password to use in logging in.
     */
    public String getPassword() {
        if (password != null) {
            return password;
        }
        if (parent != null) {
            return parent.getPassword();
        }
        return null;
    }

    /**
     * Set the password in this config item, overriding inherited values.
     * @param password
     *  The new value for this item.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return
     *  The key of the project to sync with.
     */
    public String getProjectKey() {
        if (projectKey != null) {
            return projectKey;
        }
        if (parent != null) {
            return parent.getProjectKey();
        }
        return null;
    }

    /**
     * Set the project key in this config item, overriding inherited values.
     * @param projectKey
     *  The new value for this item.
     */
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * @return
     *  The path of the project folder with which to sync.
     */
    public String getProjectFolder() {
        if (projectFolder != null) {
            return projectFolder;
        }
        if (parent != null) {
            return parent.getProjectFolder();
        }
        return null;
    }

    /**
     * Set the folder path in this config item, overriding inherited values.
     * @param projectFolder
     *  The new value for this item.
     */
    public void setProjectFolder(String projectFolder) {
        this.projectFolder = projectFolder;
    }

    /**
     * @return
     *  The set of patterns for which matching remote files should never be
     *  downloaded locally.
     */
    public List<String> getExcludePatterns() {
        // Patterns accumulate instead of overriding: local ones first, then each ancestor's,
        // duplicates kept. An empty local list still inherits every ancestor pattern. A new list
        // is built per call, so changing it leaves the configuration untouched.
        List<String> patterns = new ArrayList<>();
        if (excludePatterns != null) {
            patterns.addAll(excludePatterns);
        }
        if (parent != null) {
            patterns.addAll(parent.getExcludePatterns());
        }
        return patterns;
    }

    /**
     * Set the exclusion patterns in this config item, overriding inherited values.
     * @param excludePatterns
     *  The new value for this item.
     */
    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    /**
     * @return
     *  The nearest defined (non-null) setting for the missing file behavior override.
     *  Returns {@link MissingFileBehavior#IGNORE} if there is no setting found in the
     *  configuration hierarchy.
     */
    public MissingFileBehavior getMissingFileBehavior() {
        if (missingFileBehavior != null) {
            return missingFileBehavior;
        }
        if (parent != null) {
            // The parent is asked for its raw value, not its defaulted one, so IGNORE is supplied
            // only when no level in the chain sets a value.
            MissingFileBehavior mbh = parent.getMissingFileBehaviorOrNull();
            if (mbh != null) {
                return mbh;
            }
        }
        return MissingFileBehavior.IGNORE;
    }

    public SyncMetadataBehavior getSyncMetadataBehavior() {
      if (syncMetadataBehavior != null) {
        return syncMetadataBehavior;
      }
      if (parent != null) {
        // Same scheme as getMissingFileBehavior, defaulting to REPLACE.
        SyncMetadataBehavior smb = parent.getSyncMetadataBehaviorOrNull();
        if (smb != null) {
          return smb;
        }
      }
      return SyncMetadataBehavior.REPLACE;
    }
    
    /**
     * Raw chain lookup without a default; null when no level sets a value.
     */
    protected SyncMetadataBehavior getSyncMetadataBehaviorOrNull() {
      if (syncMetadataBehavior != null) {
        return syncMetadataBehavior;
      }
      if (parent != null) {
        return parent.getSyncMetadataBehaviorOrNull();
      }
      return null;
    }
    
    protected MissingFileBehavior getMissingFileBehaviorOrNull() {
        if (missingFileBehavior != null) {
            return missingFileBehavior;
        }
        if (parent != null) {
            return parent.getMissingFileBehaviorOrNull();
        }
        return null;
    }

    /**
     * Set the missing file behavior in this config item, overriding inherited values.
     * @param missingFileBehavior
     *  The new value for this item.
     */
    public void setMissingFileBehavior(MissingFileBehavior missingFileBehavior) {
        this.missingFileBehavior = missingFileBehavior;
    }

    public void setSyncMetadataBehavior(SyncMetadataBehavior syncMetadataBehavior) {
        this.syncMetadataBehavior = syncMetadataBehavior;
    }

    /**
     * @return
     *  The nearest defined (non-null) metadata loader class.
     */
    public String getMetadataLoaderClass() {
        // Null when no level sets a class.
        if (metadataLoaderClass == null && parent != null) {
            return parent.getMetadataLoaderClass();
        }
        return metadataLoaderClass;
    }

    /**
     * @return
     *  The nearest defined (non-null) setting for the missing metadata behavior override.
     *  Returns {@link MissingMetadataBehavior#DELETE} if there is no setting found in the
     *  configuration hierarchy.
     */
    public MissingMetadataBehavior getSyncMissingMetadata() {
      if (syncMissingMetadata != null) {
        return syncMissingMetadata;
      }
      if (parent != null) {
        // Same scheme as getMissingFileBehavior, defaulting to DELETE.
        MissingMetadataBehavior mmdh = parent.getSyncMissingMetadataOrNull();
        if (mmdh != null) {
          return mmdh;
        }
      }
      return MissingMetadataBehavior.DELETE;
    }
    
    protected MissingMetadataBehavior getSyncMissingMetadataOrNull() {
      if (syncMissingMetadata != null) {
        return syncMissingMetadata;
      }
      if (parent != null) {
        return parent.getSyncMissingMetadataOrNull();
      }
      return null;
    }

    
    /**
     * Set the missing metadata behavior in this config item, overriding inherited values.
     * @param syncMissingMetadata
     *  The new value for this item.
     */
    public void setSyncMissingMetadata(MissingMetadataBehavior syncMissingMetadata) {
        this.syncMissingMetadata = syncMissingMetadata;
    }

    /**
     * Set the metadata loader class in this config item, overriding inherited values.
     * @param metadataLoaderClass
     *  The new value for this item.
     */
    public void setMetadataLoaderClass(String metadataLoaderClass) {
        this.metadataLoaderClass = metadataLoaderClass;
    }

    /**
     * @return
     *  The union of the metadata loader params for this loader and all of its parents.
     */
    public Map<String, String> getMetadataLoaderParams() {
        // Parent entries go in first, so a local key replaces an inherited one: parent {a=1, b=2}
        // and local {b=3} give {a=1, b=3}. The map is built fresh on each call.
        Map<String, String> params = new HashMap<>();
        if (parent != null) {
            params.putAll(getParent().getMetadataLoaderParams());
        }
        if (metadataLoaderParams != null) {
            params.putAll(metadataLoaderParams);
        }
        return params;
    }

    /**
     * Set the metadata loader parameter map in this config item, overriding inherited values.
     * @param metadataLoaderParams
     *  The new value for this item.
     */
    public void setMetadataLoaderParams(Map<String, String> metadataLoaderParams) {
        this.metadataLoaderParams = metadataLoaderParams;
    }

    /**
     * Write this configuration to a local config file.
     * @param location
     *  The location of the file to write.
     * @throws IOException
     *  if the file cannot be written.
     */
    public void write(String location) throws IOException {
        write(new File(location));
    }

    /**
     * Write this configuration to a local config file.
     * @param f
     *  The file to write.
     * @throws IOException
     *  if the file cannot be written.
     */
    public void write(File f) throws IOException {
        try (PropertiesFileWriter out = new PropertiesFileWriter(f)) {
            write(out);
        }
    }
    
    public void write(OutputStream out) throws IOException {
        try (PropertiesFileWriter w = new PropertiesFileWriter(out)) {
            write(w);
        }
    }

    /**
     * Write this configuration to a local config file.
     * @param w
     *  The output to write to.
     * @throws IOException
     *  if the file cannot be written.
     */
    public void write(Writer w) throws IOException {
        try (PropertiesFileWriter out = new PropertiesFileWriter(w)) {
            write(out);
        }
    }

    /**
     * A blank value is written as a commented "key=" line rather than an empty property: read
     * back, an empty property would be "" rather than null and would override the parent.
     */
    private void writePropertyOrComment(PropertiesFileWriter out, String key, String value) throws IOException {
        if (StringUtils.isNotBlank(value)) {
            out.writeProperty(key, value);
        } else {
            out.writeComment(key + "=");
        }
    }

    /**
     * Writes this level's own fields, not resolved values. Enum settings are always written, using
     * the default when unset, so reading the file back fixes them at this level.
     */
    private void write(PropertiesFileWriter out) throws IOException {
        out.writeComment("This file contains Titania Delivery sync configuration options.");
        out.getWriter().newLine();

        out.writeComment("Connection settings.");
        String parentVal = parent == null ? null : parent.getBaseUrl();
        // A value equal to the parent's resolved one goes out only as a comment, so the written
        // file keeps inheriting it.
        if (parentVal != null && parentVal.equals(baseUrl)) {
            out.writeComment( "URL inherited from parent configuration.");
            out.writeComment("url=" + PropertiesFileWriter.escape(parentVal, true, out.isEscUnicode()));
        } else {
            writePropertyOrComment(out, URL, baseUrl);
        }

        parentVal = parent == null ? null : parent.getUsername();
        if (parentVal != null && parentVal.equals(username)) {
            out.writeComment("Username inherited from parent configuration.");
            out.writeComment("username=" + PropertiesFileWriter.escape(parentVal, true, out.isEscUnicode()));
        } else {
            writePropertyOrComment(out, USERNAME, username);
        }

        parentVal = parent == null ? null : parent.getPassword();
        if (parentVal != null && parentVal.equals(password)) {
            out.writeComment("Password inherited from parent configuration.");
            // The inherited password is not copied into the comment; only the bare key is written.
            out.writeComment("password=");
        } else {
            writePropertyOrComment(out, PASSWORD, password);
        }

        out.getWriter().newLine();
        out.writeComment("Project settings.");
        writePropertyOrComment(out, PROJECT_KEY, projectKey);
        writePropertyOrComment(out, PROJECT_FOLDER, projectFolder);
        out.writeProperty(MISSING_FILES, (missingFileBehavior == null ? MissingFileBehavior.IGNORE : missingFileBehavior).toString().toLowerCase());
        out.getWriter().newLine();
        out.writeComment("Exclusion patterns.");
        if (excludePatterns != null && !excludePatterns.isEmpty()) {
            // Written as excludes.1 upward without gaps, matching the reader's loop, which stops
            // at the first missing index. A pattern read from the bare "excludes" key comes back
            // as a numbered one.
            for (int i = 1; i <= excludePatterns.size(); i++) {
                out.writeProperty(EXCLUDES_PREFIX + i, excludePatterns.get(i-1));
            }
        } else {
            // Placeholder lines showing the numbered form.
            out.writeComment(EXCLUDES_PREFIX + "1=");
            out.writeComment(EXCLUDES_PREFIX + "2=");
        }
        out.getWriter().newLine();
        out.writeComment("Metadata loader settings.");
        // Loader parameters are written only when a loader class is set at this level.
        if (metadataLoaderClass != null) {
            out.writeProperty(METADATA_LOADER, metadataLoaderClass);
            for (Map.Entry<String, String> e : metadataLoaderParams.entrySet()) {
                out.writeProperty(METADATA_LOADER_PARAM_PREFIX + e.getKey(), e.getValue());
            }
        } else {
            out.writeComment("Use 'td' for JSON data in META-INF/metadata.json (present in downloaded archives). Use 'csv' for CSV data stored in metadata.csv. Use 'sdl' to pull metadata from SDL export side-files.");
            // With no local class, "td" is written as a real property, so the file pins it instead
            // of inheriting.
            out.writeProperty(METADATA_LOADER, "td");
            out.writeComment(METADATA_LOADER_PARAM_PREFIX + "param=value");
        }
        out.getWriter().newLine();
        out.writeComment("Metadata syncing behavior - one of merge, replace, or skip");
        out.writeProperty(SYNC_METADATA, (syncMetadataBehavior == null ? SyncMetadataBehavior.REPLACE : syncMetadataBehavior).toString().toLowerCase());
        out.getWriter().newLine();
        out.writeComment("Missing metadata behavior - one of ignore or delete");
        out.writeProperty(MISSING_METADATA, (syncMissingMetadata == null ? MissingMetadataBehavior.DELETE : syncMissingMetadata).toString().toLowerCase());
    }

    @Override
    public String toString() {
        try {
            StringWriter sw = new StringWriter();
            write(sw);
            return sw.toString();
        } catch (IOException e) {
            return super.toString();
        }
    }

    /**
     * Builds the chain from the outermost level inward: the home directory's CONFIG_FILE is the
     * base, then each ancestor directory's CONFIG_FILE from the root down to dir's parent layers
     * on top, so nearer files win. The file in dir itself is not read. Returns null when no file
     * is found.
     */
    public static SyncConfig findParentConfigs(File dir, SyncMonitor monitor) {
        File parent = dir.getParentFile();
        // getParentFile is null at a filesystem root and also at the top of a relative path, as
        // for new File("project"), so a relative dir ends the walk early.
        if (parent == null) {
            // Found root; check home dir.
            String homedir = System.getProperty("user.home");
            if (homedir != null) {
                File homeDir = new File(homedir);
                if (homeDir.isDirectory()) {
                    File configFile = new File(homeDir, CONFIG_FILE);
                    if (configFile.isFile()) {
                        try {
                            SyncConfig cfg = new SyncConfig(null, configFile);
                            monitor.configFileDiscovered(configFile, cfg);
                            return cfg;
                        } catch (IOException e) {
                            // A home file that fails to parse is reported and gives no base;
                            // directory files below are still layered on.
                            monitor.configFileParseFailed(configFile, e);
                            return null;
                        }
                    }
                }
            }
            return null;
        }

        SyncConfig parentConfig = findParentConfigs(parent, monitor);
        File configFile = new File(parent, CONFIG_FILE);
        if (configFile.isFile()) {
            try {
                parentConfig = new SyncConfig(parentConfig, configFile);
                monitor.configFileDiscovered(configFile, parentConfig);
            } catch (IOException e) {
                // A file that fails to parse is reported and skipped; the chain continues from the
                // level above.
                monitor.configFileParseFailed(configFile, e);
            }
        }
        return parentConfig;
    }
}
