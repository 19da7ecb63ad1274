/*
 * Mutable holder pairing a flag, a file, a text and an error, with a note that defaults to empty.
 */
package de.evmevik.survey;

import java.io.File;

public class MixedResult {

    public boolean flag;
    public File file;
    public String text;

    public String note = "";
    public String error;

    @Override
    public String toString() {

        // The note is left out of this labelled block, and null fields print as "null".
        final StringBuilder message = new StringBuilder();

        message.append("GenMixed:").append("\n");
        message.append("  bool: ").append(this.flag).append("\n");
        message.append("  file: ").append(this.file).append("\n");
        message.append("   str: ").append(this.text).append("\n");
        message.append(" error: ").append(this.error).append("\n");
        message.append("= = = = = = = = = = =");

        return message.toString();

    }

}
