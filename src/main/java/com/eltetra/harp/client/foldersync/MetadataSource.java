package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;

/**
 * An interface for classes that can provide metadata for {@link FolderSync}.
 *
 */
@Deprecated
public interface MetadataSource extends AutoCloseable {

	/**
	 * No-op source that FolderSync uses when none is given. It treats no file as metadata and
	 * returns null metadata, which callers must accept.
	 */
	MetadataSource NONE = new MetadataSource() {

		@Override
		public void init(File baseDir, String tdUrl, String projectKey, String folderPath, CommandLine cl) throws MetadataLoadingException {
			// Does nothing
		}

		@Override
		public void close() {
			// Does nothing
		}

		@Override
		public List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile) throws MetadataLoadingException {
			// Returns null
			return null;
		}

		@Override
		public boolean isMetadataArtifact(String sourcePath, File sourceFile) {
			return false;
		}
	};

	/**
	 * Initializes the metadata source.
	 * 
	 * @param baseDir The base directory whose contents will be synchronized.
	 * @param tdUrl The URL of the HARP instance to sync with, if any.
	 * @param projectKey The key of the Project to be sync'ed with.
	 * @param folderPath The root folder (relative to the Project) that will be synced, or <code>null</code> if the entire project is sync'ed.
	 * @param cl The parsed command line.
	 * @throws MetadataLoadingException If initialization fails.
	 */
	void init(File baseDir, String tdUrl, String projectKey, String folderPath, CommandLine cl) throws MetadataLoadingException;

	/**
	 * Gets the metadata for the specified file.
	 * 
	 * @param sourcePath The path of the file, relative to the local folder. The primary use is to load a specific entry in the metadata set based on the path in the metadata.
	 * @param sourceFile The file whose metadata will be loaded. The primary use is to load an external metadata side-file to determine the metadata for the file based on a different filename.
	 * @return A List of {@link HARPMetadataEntry}s pertaining to the source file, or <code>null</code> if no metadata can be found for the file.
	 * @throws MetadataLoadingException If the metadata cannot be loaded.
	 */
	List<HARPMetadataEntry> getMetadata(String sourcePath, File sourceFile) throws MetadataLoadingException;

	/**
	 * Determines if the specified file is part of the metadata set. If it is, the file will not be sent to HARP.
	 * 
	 * @param sourcePath The path of the file to test.
	 * @param sourceFile The file to test.
	 * @return A boolean indicating if the specified file is part of the metadata set and should be ignored by HARP Sync.
	 */
	boolean isMetadataArtifact(String sourcePath, File sourceFile);

}
