/*
 * Export selection: all records or only unexported ones.
 */
package de.evmevik.survey;

public enum ExportFilter {
    all,
    unexported
}
