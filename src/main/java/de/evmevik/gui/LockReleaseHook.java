/*
 * Shutdown-hook thread that releases the file lock, closes the file and deletes it. Any failure is
 * logged and not rethrown, so JVM exit goes on.
 */
package de.evmevik.gui;

import de.evmevik.survey.CommonUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

final class LockReleaseHook extends Thread {

	final FileLock lock;
	final RandomAccessFile lockFile;
	final File file;
	final String path;

	LockReleaseHook(FileLock lock, RandomAccessFile lockFile, File file, String path) {
		super();
		this.lock = lock;
		this.lockFile = lockFile;
		this.file = file;
		this.path = path;
	}

	@Override
	public void run() {
		try { 
			// The lock is released and the handle closed before the delete.
			lock.release();
			lockFile.close();
			// File.delete reports failure by returning false rather than throwing, so an exception
			// is raised here to reach the same logging path.
			if(!file.delete()) {
				throw new Exception("Unable to remove lock file, custom Exception");
			}
		} catch (Exception e) {
			CommonUtils.logErrorWithMessage("Unable to remove lock file: " 
					+ this.path, e);
		}
	}

}
