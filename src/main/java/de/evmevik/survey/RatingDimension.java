/*
 * Describes one dimension of a rating question: default labels keyed by column number,
 * per-language titles and labels, and per-column conditions, exclusivity and images. The language
 * getters fall back to the default title or label when no matching override exists.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

class RatingDimension {
    private final LinkedHashMap ratingLabels = new LinkedHashMap();
    final int dimension;
    final LinkedHashMap columnConditions = new LinkedHashMap();
    final LinkedHashMap exclusiveColumns = new LinkedHashMap();
    final LinkedHashMap uncheckedImages = new LinkedHashMap();
    final LinkedHashMap checkedImages = new LinkedHashMap();
    private HashMap titleByKey;
    private HashMap labelsByKey;
    private boolean hasExclusiveColumn = false;
    private String title;
    private final int questionId;

    /**
     * Dimensions are numbered from 1 by the count already in the question's ratingMap, so each new
     * dimension must be put into ratingMap before the next one is created. q must be a rating or
     * ratingmultiple question; otherwise ratingMap is null and this throws.
     */
    RatingDimension(Question q) {
        questionId = q.questionNumber;
        dimension = q.ratingMap.size() + 1;
    }

    boolean hasExclusiveColumn() { return hasExclusiveColumn; }

    void markExclusiveColumn() {
        hasExclusiveColumn = true;
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RatingDimension ");
        sb.append(" Q_ID:").append(questionId);
        sb.append(", Dim: ").append(dimension);
        if(title!=null)
            sb.append(" (").append(title).append(")");
        return sb.toString();
    }

    void setRatingLabel(int i, String label) {
        ratingLabels.put(i, label);
    }

    void putTitleByKey(String language, String text) {
        if(titleByKey==null)
            titleByKey = new HashMap<String, String>();
        titleByKey.put(language, text);
    }

    /**
     * Splits at commas without trimming and numbers from 1, so "poor,good" gives {1=poor, 2=good}.
     * A second call for the same language replaces the whole map.
     */
    void putLabelsByKey(String language, String text) {
        if(labelsByKey==null)
            labelsByKey = new HashMap<String, LinkedHashMap>();
        LinkedHashMap labels_map = new LinkedHashMap<Integer, String>();
        String[] labelArray = text.split(",");
        int count = 0;
        for(String label: labelArray) {
            labels_map.put(count + 1, label);
            count++;
        }
        labelsByKey.put(language, labels_map);
    }

    String getTitle(String selectedLanguage) {
        if(titleByKey ==null||selectedLanguage==null || titleByKey.containsKey(selectedLanguage)==false)
            return title;
        return (String) titleByKey.get(selectedLanguage);
    }

    /**
     * Counts default labels only; the language label maps may hold more or fewer.
     */
    int getLabelCount() {
        return ratingLabels.size();
    }

    /**
     * Falls back index by index, so a language list shorter than the default still shows default
     * labels for the missing columns.
     */
    String getLabelText(int index, String languageKey) {
        if(labelsByKey ==null||languageKey==null || labelsByKey.containsKey(languageKey)==false || ((LinkedHashMap)labelsByKey.get(languageKey)).get(index)==null)
            return (String) ratingLabels.get(index);
        return (String) ((LinkedHashMap)labelsByKey.get(languageKey)).get(index);
    }

    Set<Integer> getLabelKeys() {
        return ratingLabels.keySet();
    }

    /**
     * The column must have an entry in exclusiveColumns; a missing one unboxes null and throws
     * NullPointerException.
     */
    boolean isExclusiveColumn(int column) {
        return (boolean)exclusiveColumns.get(column);
    }
}
