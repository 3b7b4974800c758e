package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.util.List;
import java.util.Map;

/**
 * An interface for metadata drivers that need to know when metadata is forced to be sent to the server.
 *
 */
public interface ForcableMetadataDriver extends MetadataDriver
{
	/**
	 * Returns a mapping of metadata keys to values for this driver's source file.
	 *
	 * @return The metadata mapping
	 *
	 * @throws MetadataLoadingException
	 *             if the metadata can't be retrieved
	 */
	public Map<String, List<HARPMetadataEntry>> getMetadata() throws MetadataLoadingException;

}
