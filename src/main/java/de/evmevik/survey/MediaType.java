/*
 * Lists the media kinds; MediaSourceTag treats any value other than sound as video.
 */
package de.evmevik.survey;

public enum MediaType {
    image,
    sound,
    video,
    notFound
}
