package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

/**
 * Size and MD5 digest of one item in a project or folder digest.
 */
public class ContentDigestDTO extends AbstractHarpDTO {
	/**
	 * Fields missing from the JSON keep their Java defaults: 0, null and false.
	 */
	@Key private long size;
	@Key private String md5;
	@Key private boolean folder;

	public long getSize() {
		return size;
	}

	public String getMd5() {
		return md5;
	}

	public boolean isFolder() {
		return folder;
	}
}
