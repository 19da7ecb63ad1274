/*
 * Holds one survey question: its type, answers, answer groups, rating dimensions, jump and set
 * actions, and per-language texts. Most language-dependent getters follow one pattern: look the
 * language key up in a map that a put method creates on first use, and otherwise fall back to the
 * default set by a plain setter. Answer order comes from getAnswerKeys, which either sorts all
 * answers with AnswerComparator or returns a prepared group. getDatalistId resolves a numeric or
 * placeholder-based datalist reference through the running renderer.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class Question {
    final int                        questionNumber;
    public final QuestionType2       type;
    /**
     * Answers by id in insertion order; AnswerComparator reads this map directly.
     */
    public final LinkedHashMap<Integer, Answer> answers = new LinkedHashMap<>();
    private boolean resetButton;
    /**
     * Prepared answer orderings; when the question is not sortable, getAnswerKeys returns the
     * values of the entry at the given index.
     */
    final ArrayList<Pseudotan>       groups       = new ArrayList<>();
    boolean hasAnswerSuffix = false;
    public int page;
    public boolean inputSingleNumeric;
    Integer ratingRepeat = 0;
    Integer ratingDescriptionRepeat = 0;
    String ratingWidth = "";
    boolean isDropdown;
    String showIf = "";
    final LinkedHashMap<String, QuestionId> answersByKey = new LinkedHashMap<>();
    Integer jump;
    Integer screenoutTarget;
    String quantity = "";
    /**
     * Created only for rating and ratingmultiple questions and null otherwise; RatingDimension
     * numbers itself from its size.
     */
    LinkedHashMap<Integer, RatingDimension> ratingMap;
    boolean autoForward;
    Double autoForwardTime = 0.0;
    String sum;
    ArrayList setActions;
    private String defaultValue = "";
    private HashMap valueByKey;
    private String errorText = "";
    int answerOrderCount = 0;
    private String text = "";
    String conditionIf = "";
    private String backButtonText;
    private HashMap backButtonTextByKey;
    private String nextButtonText;
    private HashMap nextButtonTextByKey;
    String pageText = "";
    String inputDatalist = "";
    private String datalistDlId;
    String datalistDynamic;
    String minDisplayTime;
    private ArrayList rankingValues;
    private ArrayList jumpIfs;
    private HashMap rankingOverrides;
    private HashMap textOverrides;
    boolean switchAxes;
    Integer statusbarValue;
    boolean rotateColumns;
    boolean lastColumnFixed;
    boolean sortable;

    /**
     * QuestionType2.valueOf throws IllegalArgumentException unless type matches an enum name
     * exactly, including case.
     */
    Question(int questionId, String type) {
        this.resetButton = false;
        this.questionNumber = questionId;
        this.type = QuestionType2.valueOf(type);

        if(this.type==QuestionType2.rating||this.type==QuestionType2.ratingmultiple) {
            ratingMap = new LinkedHashMap<>();
        }
    }

    boolean hasResetButton() { return resetButton; }

    void setResetButton(boolean resetButton) { this.resetButton = resetButton; }

    public int getId() {
        return questionNumber;
    }

    QuestionType2 getType() {
        return type;
    }

    void setDefaultValue(String value) {
        defaultValue = value;
    }

    void putValueByKey(String key, String value) {
        if(valueByKey==null)
            valueByKey = new HashMap<String, String>();
        valueByKey.put(key, value);
    }

    /**
     * A null argument keeps the current text, so errorText stays non-null for the equals check in
     * toString.
     */
    void setErrorText(String errorText) {
        if(errorText==null)
            return;
        this.errorText = errorText;
    }

    void putErrorByKey(String key, String errorText) {
        if(errorByKey==null)
            errorByKey = new HashMap<String, String>();
        errorByKey.put(key, errorText);
    }

    void setBackButtonText(String backButtonText) { this.backButtonText = backButtonText; }

    void putBackButtonTextByKey(String key, String text) {
        if(backButtonTextByKey ==null)
            backButtonTextByKey = new HashMap<String, String>();
        backButtonTextByKey.put(key, text);
    }

    void putNextButtonTextByKey(String key, String nextButtonText) {
        if(nextButtonTextByKey==null)
            nextButtonTextByKey = new HashMap<String, String>();
        nextButtonTextByKey.put(key, nextButtonText);
    }

    void setNextButtonText(String nextButtonText) { this.nextButtonText = nextButtonText; }

    /**
     * Splits at commas and trims each part, so "a, b ,c" gives [a, b, c]. A null argument keeps
     * any earlier list, and a new non-null value replaces it.
     */
    void setIncludeList(String includeList) {
        if(includeList==null)
            return;
        this.includeListArray = new ArrayList<>();
        String[] parts = includeList.split(",");
        for(String s:parts)
            this.includeListArray.add(s.trim());
    }

    private ArrayList includeListArray;
    private ArrayList excludeListArray;

    void setExcludeList(String excludeList) {
        if(excludeList==null)
            return;
        this.excludeListArray = new ArrayList<>();
        String[] parts = excludeList.split(",");
        for(String s:parts)
            this.excludeListArray.add(s.trim());
    }

    void setText(String text) { this.text = text; }

    void putTextOverride(String languageId, String text) {
        if(textOverrides==null)
            textOverrides = new HashMap<String, String>();
        textOverrides.put(languageId, text);
    }

    void addSetAction(Assignment setAction) {
        if(setActions==null)
            setActions = new ArrayList<Assignment>();
        setActions.add(setAction);
    }

    void addJumpIf(JumpIf jumpIf) {
        if(jumpIfs==null)
            jumpIfs = new ArrayList<JumpIf>();
        jumpIfs.add(jumpIf);
    }

    void addRankingValue(String rankingValue) {
        if(rankingValues ==null)
            rankingValues = new ArrayList<String>();
        rankingValues.add(rankingValue);
    }

    /**
     * Stores the comma-separated texts untrimmed for each language; getRankingValue trims the one
     * it returns, so "low, high" yields "high" for index 1.
     */
    void putRankingOverride(String key, String text) {
        if(rankingOverrides==null)
            rankingOverrides = new HashMap<String, String>();
        String[] items = text.split(",");
        ArrayList<String> forEachLanguage = new ArrayList<String>(Arrays.asList(items));
        rankingOverrides.put(key, forEachLanguage);
    }

    @Override
    public String toString() {
        TextBuilder sb = new TextBuilder();
        sb.append("Q_ID: ").append(questionNumber);
        sb.append("\n - Page: ").append(page);
        if(quantity!=null)
            sb.append("\n - Quantity: ").append(quantity);
        if(sum!=null)
            sb.append("\n - Sum: ").append(sum);
        if(!showIf.equals(""))
            sb.append("\n - ShowIF: ").append(showIf);
        if(!conditionIf.equals(""))
            sb.append("\n - Condition (if): ").append(conditionIf);
        if(!errorText.equals(""))
            sb.append("\n - Error: ").append(errorText);
        if(jump!=null)
            sb.append("\n - Jump: ").append(jump);
        if(jumpIfs!=null && jumpIfs.size()>0)
            sb.append("\n - JumpIfs: ").append(jumpIfs);
        if(setActions!=null && setActions.size()>0)
            sb.append("\n - Set: ").append(setActions);
        if(!pageText.equals(""))
            sb.append("\n - Page-Text: ").append(pageText);
        if(!inputDatalist.equals(""))
            sb.append("\n - inputDatalist: ").append(inputDatalist);
        if(datalistDlId!=null)
            sb.append("\n - inputDatalistDL_ID: ").append(datalistDlId);
        if(datalistDynamic!=null)
            sb.append("\n - inputDatalistDynamic: ").append(datalistDynamic);
        if(rankingValues !=null)
            sb.append("\n - rankingValues: ").append(rankingValues);
        if(statusbarValue!=null)
            sb.append("\n - statusbarvalue: ").append(statusbarValue);
        if(isDropdown)
            sb.append("\n - isDropdown ");

        sb.append("\n - Fragetext: ").append(text);
        sb.append("\n - defaultType: ").append(type.toString());

        if(type==QuestionType2.rating) {
            sb.append("\n - ratingValueRepeat: ").append(ratingRepeat);
            sb.append("\n - ratingValueDescriptionRepeat: ").append(ratingDescriptionRepeat);
            sb.append("\n - ratingWidth: ").append(ratingWidth);
        }

    // Antworten
        sb.append("\n - ").append(answers.size()).append(" Antwort(en)");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * A plain value is parsed as a number. A value containing % is first passed through the
     * runner's variable replacement. The resulting name is then matched against each loaded
     * datalist's name, and the key of the first match in iteration order is returned. The result
     * is 0 when no id is set or no name matches.
     */
    public int getDatalistId() {
        if(datalistDlId==null)
            return 0;
        if(datalistDlId.contains("%")==false)
            return CommonUtils.parseIntOrZero(datalistDlId);
        // Mit Platzhaltern: Datenliste ueber den aufgeloesten Namen suchen
        DatalistInputRenderer common = SurveyConfig.getInstance().getRunner();
        String datalistName = common.replaceVariables(datalistDlId);
        Iterator it = common.datalists.keySet().iterator();
        while(it.hasNext()) {
            int key = (Integer)it.next();
            Datalist dl = (Datalist)common.datalists.get(key);
            if(dl.name.equals(datalistName))
                return key;
        }
        return 0;
    }

    void setDatalistDlId(String dl_id) {
        this.datalistDlId = dl_id;
    }

    /**
     * Uses the language override when it has an entry at this index, and otherwise the default
     * list. For example, an override of two texts asked for index 2 falls back to
     * rankingValues.get(2), which throws when that list is null or too short.
     */
    String getRankingValue(int currentAnswerIndex, String languageKey) {
        ArrayList texte;
        if(rankingOverrides!=null && rankingOverrides.containsKey(languageKey)) {
            texte = (ArrayList)rankingOverrides.get(languageKey);
            if(texte.size()>currentAnswerIndex)
                return ((String)texte.get(currentAnswerIndex)).trim();
        }
        return ((String) rankingValues.get(currentAnswerIndex)).trim();
    }

    /**
     * Only override texts get the {value} marker replacement for ranking questions; the default
     * text and non-ranking overrides are returned as stored.
     */
    String getTextForKey(String selectedLanguage) {
        if(textOverrides==null||selectedLanguage==null || textOverrides.containsKey(selectedLanguage)==false)
            return text;
        if(type==QuestionType2.ranking) {
            return ((String)textOverrides.get(selectedLanguage)).replace("{value}", "...<!--ranking_value-->");
        }
        return (String)textOverrides.get(selectedLanguage);
    }

    /**
     * Counts ranking values, not entries of answers, and is 0 when none were added.
     */
    Integer getAnswerCount() {
        if(rankingValues==null)
            return 0;
        return rankingValues.size();
    }

    /**
     * For sortable questions i is ignored, and all answer keys come back ordered by text in the
     * given language, with other-answers last. Otherwise group i must exist, or get throws
     * IndexOutOfBoundsException. The sorted branch builds a new list on each call, while the other
     * branch returns the group's own list.
     */
    ArrayList getAnswerKeys(int i, String language_key) {
        if(sortable) {
            AnswerComparator comp = new AnswerComparator(this, language_key);
            TreeMap map = new TreeMap(comp);
            map.putAll(answers);
            ArrayList keys = new ArrayList<Integer>();
            keys.addAll(map.keySet());
            return keys;
        }
        Pseudotan pt = groups.get(i);
        return pt.values;
    }

    String getValueByKey(String languageKey) {
        if(valueByKey!=null && valueByKey.containsKey(languageKey))
            return ((String)valueByKey.get(languageKey));
        return defaultValue;
    }

    public synchronized String getInputDatalistDynamic() {
        return datalistDynamic;
    }

    String getErrorText(String language) {
        if(errorByKey!=null && errorByKey.containsKey(language))
            return ((String)errorByKey.get(language));
        return errorText;
    }

    /**
     * The index must be below countJumpIfs(); jumpIfs stays null until the first addJumpIf.
     */
    JumpIf getJumpIf(int i) {
        return (JumpIf)jumpIfs.get(i);
    }

    /**
     * False when no include list was set; hasIncludeList tells that case apart from an id that is
     * not listed. Ids match exactly against the trimmed entries.
     */
    boolean isIncluded(String itemId) {
        if(includeListArray == null)
            return false;
        if(includeListArray.contains(itemId))
            return true;
        return false;
    }

    boolean isExcluded(String itemId) {
        if (excludeListArray == null)
            return false;
        if (excludeListArray.contains(itemId))
            return true;
        return false;
    }

    boolean hasIncludeList() {
        if(includeListArray==null)
            return false;
        return true;
    }

    int countJumpIfs() {
        if(jumpIfs==null)
            return 0;
        return jumpIfs.size();
    }

    /**
     * Back and next button texts are null when neither a default nor a language entry was set.
     */
    String getBackButtonText(String language) {
        if(backButtonTextByKey !=null && backButtonTextByKey.containsKey(language))
            return ((String)backButtonTextByKey.get(language));
        return backButtonText;
    }

    String getNextButtonText(String language) {
        if(nextButtonTextByKey!=null && nextButtonTextByKey.containsKey(language))
            return ((String)nextButtonTextByKey.get(language));
        return nextButtonText;
    }

    private HashMap errorByKey;
}
