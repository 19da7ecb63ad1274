/*
 * Callback that receives a single String value through onMessage.
 */
package de.evmevik.survey;

public interface StringListener {

    public void onMessage(String value);
}
