/*
 * Variable scopes; only global is defined.
 */
package de.evmevik.survey;

public enum VariableScope {
    global
}
