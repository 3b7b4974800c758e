package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.HarpSessionMonitor;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPImportResult;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Interface used to monitor results of the sync process.
 */
public interface SyncMonitor extends HarpSessionMonitor {
    
    /**
     * Called when a .tdsyncrc file is discovered and successfully parsed.
     * @param f
     * @param config 
     */
    default void configFileDiscovered(File f, SyncConfig config) { }
    
    /**
     * Called when a .tdsyncrc file is discovered but the file cannot be
     * parsed due to an I/O or data error.
     * @param f
     * @param e 
     */
    default void configFileParseFailed(File f, IOException e) { }
    
    /**
     * Called when a new HarpSession is created.
     * @param url
     * @param username 
     */
    default void sessionCreated(String url, String username) { }
    
    /**
     * Called when a HarpSession is closed.
     * @param url
     * @param username 
     */
    void sessionClosed(String url, String username);
    
    /**
     * Called when the sync operation begins syncing a directory.
     * @param dir 
     */
    default void syncBegun(File dir) { }
    
    /**
     * Called when the client receives digests for files on the server.
     * @param dir
     * @param digests 
     */
    default void digestReceived(File dir, Map<String, ContentDigestDTO> digests) { }
    
    /**
     * Called when the client determines list of files to be downloaded/deleted.
     * @param dir
     * @param manifest 
     */
    default void syncReady(File dir, SyncManifest manifest) { }
    
    /**
     * Called when a new upload chunk is transferred.
     * @param dir
     * @param result 
     */
    default void uploadPackageSent(File dir, HARPImportResult result) { }
    
    /**
     * Called when a new download chunk is received.
     * @param dir
     * @param archive 
     */
    default void downloadPackageReceived(File dir, File archive) {}
    
    /**
     * Called when sync fails.
     * @param dir
     * @param pull true if the failed operation was a pull, false for a push
     * @param exceptions 
     */
    default void syncFailed(File dir, boolean pull, Collection<Exception> exceptions) { }
    
    /**
     * Called when the SyncHandler attempts to read a metadata entry from the local folder
     * hierarchy, but processing fails.
     * @param dir Root directory being synced.
     * @param file Metadata file.
     * @param exception 
     */
    default void metadataLoadFailed(File dir, File file, Exception exception) { }
    
    /**
     * Called when a sync operation is completed.
     * @param dir 
     */
    default void syncComplete(File dir) { }
    
    /**
     * Called when metadata for the local directory has been written.
     * 
     * @param dir 
     */
    default void syncMetadataComplete(File dir) { }
    
    /**
     * Called when a sync directory is switched to watch mode.
     * @param dir 
     */
    default void watchStarted(File dir) { }
    
    /**
     * Called when a sync directory is stopped from watch mode.
     * @param dir 
     */
    default void watchStopped(File dir) { }
    
    /**
     * Called when watch mode detects a changed file.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     */
    default void fileChanged(File dir, File file, String filePath) { }
    
    /**
     * Called when watch mode detects a deleted file.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     */
    default void fileDeleted(File dir, File file, String filePath) { }
    
    /**
     * Called when watch mode detects a new file.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     */
    default void fileAdded(File dir, File file, String filePath) { }
    
    /**
     * Called when watch mode detects a file change that is being 
     * ignored.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     */
    default void watchChangeIgnored(File dir, File file, String filePath) { }
    
    /**
     * Called when watch mode successfully processes a file change.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     */
    default void watchSyncComplete(File dir, File file, String filePath) { }
    
    /**
     * Called when watch mode fails to process a file change.
     * @param dir is the base directory being sync'd.
     * @param file
     * @param filePath 
     * @param e 
     */
    default void watchSyncFailed(File dir, File file, String filePath, Exception e) { }
    
    /**
     * Called when a call to HarpSession.ping() for purpose of 
     * keeping a watch-mode session alive fails.
     * @param sess
     * @param e 
     */
    default void watchSessionPingFailed(HarpSession sess, Exception e) { }
}
