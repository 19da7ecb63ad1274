/*
 * Declares a no-argument callback with no result, invoked through run.
 */
package de.evmevik.survey;

public interface Action {
	void run();
}
