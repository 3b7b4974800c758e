/*
 * Watches directories by periodic polling through one shared commons-io FileAlterationMonitor.
 * Each watch call builds an observer for its directory. The observer's listener turns file
 * creations, changes and deletions, and directory deletions, into FileEvents for the handler;
 * directory creations and changes are not reported. The first call starts the monitor, which then
 * scans all its observers on its own thread, so handlers run there. A returned registration
 * removes only its own observer, while close stops the monitor for every registration.
 */
package com.eltetra.harp.client.watch;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class PollingFolderWatcher implements FolderWatcher {
    private final FileAlterationMonitor monitor;
    private boolean started;
    /**
     * Poll interval in milliseconds, as FileAlterationMonitor takes it, so five seconds pass
     * between scans.
     */
    public static final long DEFAULT_INTERVAL = 5000;

    public PollingFolderWatcher() throws Exception {
        this(DEFAULT_INTERVAL);
    }

    public PollingFolderWatcher(long interval) {
        started = false;
        monitor = new FileAlterationMonitor(interval);
    }

    @Override
    public synchronized WatchRegistration watch(File dir, final Consumer<FileEvent> handler) throws IOException {

        final FileAlterationListener listener = new FileAlterationListener() {
            @Override
            public void onStop(final FileAlterationObserver observer) {

            }

            @Override
            public void onStart(final FileAlterationObserver observer) {

            }

            @Override
            public void onFileDelete(final File file) {
                handler.accept(new FileEvent(FileEvent.Type.DELETED, file));
            }

            @Override
            public void onFileCreate(final File file) {
                handler.accept(new FileEvent(FileEvent.Type.ADDED, file));
            }

            @Override
            public void onFileChange(final File file) {
                handler.accept(new FileEvent(FileEvent.Type.MODIFIED, file));
            }

            @Override
            public void onDirectoryDelete(final File directory) {
                handler.accept(new FileEvent(FileEvent.Type.DELETED, directory));
            }

            // A new directory produces no event itself, unlike a deleted one, which is reported as
            // DELETED above.
            @Override
            public void onDirectoryCreate(final File directory) {
                //NOP
            }

            @Override
            public void onDirectoryChange(final File directory) {
                //NOP
            }
        };

        final FileAlterationObserver observer = new FileAlterationObserver(dir);
        observer.addListener(listener);

        // The shared monitor is started once, on the first registration, and initializes its
        // observers then; a later observer joins the running monitor, so it takes its snapshot of
        // existing files here. Guarded by the synchronized method so two callers cannot both start
        // it.
        if (started) {
            try {
                observer.initialize();
            } catch (final Exception e) {
                throw new IOException("Error initializing observer", e);
            }
        }
        this.monitor.addObserver(observer);

        if (!started) {
            started=true;
            try {
                this.monitor.start();
            } catch (final Exception e) {
                throw new RuntimeException("Error starting monitor", e);
            }
        }

        // Stopping removes only this observer from the monitor; the monitor keeps running until
        // close.
        return () -> monitor.removeObserver(observer);
    }

    @Override
    public void close() throws IOException {
        try {
            // An exception thrown while stopping the monitor is swallowed, so close does not throw
            // for it.
            this.monitor.stop();
        } catch (final Exception e) {
            //NOP
        }
    }
}
