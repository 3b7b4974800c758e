/*
 * Loads build details from a properties resource bundle and caches one Version per bundle name in
 * a static map, so later lookups of the same name reuse the first result. CLIENT_VERSION is built
 * during class initialization, which works only because the map is declared and created on the
 * line before it. A bundle that is missing, or that lacks any expected key, is cached as null, and
 * all() filters those entries out.
 */
package com.eltetra.harp.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides version information from the build.
 *
 */
public class Version {
	private static final Map<String, Version> versionInfo = new HashMap<>();
	public static final Version CLIENT_VERSION = forBundle("com.eltetra.harp.client.version");

	/**
	 * These are compile-time constants, so the constructor can use them while CLIENT_VERSION is
	 * being initialized even though they are declared after it.
	 */
	private static final String PROJECT_ID = "projectId";
	private static final String PROJECT_NAME = "projectName";
	private static final String VERSION = "version";
	private static final String TIMESTAMP = "timestamp";
	private static final String BUILDNUM = "buildnum";
	private static final String BRANCH = "branch";
	private static final String MED_VERSION = "mediumVersion";
	private static final String LONG_VERSION = "longVersion";
	private static final String TIMESTAMP_STR = "timestampStr";
	private static final String AUTO_BUILDNUM = "auto.buildnum";
	private static final String AUTO_JOBNAME = "auto.jobname";
	private static final String AUTO_BUILDID = "auto.buildId";
	private static final String AUTO_SYSURL = "auto.sysUrl";

	private String projectId;
	private String projectName;
	private String version;
	private Date timestamp;
	private String timestampString;
	private String buildnum;
	private String branch;
	private String mediumVersion;
	private String longVersion;
	private String buildSystemBuildnum;
	private String buildSystemJobname;
	private String buildSystemBuildId;
	private String buildSystemUrl;

	/**
	 * Returns a new list of the loaded versions in HashMap order, which is unspecified.
	 */
	public static Collection<Version> all() {
		List<Version> versions = new ArrayList<Version>();
		for (Version v : versionInfo.values()) {
			if (v != null) {
				versions.add(v);
			}
		}
		return versions;
	}

	public static Version forBundle(String propsFile) {
		// Uses containsKey rather than a null check on get, so a bundle cached as null is answered
		// without loading it again.
		if (versionInfo.containsKey(propsFile)) {
			return versionInfo.get(propsFile);
		}

		ResourceBundle b;
		Version v = null;
		try {
			b = ResourceBundle.getBundle(propsFile);
			v = new Version(b);
		} catch (MissingResourceException e) {
		}

		versionInfo.put(propsFile, v);
		return v;
	}

	/**
	 * getString throws MissingResourceException for any absent key, and forBundle catches it, so
	 * one missing key discards the whole bundle.
	 */
	private Version(ResourceBundle bundle) {
		projectId = bundle.getString(PROJECT_ID);
		projectName = bundle.getString(PROJECT_NAME);
		version = bundle.getString(VERSION);
		buildnum = bundle.getString(BUILDNUM);
		branch = bundle.getString(BRANCH);
		mediumVersion = bundle.getString(MED_VERSION);
		longVersion = bundle.getString(LONG_VERSION);
		buildSystemBuildnum = bundle.getString(AUTO_BUILDNUM);
		buildSystemJobname = bundle.getString(AUTO_JOBNAME);
		buildSystemBuildId = bundle.getString(AUTO_BUILDID);
		buildSystemUrl = bundle.getString(AUTO_SYSURL);

		timestampString = bundle.getString(TIMESTAMP_STR);
		String ts = bundle.getString(TIMESTAMP);

		// The timestamp is epoch milliseconds: "1000" gives one second after the epoch, while a
		// non-numeric value such as "abc" falls back to the epoch itself.
		try {
			long time = Long.parseLong(ts);
			timestamp = new Date(time);
		} catch (NumberFormatException e) {
			timestamp = new Date(0l);
		}
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getVersion() {
		return version;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getBuildnum() {
		return buildnum;
	}

	public String getBranch() {
		return branch;
	}

	public String getMediumVersion() {
		return mediumVersion;
	}

	public String getLongVersion() {
		return longVersion;
	}

	public String getTimestampString() {
		return timestampString;
	}

	public String getBuildSystemBuildId() {
		return buildSystemBuildId;
	}

	public String getBuildSystemBuildnum() {
		return buildSystemBuildnum;
	}

	public String getBuildSystemJobname() {
		return buildSystemJobname;
	}

	public String getBuildSystemUrl() {
		return buildSystemUrl;
	}

	@Override
	public String toString() {
		return getLongVersion();
	}
}
