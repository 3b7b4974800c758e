package com.eltetra.harp.client.watch;

import java.io.File;

/**
 * A change to one file, as reported by a {@link FolderWatcher}.
 */
public class FileEvent {
    public enum Type {
        ADDED,
        MODIFIED,
        DELETED
    }

    private final Type type;
    private final File file;

    /**
     * Both fields are final and set only here; neither is checked for null.
     */
    public FileEvent(Type type, File file) {
        this.type = type;
        this.file = file;
    }

    public Type getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
