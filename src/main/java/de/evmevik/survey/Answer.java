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
    private String intSource;
    private String fallbackValue = "";
    private String fallbackText = "";
    private String fallbackPrefix = "";
    private String fallbackSuffix = "";
    private HashMap<String, String> prefixMap;
    private HashMap<String, String> valueMap;
    private HashMap<String, String> textMap;

    public Answer() {
    }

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

    void setDatalistDlId(String aIntSource) {
        intSource = aIntSource;
    }

    void setDefaultValue(String aFallbackValue) {
        fallbackValue = aFallbackValue;
    }

    void putDefaultByKey(String aQuestionKey, String aValue) {
        if (valueMap == null) {
            valueMap = new HashMap<>();
        }
        valueMap.put(aQuestionKey, aValue);
    }

    void setErrorText(String aFallbackText) {
        fallbackText = aFallbackText;
    }

    void putErrorByKey(String aQuestionKey, String aText) {
        if (textMap == null) {
            textMap = new HashMap<>();
        }
        textMap.put(aQuestionKey, aText);
    }

    public void setText(String aFallbackPrefix) {
        fallbackPrefix = aFallbackPrefix;
    }

    void putTextByKey(String aQuestionKey, String aPrefix) {
        if (prefixMap == null) {
            prefixMap = new HashMap<>();
        }
        prefixMap.put(aQuestionKey, aPrefix);
    }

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

    public int getDatalistId() {
        if (intSource == null) {
            return 0;
        }
        if (!intSource.contains("%")) {
            return CommonUtils.parseIntOrZero(intSource);
        }
        int answerId = 0;
        DatalistInputRenderer database = SurveyConfig.getInstance().getDatabase();
        String name = database.replaceVariables(this.intSource);
        for (int id : database.datalists.keySet()) {
            if (database.datalists.get(id).name.equals(name)) {
                answerId = id;
                break;
            }
        }
        return answerId;
    }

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

    String getEmptyOptionText(String aQuestionKey) {
        if (valueMap == null || !valueMap.containsKey(aQuestionKey)) {
            return fallbackValue;
        }
        return valueMap.get(aQuestionKey);

    }

    public String getErrorText(String aQuestionKey) {
        if (textMap == null || !textMap.containsKey(aQuestionKey)) {
            return fallbackText;
        }
        return textMap.get(aQuestionKey);

    }

    public void useBarcodeInput() {
        caption = null;
    }
}
