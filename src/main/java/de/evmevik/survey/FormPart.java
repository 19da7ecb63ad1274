/*
 * Holds one named form part backed either by a file path, whose last element becomes the file
 * name, or by a supplied stream. getStream opens the file on first call; if it is missing, it
 * stores the exception in the owner's error field and returns null.
 */
package de.evmevik.survey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FormPart {

	private final String name;
	private final String fileName;
	private String filePath;
	private InputStream stream;

	final HttpRequest owner;

	FormPart(HttpRequest owner, String name, String filePath) {
		this.owner = owner;
		this.name = name;
		this.filePath = filePath;
		this.fileName = new File(filePath).getName();
	}

	FormPart(HttpRequest owner, String name, InputStream stream, String fileName) {
		this.owner = owner;
		this.name = name;
		this.stream = stream;
		this.fileName = fileName;
	}

	String getName() {
		return this.name;
	}

	String getFileName() {
		return this.fileName;
	}

	InputStream getStream() {
		if (stream == null) {
			try {
				stream = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				owner.error = e;
			}
		}
		return stream;
	}


}
