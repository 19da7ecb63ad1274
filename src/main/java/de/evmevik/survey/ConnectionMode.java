package de.evmevik.survey;

/**
 * How the app decides whether to connect.
 */
public enum ConnectionMode { // auto, offline, online
    auto,
    offline,
    online
}
