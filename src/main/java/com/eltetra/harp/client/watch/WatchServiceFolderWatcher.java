/*
 * Watches a directory tree with the JDK WatchService, using one service and one daemon thread per
 * watch call. The call walks the tree and registers each directory it finds, recording each key's
 * directory so that event paths can be made absolute. The thread then takes signalled keys, maps
 * create, delete and modify events to FileEvents and hands them to the handler on that thread.
 * Stopping the returned registration ends the thread, which closes the service as it exits.
 */
package com.eltetra.harp.client.watch;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableBoolean;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

public class WatchServiceFolderWatcher implements FolderWatcher {
    /**
     * Shared instance that holds no state, since each watch call makes its own service and thread.
     */
    public static final WatchServiceFolderWatcher DEFAULT=new WatchServiceFolderWatcher();

    @Override
    public WatchRegistration watch(File rootDir, Consumer<FileEvent> handler) throws IOException {
        final Path rootPath = rootDir.toPath();
        final WatchService watchService = FileSystems.getDefault().newWatchService();
        final Map<WatchKey, Path> keys = new HashMap<>();

        // A failed walk or registration closes the service before the error goes to the caller.
        try {
            Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Only directories present during this walk are registered; the loop below
                    // adds no keys for directories created later.
                    WatchKey key = dir.register(watchService, new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY}, SensitivityWatchEventModifier.HIGH);
                    keys.put(key, dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            watchService.close();
            throw e;
        }

        final MutableBoolean stopped = new MutableBoolean(false);

        final Thread thread = new Thread(() -> {
            try {

                while (!stopped.booleanValue()) {
                    WatchKey key;
                    try {
                        key = watchService.take();
                    } catch (InterruptedException e) {
                        return;
                    }

                    for (WatchEvent<?> e : key.pollEvents()) {
                        // An overflow event carries no path, so it is skipped.
                        if (e.kind() == OVERFLOW) {
                            continue;
                        }

                        FileEvent.Type type = FileEvent.Type.MODIFIED;
                        if (e.kind() == ENTRY_CREATE) {
                            type = FileEvent.Type.ADDED;
                        } else if (e.kind() == ENTRY_DELETE) {
                            type = FileEvent.Type.DELETED;
                        }

                        Path p = (Path) e.context();
                        // Context paths are relative to the watched directory: a key for root/a
                        // with context b.txt gives root/a/b.txt.
                        Path contextDir = keys.get(key);
                        p = contextDir.resolve(p);
                        File f = p.toFile();
                        // A failing handler is caught here so that one bad event does not end the
                        // watching thread.
                        try {
                            handler.accept(new FileEvent(type, f));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Reset re-arms the key; without it this directory would deliver no further
                    // events.
                    key.reset();
                }
            } finally {
                try {
                    watchService.close();
                } catch (IOException e) {
                    //NOP
                }
            }
        });
        thread.setName("FolderWatcher-" + rootDir);
        // Marked as a daemon so that an unstopped watch does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();


        // Setting the flag alone would not wake take(), so the thread is also interrupted; join
        // makes stop wait until the thread has closed the service.
        return () -> {
            stopped.setValue(true);
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                //NOP
            }
        };
    }

    /**
     * Nothing to release here: each registration owns its service and thread and is ended by its
     * own stop.
     */
    @Override
    public void close() throws IOException {

    }
}
