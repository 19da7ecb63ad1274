/*
 * Holds one command's position, type and raw text, plus parsed text, a result and an executed
 * flag, which start as empty strings and false.
 */
package de.evmevik.survey;

class Command {
    final String position;
    final CommandType type;
    String unparsed, parsed, result;
    boolean executed;
    private String hash;

    Command(String position, CommandType type, String unparsed) {
        this.parsed = "";
        this.result = "";
        this.executed = false;

        this.position = position;
        this.type = type;
        this.unparsed = unparsed;
    }

    @Override
    public String toString() {
        return "Command{" +
                "position=" + position +
                ", type=" + type +
                ", unparsed='" + unparsed + '\'' +
                ", parsed='" + parsed + '\'' +
                ", result='" + result + '\'' +
                '}';
    }

    String getHash() {
        return this.hash;
    }

    /**
     * Digests the toString text with CommonUtils.md5, so the hash covers position, type, unparsed,
     * parsed and result but not executed. getHash returns null until this runs, and the hash must
     * be recomputed after parsed or result change.
     */
    void computeHash() {
        this.hash = CommonUtils.md5(this.toString());
    }

}
