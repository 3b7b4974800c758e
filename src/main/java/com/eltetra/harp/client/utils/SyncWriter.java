package com.eltetra.harp.client.utils;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.tdsync.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * A class to stream files to Titania Delivery in zipped chunks.
 * 
 */
public class SyncWriter implements Closeable {
    // Send chunks in 10M bytes limit by default
    public static final long DEFAULT_THRESHHOLD = 10000000L;
    
    // Default maximum of 1000 files/chunk
    public static final int DEFAULT_MAX_FILES = 1000;
    
    private final HarpSession session;
    private final File baseDir;
    private final String projectKey;
    private final String projectPath;
    private final int syncFlags;
    
    private final long threshhold;
    private final int maxFilesPerChunk;

    private int filesToUpload;
    private int filesUploaded;
    
    /**
     * Starts at 1 and is used only for the progress line, counting chunks actually sent.
     */
    private int chunkCnt = 1;
    private ZipOutputStream zout;
    private CountingOutputStream out;
    private File curFile;
    
    /**
     * Entries in the current zip only; reset to 0 by setupNextZip and compared to
     * maxFilesPerChunk.
     */
    private int entryCount = 0;
    
    private HARPImportResult aggregateResult = new HARPImportResult();
    
    /**
     * Constructs a new SyncWriter for the specified base directory and Delivery project.
     * 
     * @param session
     *            the connected HarpSession object
     * @param baseDir
     *            the top level directory under which all the files reside
     * @param projectKey
     *            the title of the project in Delivery
     * @param projectPath
     *            the path under the projectKey to cause the files to be stored
     * @throws IOException if there's an issue communicating with Delivery.
     */
    public SyncWriter(HarpSession session, File baseDir, String projectKey, String projectPath) throws IOException {
        // The trailing 0 for toUpload makes the progress line show "of 0" total.
        this(session, baseDir, projectKey, projectPath, DEFAULT_THRESHHOLD, DEFAULT_MAX_FILES, 0, 0);
    }

    /**
     * Constructs a new SyncWriter for the specified base directory and Delivery project.
     * 
     * @param session
     *            the connected HarpSession object
     * @param baseDir
     *            the top level directory under which all the files reside
     * @param projectKey
     *            the title of the project in Delivery
     * @param projectPath
     *            the path under the projectKey to cause the files to be stored
     * @param threshhold
     *            the number of bytes allowed in a zip file. When the amount of data
     *            exceeds this an attempt is made to send the file. A value of -1 indicates
     *            that no maximum limit should be used. A value of 0 can be
     *            used to send each file individually.
     * @param maxFilesPerChunk
     *            the maximum number of files in a single zip chunk. A value of -1 indicates
     *            that no maximum limit should be used.
     * @param syncFlags flags to pass to the operation
     * @throws IOException if there's an issue communicating with Delivery.
     */
    public SyncWriter(HarpSession session, File baseDir, String projectKey, String projectPath, long threshhold, int maxFilesPerChunk, int syncFlags) throws IOException {
        this(session, baseDir, projectKey, projectPath, threshhold, maxFilesPerChunk, syncFlags, 0);
    }

    /**
     * Constructs a new SyncWriter for the specified base directory and Delivery project.
     * 
     * @param session
     *            the connected HarpSession object
     * @param baseDir
     *            the top level directory under which all the files reside
     * @param projectKey
     *            the title of the project in Delivery
     * @param projectPath
     *            the path under the projectKey to cause the files to be stored
     * @param threshhold
     *            the number of bytes allowed in a zip file. When the amount of data
     *            exceeds this an attempt is made to send the file. A value of -1 indicates
     *            that no maximum limit should be used. A value of 0 can be
     *            used to send each file individually.
     * @param maxFilesPerChunk
     *            the maximum number of files in a single zip chunk. A value of -1 indicates
     *            that no maximum limit should be used.
     * @param syncFlags flags to pass to the operation
     * @param toUpload
     *            the number of files you expect to upload, used for progress display
     * @throws IOException if there's an issue communicating with Delivery.
     */
    public SyncWriter(HarpSession session, File baseDir, String projectKey, String projectPath, long threshhold, int maxFilesPerChunk, int syncFlags, int toUpload) throws IOException {
        this.session = session;
        this.baseDir = baseDir;
        this.projectKey = projectKey;
        this.projectPath = projectPath;
        this.threshhold = threshhold;
        this.maxFilesPerChunk = maxFilesPerChunk;
        this.syncFlags = syncFlags;
        this.filesToUpload = toUpload;
        // A temp zip exists from construction on, so close must be called to send or discard it.
        setupNextZip();
    }

    /**
     * Write the file to the zip stream
     * 
     * @param f
     *            File to send to Titania Delivery
     * @throws IOException if there's an issue communicating with Delivery.
     */
    public void sendFile(File f) throws IOException {
        if (!f.exists()) {
            throw new IOException("Cannot send non-existent file " + f);
        }
        if (!f.isFile()) {
            return;
        }

        // The check runs before adding the entry, so a chunk may exceed the threshold by one file;
        // with threshold 0 any chunk holding data is sent before the next file.
        sendIfNecessary();

        String path = Utils.getRelativePath(this.baseDir, f);
        ZipEntry entry = new ZipEntry(path);
        zout.putNextEntry(entry);
        // The finally closes the entry and counts it even if the copy fails, leaving a partial
        // entry in the zip.
        try (FileInputStream fin = new FileInputStream(f)) {
            IOUtils.copy(fin, zout);
        } finally {
            entryCount++;
            filesUploaded++;
            zout.closeEntry();
        }
    }

    /**
     * Obtain an output stream to write to the current ZIP file. This method also emits
     * a new ZIP entry to the zip file so the client should immediately write the file data
     * to the stream and close it.
     * 
     * The caller should close the returned stream before doing anything else with this
     * SyncWriter object.
     * 
     * @param path
     *            to represent this entry with
     * @throws IOException if there's an issue communicating with Delivery.
     * @return the stream
     */
    public OutputStream getOutputStream(final String path) throws IOException {
        // Chunk rollover happens only here, before the entry opens, so the returned stream always
        // writes into a single zip.
        sendIfNecessary();
        ZipEntry entry = new ZipEntry(path);
        zout.putNextEntry(entry);
        return new OutputStream() {
            boolean closed = false;
            @Override
            public void write(int b) throws IOException {
                zout.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                zout.write(b, off, len);
            }

            @Override
            public void write(byte[] b) throws IOException {
                zout.write(b);
            }
            
            @Override
            public void close() throws IOException {
                // The closed flag keeps a second close from ending another entry or counting it
                // again.
                if (!this.closed) {
                    zout.closeEntry();
                    entryCount++;
                }
                this.closed = true;
            }
        };
    }

    /**
     * Send the zip file if the byte threshhold or the file limit has been reached.
     * 
     * @throws IOException if there's an issue communicating with Delivery.
     */
    protected void sendIfNecessary() throws IOException {
        // Flushing pushes buffered zip data to the counting stream so getCount reflects bytes
        // written so far; deflater-held data may still be uncounted.
        this.zout.flush();
        // -1 disables each limit; either limit reached triggers a send. With the defaults, a chunk
        // closes once it holds 10,000,000 bytes or 1000 entries.
        if (threshhold != -1 && out.getCount() >= threshhold
                || maxFilesPerChunk != -1 && entryCount >= maxFilesPerChunk)
        {
            sendCurrentZip();
            setupNextZip();
        }
    }

    /**
     * Setup a new temporary zip file to send.
     * 
     * @throws IOException if there's an issue creating the temporary file.
     */
    protected void setupNextZip() throws IOException {
        // Each chunk gets a fresh temp file; sendCurrentZip deletes the previous one.
        curFile = File.createTempFile("tdsync", ".zip");
        FileOutputStream fout = new FileOutputStream(curFile);
        out = new CountingOutputStream(fout);
        zout = new ZipOutputStream(out);
        zout.setLevel(Deflater.BEST_COMPRESSION);
        // Reset here so each new chunk counts its own entries from zero.
        entryCount = 0;
    }
    
    /**
     * Send the current zip file to Delivery.
     * 
     * @throws IOException if there's an issue communicating with Delivery.
     */
    protected void sendCurrentZip() throws IOException {
        // Push the last entry out and send to titaniadelivery
        zout.close();
        // The temp file is deleted even when the upload throws, and an empty chunk is deleted
        // without sending.
        try {
            if (entryCount > 0) {
                String filePath = null;
                // A blank projectPath leaves filePath null; otherwise a single slash is ensured
                // before "sync.zip", e.g. "docs" and "docs/" both become "docs/sync.zip".
                if (!StringUtils.isBlank(projectPath)) {
                    if (!projectPath.endsWith("/")) {
                        filePath = projectPath + "/sync.zip";
                    } else {
                        filePath = projectPath + "sync.zip";
                    }
                }
    
                StringBuilder bldr = new StringBuilder(HarpSession.formatDateTime())
                    .append("  Uploading zip chunk ")
                    .append(chunkCnt++)
                    .append(" -- ")
                    .append(entryCount)
                    .append(entryCount == 1 ? " file, " : " files, ")
                    .append(this.out.getCount())
                    .append(" bytes");
                System.out.println(bldr.toString());
                
                // Per-chunk items and errors are appended, so getResult accumulates over every
                // chunk sent.
                HARPImportResult myResult = session.putFile(projectKey, filePath, "application/zip", curFile, syncFlags);
                aggregateResult.getItems().addAll(myResult.getItems());
                aggregateResult.getErrors().addAll(myResult.getErrors());
                
                System.out.println(String.format("  %d of %d files uploaded", this.filesUploaded, this.filesToUpload));
            }
        } finally {
            curFile.delete();
        }
    }

    /**
     * Obtain the aggregate results of the upload. If you invoke this before
     * closing the class, it only contains the results of the chunks sent so far.
     * 
     * @return the aggregate results
     */
    public HARPImportResult getResult() {
        return aggregateResult;
    }
    
    /**
     * Send any final zip entries to Delivery. Users should always close this class
     * when they are done sending the files.
     * 
     * @throws IOException if there's an issue communicating with Delivery.
     */
    @Override
    public void close() throws IOException {
        // Send whatever is left in here, should be less then the max size
        if (curFile.exists()) {
            // Only the final partial chunk is sent here; an empty last zip is closed and deleted
            // without sending.
            sendCurrentZip();
        }
    }
}
