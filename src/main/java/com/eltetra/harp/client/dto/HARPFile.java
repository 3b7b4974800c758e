package com.eltetra.harp.client.dto;

import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HARPFile extends HARPFileHeaders {
	private File localFile;

	public HARPFile(HttpResponse resp, String name) throws IOException {
		super(resp, name);
		// The extension is kept so the temp file type matches; "a.pdf" gives a name like
		// "a.pdf123.pdf", and a name under three characters is padded with '_', the least
		// createTempFile takes. The file is never deleted here.
		localFile = File.createTempFile(StringUtils.rightPad(name, 3, '_'), "."+FilenameUtils.getExtension(name));
		try (FileOutputStream fout = new FileOutputStream(localFile)) {
			IOUtils.copy(resp.getContent(), fout);
		}
	}

	public File getLocalFile() {
		return localFile;
	}
}
