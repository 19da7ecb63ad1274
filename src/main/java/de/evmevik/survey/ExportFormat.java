/*
 * Export output as one zip archive or as separate files.
 */
package de.evmevik.survey;

public enum ExportFormat {
    zip,
    files
}
