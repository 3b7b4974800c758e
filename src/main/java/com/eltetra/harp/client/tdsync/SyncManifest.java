package com.eltetra.harp.client.tdsync;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds information discovered within a folder that is being synced.
 */
public class SyncManifest {
    
    /**
     * Insertion-ordered sets keep file paths unique while keeping the order in which they were
     * discovered.
     */
    public final Set<String> toDelete = new LinkedHashSet<>();
    public final Set<String> toUpload = new LinkedHashSet<>();
    public final Set<String> toDownload = new LinkedHashSet<>();
    public final Set<String> matchingFiles = new LinkedHashSet<>();
    
}
