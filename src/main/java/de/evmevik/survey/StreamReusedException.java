/*
 * Unchecked error that carries the request whose response stream was already used and names the
 * place in its message.
 */
package de.evmevik.survey;

class StreamReusedException extends RuntimeException {

    final HttpRequest owner;

    StreamReusedException(HttpRequest owner, String where) {
        super("Response-InputStream has already been used here: "+where);
        this.owner = owner;
    }

}
