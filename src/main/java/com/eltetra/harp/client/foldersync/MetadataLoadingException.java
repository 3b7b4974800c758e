package com.eltetra.harp.client.foldersync;

/**
 * Thrown when there is a problem loading metadata from a {@link MetadataSource} instance.
 *
 */
public class MetadataLoadingException extends Exception {
	/**
	 * Serialization version for this exception type; it has no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by MetadataSource.init and getMetadata. FolderSync logs it and uploads the file
	 * without metadata.
	 */
	public MetadataLoadingException() {
		super();
	}

	public MetadataLoadingException(String msg) {
		super(msg);
	}

	public MetadataLoadingException(Throwable ex) {
		super(ex);
	}

	public MetadataLoadingException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
