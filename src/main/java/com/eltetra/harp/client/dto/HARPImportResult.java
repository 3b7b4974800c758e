/*
 * Holds the result of an import: the file records produced and the messages reported, each list
 * starting empty so a new instance holds no null lists.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class HARPImportResult extends AbstractHarpDTO {
	@Key private List<HARPFileRecord> items = new ArrayList<>();
	@Key private List<HARPImportMessage> errors = new ArrayList<>();

	public List<HARPFileRecord> getItems() {
		return items;
	}

	public void setItems(List<HARPFileRecord> items) {
		this.items = items;
	}

	public List<HARPImportMessage> getErrors() {
		return errors;
	}

	public void setErrors(List<HARPImportMessage> errors) {
		this.errors = errors;
	}
}
