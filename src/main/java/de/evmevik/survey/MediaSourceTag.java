/*
 * Builds HTML source elements for one sound or video item, one element per comma-separated
 * extension. Each element points at ./multimedia/<folder>/<baseName>.<ext> and carries a type
 * attribute when the extension is known.
 */
package de.evmevik.survey;

public class MediaSourceTag {
    public String label;
    MediaType type;
    String baseName;
    String extensions;
    String height1;
    String width1;
    String height2;
    String width2;

    void appendTo(StringBuilder content) {
        content.append(buildSourceTags());
    }

    private String buildSourceTags() {
        StringBuilder tags = new StringBuilder();

        // Pieces are not trimmed, so "ogg, mp3" yields " mp3", which gets no type attribute;
        // extensions must not be null.
        final String[] exts = this.extensions.split(",");
        // Every type except sound, including image and notFound, uses the video folder.
        final String type = this.type == MediaType.sound ? "sound" : "video";

        for (String ext : exts) {
            tags.append(String.format("<source src=\"./multimedia/%s/%s.%s\" %s />",
                            type,
                            this.baseName,
                            ext,
                            mimeType(ext)
                    )
            );
        }

        return tags.toString();
    }

    private String mimeType(String ext) {

        String mime = null;

        switch (ext) {
            case "ogg":
                mime = "audio/ogg";
                break;
            case "mp3":
                mime = "audio/mpeg";
                break;
            case "wav":
                mime = "audio/wav";
                break;
            case "mp4":
                mime = "video/mp4";
                break;
        }

        // Unknown extensions give an empty string, so the tag is emitted with no type attribute.
        return mime == null ? "" : String.format("type=\"%s\"", mime);
    }
}
