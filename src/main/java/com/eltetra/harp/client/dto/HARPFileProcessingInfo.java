/*
 * Holds a processing phase string and a list of job records, both mapped to JSON fields of the
 * same names; jobs stays null until set.
 */
package com.eltetra.harp.client.dto;

import com.google.api.client.util.Key;

import java.util.List;

public class HARPFileProcessingInfo extends AbstractHarpDTO {
	@Key private String phase;
	@Key private List<HARPJobRecord> jobs;

	public String getPhase() {
		return phase;
	}
	public void setPhase(String phase) {
		this.phase = phase;
	}
	public List<HARPJobRecord> getJobs() {
		return jobs;
	}
	public void setJobs(List<HARPJobRecord> jobs) {
		this.jobs = jobs;
	}
}
