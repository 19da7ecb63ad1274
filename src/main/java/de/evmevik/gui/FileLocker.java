/*
 * Decides whether this process gets an exclusive lock on a file, creating the file if it is
 * missing. On success, the file stays open and a shutdown hook is registered to release the lock,
 * close the file and delete it. If another process holds the lock, or any step throws, the method
 * returns false and the file is closed.
 */
package de.evmevik.gui;

import de.evmevik.survey.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

final class FileLocker {

	static boolean acquireLock(String path) {
        RandomAccessFile raf = null;
        try {
            File file = new File(path);
            raf = new RandomAccessFile(file, "rw");
            // tryLock does not wait. It returns null when another process holds an overlapping
            // lock, and it throws if this JVM already holds one, which the catch turns into false.
            FileLock fileLock = raf.getChannel().tryLock();
            if(fileLock == null) {
                raf.close();
                return false;
            }
            // The RandomAccessFile is not closed here, because closing its channel would drop the
            // lock.
            Runtime.getRuntime().addShutdownHook(
					new LockReleaseHook(fileLock, raf, file, path));
            return true;
        } catch (Exception e) {
            CommonUtils.logErrorWithMessage(
					"Unable to create and/or lock file: " + path, e);
            if (raf != null) {
                try { raf.close(); } catch (IOException ignored) { }
            }
            return false;
        }
	}
}
