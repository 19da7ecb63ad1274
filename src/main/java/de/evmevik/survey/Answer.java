/*
 * Holds one answer of a survey question: its input settings, display texts and conditions, filled
 * in through package-private setters. Texts that can vary per question key are kept in maps
 * created on first use, each backed by a fallback value used when the map is missing or lacks the
 * key. For prefix and suffix, one stored string per key is split at the "{input}" marker, so
 * getText returns the part before it and getSuffix the part after it. getDatalistId resolves a
 * datalist reference either as a plain number or, when it contains "%", by variable replacement
 * and a name lookup in the running renderer.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Answer {
    public String text = "";
    QuestionType type;
    int answerNumber;
    int questionId;
    String inputType;
    String inputSize;
    String inputRows = "1";
    String inputFormat;
    String caption;
    String defaultValue;
    String inputKind = "";
    String dynamicDatalist = null;
    boolean answerSelect = false;
    String showCondition = "";
    String conditionIf = "";
    Integer jumpTarget;
    Integer screenoutTarget;
    boolean exclusive = false;
    boolean inputNumeric = false;
    String inputNumericExpression;
    Integer maxLength;
    Integer minLength;
    boolean integer = false;
    boolean mandatory = false;
    boolean other;

    ArrayList<Assignment> setActions;
    private String datalistDlId;
    private String emptyOptionText = "";
    private String errorText = "";
    private String fallbackPrefix = "";
    private String fallbackSuffix = "";
    private HashMap<String, String> prefixMap;
    private HashMap<String, String> emptyOptionTextByKey;
    private HashMap<String, String> errorTextByKey;

    public Answer() {
    }

    /**
     * Derives the answer type from the question's type name, with ratingmultiple treated as
     * rating. An unknown name is tolerated only for inputsingle, in which case type stays null;
     * for any other question type the constructor throws.
     */
    public Answer(int answerIndex, Question question) {
        String qtype = question.type.name();
        if (question.type == QuestionType2.ratingmultiple) {
            qtype = "rating";
        }
        this.answerNumber = answerIndex;
        this.questionId = question.questionNumber;
        try {
            this.type = QuestionType.valueOf(qtype);
        } catch (IllegalArgumentException e) {
            if (question.type != QuestionType2.inputsingle) {
                throw new IllegalArgumentException("AnswerType konnte nicht zugewiesen werden", e);
            }
        }
    }

    public String getFilterMode() {
        return dynamicDatalist;
    }

    public String getRows() {
        return inputRows;
    }

    public String getColumns() {
        return inputSize;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "q.a: %d.%d, answerType: %s",
                this.questionId, this.answerNumber, this.type);
    }

    void setDatalistDlId(String aDatalistDlId) {
        datalistDlId = aDatalistDlId;
    }

    void setEmptyOptionText(String aEmptyOptionText) {
        emptyOptionText = aEmptyOptionText;
    }

    void putEmptyOptionTextByKey(String aQuestionKey, String aValue) {
        if (emptyOptionTextByKey == null) {
            emptyOptionTextByKey = new HashMap<>();
        }
        emptyOptionTextByKey.put(aQuestionKey, aValue);
    }

    void setErrorText(String aErrorText) {
        errorText = aErrorText;
    }

    void putErrorByKey(String aQuestionKey, String aText) {
        if (errorTextByKey == null) {
            errorTextByKey = new HashMap<>();
        }
        errorTextByKey.put(aQuestionKey, aText);
    }

    /**
     * Stores the fallback prefix used by getText, not the public text field.
     */
    public void setText(String aFallbackPrefix) {
        fallbackPrefix = aFallbackPrefix;
    }

    void putTextByKey(String aQuestionKey, String aPrefix) {
        if (prefixMap == null) {
            prefixMap = new HashMap<>();
        }
        prefixMap.put(aQuestionKey, aPrefix);
    }

    /**
     * Only a per-key entry is cut at "{input}"; the fallback prefix is returned whole. Example: a
     * stored "Price {input} EUR" gives "Price ", and a key entry without the marker is returned
     * unchanged.
     */
    public String getText(String aQuestionKey) {
        String prefix;
        if (prefixMap == null || aQuestionKey == null || !prefixMap.containsKey(aQuestionKey)) {
            prefix = fallbackPrefix;
        } else {
            prefix = prefixMap.get(aQuestionKey);
            if (prefix.contains("{input}")) {
                return prefix.substring(0, prefix.indexOf("{input}"));
            }
        }
        return prefix;
    }

    void setSuffix(String aFallbackSuffix) {
        fallbackSuffix = aFallbackSuffix;
    }

    void addSetItem(Assignment assignment) {
        if (setActions == null) {
            setActions = new ArrayList<>();
        }
        setActions.add(assignment);
    }

    /**
     * Returns 0 when no reference is set, and the result of CommonUtils.parseIntOrZero for a
     * reference without "%". Otherwise the runner expands the reference, and the first datalist id
     * found whose name equals the result is returned, or 0 if none matches.
     */
    public int getDatalistId() {
        if (datalistDlId == null) {
            return 0;
        }
        if (!datalistDlId.contains("%")) {
            return CommonUtils.parseIntOrZero(datalistDlId);
        }
        int datalistId = 0;
        DatalistInputRenderer database = SurveyConfig.getInstance().getRunner();
        String name = database.replaceVariables(this.datalistDlId);
        for (int id : database.datalists.keySet()) {
            if (database.datalists.get(id).name.equals(name)) {
                datalistId = id;
                break;
            }
        }
        return datalistId;
    }

    /**
     * Counterpart to getText on the same per-key string; the 7 added below is the length of
     * "{input}". Example: "Price {input} EUR" yields " EUR". An entry without the marker, or one
     * ending with it, yields "", and a null or missing key yields the fallback suffix.
     */
    String getSuffix(String aQuestionKey) {
        String suffix;
        if (prefixMap == null || aQuestionKey == null || !prefixMap.containsKey(aQuestionKey)) {
            return fallbackSuffix;
        } else {
            suffix = prefixMap.get(aQuestionKey);
            if (suffix.endsWith("{input}") || !suffix.contains("{input}")) {
                return "";
            }
            return suffix.substring(suffix.indexOf("{input}") + 7);
        }
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public String getButtonText() {
        return caption;
    }

    /**
     * A null key or a map not yet created falls back to the shared text; HashMap accepts null in
     * the key lookup.
     */
    String getEmptyOptionText(String aQuestionKey) {
        if (emptyOptionTextByKey == null || !emptyOptionTextByKey.containsKey(aQuestionKey)) {
            return emptyOptionText;
        }
        return emptyOptionTextByKey.get(aQuestionKey);

    }

    public String getErrorText(String aQuestionKey) {
        if (errorTextByKey == null || !errorTextByKey.containsKey(aQuestionKey)) {
            return errorText;
        }
        return errorTextByKey.get(aQuestionKey);

    }

    /**
     * Clearing the caption makes getButtonText return null.
     */
    public void useBarcodeInput() {
        caption = null;
    }
}
