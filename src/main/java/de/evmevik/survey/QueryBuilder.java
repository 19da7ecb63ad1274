/*
 * Holds the state of one survey run: answers by field key, one FlowItem per question linked into
 * the chosen question order, page groups of question ids, variables, file entries and the stored
 * order lists. initAll builds a fresh run from the runner's questionnaire. loadFromObject rebuilds
 * a stored run from a database row. Both need the questions created before anything writes into
 * items, and the order linked before groups are built. The *Text methods turn the order lists back
 * into delimited strings.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import de.evmevik.gui.SqliteDatabase;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the answers, the question order and the per-question timing of a survey run.
 *
 */
public class QueryBuilder {

    /**
     * Non-empty entries of the stored semicolon-separated q_order value, kept as strings in stored
     * order.
     */
    final ArrayList sortOrder = new ArrayList();
    /**
     * initAll pre-fills every expected field with ""; loading puts only the keys present in the
     * stored JSON.
     */
    public final LinkedHashMap<String, String> answers = new LinkedHashMap<>();
    /**
     * Filled by createQuestions; linkOrder then sets each item's previous and next ids.
     */
    public final LinkedHashMap<Integer, FlowItem> items = new LinkedHashMap<>();    // map Integer:FlowItem
    public final LinkedHashMap jsonFiles = new LinkedHashMap();    // files
    public final LinkedHashMap groups = new LinkedHashMap();       // map Integer:ArrayList (key.page : ArrayList of key)
    final LinkedHashMap variables = new LinkedHashMap();

    /**
     * Ids of the question set picked in linkOrder, in run order; it refers to that set's own
     * values list.
     */
    ArrayList order = new ArrayList();
    /**
     * First id of order; stays null when order is empty.
     */
    Integer firstId;
    ArrayList allOrder = new ArrayList();
    /**
     * -1 means nothing selected, and selectedText then returns "".
     */
    Integer selected = -1;

    private String comment = "";


    /**
     * Order matters: items must exist before linkOrder writes previous/next into them, and order
     * must be set before groupOrder reads it.
     */
    public QueryBuilder initAll() {
        fillAnswers();
        fillVariables();
        createQuestions();
        linkOrder();
        groupOrder();

        return this;
    }

    /**
     * A malformed array surfaces as a RuntimeException wrapping the JSONException, after any
     * entries before the bad one were already stored.
     */
    QueryBuilder loadJsonData(String data) {
        createQuestions();
        try {
            parseJsonData(data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return this;
    }

    /**
     * Unlike initAll, answers are not pre-filled with empty strings, so only stored keys exist.
     */
    QueryBuilder loadFromObject(Object obj) {
        SqliteDatabase db = SqliteDatabase.getInstance();
        loadJsonData(db.getStringValue(obj, "json_data"));
        loadJsonExtra(db.getStringValue(obj, "json_data_extra"));
        comment = db.getStringValue(obj, "comment");
        fillVariables();
        linkOrder();

        Pseudotan pt = new Pseudotan(0);
        pt.parseValues(db.getStringValue(obj, "q_order_all"));
        allOrder = pt.values;

        String unsorted = db.getStringValue(obj, "q_order");
        // Empty segments are dropped, so ";3;5" yields "3" and "5", matching what sortOrderText
        // writes.
        String[] sequence = unsorted.split(";");
        for (String s : sequence) {
            if (! "".equals(s)) sortOrder.add(s);
        }

        groupOrder();

        return this;
    }

    /**
     * Reads only the "files" object, storing each value's string form; a parse error is logged
     * rather than thrown.
     */
    private void loadJsonExtra(String value) {
        try {
            JSONObject temp = new JSONObject(value);

            if (temp.has("files")) {
                JSONObject files = temp.getJSONObject("files");
                Iterator iter = files.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String val = files.get(key).toString();
                    jsonFiles.put(key, val);
                }
            }
        } catch (JSONException e) {
            CommonUtils.logErrorWithMessage("setupJsonExtra", e);
        }

    }

    /**
     * Each array entry holds one question's answers plus FID and its Q<fid>_start and Q<fid>_end
     * times; only the answer keys go into answers. An FID without a created question makes the
     * lookup null and throws.
     */
    private void parseJsonData(String value) throws JSONException {
        JSONArray array = new JSONArray(value);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);

            Iterator iter = entry.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Any key ending in _start or _end is skipped, whatever its prefix.
                if (key.equals("FID") ) continue;
                if (key.endsWith("_start")) continue;
                if (key.endsWith("_end")) continue;
                answers.put(key, entry.get(key).toString());
            }
            int fid = entry.getInt("FID");
            items.get(fid).startTime = entry.getLong("Q" + fid + "_start");
            items.get(fid).endTime = entry.getLong("Q" + fid + "_end");

        }
    }

    /**
     * Because later puts into a LinkedHashMap keep a key's first position, answers iterate in
     * questionnaire field order.
     */
    private void fillAnswers() {
        Questionnaire qnnr = SurveyConfig.getInstance().getRunner().questionnaire;
        // alle erwarteten Fields werden mit einem leeren String gefüllt
        for (String k : (Set<String>) qnnr.answerFields.keySet()) {
            answers.put(k, "");
        }
    }

    private void fillVariables() {
        Questionnaire qnnr = SurveyConfig.getInstance().getRunner().questionnaire;
        for (int i=0; i < qnnr.variables.size(); i++) {
            variables.put(qnnr.variables.get(i), "");
        }
    }

    /**
     * Called on both load paths; repeating it replaces the FlowItems of existing ids with fresh
     * ones.
     */
    private void createQuestions() {
        Questionnaire qnnr = SurveyConfig.getInstance().getRunner().questionnaire;
        for (int i : qnnr.questions.keySet()) {
            items.put(i, new FlowItem(i));
        }
    }

    /**
     * With N question orders the set index is (tan - 1) % N, so tan 5 with 3 orders picks set 1;
     * with one order, set 0. The first item's previous and the last item's next are left as they
     * were.
     */
    private void linkOrder() {
        DatalistInputRenderer db = SurveyConfig.getInstance().getRunner();
        Questionnaire qnnr = db.questionnaire;
        int index = 0;
        if (qnnr.questionOrderCount > 1) index = (db.getTan()-1) % qnnr.questionOrderCount;

        order = ((Pseudotan) qnnr.sets.get(index)).values;

        int previousId = 0;
        for (int i=0; i < order.size(); i++) {
            int currentId = (Integer) order.get(i);
            if (i == 0) {
                firstId = currentId;
            } else {
                items.get(currentId).previous = previousId;
                items.get(previousId).next = currentId;
            }
            previousId = currentId;
        }
    }

    /**
     * Lists are only appended to, never reset, so each call adds every ordered id to its page's
     * list again.
     */
    private void groupOrder() {
        Questionnaire questionnaire = SurveyConfig.getInstance().getRunner().questionnaire;

        for (int i=0; i<order.size(); i++) {
            int id  = (Integer) order.get(i);
            Question question = questionnaire.questions.get(id);
            addToGroup(question.page, id);
        }
    }

    /**
     * Creates the page list on its first id; putting an existing list back changes nothing.
     */
    private void addToGroup(Integer key, int id) {

        ArrayList tmp;
        if (groups.get(key) == null) {
            tmp = new ArrayList(0);
        } else {
            tmp = (ArrayList) groups.get(key);
        }

        tmp.add(id);
        groups.put(key, tmp);
    }

    /**
     * Quotas already marked erroneous are skipped; an evaluation error marks a quota erroneous for
     * later calls, yet its result still counts in this call. Each true condition raises localCount
     * and inserts an (id, tan) row, which SQLite ignores if it breaks a uniqueness constraint.
     * Commit runs only when at least one insert was issued.
     */
    void recordQuotationCounts() {
        SqliteDatabase db = SqliteDatabase.getInstance();
        DatalistInputRenderer uidb = SurveyConfig.getInstance().getRunner();

        boolean dirty = false;

        for (int id : (Set<Integer>) uidb.quotations.keySet()) {
            Quote q = (Quote) uidb.quotations.get(id);

            if (q.erroneous) continue;

            boolean ok = uidb.testCondition(q.command, null, CommandType.whatever, null);

            if (! "".equals(uidb.lastEvalError)) {
                q.erroneous = true;
                q.error = uidb.lastEvalError;
            }

            if (ok) {
                dirty = true;
                q.localCount++;
                db.executeFormatted("INSERT OR IGNORE INTO quotation_count (id, tan) VALUES (%s, %s)", q.id, uidb.getTan());
            }
        }

        if (dirty) {
            db.commit();
        }
    }


    /**
     * Comma-joined with no leading comma, e.g. [3, 5, 7] gives "3,5,7".
     */
    StringBuilder orderIdsText() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < order.size(); i++) {
            if (i > 0) sb.append(",");

            sb.append(order.get(i));
        }
        return sb;
    }

    /**
     * Starts with a comma, e.g. [3, 5] gives ",3,5" and an empty list gives ",".
     */
    StringBuilder allOrderText() {

        StringBuilder sb = new StringBuilder(",");
        for (int i = 0; i < allOrder.size(); i++) {
            if (i > 0) sb.append(",");

            sb.append(allOrder.get(i));
        }

        return sb;
    }

    /**
     * Starts with a semicolon, e.g. ["3", "5"] gives ";3;5".
     */
    StringBuilder sortOrderText() {

        StringBuilder sb = new StringBuilder(";");
        for (int i=0; i < sortOrder.size(); i++) {
            if (i > 0) sb.append(";");

            sb.append((String)sortOrder.get(i));
        }

        return sb;
    }

    String selectedText() {
        if (selected > -1) {
            return String.valueOf(selected);
        }

        return "";
    }



    public String getComment() {
        return comment;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

}
