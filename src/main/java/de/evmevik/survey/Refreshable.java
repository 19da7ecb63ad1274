/*
 * Declares one method, refresh, for objects that can be asked to update themselves.
 */
package de.evmevik.survey;

public interface Refreshable {
	void refresh();
}
