package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Extension to MetadataDriver that supports watching for changes to metadata.
 */
public interface WatchableMetadataDriver extends MetadataDriver {
    
    /**
     * Gets the metadata entries for the given directory.
     * @param dir
     * @return
     * @throws MetadataLoadingException 
     */
    Map<String,List<HARPMetadataEntry>> getMetadata(File dir) throws MetadataLoadingException;
    
    /**
     * Adds a listener that will be called whenever a metadata file has been
     * modified within a sync directory. The supplied map will contain a mapping
     * from the file to the new metadata entries.
     * @param listener
     */
    void addMetadataChangeListener(Consumer<Map<String,List<HARPMetadataEntry>>> listener);
}
