/*
 * stop() opens the file and blocks in FileChannel.lock until no other process holds the lock.
 * execute() releases the lock, closes the file, clears every field and then rethrows any error
 * that stop() saved.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A lock shared by the app's processes: stop() locks the file, execute() releases it.
 * A file that cannot be locked is reported by execute(), after the work has run.
 */
class FileStorage extends BackgroundTask {
    private final File file;
    private RandomAccessFile access;
    private FileLock fileLock;
    private IOException failure;

    FileStorage(File file) {
        this.file = file;
    }

    @Override
    public void stop() {
        try {
            access = new RandomAccessFile(file, "rw");
            fileLock = access.getChannel().lock();
        } catch (IOException e) {
            // Saved rather than thrown, so the work between stop() and execute() still runs; if
            // the open succeeded, access stays open until execute() closes it.
            failure = e;
        }
    }

    @Override
    public void execute() throws IOException {
        // Read before the finally block clears the field; if release or close throws, that
        // exception propagates in place of the saved one.
        IOException error = failure;
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (access != null) {
                access.close();
            }
        } finally {
            access = null;
            fileLock = null;
            failure = null;
        }
        if (error != null) {
            throw error;
        }
    }
}
