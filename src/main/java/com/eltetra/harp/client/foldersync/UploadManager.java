package com.eltetra.harp.client.foldersync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFileHeaders;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import jakarta.activation.FileTypeMap;
import jakarta.activation.MimetypesFileTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple uploader app for pushing all files from a folder into HARP.
 *
 */
@Deprecated
class UploadManager {
    public static final FileTypeMap mimeMap = new MimetypesFileTypeMap();

    public static String getContentType(File file) {
        String t = mimeMap.getContentType(file);
        if (t == null) {
            t = "application/octet-stream";
        }
        return t;
    }

    public static String getContentType(String name) {
        String t = mimeMap.getContentType(name);
        if (t == null) {
            t = "application/octet-stream";
        }
        return t;
    }

    /**
     * @param sess         Connected HARP session
     * @param dir          Root of the projects folder
     * @param projectKey   Key of the project to upload to
     * @param folderPath   The folder path within project where files will be uploaded.
     *                     Null means upload into project root.
     * @param skipUnmodifed if true, skip file if it is already present on server and is not modified
     * @param filter       Up to caller - additional filter to limit files uploaded
     * @param mdSource     Optional source of file metadata (may be null)
     * @param autoProcess  if true, reprocess project content once anything was uploaded
     * @param extractZips  whether uploaded zip archives get extracted
     */
    public List<HARPImportResult> upload(HarpSession sess,
                                         File dir,
                                         String projectKey,
                                         String folderPath,
                                         boolean skipUnmodifed,
                                         IOFileFilter filter,
                                         MetadataSource mdSource,
                                         boolean autoProcess,
                                         boolean extractZips
    ) throws IOException {

        // optionally init metadata:
        if (mdSource == null) {
            mdSource = MetadataSource.NONE;
        }

        Iterator<File> files = FileUtils.iterateFiles(dir,
                                                         filter == null ? TrueFileFilter.INSTANCE : filter,
                                                         new IOFileFilter() {
                                                             @Override
                                                             public boolean accept(File dir, String name) {
                                                                 // Skips dot-prefixed folders during the walk so
                                                                 // their contents are never visited.
                                                                 return name.charAt(0) != '.';
                                                             }

                                                             @Override
                                                             public boolean accept(File file) {
                                                                 // Skips dot-prefixed files such as ".DS_Store"; an
                                                                 // empty name would throw here.
                                                                 return file.getName().charAt(0) != '.';
                                                             }
                                                         }
        );

        if (!StringUtils.isEmpty(folderPath)) {
            // Drops a trailing slash because the relative name below already begins with one;
            // "docs/" plus "/a.txt" gives "docs/a.txt".
            folderPath = StringUtils.removeEnd(folderPath, "/");
        }

        int opts = 0;
        if (!extractZips) {
            opts |= HarpSession.NO_EXTRACT_ZIP; // don't extract zip archives
        }
        List<HARPImportResult> results = new LinkedList<>();
        boolean contentUploaded = false; // track if anything uploaded.
        while (files.hasNext()) {
            File f = files.next();

            // skip over folders:
            if (f.isDirectory()) {
                continue;
            }

            // Relative path with its leading separator kept; dir "/p" and file "/p/x/a.txt" give
            // "/x/a.txt". This relies on every file lying under dir's absolute path.
            String name = f.getAbsolutePath().substring(dir.getAbsolutePath().length());
            name = FilenameUtils.separatorsToUnix(name);
            if (!StringUtils.isEmpty(folderPath)) {
                // With no folder path the name keeps its leading slash, so it lands in the project
                // root.
                name = String.format("%s%s", folderPath, name);
            }
            // The type is taken from the target name's extension; unknown types fall back to
            // octet-stream.
            String type = getContentType(name);

            try {
                if (skipUnmodifed) {
                    HARPFileHeaders info = sess.getFileHeaders(projectKey, name);
                    if (info != null) {
                        // Determine if the file in Deliver is up-to-date:
                        if (info.getLastModified().getTime() >= f.lastModified()) {
                            System.out.println(String.format("%s is up-to-date.", name));
                            continue;
                        }
                    }
                }
                // what about its metadata?
                List<HARPMetadataEntry> metadata = null;
                try {
                    metadata = mdSource.getMetadata(name, f);
                } catch (MetadataLoadingException e) {
                    // A metadata failure does not stop the upload; the file goes up with null
                    // metadata.
                    e.printStackTrace();
                }

                System.out.print(String.format("Uploading %s...", name));
                results.add(sess.putFile(projectKey, name, type, f, opts, metadata));
                System.out.println("Done.");
                contentUploaded = true;
            } catch (IOException e) {
                // A failed file is logged and the loop goes on, so results hold only the
                // successful uploads.
                System.err.println("Failed to upload " + name);
                e.printStackTrace();
            }
        } // while files iterator

        // Reprocessing runs only if at least one file was uploaded in this call.
        if (contentUploaded && autoProcess) {
            System.out.println("Waiting for uploads to register before reprocessing...");
            // wait for a bit... so that files register in index
            try {
                // An interrupt ends the wait early but reprocessing still goes ahead; the
                // interrupt flag is not restored.
                awaitReprocessing(sess, results);
            } catch (InterruptedException e) {
            }
            // reprocess all content
            sess.reprocessProjectContent(projectKey, true);
        }

        return results;
    }

    private void awaitReprocessing(HarpSession sess, List<HARPImportResult> results)
        throws IOException, InterruptedException {
        Thread.sleep(1 * 1000);

        // wait for uploaded files to reflect in index,
        // by reading their processing info.

        // reprocessing only works with files that are indexed, as it also refreshes metadata;
        // new files are first uploaded to storage, then to index
        
        // so wait until all files are known to index:
        for (HARPImportResult r : results) {
            for (HARPFileRecord f : r.getItems()) {
                // Polls once a second for each uploaded item until the server reports at least one
                // job. There is no timeout, so an item that never gets a job blocks this forever.
                for (HARPFileProcessingInfo info = sess.getFileProcessingInfo(f.getIdentifier()); 
                    info.getJobs().size() == 0; // no jobs => not processed => not in index
                    info = sess.getFileProcessingInfo(f.getIdentifier()))
                {
                    // sleep a bit if no job exists yet..
                    Thread.sleep(1 * 1000);
                }
            }
        }

    }

}
