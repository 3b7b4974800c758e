package com.eltetra.harp.client.utils;

import com.eltetra.harp.client.dto.HARPFileRecord;

import java.io.IOException;

/**
 * Used by the {@link ProjectWalker}.
 *
 */
public interface FileVisitor {
    /**
     * Visits a file.  Implementors will be called on every file in a tree if they 
     * are passed as arguments to {@link ProjectWalker} methods.  Directories will be visited 
     * before their contents.
     * 
     * @param file The file
     */
    public void visit(HARPFileRecord file) throws IOException;
}
