package com.eltetra.harp.client.utils;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFileRecord;

import java.io.IOException;
import java.util.List;

/**
 * Walks a project tree invoking a visitor for each entry.
 *
 */
public class ProjectWalker {

    private final HarpSession session;
    
    public ProjectWalker(HarpSession session) {
        this.session = session;
    }
    
    /**
     * Walks a project tree and visits each file.  To halt the traversal, have
     * {@link FileVisitor#visit(HARPFileRecord)} throw an exception.
     * 
     * @param projectKey The project key
     * @param visitor A visitor
     * @throws IOException if there is a problem communicating with Titania Delivery.
     */
    public void walkProject(String projectKey, FileVisitor visitor) throws IOException {
        // Each root is visited itself, unlike walkFolder, which skips the starting folder.
        List<HARPFileRecord> files = session.getProjectRoots(projectKey);
        for (HARPFileRecord f : files) {
            // A false result means the visitor threw, so remaining roots are skipped too.
            if (!walk(f, visitor, true)) {
                return;
            }
        }
    }
    
    /**
     * Walks a project subfolder and visits each file below it; the folder itself is
     * not visited.  To halt the traversal, have
     * {@link FileVisitor#visit(HARPFileRecord)} throw an exception.
     * 
     * @param projectKey The project key
     * @param folderPath The folder's path within the project
     * @param visitor A visitor callback
     * @throws IOException if there is a problem communicating with Titania Delivery.
     */
    public void walkFolder(String projectKey, String folderPath, FileVisitor visitor) throws IOException {
        HARPFileRecord f = session.getFileRecord(projectKey, folderPath);
        // A missing folder is treated as empty rather than as an error.
        if (f == null) {
            return;
        }
        // The halt result is ignored because nothing follows the single walk.
        walk(f, visitor, false);
    }
    
    /**
     * Depth-first, pre-order: a folder is visited before its children are fetched and walked.
     * Returns false once any visit throws so every level unwinds without further visits.
     */
    private boolean walk(HARPFileRecord file, FileVisitor visitor, boolean visitRoot) throws IOException {
        if (visitRoot) {
            try {
                visitor.visit(file);
            } catch (Exception e) {
                return false;
            }
        }
        
        if (file.isFolder()) {
            // One server call per folder, so traversal cost grows with the folder count.
            List<HARPFileRecord> files = session.getFolderContents(file.getIdentifier());
            for (HARPFileRecord f : files) {
                if (!walk(f, visitor, true)) {
                    return false;
                }
            }
        }
        
        return true;
    }
}
