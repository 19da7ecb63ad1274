package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Answer {
    public String text = "";
    QuestionType answerType;
    int answerIndex;
    int questionId;
    String prefix;
    String value;
    String quantity = "1";
    String unit;
    String resultValue;
    String lookupKey;
    String label = "";
    String fixedValue = null;
    boolean skipped = false;
    String comment = "";
    String placeholderText = "";
    Integer minValue;
    Integer maxValue;
    boolean exclusive = false;
    boolean required = false;
    String source;
    Integer weight;
    Integer rank;
    boolean checked = false;
    boolean hasRange = false;
    boolean fixed;

    ArrayList<Assignment> actions;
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
        this.answerIndex = answerIndex;
        this.questionId = question.questionId;
        try {
            this.answerType = QuestionType.valueOf(qtype);
        } catch (IllegalArgumentException e) {
            if (question.type != QuestionType2.inputsingle) {
                throw new IllegalArgumentException("AnswerType konnte nicht zugewiesen werden", e);
            }
        }
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "q.a: %d.%d, answerType: %s",
                this.questionId, this.answerIndex, this.answerType);
    }

    void setIntSource(String aIntSource) {
        intSource = aIntSource;
    }

    void setFallbackValue(String aFallbackValue) {
        fallbackValue = aFallbackValue;
    }

    void putValue(String aQuestionKey, String aValue) {
        if (valueMap == null) {
            valueMap = new HashMap<>();
        }
        valueMap.put(aQuestionKey, aValue);
    }

    void setFallbackText(String aFallbackText) {
        fallbackText = aFallbackText;
    }

    void putText(String aQuestionKey, String aText) {
        if (textMap == null) {
            textMap = new HashMap<>();
        }
        textMap.put(aQuestionKey, aText);
    }

    public void setFallbackPrefix(String aFallbackPrefix) {
        fallbackPrefix = aFallbackPrefix;
    }

    void putPrefix(String aQuestionKey, String aPrefix) {
        if (prefixMap == null) {
            prefixMap = new HashMap<>();
        }
        prefixMap.put(aQuestionKey, aPrefix);
    }

    public String getPrefix(String aQuestionKey) {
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

    void setFallbackSuffix(String aFallbackSuffix) {
        fallbackSuffix = aFallbackSuffix;
    }

    void addAction(Assignment assignment) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(assignment);
    }

    public int getIntValue() {
        if (intSource == null) {
            return 0;
        }
        if (!intSource.contains("%")) {
            return CommonUtils.parseIntOrZero(intSource);
        }
        int answerId = 0;
        DatalistInputRenderer database = SurveyConfig.getInstance().getDatabase();
        String name = database.resolveName(this.intSource);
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

    public String getUnit() {
        return unit;
    }

    public Integer getWeight() {
        return weight;
    }

    public String getResultValue() {
        return resultValue;
    }

    String getValueFor(String aQuestionKey) {
        if (valueMap == null || !valueMap.containsKey(aQuestionKey)) {
            return fallbackValue;
        }
        return valueMap.get(aQuestionKey);

    }

    public String getTextFor(String aQuestionKey) {
        if (textMap == null || !textMap.containsKey(aQuestionKey)) {
            return fallbackText;
        }
        return textMap.get(aQuestionKey);

    }

    public void clearResultValue() {
        resultValue = null;
    }
}
