package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.HarpSessionConfiguration;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;
import com.eltetra.harp.client.watch.FolderWatcher;
import com.eltetra.harp.client.watch.WatchServiceFolderWatcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Manages synchronization of one or more groups of folders.
 */
public class SyncManager implements Closeable {
    
    /**
     * We'll attempt to ping the session at this rate if we're in watch
     * mode to keep it alive.
     */
    private static final long PING_INTERVAL = 300000; // 5 minutes
    
    /**
     * Contains configuration settings for each sync directory.
     */
    private final Map<File, SyncConfig> syncConfigs = new LinkedHashMap<>();
    
    /**
     * Session map containing an entry for every unique site/user pairing.
     * This structure allows for syncing with different HARP instances or accounts.
     */
    private final Map<SessionKey, HarpSession> sessions = new HashMap<>();
    
    /**
     * Receives updates on the status of sync operations.
     */
    private final SyncMonitor monitor;
    
    /**
     * Contains references to the handlers for each sync directory.
     */
    private final Map<File, SyncHandler> syncHandlers = new LinkedHashMap<>();
    
    /**
     * Set to true if sync process should reprocess metadata for all
     * files, forcing update of the search index.
     */
    private boolean reprocess = false;
    
    /**
     * Set to true if sync process should delete the search index.
     */
    private boolean deleteSearchIndex = false;
    
    /**
     * Thread pool for handling filesystem changes. Handlers will be
     * run for each sync directory when their contents change.
     */
    private ExecutorService watchHandler;
    
    private FolderWatcher folderWatcher = WatchServiceFolderWatcher.DEFAULT;
    
    /**
     * Upload buffer limit in bytes: 10 * 1000000 is 10,000,000 bytes, decimal megabytes rather
     * than 10 * 1024 * 1024.
     */
    private long uploadBufferSize = 10 * 1000000; // 10MB
    
    private int maxFilesPerChunk = 1000;
    
    /**
     * Stores default settings for session objects created 
     * using {@link #connect() }.
     */
    private HarpSessionConfiguration defaultSessionConfig = new HarpSessionConfiguration();
    
    /**
     * Thread responsible for periodically pinging sessions in watch mode,
     * to keep them alive.
     */
    private Thread sessionKeepAlive;
    
    /**
     * @param dirs is a list of directories containing folders we'll be syncing.
     * @param overrides SyncConfig containing overrides for any config options.
     * @param monitor is an object listening for sync operation events. May be null.
     * @throws IOException
     */
    public SyncManager(List<File> dirs, SyncConfig overrides, SyncMonitor monitor) throws IOException {
        // A null monitor is replaced here, so every later call on the monitor field can skip a
        // null check; the lambda below still passes the raw parameter, which may be null.
        this.monitor = (monitor == null) 
            ? new DefaultSyncMonitor()
            : monitor;
        
        dirs.stream().map(Utils::canonicalize).forEach(dir -> {
            // Settings from .tdsyncrc files above the given directory become the parent of
            // everything found beneath it; with none found, an empty SyncConfig is the parent
            // instead.
            SyncConfig rootConfig = SyncConfig.findParentConfigs(dir, monitor);
            if (rootConfig == null) {
                rootConfig = new SyncConfig();
            }
            // Only this first call passes true for isSyncRoot, so command-line overrides can make
            // the named directory a sync root even when it has no .tdsyncrc of its own.
            scanForConfig(dir, rootConfig, overrides, true);
        });
    }
    
    public long getUploadBufferSize() {
        return uploadBufferSize;
    }
    
    public void setUploadBufferSize(long uploadBufferSize) {
        this.uploadBufferSize = uploadBufferSize;
    }
    
    public int getMaxFilesPerChunk() {
        return maxFilesPerChunk;
    }
    
    public void setMaxFilesPerChunk(int maxFilesPerChunk) {
        this.maxFilesPerChunk = maxFilesPerChunk;
    }
    
    /**
     * Returns the live key set of the handler map, so it lists only directories with a handler,
     * not config-only ones, and reflects later changes.
     */
    public Set<File> getSyncingDirs() {
        return syncHandlers.keySet();
    }
    
    public SyncMonitor getMonitor() {
        return monitor;
    }
    
    /**
     * Gets the FolderWatcher object used for watching folders for changes.
     * By default this is {@link WatchServiceFolderWatcher#DEFAULT}.
     * @return 
     */
    public FolderWatcher getFolderWatcher() {
        return folderWatcher;
    }
    
    /**
     * Sets the FolderWatcher object used for watching folders for changes.
     */
    public void setFolderWatcher(FolderWatcher folderWatcher) {
        this.folderWatcher = Objects.requireNonNull(folderWatcher);
    }
    
    public boolean isReprocess() {
        return reprocess;
    }
    
    /**
     * If set to true, then the SyncManager should cause metadata
     * for all files to be re-processed on the server. This forces
     * an update of the search index.
     * @param reprocess 
     */
    public void setReprocess(boolean reprocess) {
        this.reprocess = reprocess;
    }
    
    public boolean isDeleteSearchIndex() {
        return deleteSearchIndex;
    }
    
    public void setDeleteSearchIndex(boolean deletesSearchIndex) {
        this.deleteSearchIndex = deletesSearchIndex;
    }
    
    /**
     * Gets the default configuration options that will be used when
     * SyncManager establishes new sessions.
     * @return 
     */
    public HarpSessionConfiguration getDefaultSessionConfig() {
        return defaultSessionConfig;
    }
    
    /**
     * Sets the default configuration options that will be used when
     * SyncManager establishes new sessions.
     * @see #connect() 
     * @param defaultSessionConfig 
     */
    public void setDefaultSessionConfig(HarpSessionConfiguration defaultSessionConfig) {
        if (defaultSessionConfig == null) {
            throw new IllegalArgumentException();
        }
        this.defaultSessionConfig = defaultSessionConfig;
    }
    
    /**
     * Gets the SyncConfig object applicable to the given directory,
     * or null if the directory is not configured as a tdsync-managed
     * directory.
     * @param dir
     * @return 
     */
    public SyncConfig getOptionsForDir(File dir) {
        try {
            // Keys in syncConfigs are canonical, as scanForConfig stores them; if canonicalization
            // fails the path is used as given.
            dir = dir.getCanonicalFile();
        } catch (IOException ex) {
            // Ignore this
        }
        return syncConfigs.get(dir);
    }
    
    /**
     * Gets the HarpSession object associated with the given directory.
     * @param dir
     * @return 
     */
    public HarpSession getSessionForDir(File dir) {
        SyncConfig opts = getOptionsForDir(dir);
        if (opts == null) {
            // With no config at this level, the lookup walks up one parent at a time and returns
            // null once the filesystem root is passed.
            File parent = dir.getParentFile();
            return parent == null ? null : getSessionForDir(parent);
        }
        if (opts == null || isConfigOnly(opts)) {
            return null;
        }
        // Sessions are shared by base URL and username, so directories with the same site and
        // account use one login.
        SessionKey key = new SessionKey(opts.getBaseUrl(), opts.getUsername());
        return sessions.get(key);
    }
    
    /**
     * Gets the map containing all SyncConfig records found
     * in the sync path.
     * @return 
     */
    public Map<File, SyncConfig> getSyncConfigs() {
        return syncConfigs;
    }
    
    public boolean isSyncDir(File dir) {
        return syncConfigs.containsKey(Utils.canonicalize(dir));
    }
    
    /**
     * Recursive function used to scan a folder tree to discover which folders
     * contain .tdsyncrc configuration settings to manage.
     * @param dir The directory of the call.
     * @param parent The next-level up SyncConfig object, or null.
     * @param overrides is a SyncConfig object containing overrides for config settings,
     * or null if there are none.
     * @param isSyncRoot should be true only on the original call in order to differentiate
     * whether the disk folder is the root of a sync operation.
     */
    private void scanForConfig(File dir, SyncConfig parent, SyncConfig overrides, boolean isSyncRoot) {
        if (dir == null) {
            throw new IllegalArgumentException("dir cannot be null");
        }
        // Directories are kept canonical, so lookups by relative or linked paths find them.
        dir = Utils.canonicalize(dir);
        
        File configFile = new File(dir, SyncConfig.CONFIG_FILE);
        // A readable .tdsyncrc makes the folder a config node even if it lacks a URL, username or
        // project key; such config-only folders still pass their settings down but get no handler.
        if (configFile.isFile()) {
            SyncConfig opts;
            try {
                opts = new SyncConfig(parent, configFile);
                if (overrides != null) {
                    opts = new SyncConfig(opts, overrides);
                }
            } catch (IOException ex) {
                monitor.configFileParseFailed(configFile, ex);
                // A config file that fails to parse stops the scan of this whole subtree,
                // including any nested .tdsyncrc files below it.
                return;
            }
            
            monitor.configFileDiscovered(configFile, opts);
            
            syncConfigs.put(dir, opts);
            if (!isConfigOnly(opts)) {
                syncHandlers.put(dir, new SyncHandler(this, dir, opts));
            }
            // Children inherit from this folder's merged settings rather than from the outer
            // parent.
            parent = opts;
        }
        else if (isSyncRoot && overrides != null) {
            SyncConfig cfg = new SyncConfig(parent, overrides);
            if (!isConfigOnly(cfg)) {
                syncConfigs.put(dir, cfg);
                syncHandlers.put(dir, new SyncHandler(this, dir, cfg));
                parent = cfg;
            }
        }
        
        File[] children = dir.listFiles();
        // listFiles returns null when the directory can't be read or isn't a directory, so such
        // folders are skipped.
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    scanForConfig(f, parent, overrides, false);
                }
            }
        }
    }
    
    /**
     * Creates sessions for each site/username pair specified in SyncConfigs
     * discovered during initialization.
     * 
     * Should be called before calling {@link #pull(boolean)}, {@link #push(boolean)},
     * or {@link #startWatching()}.
     * 
     * @throws IOException 
     */
    public void connect() throws IOException {
        for (Map.Entry<File, SyncConfig> entry : syncConfigs.entrySet()) {
            // Config-only entries have no handler in syncHandlers; they are skipped, so no
            // session is made for them.
            SyncHandler handler = syncHandlers.get(entry.getKey());
            if (handler == null) {
                continue;
            }
            SessionKey sessionKey = new SessionKey(entry.getValue().getBaseUrl(), entry.getValue().getUsername());
            HarpSession sess = sessions.get(sessionKey);
            
            if (sess == null) {
                HarpSessionConfiguration cfg = new HarpSessionConfiguration(defaultSessionConfig);
                cfg.setUrl(entry.getValue().getBaseUrl());
                
                sess = new HarpSession(cfg);
                sess.setMonitor(monitor);
                sess.login(entry.getValue().getUsername(), entry.getValue().getPassword());
                
                sessions.put(sessionKey, sess);
                
                monitor.sessionCreated(entry.getValue().getBaseUrl(), entry.getValue().getUsername());
            }
            
            handler.setSession(sess);
        }
    }
    
    /**
     * Synchronizes all sync directories - downloading updated files from 
     * server as applicable.
     * @param force
     * @return true if operation is successful for all directories, false otherwise 
     */
    public boolean pull(boolean force) {
        return sync(true, force);
    }
    
    /**
     * Synchronizes all sync directories - uploading changed files.
     * @param force
     * @return true if operation is successful for all directories, false otherwise 
     */
    public boolean push(boolean force) {
        return sync(false, force);
    }
    
    /**
     * Performs the same actions as pull or push, but just does what's necessary to calculate
     * what will be updated. Useful for allowing the user to approve of updates
     * before transferring the data.
     * @param pull
     * @param force 
     */
    public void dryRun(boolean pull, boolean force) {
        syncHandlers.values().stream().forEach(m -> {
            try {
                m.prepare(pull, force);
            }
            catch (SyncFailedException ex) {
                // Ignore this
            }
        });
    }
    
    /**
     * Synchronizes all sync directories in the given direction.
     * @param pull true to download, false to upload
     * @param force
     * @return true if operation is successful for all directories, false otherwise
     */
    public boolean sync(boolean pull, boolean force) {
        MutableBoolean ok = new MutableBoolean(true);
        // Every handler runs even after one fails; a failure only clears the shared flag, which
        // has to be a mutable holder because a lambda can't assign a local.
        syncHandlers.values().forEach((m) -> {
            try {
                m.sync(pull, force);
            }
            catch (SyncFailedException | MetadataLoadingException ex) {
                ok.setValue(false);
            }
        });
        return ok.booleanValue();
    }
    
    /**
     * Causes the syncing system enter into watch mode 
     */
    public void startWatching() {
        if (watchHandler != null && !watchHandler.isShutdown()) {
            return;
        }
        
        // A non-daemon thread keeps the JVM alive while watch mode runs, until stopWatching shuts
        // the pool down.
        watchHandler = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(false);
            t.setName("TDWatchHandler");
            return t;
        });
        
        // Submits an empty task so the handler thread is started right away.
        watchHandler.execute(() -> { });
        
        // All handlers share the one single-thread executor, so change handling for every
        // directory runs one task at a time.
        syncHandlers.values().forEach(s -> s.startWatching(watchHandler));
        
        sessionKeepAlive = new Thread(() -> {
            // The loop ends once the executor is shut down, or when stopWatching interrupts it.
            while (watchHandler != null && !watchHandler.isShutdown()) {
                for (HarpSession sess : sessions.values()) {
                    try {
                        sess.ping();
                    }
                    catch (Exception ex) {
                        monitor.watchSessionPingFailed(sess, ex);
                    }
                }
                    
                try {
                    // One sleep per round, so each session is pinged every 5 minutes.
                    Thread.sleep(PING_INTERVAL);
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
        });
        sessionKeepAlive.setDaemon(true);
        sessionKeepAlive.setName("tdsync-session-keepalive");
        sessionKeepAlive.start();
    }
    
    /**
     * Stops watch mode operation.
     */
    public void stopWatching() {
        syncHandlers.values().forEach(SyncHandler::stopWatching);
        
        if (watchHandler != null) {
            // The keep-alive thread is interrupted here, which ends it at its next sleep.
            watchHandler.shutdownNow();
            sessionKeepAlive.interrupt();
            try {
                // Waits at most 5 seconds for the running handler task; an interruption is
                // swallowed and close carries on.
                watchHandler.awaitTermination(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException iex) {
                // Ignore this.
            }
        }
    }
    
    private static boolean isConfigOnly(SyncConfig opts) {
        // A config lacking any of URL, username or project key only supplies inherited settings
        // and is never synced itself.
        return opts.getBaseUrl() == null || opts.getUsername() == null || opts.getProjectKey() == null;
    }
    
    @Override
    public void close() throws IOException {
        stopWatching();
        folderWatcher.close();
        // A session that fails to close is still reported to the monitor as closed, and the
        // remaining sessions are still closed.
        sessions.forEach((k, v) -> {
            try {
                v.close();
            }
            catch (IOException ex) {
                // Ignore
            }
            monitor.sessionClosed(k.url, k.username);
        });
    }
    
    /**
     * Map key for one site/user pair; equals and hashCode both use url and username so equal pairs
     * find the same session.
     */
    private static class SessionKey {
        public final String url, username;
        
        SessionKey(String url, String username) {
            this.url = url;
            this.username = username;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof SessionKey)) {
                return false;
            }
            SessionKey o = (SessionKey)obj;
            return Objects.equals(url, o.url) && Objects.equals(username, o.username);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(url, username);
        }
    }
}
