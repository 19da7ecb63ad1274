/*
 * Holds the application-wide survey configuration in one shared instance: the directory layout
 * under a base directory, the installed surveys, the current survey and renderer, the app state
 * and the display preferences. readSettingsXml parses tpl/settings.xml into OptionItem questions
 * with numbered RuleItem answers. loadPreferences then reads each stored preference into typed
 * fields, using the XML default as the fallback. saveSettings takes a JSON string keyed Q<n> or
 * Q<n>A<m>, writes the preferences and reloads them the same way. setBaseDir must run before any
 * path is used. saveSettings needs readSettingsXml and createRunner to have run first.
 */
package de.evmevik.survey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import de.evmevik.gui.DatalistInputRenderer;
import de.evmevik.gui.EvalDatabase;
import de.evmevik.gui.SqliteDatabase;
import de.evmevik.gui.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyConfig {

    /**
     * Template text keyed by template key, filled lazily by getCachedResource and never cleared in
     * this class.
     */
    private final HashMap cache = new HashMap();
    /**
     * Eagerly built singleton; the private constructor makes getInstance the only way to reach it.
     */
    private static final SurveyConfig INSTANCE = new SurveyConfig();

    /**
     * loadSurveys clears and re-sorts this list on each call, and getSurveys hands out this same
     * list.
     */
    private final ArrayList<SurveyInfo> surveys = new ArrayList<>();

    /**
     * Must be assigned before createTemplateVars runs, because that method reads the OS name from
     * it.
     */
    public SystemInfo systemInfo;
    public boolean autostartSurvey = false;
    public String exportLocation = "local";
    public String exportLimitation = "new";
    private AppState state = AppState.whatever;

    /**
     * setBaseDir derives these paths together with baseUrl, and all of them stay null until it is
     * called.
     */
    private File baseDir;
    private String baseUrl;
    private File surveysDir, surveyInfoDir, generalDir, currentSurveyDir;
    private SurveyInfo currentSurvey;
    /**
     * Created by createRunner. saveSettings and checkNumericAnswer use it, so it must exist before
     * input settings are saved.
     */
    private DatalistInputRenderer runner;

    /**
     * OptionItem list rebuilt by each readSettingsXml call. saveSettings and loadPreferences both
     * iterate it.
     */
    private ArrayList questions;

    /**
     * These defaults apply until loadPreferences replaces them with stored values or XML defaults.
     */
    private ButtonPosition buttonPosition = ButtonPosition.inline;
    private BoxesPosition boxesPosition = BoxesPosition.right;
    private ProgressbarPosition progressbarPosition = ProgressbarPosition.top;
    private boolean showCommandTableOnce = false;
    private boolean showCommandTableAlways = false;
    private boolean keepScreenOn = false;
    private boolean touchToClick = false;
    private String fontsize = "12";
    private String fontsizeInputs = "100";
    private String boxesSize = "100";
    private boolean debugMode = false;

    private SurveyConfig() {}

    public static SurveyConfig getInstance() {
        return INSTANCE;
    }

    public AppState getState() {
        return state;
    }

    public void setState(AppState state) {
        this.state = state;
    }

    public String getFontsize() {
        return fontsize;
    }

    public String getFontsizeInputs() {
        return fontsizeInputs;
    }

    public String getBoxesSize() {
        return boxesSize;
    }

    public boolean isTouchToClick() {
        return touchToClick;
    }

    public ProgressbarPosition getProgressbarPosition() {
        return progressbarPosition;
    }

    public BoxesPosition getBoxesPosition() {
        return boxesPosition;
    }

    public boolean isShowCommandTableOnce() {
        return showCommandTableOnce;
    }

    public void setShowCommandTableOnce(boolean showCommandTableOnce) {
        this.showCommandTableOnce = showCommandTableOnce;
    }

    ArrayList getQuestions() {
        return questions;
    }

    public File getBaseDir() {
        return this.baseDir;
    }

    /**
     * Backslashes become forward slashes and a trailing slash is added. For example, C:\app gives
     * the base URL C:/app/, which getIndexUrl extends to C:/app/index.html. The four
     * subdirectories are fixed names under baseDir.
     */
    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
        this.baseUrl = String.format("%s/", this.baseDir.getAbsolutePath().replace("\\", "/"));
        this.surveysDir = new File(this.baseDir, "surveys");
        this.surveyInfoDir = new File(this.baseDir, "survey_info");
        this.generalDir = new File(this.baseDir, "general");
        this.currentSurveyDir = new File(this.baseDir, "current_survey");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public File getSurveyInfoDir() {
        return surveyInfoDir;
    }

    public File getGeneralDir() {
        return generalDir;
    }

    public File getSurveysDir() {
        return surveysDir;
    }

    public File getCurrentSurveyDir() {
        return currentSurveyDir;
    }

    public ArrayList<SurveyInfo> getSurveys() {
        return surveys;
    }

    public SurveyInfo getCurrentSurvey() {
        return currentSurvey;
    }

    public void setCurrentSurvey(SurveyInfo currentSurvey) {
        this.currentSurvey = currentSurvey;
    }

    /**
     * Builds one SurveyInfo per file in survey_info, fed line by line. A missing or unreadable
     * directory (listFiles returns null) leaves the list empty. A read error is swallowed, and the
     * partly filled SurveyInfo is still added.
     */
    public void loadSurveys() {
        this.surveys.clear();
        File[] files = this.surveyInfoDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            SurveyInfo info = new SurveyInfo();
            try {
                String line;
                // Reopens the file by name under surveyInfoDir, with a 1024-char reader buffer.
                BufferedReader br = new BufferedReader(new FileReader(this.surveyInfoDir + "/" + f.getName()), 1024);
                while ((line = br.readLine()) != null) {
                    info.addLine(line);
                }
                br.close();
            } catch (IOException ignored) {
            }
            surveys.add(info);
        }
        // Orders by lower-cased S_Name, or by S_ID where a survey has no name.
        Collections.sort(surveys, new SurveyNameComparator(this));
    }

    /**
     * Deletes the .info and .suz files named by the survey key. It then hands P_ID and S_ID to
     * SqliteDatabase.deleteSurvey, removes the matching surveys row and commits. Finally it
     * deletes the directory that Utils.getFile returns. File.delete results are ignored, so a
     * missing file does not stop the remaining steps.
     */
    public void deleteSurvey(SurveyInfo info) {
        File file;
        file = new File(getSurveyInfoDir(), String.format("%s.info", info.getSurveyKey()));
        file.delete();
        file = new File(getSurveysDir(), String.format("%s.suz", info.getSurveyKey()));
        file.delete();
        SqliteDatabase database = SqliteDatabase.getInstance();
        database.deleteSurvey(
                info.getProperties().getProperty("P_ID"),
                info.getProperties().getProperty("S_ID")
        );
        database.executeFormatted("DELETE FROM surveys WHERE P_ID = %s AND S_ID = %s",
                info.getProperties().getProperty("P_ID"),
                info.getProperties().getProperty("S_ID")
        );
        database.commit();
        CommonUtils.deleteRecursively(Utils.getFile(
                info.getProperties().getProperty("P_ID"),
                info.getProperties().getProperty("S_ID"),
                false));
    }

    /**
     * Replaces any earlier renderer with a new one built around the given listener.
     */
    public void createRunner(de.evmevik.survey.ProgressListener progressListener) {
        this.runner = new DatalistInputRenderer(progressListener);
    }

    public DatalistInputRenderer getRunner() {
        return runner;
    }

    /**
     * Streams tpl/settings.xml with a pull parser. Each question tag starts an OptionItem numbered
     * from 1 and resets the answer counter. Each answer tag becomes a RuleItem numbered from 1
     * within that question. Any exception is logged and ends parsing.
     */
    public void readSettingsXml() {
        OptionItem currentQuestion = null;
        this.questions = new ArrayList();
        XmlTag elementTag = null;
        Translator translator = Translator.getInstance();
        int questionCount = 0, ruleCount = 0;
        try {
            XmlPullParser xpp = CommonUtils.openXmlPath("tpl/settings.xml");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    try {
                        // Tag names are matched against XmlTag after lower-casing, and an unknown
                        // name is logged.
                        elementTag = XmlTag.valueOf(xpp.getName().toLowerCase(java.util.Locale.US));
                    } catch (Exception e) {
                        CommonUtils.logErrorWithMessage("readSettingsXML: unsupported tag-name " + xpp.getName(), e);
                    }
                    if(elementTag == XmlTag.settings) {
                        // nothing
                    } else if(elementTag == XmlTag.question) {
                        questionCount++;
                        ruleCount = 0;
                        // The question number forms the Q<n> keys that saveSettings reads and the
                        // %Q<n>A<m>% variables below.
                        currentQuestion = new OptionItem(questionCount, xpp.getAttributeValue(null, "type"));
                        questions.add(currentQuestion);
                        // pref names the stored preference, and default is its fallback value,
                        // kept as the label.
                        currentQuestion.setFilter(xpp.getAttributeValue(null, "pref"));
                        currentQuestion.setLabel(xpp.getAttributeValue(null, "default"));
                        // These two preferences ignore the XML default and fall back to right and
                        // top, matching the field defaults.
                        if("pref_boxes_position".equals(currentQuestion.getFilter())) {
                            currentQuestion.setLabel("right");
                        }
                        if("pref_show_progressbar".equals(currentQuestion.getFilter())) {
                            currentQuestion.setLabel("top");
                        }
                        // A debug value that names no DisplayMode is logged and ignored. content
                        // is a translation key.
                        String caption = xpp.getAttributeValue(null, "debug");
                        if (caption != null) {
                            try {
                                currentQuestion.setDisplay(DisplayMode.valueOf(caption));
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning("readSettingsXML: undefined SettingQuestion.DebugVisibilities " + caption);
                            }
                        }
                        caption = xpp.getAttributeValue(null, "content");
                        if (caption != null) {
                            currentQuestion.setText(translator.translateKey(caption));
                        }
                    }
                    if(elementTag == XmlTag.answer) {
                        ruleCount++;
                        RuleItem currentRule = new RuleItem(ruleCount, currentQuestion);
                        // value is the caption that a single question stores when this answer is
                        // chosen, and default goes into the group as the fallback.
                        currentRule.setFilter(xpp.getAttributeValue(null, "pref"));
                        currentRule.setCaption(xpp.getAttributeValue(null, "value"));
                        currentRule.setGroup(xpp.getAttributeValue(null, "default"));
                        // These three inputs ignore the XML default. Font size falls back to 12,
                        // and input font size and box size fall back to 100, the same as the field
                        // defaults.
                        if("pref_fontsize".equals(currentRule.getFilter())) {
                            currentRule.setGroup(String.valueOf(12));
                        }
                        if("pref_fontsize_inputs".equals(currentRule.getFilter())) {
                            currentRule.setGroup(String.valueOf(100));
                        }
                        if("pref_boxes_size".equals(currentRule.getFilter())) {
                            currentRule.setGroup(String.valueOf(100));
                        }
                        // A debug or platform value that names no constant is logged and leaves
                        // the rule's visibility or mode unchanged.
                        String caption = xpp.getAttributeValue(null, "debug");
                        if (caption != null) {
                            try {
                                currentRule.setVisibility(Visibility.valueOf(caption));
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning("readSettingsXML: undefined SettingAnswer.DebugVisibilities " + caption);
                            }
                        }
                        caption = xpp.getAttributeValue(null, "platform");
                        if (caption != null) {
                            try {
                                currentRule.setMode(Platform.valueOf(caption));
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning("readSettingsXML: undefined Constants.Platforms " + caption);
                            }
                        }
                        // With both content and content_sub present, the translated texts join as
                        // caption<br /><small>sub</small>. content_sub without content is dropped.
                        String caption2 = xpp.getAttributeValue(null, "content_sub");
                        caption = xpp.getAttributeValue(null, "content");
                        if (caption != null) {
                            caption = translator.translateKey(caption);
                            if (caption2 != null) {
                                caption2 = translator.translateKey(caption2);
                                caption = String.format("%s<br /><small>%s</small>", caption, caption2);
                            }
                            currentRule.setText(caption);
                        }
                        // input_cols sets the input width. input_numeric only needs to be present,
                        // and any value turns the numeric check on.
                        if(xpp.getAttributeValue(null, "input_cols") != null) {
                            currentRule.inputSize = xpp.getAttributeValue(null, "input_cols");
                        }
                        if(xpp.getAttributeValue(null, "input_numeric") != null) {
                            currentRule.inputNumeric = true;
                        }
                        currentRule.inputNumericExpression = xpp.getAttributeValue(null, "input_numeric_expression");
                        // For question 3, answer 2, an expression such as $X$ > 0 becomes %Q3A2% >
                        // 0. This names the answer key Q3A2 that saveSettings puts into the
                        // runner's answers before the check.
                        if(currentRule.inputNumericExpression != null) {
                            // $X$ refers to this answer's own variable
                            currentRule.inputNumericExpression = currentRule.inputNumericExpression.replace("$X$", "%Q" + questionCount + "A" + ruleCount + "%");
                        }
                        // Stored under its number, from which saveSettings and loadPreferences
                        // build the Q<n>A<m> keys.
                        currentQuestion.ruleItems.put(ruleCount, currentRule);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            CommonUtils.logErrorWithMessage("readSettingsXML", e);
        }
        // Runs even after a parse error, so the typed fields reflect whatever questions were read.
        this.loadPreferences();
    }

    /**
     * Writes one preference per question or answer, depending on the question type, then reloads
     * the typed fields. A missing key or bad JSON stops processing at that point. Preferences
     * already written are kept, and loadPreferences still runs.
     */
    public void saveSettings(String data) {
        try {
            JSONObject settings = new JSONObject(data);
            OptionItem item;
            int index;
            for (Object question : this.questions) {
                item = (OptionItem) question;
                switch (item.type) {
                    case single:
                        String k = item.getFilter();
                        // Q<n> holds the chosen answer number. For example, Q2 = 3 stores answer
                        // 3's caption, and a number that matches no answer writes nothing.
                        index = settings.getInt(String.format(Locale.US, "Q%d", item.getNumber()));
                        for(int i : item.ruleItems.keySet()) {
                            if(i == index) {
                                Utils.setPref(k, item.ruleItems.get(i).getCaption());
                            }
                        }
                        break;
                    case multiple:
                        for (int i : item.ruleItems.keySet()) {
                            RuleItem currentRule = item.ruleItems.get(i);
                            k = currentRule.getFilter();
                            String qi = String.format(Locale.US, "Q%dA%d", item.getNumber(), i);
                            String v = "0";
                            // Absent keys and any value other than 1, such as true, are stored as
                            // 0.
                            if(settings.has(qi) && "1".equals(settings.optString(qi))) {
                                v = "1";
                            }
                            Utils.setPref(k, v);
                        }
                        break;
                    case input:
                        for (int i : item.ruleItems.keySet()) {
                            RuleItem currentRule = item.ruleItems.get(i);
                            k = currentRule.getFilter();
                            String qi = String.format(Locale.US, "Q%dA%d", item.getNumber(), i);
                            // Any JSON type is stored in string form. The raw value goes into the
                            // runner's answers under Q<n>A<m> before validation, even when the
                            // default replaces it afterwards.
                            String v = settings.get(qi).toString();
                            getRunner().state.answers.put(qi, v);
                            if(!checkNumericAnswer(v, currentRule)) {
                                v = currentRule.getGroup();
                            }
                            Utils.setPref(k, v);
                        }
                        break;
                    default:
                        CommonUtils.logWarning(String.format(Locale.US, "saveSettings: unimplemented question-type %s", item.type));
                        break;
                }
            }
        } catch (JSONException ex) {
            CommonUtils.logErrorWithMessage("saveSettings: JSONException", ex);
        }
        this.loadPreferences();
    }

    /**
     * Rules without input_numeric always pass. Otherwise the value must consist only of digits,
     * dots and minus signs and must parse as a Double, so 12.5 passes while 1-2, 1e3 and the empty
     * string fail. A valid number with an expression is then judged by the runner's testCondition.
     * The EvalDatabase is created first if the runner has none.
     */
    private boolean checkNumericAnswer(String value, RuleItem currentRule) {
        if(!currentRule.inputNumeric) {
            return true;
        }
        boolean valid = Pattern.matches("[0-9.-]+", value);
        if(valid) {
            try {
                Double.valueOf(value);
            } catch (NumberFormatException ex) {
                valid = false;
            }
        }
        if(!valid) {
            return false;
        }
        if(currentRule.inputNumericExpression == null) {
            return true;
        }
        if(getRunner().evalDatabase == null) {
            getRunner().evalDatabase = new EvalDatabase();
        }
        valid = getRunner().testCondition(currentRule.inputNumericExpression, currentRule.questionId, null, null);
        return valid;
    }

    /**
     * Reads each known preference into its field, with the XML default as the fallback. Single
     * questions map by pref name to an enum through valueOf, and a stored value that names no
     * constant is logged while the field keeps its earlier value. Multiple answers become booleans
     * through CommonUtils.isTruthy, and input answers are kept as strings. Unknown pref names are
     * only logged.
     */
    private void loadPreferences() {
        OptionItem item;
        RuleItem currentRule;
        for (Object question : this.questions) {
            item = (OptionItem) question;
            switch (item.type) {
                case single:
                    switch (item.getFilter()) {
                        case "pref_button_position":

                            String k = Utils.getPref("pref_button_position", item.getLabel());
                            try {
                                this.buttonPosition = ButtonPosition.valueOf(k);
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning(String.format("loadPreferencedValues: undefined value %s for Constants.ButtonPositions", k));
                            }
                            break;
                        case "pref_boxes_position":
                            k = Utils.getPref("pref_boxes_position", item.getLabel());
                            try {
                                this.boxesPosition = BoxesPosition.valueOf(k);
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning(String.format("loadPreferencedValues: undefined value %s for Constants.BoxesPositions", k));
                            }
                            break;
                        case "pref_show_progressbar":
                            k = Utils.getPref("pref_show_progressbar", item.getLabel());
                            try {
                                this.progressbarPosition = ProgressbarPosition.valueOf(k);
                            } catch (IllegalArgumentException e) {
                                CommonUtils.logWarning(String.format("loadPreferencedValues: undefined value %s for Constants.ProgressbarPositions", k));
                            }
                            break;
                        default:
                            CommonUtils.logWarning(String.format(Locale.US, "loadPreferencedValues: unimplemented question Q%d", item.getNumber()));
                            break;
                    }
                    break;
                case multiple:
                    for (int i : item.ruleItems.keySet()) {
                        currentRule = item.ruleItems.get(i);
                        if ("pref_touch_to_click".equals(currentRule.getFilter())) {
                            this.touchToClick = CommonUtils.isTruthy(Utils.getPref("pref_touch_to_click", currentRule.getGroup()));
                        } else if ("pref_keep_screen_on".equals(currentRule.getFilter())) {
                            this.keepScreenOn = CommonUtils.isTruthy(Utils.getPref("pref_keep_screen_on", currentRule.getGroup()));
                        } else if ("pref_show_command_table_once".equals(currentRule.getFilter())) {
                            this.showCommandTableOnce = CommonUtils.isTruthy(Utils.getPref("pref_show_command_table_once", currentRule.getGroup()));
                        } else if ("pref_show_command_table_always".equals(currentRule.getFilter())) {
                            this.showCommandTableAlways = CommonUtils.isTruthy(Utils.getPref("pref_show_command_table_always", currentRule.getGroup()));
                        } else {
                            CommonUtils.logWarning(String.format(Locale.US, "loadPreferencedValues: unimplemented multiple-answer Q%dA%d", item.getNumber(), i));
                        }
                    }
                    break;
                case input:
                    for (int i : item.ruleItems.keySet()) {
                        currentRule = item.ruleItems.get(i);
                        if ("pref_fontsize".equals(currentRule.getFilter())) {
                            this.fontsize = Utils.getPref("pref_fontsize", currentRule.getGroup());
                        } else if ("pref_fontsize_inputs".equals(currentRule.getFilter())) {
                            this.fontsizeInputs = Utils.getPref("pref_fontsize_inputs", currentRule.getGroup());
                        } else if ("pref_boxes_size".equals(currentRule.getFilter())) {
                            this.boxesSize = Utils.getPref("pref_boxes_size", currentRule.getGroup());
                        } else {
                            CommonUtils.logWarning(String.format(Locale.US, "loadPreferencedValues: unimplemented input-answer Q%dA%d", item.getNumber(), i));
                        }
                    }
                    break;
                default:
                    CommonUtils.logWarning(String.format(Locale.US, "loadPreferencedValues: unimplemented question-type %s", item.type));
                    break;
            }
        }
    }

    public ButtonPosition getButtonPosition() {
        return buttonPosition;
    }

    public String getIndexUrl() {
        return this.getBaseUrl() + "index.html";
    }

    /**
     * Loads a template on its first request and returns the cached text afterwards. A null result
     * is cached as well, since containsKey is then true.
     */
    public String getCachedResource(String templateKey) {
        if(!cache.containsKey(templateKey)) {
            String template = CommonUtils.loadTemplate(templateKey);
            cache.put(templateKey, template);
        }
        return (String) cache.get(templateKey);
    }

    /**
     * A null key leaves the template unset. Alignment is always set to the boxes position name,
     * left or right.
     */
    public TemplateEngine createTemplateVars(String key) {
        TemplateEngine vars = new TemplateEngine();
        if(key != null) {
            vars.template = this.getCachedResource(key);
        }
        vars.set("alignment", getBoxesPosition().toString());
        // Throws if systemInfo has not been assigned yet.
        vars.set("osname", systemInfo.getOsName());
        return vars;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
