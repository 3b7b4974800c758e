package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * An interface that can provide metadata for a file. Implementations of this
 * class provide values for metadata about a file.
 *
 */
public interface MetadataDriver extends AutoCloseable
{

	/**
	 * Initializes the driver. By default this method does nothing.
	 *
	 * @param rootDir
	 *            The directory being synced
	 * @param driverConfig
	 *            the config block that includes configuration properties
	 * @param syncConfig
	 *            The outer sync config.
	 *
	 * @throws MetadataLoadingException
	 *             if an error occurs loading the metadata
	 */
	default void init(File rootDir, Map<String, String> driverConfig, SyncConfig syncConfig) throws MetadataLoadingException
	{
		// nothing by default
	}

	/**
	 * Returns the metadata for this file.
	 *
	 * @param path
	 *            The relative path to the file
	 * @param file
	 *            the file to be extracted
	 * @return The metadata list
	 *
	 * @throws MetadataLoadingException
	 *             if the metadata can't be retrieved
	 */
	List<HARPMetadataEntry> getMetadata(String path, File file) throws MetadataLoadingException;

	/**
	 * Allows the metadata driver implementation to mark certain files as
	 * artifacts of this driver. Returns false by default.
	 * 
	 * @param path
	 *            The relative path to the file
	 * @param file
	 *            the file to be examined
	 * @return true if this file is an artifact from this driver
	 */
	default boolean isMetadataArtifact(String path, File file)
	{
		// Returning false keeps every file as ordinary content unless an implementation claims it
		// as an artifact of its own.
		return false;
	}

	/**
	 * Performs any post-sync cleanup. By default this method does nothing.
	 *
	 */
	@Override
	default void close()
	{
		// nothing by default
	}
}
