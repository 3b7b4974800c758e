package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Extension of {@link MetadataDriver} that allows for fragment extraction from multi-file syncs.
 */
public interface FragmentAwareMetadataDriver extends MetadataDriver
{
	/**
	 * Returns a mapping of metadata keys to values for this fragment of this file.
	 *
	 * @param sourcePath The relative path to the file
	 * @param sourceFile The file whose fragments are looked up
	 * @return The metadata mapping
	 *
	 * @throws MetadataLoadingException
	 *             if the metadata can't be retrieved
	 */
	Map<String, List<HARPMetadataEntry>> getFragmentMetadata(String sourcePath, File sourceFile)
			throws MetadataLoadingException;

}
