/*
 * Holds one message from an import, carrying a severity, the path of the affected item and the
 * message text.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;
import com.google.api.client.util.Value;

public class HARPImportMessage extends AbstractHarpDTO {
	public static enum Type {
		@Value
		INFO,
		@Value
		WARNING,
		@Value
		ERROR;
	}

	@Key private Type type;
	@Key private String itemPath;
	/**
	 * Read from and written to the JSON key errorMessage, not message.
	 */
	@Key("errorMessage") private String message;

	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public String getItemPath() {
		return itemPath;
	}
	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
