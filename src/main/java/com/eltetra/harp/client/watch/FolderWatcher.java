/*
 * Watches a directory, passing file events to a handler until the returned registration is
 * stopped.
 */
package com.eltetra.harp.client.watch;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public interface FolderWatcher extends Closeable {
    WatchRegistration watch(File dir, Consumer<FileEvent> handler) throws IOException;
}
