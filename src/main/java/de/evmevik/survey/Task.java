/*
 * Runnable base class that fixes a priority at construction for subclasses to read.
 */
package de.evmevik.survey;

public abstract class Task implements Runnable {

    protected final int priority;

    public Task(int priority) {
        this.priority = priority;
    }
}
