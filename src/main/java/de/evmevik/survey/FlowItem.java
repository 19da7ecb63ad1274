/*
 * Holds the runtime state of one flow step, identified by fid and linked to its neighbours through
 * the previous and next ids. Per-pass values such as sum, quantity, conditions, jump and screenout
 * are cleared by reset. Selections, shown answers, rating masks and timing survive it.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowItem {
    final Integer fid;
    Integer previous;
    Integer next;
    public final ArrayList<String> selectedItems = new ArrayList<>();

    Double sum = 0.0;
    Integer quantity = 0;
    final ArrayList<Integer> shownAnswers;

    Integer jump = null;
    Integer screenout = null;
    Integer exclusiveAnswer = null;
    public HashMap<Integer, Integer> ratingMasks;
    public int ratingColumnCount = 0;
    final ArrayList<Argument> conditions = new ArrayList<>();
    final ArrayList invalidAnswers = new ArrayList();
    Long startTime = 0L;
    Long endTime = 0L;
    final ArrayList setActions = new ArrayList();
    String comment;

    FlowItem(int fid) {
        shownAnswers = new ArrayList<Integer>();
        this.fid = fid;
    }

    /**
     * Timing and the link fields are left untouched, so a step keeps its first start time across
     * resets; comment becomes empty rather than null.
     */
    void reset() {
        sum = 0.0;
        quantity = 0;
        exclusiveAnswer = null;
        comment = "";
        conditions.clear();
        invalidAnswers.clear();
        setActions.clear();
        clearJump();
        screenout = null;
    }

    /**
     * Keeps the largest jump target offered, e.g. calls with 7 then 4 leave 7; a null argument is
     * ignored.
     */
    void updateJump(Integer jump) {
        if(jump == null)
            return;
        if(this.jump == null) {
            this.jump = jump;
            return;
        }
        this.jump = Math.max(jump, this.jump);
    }

    void clearJump() {
        this.jump = null;
    }

    /**
     * The first non-null screenout wins, and later calls cannot overwrite it until reset.
     */
    void setScreenout(Integer screenout) {
        if(screenout == null)
            return;
        if(this.screenout != null) // Ein bereits gesetzter Screenout bleibt erhalten
            return;
        this.screenout = screenout;
    }

    /**
     * Only the first call records a time, because startTime stays 0 until then; markEnd overwrites
     * on every call.
     */
    void markStart() {
        if(startTime==0L)
            startTime = System.currentTimeMillis();
    }

    void markEnd() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\nFID: "+fid);
        sb.append("\n Previous: ").append(previous);
        sb.append("\n Next: ").append(next);
        sb.append("\n Jump: ").append(jump);
        sb.append("\n Screenout: ").append(screenout);
        sb.append("\n Sum: ").append(sum);
        sb.append("\n Quantity: ").append(quantity);
        sb.append("\n Start: ").append(startTime);
        sb.append("\n Ende: ").append(endTime);
        sb.append("\n Set: ").append(setActions);
        sb.append("\n");
        return sb.toString();
    }
}
