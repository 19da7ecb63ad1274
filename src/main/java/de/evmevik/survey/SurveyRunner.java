/*
 * Runs one survey interview and renders each of its screens as HTML built from templates.
 * renderQuestionPage picks the visible questions of the current page and renders their answers,
 * rating matrices, rankings, datalists and answer tables, then replaces %...% variables, media
 * tags, showtext blocks and script tags. Submitted answers come back through loadAnswers, which
 * stores them in state, runs set commands and jump conditions and moves currentFid on to the next
 * visible question; goBack restores the previous page from state.sortOrder. startNewSurvey or
 * loadPartial must run before a question page is rendered, because they create state, the tan and
 * the evaluator. Results, quota counts and export bookkeeping go to the SQLite database, and the
 * login, start, settings, results, partials, export and about screens share the page frame that
 * buildPage builds.
 */
package de.evmevik.survey;

import de.evmevik.gui.EvalDatabase;
import de.evmevik.gui.SqliteDatabase;
import de.evmevik.gui.Utils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the viewport, the dynamic datalist script, answer rows for dynamic datalists,
 * the last text processing step and the reset handling. Everything else runs on mutable fields of
 * this instance, such as answerCount, answerIndex, colspan, pendingPlaceholder, cssWriter and
 * finalScript, so the render methods depend on being called in the order renderSurvey and
 * renderQuestionPage use.
 */
public abstract class SurveyRunner {
    // dreht die Reihenfolge der Elemente um rot Stellen, bei preserveLastValue bleibt das letzte Element am Ende
    private static Set rotateSet(Set original, int rot, boolean preserveLastValue) {
        // A rotation of zero returns the input set itself, not a copy, so callers must not change
        // the returned set.
        if (rot == 0)
            return original;

        int size = original.size();
        if (preserveLastValue)
            size--;

        // The rotation is taken modulo the rotated size because callers pass the tan, which can be
        // far larger than the number of columns. Example: tan 10 with 4 columns gives a rotation
        // of 2. A remainder of zero means a full turn, and the input is returned unchanged.
        rot = rot % size;
        if (rot == 0)
            return original;

        LinkedHashSet result = new LinkedHashSet();
        Integer[] orig = (Integer[]) original.toArray(new Integer[0]);

        for (int i = 0; i < size; i++)
            result.add(orig[(i - rot + size) % size]);

        if (preserveLastValue)
            result.add(orig[size]);

        return result;

    }

    /**
     * Keyed by the numeric quota id used in %quotation_N% tags, with Quote values.
     * loadQuotationCounts, recalculateResults and resetSurvey reset the localCount of every entry.
     */
    public final LinkedHashMap quotations = new LinkedHashMap();
    public final LinkedHashMap<Integer, Interviewer> interviewers = new LinkedHashMap<>();
    public final LinkedHashMap<Integer, Datalist> datalists = new LinkedHashMap<>();
    /**
     * Maps a media key to its MediaSourceTag. applyMediaTags looks entries up by key, or by label
     * when the tag name holds variables. The rating image rules read the extension and the
     * second-size height and width from the same entries.
     */
    public final HashMap media = new HashMap();
    /**
     * Maps the name in a {_script_:name} tag to the ScriptCalculator whose output replaces that
     * tag in replaceScriptTags.
     */
    public final HashMap scripts = new HashMap();
    /**
     * Global variables, substituted as %key% in replaceVariablesRecursive and copied into the
     * global_vars block of each new result record. Their values are cast to String when
     * substituted.
     */
    public final LinkedHashMap globalVars = new LinkedHashMap();
    public final HashMap questionCache = new HashMap();
    public final LinkedHashMap<String, SurveyTitle> pageHistory = new LinkedHashMap<>();
    /**
     * Question numbers shown on the current page, in render order. loadAnswers, applyAnswers,
     * applySetCommands, applyJumpIf, computeJump and goBack all read this list, so it must still
     * describe the page the submitted answers came from.
     */
    public final ArrayList<Integer> currentQuestions = new ArrayList<>();
    /**
     * Plain-text copies of question and input-answer texts, keyed by field name such as Q12 or
     * Q12A3, with HTML stripped and variables replaced. Rebuilt on each page render.
     */
    public final HashMap questionTexts = new HashMap();
    /**
     * Form field names emitted while rendering the current page. Every answer renderer adds to it,
     * and renderQuestionPage clears it first.
     */
    protected final ArrayList fieldNames = new ArrayList();
    private final Translator translator;

    private final Random random = new Random();
    private final StringBuilder finalScript = new StringBuilder(); // zusätzliche Scripte, die am Ende der Seite ausgeführt werden
    /**
     * renderCommandTable empties this log after rendering it; loadAnswers and goBack clear it as
     * well, so the table shows only the commands of the latest step.
     */
    private final ArrayList commandLog = new ArrayList(); // hier werden die ausgewerteten Befehle für die Befehlstabelle gesammelt
    /**
     * Held weakly so that this runner does not keep the listener alive. Both sendMessage
     * overloads log a warning instead of failing once the listener has been collected.
     */
    private final WeakReference messageHandler;
    public String exportVersion, agentId, agentName, createTime, exportUrl, importUrl, projectId, projectName;
    public String surveyId, surveyName, startText, endText, screenoutTexts;
    /**
     * autostart makes the end page queue a delayed surveyStart command. noBack hides the back
     * button in renderSurvey.
     */
    public boolean autostart, autoExport, noBack;
    public ExportFormat exportFileDestination;
    public String additionalContent = "";
    public Questionnaire questionnaire;
    public String language;
    public boolean hasRatingMultiple;

    public Interviewer interviewer;
    public String surveyLogo;
    public String surveyLogoFallback;

    /**
     * Holds the answers, flow items, page groups, order lists and back history of the interview.
     * It is replaced by startNewSurvey, loadPartial and setupSettingsResults. recalculateResults
     * leaves the last replayed interview in it, or null when there was none to replay.
     */
    public QueryBuilder state = null;
    public String exportFolder = "mobilingress";

    public String surveyDescription = "";
    /**
     * boxesText fills the boxes.css template. The two sizes are base pixel values that buildPage
     * scales by the configured boxes size percentage.
     */
    public String boxesText = null;
    public int boxesWidth = 35;
    public int boxesHeight = 35;

    /**
     * Error text from the last condition that went to the evaluator in testCondition.
     */
    public String lastEvalError = "";
    public boolean allowDelete = true;
    /**
     * Evaluates conditions and set expressions. startNewSurvey, loadPartial and recalculateResults
     * create it on first use. While it is null, testCondition counts any non-literal condition as
     * true.
     */
    public EvalDatabase evalDatabase;
    /**
     * A value of 1 makes getExportFilename return exportFilename; any other value builds the name
     * from the project, survey and questionnaire ids.
     */
    protected int exportMode = 0;
    protected String exportFilename;
    /**
     * When false, the auto-forward timer script is left out of interviewer questions in
     * renderQuestion.
     */
    private boolean autoSendEnabled = true;
    private boolean locationRequired = false;

    /**
     * Only a weak reference to the listener is kept, so progress messages reach it only while the
     * caller holds its own reference to the listener.
     */
    protected SurveyRunner(ProgressListener listener) {
        CommonUtils.logInfo("Constructor GMobilingress");
        this.translator = Translator.getInstance();
        this.messageHandler = new WeakReference(listener);
    }

    /**
     * startNewSurvey draws a new seed. loadPartial keeps the seed it finds, and the seed stays 0
     * before the first new interview.
     */
    public long getSeed() {
        return seed;
    }

    /**
     * Records the time that isSessionExpired compares against. Until touch has been called,
     * lastAccessTime is 0 and renderStart treats the session as expired.
     */
    public void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    public void setPendingSave(boolean f) {
        pendingSave = f;
    }

    public void setLocationRequired(boolean f) {
        locationRequired = f;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Becomes true when renderEndPage runs, and false again in startNewSurvey and loadPartial.
     * renderSurvey hides the back button while it is true.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Only logs that the runner is being collected; nothing is released here.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        CommonUtils.logInfo("finalize: GMobilingress");
    }

    /**
     * Scripts collected here are emitted once, as finalJS, by the next renderSurvey, which then
     * empties the buffer. Other screens do not output them.
     */
    public void appendScript(String script) {
        finalScript.append(script);
    }

    /**
     * Renders the named buttons template into the buttons.tpl layout and returns a new engine
     * whose template is that rendered text. Callers then set button values such as btnBackDisplay
     * on the returned engine, and buildPage renders it a second time inside the page.
     */
    private TemplateEngine buildButtonsTemplate(String name) {
        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine vars = config.createTemplateVars("buttons.tpl");
        vars.set("buttonsPosition", config.getButtonPosition().toString());

        vars.set("buttons", config.createTemplateVars(name).render(false));

        TemplateEngine result = new TemplateEngine();
        result.template = vars.render(false);

        return result;
    }

    /**
     * Builds the site.tpl frame shared by every screen: state class, build info, viewport, button
     * position, logo, text direction, stylesheet imports, scaled box and font sizes, the
     * DateTimePicker texts and the buttons. The caller fills content and renders the result. With
     * buttons null the footer is hidden. With the inline button position the buttons go into
     * buttons1 and the footer is hidden too; otherwise they go into buttons2.
     */
    private TemplateEngine buildPage(String language, TemplateEngine buttons) {
        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine vars = config.createTemplateVars("site.tpl");

        vars.set("applicationStatus", "state_" + config.getState());
        vars.set("fastClick", Utils.getBuildInfo());
        vars.set("viewport", getViewport());
        vars.set("buttonsPosition", config.getButtonPosition().toString());

        if (surveyLogo != null)
            vars.set("surveyLogo", String.format(Locale.US, "<img src='%s' id='surveyLogo' alt='' />", surveyLogo));
        // When a fallback is set, it becomes the img src and surveyLogo is loaded through onerror
        // instead, replacing the plain img set just above.
        if (surveyLogo != null && surveyLogoFallback != null)
            vars.set("surveyLogo", String.format(Locale.US, "<img src='%s' onerror='this.src=\"%s\";' id='surveyLogo' alt='' />", surveyLogoFallback, surveyLogo));

        String direction = "ltr";
        // Only language codes listed in RtlLanguages.RTL_LANGUAGES switch to right-to-left; any
        // other value, null included, gives ltr.
        if (Arrays.asList(RtlLanguages.RTL_LANGUAGES).contains(language))
            direction = "rtl";
        vars.set("baseDirection", direction);

        if (config.isDebugMode())
            vars.set("hamburgemenu", CommonUtils.loadHamburgerMenu());

        // The imports are appended in a fixed order, and for equal selectors the later stylesheet
        // wins: customer.css comes after the general files, and survey.css comes after
        // customer.css. The two optional files are imported only when they exist on disk.
        vars.set("css", "");
        // schriftart:
        vars.append("css", "@import \"./general/fonts/roboto.css\";\n");
        // allgemeines css:
        vars.append("css", "@import \"./general/general.css\";\n");
        // DateTimePicker:
        vars.append("css", "@import \"./general/DateTimePicker.css\";\n");
        // Lightbox:
        vars.append("css", "@import \"./general/lightbox.css\";\n");
        // customer.css:
        if (new File(config.getGeneralDir(), "customer.css").exists()) {
            vars.append("css", "@import \"./general/customer.css\";\n");
        }
        // survey.css:
        if (new File(config.getCurrentSurveyDir(), "survey.css").exists())
            vars.append("css", "@import \"./current_survey/survey.css\";\n");
        vars.append("css", "\n");
        // boxes.css:
        float boxesSize = CommonUtils.parseIntOrZero(config.getBoxesSize()).intValue() / 100f;
        TemplateEngine tmp = config.createTemplateVars("boxes.css");
        tmp.setInt("boxesWidth", (int) (boxesWidth * boxesSize));
        tmp.setInt("boxesHeight", (int) (boxesHeight * boxesSize));
        tmp.set("boxes", boxesText);
        vars.append("css", tmp.render() + "\n");
        // sizes.css:
        tmp = config.createTemplateVars("sizes.css");
        tmp.set("fontSize", config.getFontsize());
        int tmpFontSizeInputs = CommonUtils.parseIntOrZero(config.getFontsizeInputs());
        // Textarea text is 90 percent of the input font size, truncated. Example: 20 gives 18.
        int tmpFontSizeTextarea = (int) ((float) tmpFontSizeInputs * 0.9);
        tmp.setInt("fontSizeInputs", tmpFontSizeInputs);
        tmp.setInt("fontSizeTextarea", tmpFontSizeTextarea);
        vars.append("css", tmp.render() + "\n");
        vars.append("css", "\n\n");

        vars.set("DateTimePicker", buildDateTimePickerScript());

        if (buttons == null) {
            vars.set("footerDisplay", "none");
        }
        else {
            if (config.getButtonPosition() == ButtonPosition.inline) {
                vars.set("buttons1", buttons.render());
                vars.set("footerDisplay", "none");
            }
            else
                vars.set("buttons2", buttons.render());
        }

        return vars;
    }

    /**
     * Renders a question screen. The page content comes first, because renderQuestionPage decides
     * finished, fills currentQuestions and collects the rating CSS and scripts the frame needs.
     * Then the back and continue captions are chosen and the frame is built. The collected CSS,
     * command table, optional top progress bar and final scripts are attached last. cssWriter and
     * finalScript are emptied so they apply to this page only.
     */
    public String renderSurvey() {
        SurveyConfig config = SurveyConfig.getInstance();

        String content = renderQuestionPage();

        TemplateEngine buttons = buildButtonsTemplate("surveyButtons.tpl");

        // Every button starts hidden. The values set here are placeholders that the captions below
        // replace when a caption is not empty.
        buttons.set("btnStartDisplay", "none");
        buttons.set("btnBackDisplay", "none");
        buttons.set("btnContinueDisplay", "none");
        buttons.set("btnStartValue", "start");
        buttons.set("btnBackValue", "back");
        buttons.set("btnContinueValue", "back");


        // Back needs at least one earlier page in sortOrder. It is hidden on the end page and when
        // noBack is set.
        if (!finished && !noBack && state.sortOrder.size() > 0) {
            String backText = getBackText();

            if (!"".equals(backText)) {
                buttons.set("btnBackDisplay", "");
                buttons.set("btnBackValue", backText);
            }
        }

        // On the end page currentQuestions is empty, so the caption falls back to the translated
        // cont text.
        String contText = getContinueText();
        if (!"".equals(contText)) {
            buttons.set("btnContinueDisplay", "");
            buttons.set("btnContinueValue", contText);
        }

        TemplateEngine vars = buildPage(this.language, buttons);
        // the rules collected for this page's rating icons
        if (cssWriter != null)
            vars.append("css", cssWriter.toString());
        // Reset so the next page starts a new writer the first time renderRatingAnswer needs one.
        cssWriter = null;

        vars.set("content", content);
        vars.set("additionalContent", additionalContent);
        vars.set("commands", renderCommandTable());
        if(config.getProgressbarPosition() == ProgressbarPosition.top)
            vars.set("progressBarInline",renderProgressBar());

        // Status codes above 4, which are 5 for completed and 31 for screenout in this class, mark
        // the page as the end page for the template.
        String status = "survey";
        if (statusCode > 4)
            status = "end";
        vars.set("surveyStatus", status);

        String finalJS;
        finalJS = finalScript.toString();
        if (finalScript.length() == 0)
            finalJS = "";
        // Emptied after reading, so a script queued for this page is not emitted again on the next
        // one.
        finalScript.setLength(0);
        vars.set("finalJS", finalJS);

        return vars.render();
    }

    protected abstract String getViewport();

    private String renderProgressBar() {
        SurveyConfig config = SurveyConfig.getInstance();
        int progress = calculateProgress();

        TemplateEngine vars = config.createTemplateVars("progressbar01.tpl");
        vars.setInt("progress", progress);

        return vars.render();
    }

    /**
     * The table is output only while the show-once setting is on and something was logged. The log
     * is cleared after rendering. saveResultToDb switches the setting off, so the table appears
     * until the next save.
     */
    private String renderCommandTable() {
        SurveyConfig config = SurveyConfig.getInstance();

        if (!config.isShowCommandTableOnce())
            return "";

        if (commandLog.size() == 0)
            return "";

        TemplateEngine table = config.createTemplateVars("commandTable.tpl");

        table.set("position", translator.translateIn(language, "thCommandPosition"));
        table.set("type", translator.translateIn(language, "thCommandType"));
        table.set("unparsed", translator.translateIn(language, "thCommandUnparsed"));
        table.set("parsed", translator.translateIn(language, "thCommandParsed"));
        table.set("return", translator.translateIn(language, "thCommandReturn"));

        TemplateEngine row = config.createTemplateVars("commandTableRow.tpl");

        StringBuilder content = new StringBuilder();
        for (Object o : commandLog) {
            Command item = (Command) o;

            // The same row engine is reused for every command; clearExceptLayout drops the
            // previous row's values first.
            row.clearExceptLayout();
            row.set("position", item.position);
            row.set("type", item.type.toString());

            // The iff enum constant is shown as if.
            if (item.type == CommandType.iff)
                row.set("type", "if");

            row.set("unparsed", item.unparsed);
            row.set("parsed", item.parsed);
            row.set("result", item.result);

            content.append(row.render());
        }

        table.set("content", content.toString());
        commandLog.clear();

        return table.render();
    }

    /**
     * Builds the DateTimePicker configuration script from translated weekday names, starting with
     * Sunday, month names and button texts. Each text goes through escapeSingleQuote because it
     * ends up inside a single-quoted JavaScript string.
     */
    private String buildDateTimePickerScript() {
        StringBuilder buf = new StringBuilder();

        buf.append("\n\n\n// DateTimePickerSettings\n\n");

        buf.append(String.format("DateTimePicker.days = ['%s', '%s', '%s', '%s', '%s', '%s', '%s'];\n",
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "So//weekday Sunday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Mo//weekday Monday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Di//weekday Tuesday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Mi//weekday Wednesday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Do//weekday Thursday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Fr//weekday Friday")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Sa//weekday Saturday"))));
        buf.append(String.format("DateTimePicker.months = ['%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s'];\n",
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Januar")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Februar")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "März")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "April")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Mai")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Juni")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Juli")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "August")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "September")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Oktober")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "November")),
                CommonUtils.escapeSingleQuote(translator.translateIn(language, "Dezember"))));
        buf.append(String.format("DateTimePicker.calendarWeekAbbreviation = '%s';\n", CommonUtils.escapeSingleQuote(translator.translateIn(language, "KW"))));
        buf.append(String.format("DateTimePicker.buttonTodayValue = '%s';\n", CommonUtils.escapeSingleQuote(translator.translateIn(language, "Heute"))));
        buf.append(String.format("DateTimePicker.buttonNowValue = '%s';\n", CommonUtils.escapeSingleQuote(translator.translateIn(language, "Jetzt"))));
        buf.append(String.format("DateTimePicker.clockValue = '%s';\n", CommonUtils.escapeSingleQuote(translator.translateIn(language, "Uhr"))));

        return buf.toString();
    }

    /**
     * The continue caption comes from the last visible question's getNextButtonText, if that is non-null.
     * Otherwise it uses the translated default "cont".
     */
    private String getContinueText() {
        Integer fid = (Integer) Lists.last(currentQuestions);
        if (fid != null) {
            String result = questionnaire.questions.get(fid).getNextButtonText(language);
            if (result != null)
                return result;
        }

        return translator.translateIn(language, "cont");
    }

    /**
     * The back caption comes from the last visible question's getBackButtonText, if that is non-null.
     * Otherwise it uses the translated default "back".
     */
    private String getBackText() {
        Integer fid = (Integer) Lists.last(currentQuestions);
        if (fid != null) {
            String result = questionnaire.questions.get(fid).getBackButtonText(language);
            if (result != null)
                return result;
        }

        return translator.translateIn(language, "back");
    }

    /**
     * Renders every question of the current page (groupId) that passes its show condition. It
     * records the shown questions in currentQuestions and state.allOrder. When nothing is visible
     * it moves on to the next flow item by recursion. It returns the end page when there is no
     * current question.
     */
    private String renderQuestionPage() {
        SurveyConfig config = SurveyConfig.getInstance();
        // The per-page collections are cleared first, because every renderer called below adds to
        // them.
        currentQuestions.clear();
        fieldNames.clear();
        questionTexts.clear();

        TextBuilder buf = new TextBuilder();

        Question question = getCurrentQuestion();
        // A missing current question means the flow has ended, so the end or screenout page is
        // rendered in place of questions.
        if (question == null)
            return renderEndPage();

        // groupId becomes the page of the current question. Every question listed in state.groups
        // for that page is a candidate, in group order, and answerCount restarts so element ids
        // are unique within the page.
        groupId = question.page;
        String pageText = "";
        answerCount = 0;
        String seperator = null;
        boolean firstQuestion = true;
        for (int i = 0; i < ((ArrayList) state.groups.get(groupId)).size(); i++) {
            Integer fid = (Integer) ((ArrayList) state.groups.get(groupId)).get(i);
            question = (Question) questionnaire.questions.get(fid);
            // Only the first question's pageText is kept, and it is shown as the page heading only
            // when more than one question ends up visible.
            if (i == 0)
                pageText = question.pageText;
            boolean passed;
            // After goBack, filterIds lists the questions that were shown on that page before, and
            // they are shown again without testing showIf. It is used for one render and cleared
            // after the loop.
            if (filterIds != null) {
                passed = filterIds.contains(String.valueOf(fid));
            }
            else {
                passed = testCondition(question.showIf, fid, CommandType.showif, "Q" + fid);
            }

            if (!passed)
                continue;

            currentQuestions.add(fid);
            // Only the last visible question's minDisplayTime counts, because the value is reset for
            // each question and checked after the loop.
            minDisplayTime = 0.0;
            if (question.minDisplayTime != null)
                minDisplayTime = CommonUtils.parseDoubleOrZero(question.minDisplayTime);

            // The separator template is rendered once per page, on first use, and placed only
            // between visible questions.
            if (!firstQuestion) {
                if (seperator == null)
                    seperator = config.createTemplateVars("questionSeparator.tpl").render();

                buf.append(seperator);
                buf.append("\n");
            }

            firstQuestion = false;
            buf.append(renderQuestion(fid));
            buf.append("\n");

            // currentFid ends on the last visible question, which is where computeJump continues
            // from after the answers come back.
            currentFid = fid;
        }
        filterIds = null;

        // Nothing on this page passed its condition. Rendering restarts at the flow successor of
        // the current question and recurses page by page until something is visible or the flow
        // has no successor.
        if (buf.length() == 0) {
            // nichts anzuzeigen: mit der nächsten Frage weitermachen
            Integer next = ((FlowItem) state.items.get(currentFid)).next;

            if (next != null) {
                currentFid = next;
                return renderQuestionPage();
            }

            // This German text becomes the page content when no flow successor exists.
            return "kein Inhalt - Ende anzeigen?";
        }

        // Shown questions are appended to allOrder on every render, so showing a page again after
        // going back adds its questions again.
        for (Object o : currentQuestions)
            state.allOrder.add((Integer) o);

        if (currentQuestions.size() > 0)
            state.selected = (Integer) currentQuestions.get(currentQuestions.size() - 1);

        // Example: a page with two visible questions and a non-empty pageText on its first
        // question gets the pageText.tpl block in front of the questions.
        if (currentQuestions.size() > 1 && !"".equals(pageText)) {
            TemplateEngine pageTextVars = config.createTemplateVars("pageText.tpl");
            pageTextVars.set("page_text", pageText);

            buf.prepend(pageTextVars.render() + "\n");
        }

        if (minDisplayTime.doubleValue() != 0.0) {
            TemplateEngine tmp = config.createTemplateVars("minDisplayTime.tpl");

            // minDisplayTime is in seconds and the script gets milliseconds. Example: 2.5 gives
            // "2500.0".
            tmp.set("minDisplayTime", String.valueOf(minDisplayTime.doubleValue() * 1000.0));

            finalScript.append(tmp.render());
            finalScript.append("\n\n");
        }

        // Variables are replaced once over the whole page, after every question and answer has
        // been rendered.
        return replaceVariables(buf.toString());
    }

    /**
     * Called when there is no current question. It marks the interview finished and queues the
     * restart command when autostart is set. Then it either renders the screenout page, which
     * saves with status 31, or saves with status 5 and renders the end text. Each call saves the
     * result again.
     */
    private String renderEndPage() {
        finished = true;

        if (autostart)
            appendScript("$(function() {setTimeout('sendCommand(\"surveyStart\")', 300)});");

        if (screenoutNumber != null)
            return renderScreenout();

        statusCode = 5;
        saveResult();
        sendMessage(75);
        return renderEndText();
    }

    /**
     * Saves with status 31 and picks the message. The default is the translated strSCREENOUT with
     * the screenout number appended unless that number is 1. screenoutTexts holds entries
     * separated by ---, and number N takes entry N-1. Example: 'a---b' with number 2 gives b. An
     * entry that is missing or empty keeps the default message.
     */
    private String renderScreenout() {
        SurveyConfig config = SurveyConfig.getInstance();

        statusCode = 31;
        saveResult();

        String message = translator.translateIn(language, "strSCREENOUT");
        if (screenoutNumber.intValue() != 1)
            message += screenoutNumber;

        if (screenoutTexts != null) {
            String[] screenouts = screenoutTexts.split("---");

            if (screenouts.length >= screenoutNumber.intValue() && !"".equals(screenouts[screenoutNumber.intValue() - 1]))
                message = screenouts[screenoutNumber.intValue() - 1].trim();
        }

        TemplateEngine endText = config.createTemplateVars("simpleDiv.tpl");
        endText.set("id", "id='txtScreenout'");

        TextBuilder buf = new TextBuilder(message);
        CommonUtils.normalizeHtml(buf);

        endText.set("content", buf.toString());

        return endText.render();
    }

    /**
     * Prepares question or answer text. HTML is normalised, the pending embedded input field is
     * inserted, then showtext blocks, media tags and script tags are replaced. Variables are
     * replaced later by the callers, except inside script output.
     */
    protected String renderQuestionText(String text, Integer qid) {
        TextBuilder buf = new TextBuilder(text);
        CommonUtils.normalizeHtml(buf);

        // An input answer whose field belongs inside the next answer's text leaves its placeholder
        // and rendered control in these fields. The first text containing the placeholder takes
        // the control, and the placeholder is cleared so it is used once.
        if (!pendingPlaceholder.equals("") && buf.contains(pendingPlaceholder)) {
            buf.replace(pendingPlaceholder, pendingReplacement);
            pendingPlaceholder = "";
        }

        replaceShowtext(buf, qid);
        applyMediaTags(buf);
        // The return value is ignored because TextBuilder.of works on buf itself, so the script
        // output lands in buf.
        replaceScriptTags(buf, qid);

        return buf.toString();
    }

    /**
     * Renders one question with its answers. renderAnswers fills item.shownAnswers as it runs, and
     * replacePlurals reads those values afterwards.
     */
    private String renderQuestion(Integer fid) {
        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine vars = config.createTemplateVars("question.tpl");

        ((FlowItem) state.items.get(fid)).clearJump();
        state.items.get(fid).markStart();

        Question question = (Question) questionnaire.questions.get(fid);

        // Ranking values are checked before rendering, so invalid or hidden ranks are cleared
        // before the form shows them.
        if (question.type == QuestionType2.ranking)
            validateRanking(question);

        // The text is split at [footer]: the part before it is the question row and the part after
        // it is the footer. A text that is only the marker splits into no parts, which gives the
        // empty question row below.
        String[] parts = renderQuestionText(question.getTextForKey(language), fid).split("\\[footer\\]");
        String row;
        if (parts.length > 0)
            row = parts[0];
        else
            row = "";

        // The question text is stored in plain form, HTML stripped and variables replaced, under
        // Q<fid>.
        questionTexts.put("Q" + fid, replaceVariables(CommonUtils.stripHtml(row)));

        if (question.type == QuestionType2.inputsingle && question.datalistDynamic != null)
            row += renderDynamicListButton(question);

        vars.set("id", "Q" + fid);
        vars.set("question", row);
        vars.set("answers", renderAnswers(fid));

        if (parts.length == 2) {
            // The footer is set only when the split gives exactly two parts. A leading <br />, six
            // characters long, right after the marker is dropped.
            if (parts[1].startsWith("<br />"))
                vars.set("footer", parts[1].substring(6));
            else
                vars.set("footer", parts[1]);
        }

        // A non-empty comment on the flow item is shown as the question's error message.
        String error = ((FlowItem) state.items.get(fid)).comment;
        if (error != null && !"".equals(error)) {
            TemplateEngine tmp = config.createTemplateVars("error.tpl");

            tmp.set("error", error);

            vars.set("error", tmp.render());
        }

        if (question.hasResetButton()) {
            TemplateEngine tmp = config.createTemplateVars("resetButton.tpl");
            tmp.setInt("FID", fid.intValue());
            vars.set("resetButton", tmp.render());
        }

        TextBuilder text = new TextBuilder(vars.render());

        // nach der angegebenen Zeit automatisch weiter:
        if (question.type == QuestionType2.interviewer && question.autoForwardTime > 0.0 && autoSendEnabled) {
            text.append("<script type=\"text/javascript\"> ");
            // autoForwardTime is in seconds and the timeout takes milliseconds. Example: 3.0 gives
            // a 3000.0 millisecond timeout before sendData.
            text.append("window.setTimeout(\"sendData()\", " + question.autoForwardTime.doubleValue() * 1000.0 + " ); ");
            text.append("</script>");
        }

        if (question.type == QuestionType2.ranking)
            appendRankingScript(fid, text);

        // The question number is substituted after the whole question has been rendered, so
        // %Q_NUMBER% also works in answer, footer and script text.
        text.replace("%Q_NUMBER%", String.valueOf(fid));

        replacePlurals(text, fid);

        return text.toString();
    }

    /**
     * Each {plural:one:many} becomes its first form when exactly one answer of the question was
     * shown and its second form otherwise. Example: {plural:item:items} with two shown answers
     * becomes items. The matches come from a snapshot of the text, while the replacements change
     * the builder.
     */
    private void replacePlurals(TextBuilder buf, Integer fid) {
        if (!buf.contains("{plural:"))
            return;

        String regex = "\\{plural:(.*?):(.*?)\\}";
        Matcher m = Pattern.compile(regex).matcher(buf.toString());
        while (m.find()) {
            if (state.items.get(fid).shownAnswers.size() == 1)
                buf.replace(m.group(), m.group(1));
            else
                buf.replace(m.group(), m.group(2));
        }
    }

    /**
     * Appends a script that copies the question HTML into rankingQuestions, pushes one label per
     * answer position into rankingValues and calls initRanking. Single quotes in labels are
     * escaped because the labels sit inside single-quoted strings, and the CDATA markers keep the
     * script valid inside XHTML.
     */
    private void appendRankingScript(Integer fid, TextBuilder buf) {
        buf.append("\n");
        buf.append("<script type=\"text/javascript\">").append("\n");
        buf.append("/*<![CDATA[*/").append("\n\n");

        String qid = "Q" + fid;
        Question question = (Question) questionnaire.questions.get(fid);

        buf.append("rankingQuestions['" + qid + "'] = dge('" + qid + "_question').innerHTML;").append("\n\n");
        buf.append("rankingValues['" + qid + "'] = new Array();").append("\n");

        for (int i = 0; i < question.getAnswerCount().intValue(); i++) {
            buf.append("rankingValues['" + qid + "'].push('" + question.getRankingValue(i, language).replace("'", "\\'") + "');");
            buf.append("\n");
        }

        buf.append("\n");

        buf.append("initRanking('" + qid + "');").append("\n\n");

        buf.append("/*]]>*/").append("\n");
        buf.append("</script>").append("\n\n");
    }

    /**
     * Renders the answer rows of a question and rebuilds item.shownAnswers from the answers that pass
     * showIf. Datalist-based question types return early with their own layout.
     */
    private String renderAnswers(Integer fid) {
        SurveyConfig config = SurveyConfig.getInstance();
        Question question = (Question) questionnaire.questions.get(fid);

        FlowItem item = state.items.get(fid);
        item.shownAnswers.clear();

        final TemplateEngine vars = config.createTemplateVars("answers.tpl");
        vars.setInt("FID", fid.intValue());

        // The datalist-based types return before the empty-answers check, so they render even
        // without answer entries.
        if (question.type == QuestionType2.inputmultiple) {
            vars.set("answers", renderDatalistMultiple(question, item));
            return vars.render();
        }

        if (question.type == QuestionType2.inputsingle) {
            vars.set("answers", renderDatalistSingle(question, "", question.datalistDynamic == null));
            return vars.render();
        }

        // A question with no answers renders nothing at all, not even the answers template.
        if (question.answers.size() == 0)
            return "";

        if (question.type == QuestionType2.rating || question.type == QuestionType2.ratingmultiple) {
            computeRatingMasks(question, item);

            // colspan is 1, plus the column count that computeRatingMasks stores in item.ratingColumnCount,
            // plus 1 when the question has an answer suffix. renderInterviewerAnswer uses it.
            int cs = 1 + item.ratingColumnCount;
            if (question.hasAnswerSuffix)
                cs++;

            colspan = String.valueOf(cs);
        }

        TextBuilder rows = new TextBuilder();
        boolean hasDropDown = false;
        SelectBuilder dropDown = null;

        // answerIndex counts rendered answer rows; renderRatingValues uses it to decide where
        // header rows repeat.
        answerIndex = 0;

        // Answer rotation depends on the tan. Example: answerOrderCount 4 and tan 10 give rot (10-1) % 4 =
        // 1. Each interview therefore sees a different answer order, and the same interview always
        // sees the same order.
        int answerRot = 0;
        if (question.answerOrderCount > 1)
            answerRot = (tan - 1) % question.answerOrderCount;

        // getAnswerKeys gives the answer ids in display order for this rotation.
        final ArrayList keys = question.getAnswerKeys(answerRot, language);

        for (int i = 0; i < keys.size(); i++) {
            int aid = (Integer) keys.get(i);
            Answer answer = (Answer) question.answers.get(aid);

            // An answer that fails its show condition is skipped before shownAnswers, answerIndex
            // or the output change.
            if (!testCondition(answer.showCondition, question.questionNumber, CommandType.showif, "Q" + question.questionNumber + "A" + aid))
                continue;

            item.shownAnswers.add(aid);

            String row;

            switch (answer.type) {
                case single:
                    row = renderSingleAnswer(fid.intValue(), answer);
                    rows.append(row);
                    break;

                case single_dropdown:
                    // All single_dropdown answers of a question share one select. The first one
                    // creates it and appends a row holding a marker, each one adds an option, and
                    // after the loop the marker is replaced by the rendered select. When the
                    // question has no value text the select gets an empty option; otherwise that
                    // text becomes the first, empty-valued option.
                    if (!hasDropDown) {
                        String fieldName = "Q" + question.questionNumber;
                        dropDown = new SelectBuilder(fieldName);
                        dropDown.setCssClass("combobox");
                        dropDown.withEmptyOption = question.getValueByKey(language).equals("");
                        dropDown.setSelectedValue((String) state.answers.get(fieldName));
                        fieldNames.add(fieldName);

                        if (!question.getValueByKey(language).equals(""))
                            dropDown.addOption("", question.getValueByKey(language));

                        TemplateEngine inputVars = config.createTemplateVars("answerInput.tpl");
                        inputVars.set("class", "answer");
                        inputVars.set("answer", "<!>");
                        inputVars.set("colspan", "1");
                        inputVars.set("class_answer_input_form", "answer_input_form");
                        inputVars.set("class_answer_input_text", "answer_input_text");
                        // Platzhalter, wird nach der Schleife durch das Dropdown ersetzt
                        inputVars.set("text", "xxxDROPDOWNxxx");

                        rows.append(inputVars.render());
                    }

                    dropDown.addIntOption(aid, answer.getText(language));

                    hasDropDown = true;
                    break;

                case multiple:
                    row = renderMultipleAnswer(fid.intValue(), answer);
                    rows.append(row);
                    break;

                case input:
                    row = renderInputAnswer(question, answer);
                    rows.append(row);
                    break;

                case interviewer:
                    // Interviewer rows inside rating questions repeat the header rows the same way
                    // rating answers do.
                    if (question.type == QuestionType2.rating || question.type == QuestionType2.ratingmultiple) {
                        row = renderRatingValues(question, answer, "value_description");
                        rows.append(row);

                        row = renderRatingValues(question, answer, "value");
                        rows.append(row);
                    }

                    row = renderInterviewerAnswer(fid, answer);
                    rows.append(row);
                    break;

                case rating:
                    row = renderRatingValues(question, answer, "value_description");
                    rows.append(row);

                    row = renderRatingValues(question, answer, "value");
                    rows.append(row);

                    row = renderRatingAnswer(question, answer);
                    rows.append(row);
                    break;

                case ranking:
                    row = renderRankingAnswer(fid.intValue(), answer);
                    rows.append(row);
                    break;

                case table:
                    rows.append(renderAnswerTable(fid, answer));
                    break;

                default:
                    // An unhandled answer type produces a translated error row spanning colspan.
                    row = "<tr><td colspan=\"" + colspan + "\">" + translator.translateFormatIn(language, "errorNotImplementedAnswerType", new Object[]{String.valueOf(answer.type)}) + "</td></tr>";
                    rows.append(row);
                    break;

            }

            // answerIndex rises after every rendered answer. renderInputAnswer lowers it in
            // advance when its control was held back for the next answer.
            answerIndex++;
            rows.append("\n");
        }

        if (hasDropDown) {
            rows.replace("xxxDROPDOWNxxx", dropDown.render());
        }

        vars.set("answers", rows.toString());

        return vars.render();
    }

    /**
     * Renders a table answer, then replaces its {single:...}, {multiple:...} and {input:...} tags
     * with form controls. A tag body is split at ; into parts, and the first part is split at ,
     * into a name, a value and sizes. The field name is Q<fid> followed by that name. Example:
     * {single:A1,2} on question 7 gives a radio named Q7A1 with value 2.
     */
    private CharSequence renderAnswerTable(Integer fid, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        final TemplateEngine layout = config.createTemplateVars("answerTable.tpl");
        layout.set("content", renderAnswerTableCells(fid, answer));
        setAnswerClass(layout, answer, null);

        String row = layout.render();

        TextBuilder buf = new TextBuilder(row);

        final String regex = "\\{(single|multiple|input|hidden):(.*?)\\}";
        Matcher m = Pattern.compile(regex).matcher(row);
        while (m.find()) {
            String[] allParts = m.group(2).split(";");
            String[] valueParts = allParts[0].split(",");

            // Every matched tag, hidden ones included, raises answerCount and registers its field
            // name.
            answerCount++;
            String fieldName = "Q" + fid + valueParts[0];
            fieldNames.add(fieldName);

            if ("single".equals(m.group(1).toLowerCase(Locale.US))) {
                int value = 1;
                // Without a value the radio uses 1. It is checked when the stored answer, parsed
                // as an integer, equals that value.
                if (valueParts.length > 1)
                    value = CommonUtils.parseIntOrZero(valueParts[1]);

                TemplateEngine vars = config.createTemplateVars("answerTableRadio.tpl");
                vars.set("id", "r" + answerCount);
                vars.set("question", "Q" + fid);
                vars.set("field", fieldName);
                vars.set("content", FormHtml.radioButtonByIndex(fieldName, Integer.valueOf(value), CommonUtils.parseIntOrZero((String) state.answers.get(fieldName)), "r" + answerCount));

                buf.replace(m.group(0), vars.render());
            }

            if ("multiple".equals(m.group(1).toLowerCase(Locale.US))) {
                // Without a value the checkbox uses "1", and it is checked when the stored answer
                // equals that text.
                String value = "1";
                if (valueParts.length > 1)
                    value = valueParts[1];

                TemplateEngine vars = config.createTemplateVars("answerTableCheckbox.tpl");
                vars.set("id", "m" + answerCount);
                vars.set("question", "Q" + fid);
                vars.set("content", FormHtml.checkboxIfEqual(fieldName, value, (String) state.answers.get(fieldName), "m" + answerCount));

                buf.replace(m.group(0), vars.render());
            }

            if ("input".equals(m.group(1).toLowerCase(Locale.US))) {
                // ist das ein Dropdown?
                boolean hasDdl = false;
                Datalist dl = null;
                // An input tag becomes a select when one of its parts reads dropdown:<name> and a
                // datalist with that name exists; substring(9) strips the nine characters of
                // dropdown:. A dropdownfirstvalue: part, nineteen characters long, supplies an
                // empty-valued first option.
                if (m.group(2).contains("dropdown:")) {
                    String id = "";
                    for (String part : allParts) {
                        if (part.contains("dropdown:")) {
                            id = part.substring(9).trim();
                            break;
                        }
                    }

                    for (Object o : datalists.entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        Datalist tmp = (Datalist) entry.getValue();
                        if (tmp.name.equals(id)) {
                            hasDdl = true;
                            dl = tmp;
                            break;
                        }
                    }
                }

                if (hasDdl) {
                    SelectBuilder dropDown = new SelectBuilder(fieldName);
                    dropDown.setCssClass("combobox");
                    dropDown.setSelectedValue((String) state.answers.get(fieldName));
                    if (m.group(2).contains("dropdownfirstvalue:")) {
                        for (String part : allParts) {
                            if (part.contains("dropdownfirstvalue:")) {
                                dropDown.addOption("", part.substring(19).trim());
                                break;
                            }
                        }
                    }

                    for (Object o : dl.items.keySet()) {
                        String key = (String) o;

                        // Datalist items whose show condition fails are left out of the select.
                        if (!testCondition(((DatalistItem) dl.items.get(key)).getShowIf(), fid, CommandType.showif, "Q" + fid + valueParts[0] + ", DL-ID " + key))
                            continue;

                        dropDown.addOption(key, ((DatalistItem) dl.items.get(key)).getValue());
                    }

                    buf.replace(m.group(0), dropDown.render());
                }
                else {
                    // Otherwise a temporary Answer carries the input settings: the type from the
                    // second value part (default s), the size from the third (default 20) and the
                    // rows from the fourth (default 1). Example: {input:A2,n,5} gives type n, size
                    // 5 and one row.
                    Answer inputAnswer = new Answer();
                    inputAnswer.inputType = valueParts.length < 2 ? "s" : valueParts[1];
                    inputAnswer.inputSize = valueParts.length < 3 ? "20" : valueParts[2];
                    inputAnswer.inputRows = valueParts.length < 4 ? "1" : valueParts[3];
                    buf.replace(m.group(0), FormHtml.inputForQuestion(fieldName, state.answers.get(fieldName), inputAnswer));
                }
            }
        }

        return buf.toString();
    }

    /**
     * Splits the answer text at | into cells. The first cell gets answer_table_text, even-indexed
     * cells answer_table_form and odd-indexed cells answer_table_form_1. Example:
     * 'Name|{input:A1}|{single:A2}' gives text, form_1 and form. Each cell goes through
     * renderQuestionText, and the form tags stay in place for renderAnswerTable.
     */
    private String renderAnswerTableCells(Integer fid, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        TextBuilder builder = new TextBuilder();

        final String[] parts = answer.getText(language).split("\\|");

        TemplateEngine vars = config.createTemplateVars("answerTableCell.tpl");

        for (int i = 0; i < parts.length; i++) {
            if (i == 0)
                vars.set("class", "answer_table_text");
            else if (i % 2 == 0)
                vars.set("class", "answer_table_form");
            else
                vars.set("class", "answer_table_form_1");

            vars.set("content", renderQuestionText(parts[i].trim(), fid));
            builder.append(vars.render());
        }

        return builder.toString();
    }

    /**
     * Each ranking answer keeps its rank in a hidden input named Q<fid>A<aid> with element id
     * rh<n>, where n is the running answerCount. The template depends on the boxes position.
     */
    private String renderRankingAnswer(int fid, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        answerCount++;
        TemplateEngine vars = config.createTemplateVars(String.format("answerRanking.%s.tpl", config.getBoxesPosition().toString()));

        vars.set("answer", renderQuestionText(answer.getText(language), fid));
        vars.set("Q", "Q" + fid);
        vars.setInt("id", answerCount);

        String fieldName = "Q" + fid + "A" + answer.answerNumber;
        fieldNames.add(fieldName);

        setAnswerClass(vars, answer, "pointer");

        vars.set("ranking", FormHtml.hiddenInput(fieldName, (String) state.answers.get(fieldName), "rh" + answerCount));

        return vars.render();
    }

    /**
     * Renders one matrix row: the answer text, then for each dimension with a non-zero column mask
     * either a text input, a dropdown, or one radio or checkbox cell per visible column, with
     * spacer cells between dimensions and an optional suffix cell. computeRatingMasks must already
     * have filled the masks, which renderAnswers does. Field names are Q<fid>A<aid>_<dim>.
     */
    private String renderRatingAnswer(Question question, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine layout = config.createTemplateVars("answerRating.tpl");
        layout.set("class1", "answer_rating_text");
        layout.set("answer", renderQuestionText(answer.getText(language), question.questionNumber));

        TemplateEngine cellVars = config.createTemplateVars("tableCell.tpl");

        String rating = "";
        boolean skipBorder = true;
        int lastId = 0;
        // Columns rotate by the tan when rotateColumns is set. Each interview keeps one column
        // order and different interviews see different orders.
        int rot = tan;
        String fieldName;

        FlowItem item = (FlowItem) state.items.get(question.questionNumber);
        for (Object o : question.ratingMap.keySet()) {
            int dim = (Integer) o;

            if (state.items.get(question.questionNumber).ratingMasks.get(dim) == 0)
                continue;

            // Spacer cells come only between dimensions. skipBorder turns false after the first
            // dimension that passes the mask check.
            if (!skipBorder) {
                cellVars.set("class", "answer_rating_form_space");
                cellVars.set("content", "&nbsp;");
                rating += "\n";
                rating += cellVars.render();
                cellVars.clearExceptLayout();
            }

            fieldName = "Q" + question.questionNumber + "A" + answer.answerNumber + "_" + dim;
            fieldNames.add(fieldName);

            cellVars.set("class", "answer_rating_form");
            // A non-multiple dimension with a single label is answered by a free-text field, so
            // getRatingValue returns its text unchanged.
            if (question.type != QuestionType2.ratingmultiple && question.ratingMap.get(dim).getLabelCount() == 1) {
                Answer inputAnswer = new Answer();
                inputAnswer.inputType = "s";
                inputAnswer.inputSize = "20";
                inputAnswer.inputRows = "1";
                cellVars.set("content", FormHtml.inputForQuestion(fieldName, state.answers.get(fieldName), inputAnswer));
                rating += "\n";
                rating += cellVars.render();
            }
            else if (question.type != QuestionType2.ratingmultiple && question.isDropdown) {
                SelectBuilder dropDown = new SelectBuilder(fieldName);
                dropDown.setCssClass("combobox");
                dropDown.setSelectedValue((String) state.answers.get(fieldName));
                if (!question.getValueByKey(language).equals(""))
                    dropDown.addOption("", question.getValueByKey(language));
                else
                    dropDown.addOption("", "");

                if (!question.rotateColumns)
                    rot = 0;

                for (Object o2 : rotateSet(question.ratingMap.get(dim).getLabelKeys(), rot, question.lastColumnFixed)) {
                    int column = (Integer) o2;

                    // Column c owns bit 2^(c-1). Example: column 3 is bit 4.
                    int bit = (int) Math.pow(2, column - 1);

                    if ((item.ratingMasks.get(dim) & bit) == 0)
                        continue;

                    dropDown.addIntOption(column, question.ratingMap.get(dim).getLabelText(column, language));
                }

                cellVars.set("content", dropDown.render());
                rating += "\n";
                rating += cellVars.render();
            }
            else {
                // For rating the stored value is the chosen column number. For ratingmultiple the
                // code reads it as a bitmask of checked columns. Example: 6 means columns 2 and 3
                // are checked.
                Integer value = CommonUtils.parseIntOrZero(state.answers.get(fieldName));

                if (!question.rotateColumns)
                    rot = 0;

                int exclusiveKey = -1;
                // For ratingmultiple the first exclusive column, in exclusiveColumns key order,
                // whose bit is set in the stored value is found. Every other visible column of the
                // row is then rendered as a hidden checkbox, so only the exclusive choice stays
                // visible.
                if (question.type == QuestionType2.ratingmultiple && question.ratingMap.get(dim).hasExclusiveColumn()) {
                    for (Object o2 : question.ratingMap.get(dim).exclusiveColumns.keySet()) {
                        int column = (Integer) o2;
                        if (!(Boolean) question.ratingMap.get(dim).exclusiveColumns.get(column))
                            continue;

                        int bit = (int) Math.pow(2, column - 1);
                        if ((value & bit) > 0) {
                            exclusiveKey = column;
                            break;
                        }
                    }
                }

                for (Object o2 : rotateSet(question.ratingMap.get(dim).getLabelKeys(), rot, question.lastColumnFixed)) {
                    int column = (Integer) o2;
                    int bit = (int) Math.pow(2, column - 1);

                    if ((item.ratingMasks.get(dim) & bit) == 0)
                        continue;

                    answerCount++;

                    cellVars.set("class", "answer_rating_form");

                    // lastId starts at 0 and rises after each cell. When it is 1 the cell gets
                    // answer_rating_form_1 and lastId becomes -1, so the 2nd, 4th and 6th cells of
                    // the row alternate. The count runs on across dimensions.
                    if (lastId == 1) {
                        cellVars.set("class", "answer_rating_form_1");
                        lastId = -1;
                    }

                    if (question.type == QuestionType2.rating) {
                        // Radio ids use the zero-based column. Example: column 3 of Q5A2_1 gets id
                        // Q5A2_1_2. The label after it has id lblr<answerCount> and a checked or
                        // unchecked class, which the image rules below select.
                        String id = fieldName + "_" + (column - 1);

                        cellVars.set("additional", " onclick=\"clickContainer(this);checkRadio('" + id + "', 'Q" + question.questionNumber + "', '" + fieldName + "');\"");
                        cellVars.set("content", FormHtml.radioButtonByIndex(fieldName, Integer.valueOf(column), value, id) + "<label id=\"lblr" + answerCount + "\" for=\"" + id + "\" class=\"" + (value == column ? "radio_checked" : "radio_unchecked") + "\"></label>");
                    }

                    if (question.type == QuestionType2.ratingmultiple) {
                        // Checkbox ids and names use the one-based column. Example: column 3 of
                        // Q5A2_1 gives Q5A2_1_3.
                        String id = fieldName + "_" + column;

                        String additional = "";
                        if ((Boolean) question.ratingMap.get(dim).exclusiveColumns.get(column))
                            additional = String.format(Locale.US, "exclusiveMultiplematrix('%s');", id);

                        cellVars.set("additional", String.format(Locale.US, " onclick=\"clickContainer(this);checkCheckbox('%s', 'Q%d');%s\"", id, Integer.valueOf(question.questionNumber), additional));

                        boolean checked = false;
                        if ((value & bit) > 0)
                            checked = true;

                        if (exclusiveKey >= 0 && exclusiveKey != column) // nur wenn exklusiv in der Zeile und nicht das exklusive Element
                            cellVars.set("content", FormHtml.hiddenCheckbox(id, "1", id));
                        else
                            cellVars.set("content", FormHtml.checkboxInput(id, "1", checked, id));
                    }

                    // Bilder für die Buttons per CSS setzen
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();
                    // The writer is created on first use and shared by every rating row of the
                    // page until renderSurvey appends its rules and drops it.
                    if (cssWriter == null)
                        cssWriter = new CssWriter();

                    // The rule's selector is #lblr<answerCount>.radio_unchecked, which matches the
                    // label of this cell. It sets the _2 image as the background with the size
                    // recorded for that image.
                    if (question.ratingMap.get(dim).uncheckedImages.containsKey(column)) {
                        String image = (String) question.ratingMap.get(dim).uncheckedImages.get(column);

                        if (image != null) {
                            // Bild für den Zustand "unchecked"
                            sb.setLength(0);
                            sb.append("background: url(\"./multimedia/images/");
                            sb.append(image);
                            sb.append("_2.");
                            // The image looks up its extension, height (height2) and width
                            // (width2) in media. An image that is missing from media throws
                            // NullPointerException here.
                            sb.append(((MediaSourceTag) media.get(image)).extensions);
                            sb.append("\") no-repeat scroll 0 0 rgba(0,0,0,0);");
                            sb.append("height:");
                            sb.append(((MediaSourceTag) media.get(image)).height2);
                            sb.append("px;");
                            sb.append("width:");
                            sb.append(((MediaSourceTag) media.get(image)).width2);
                            sb.append("px;");

                            sb2.setLength(0);
                            sb2.append("#lbl");
                            sb2.append("r");
                            sb2.append(answerCount);
                            sb2.append(".radio_unchecked");

                            cssWriter.addRule(sb.toString(), sb2.toString());
                        }
                    }

                    // The same rule is built for the checked state, selecting .radio_checked on
                    // the same label.
                    if (question.ratingMap.get(dim).checkedImages.containsKey(column)) {
                        String image = (String) question.ratingMap.get(dim).checkedImages.get(column);

                        if (image != null) {
                            // Bild für den Zustand "checked"
                            sb.setLength(0);
                            sb.append("background: url(\"./multimedia/images/");
                            sb.append(image);
                            sb.append("_2.");
                            sb.append(((MediaSourceTag) media.get(image)).extensions);
                            sb.append("\") no-repeat scroll 0 0 rgba(0,0,0,0);");
                            sb.append("height:");
                            sb.append(((MediaSourceTag) media.get(image)).height2);
                            sb.append("px;");
                            sb.append("width:");
                            sb.append(((MediaSourceTag) media.get(image)).width2);
                            sb.append("px;");

                            sb2.setLength(0);
                            sb2.append("#lbl");
                            sb2.append("r");
                            sb2.append(answerCount);
                            sb2.append(".radio_checked");

                            cssWriter.addRule(sb.toString(), sb2.toString());
                        }
                    }
                    rating += "\n";
                    rating += cellVars.render();
                    lastId++;
                }
            }

            if (skipBorder)
                skipBorder = false;

            cellVars.clearExceptLayout();
        }

        // The suffix cell takes the answer's suffix text and lines up with the placeholder cell
        // that renderRatingValues adds to the header rows.
        if (question.hasAnswerSuffix) {
            cellVars.set("class", "answer_rating_text_1");
            cellVars.set("content", renderQuestionText(answer.getSuffix(language), question.questionNumber));
            rating += "\n";
            rating += cellVars.render();
        }

        // The row class gets error when the flow item lists this answer as invalid.
        setAnswerClass(layout, answer, "hoverline");

        layout.set("rating", rating);

        return layout.render();
    }

    /**
     * The row spans the colspan field, which starts at 2 and is set by renderAnswers for each
     * rating question.
     */
    private String renderInterviewerAnswer(Integer fid, Answer answer) {
        TemplateEngine vars = SurveyConfig.getInstance().createTemplateVars("answerInterviewer.tpl");
        vars.set("colspan", colspan);
        vars.set("content", renderQuestionText(answer.getText(language), fid));
        setAnswerClass(vars, answer, "hoverline");

        return vars.render();
    }

    /**
     * Renders a header row above a rating answer. value_description gives one cell per dimension
     * holding its title, and value gives one cell per visible column label in the same rotated
     * order as the answer cells. The row appears according to ratingDescriptionRepeat or
     * ratingRepeat: 0 means only before the first answer, and n means before every n-th answer.
     * Example: ratingRepeat 3 shows it at answerIndex 0, 3 and 6.
     */
    private String renderRatingValues(Question question, Answer answer, String purpose) {
        SurveyConfig config = SurveyConfig.getInstance();
        // A dropdown matrix needs no label row, because the labels are the options of the select.
        if (question.isDropdown && purpose.equals("value"))
            return "";

        String row = "";
        int i;

        if (purpose.equals("value_description"))
            i = question.ratingDescriptionRepeat;
        else
            i = question.ratingRepeat;

        if (i == 0 && answerIndex != 0)
            return "";

        if (i > 0 && answerIndex % i != 0)
            return "";

        TemplateEngine layout = config.createTemplateVars("answerRating.tpl");
        layout.set("answer", "&nbsp;");

        if (purpose.equals("value_description")) {
            layout.set("class", "answer_rating_value_description");
            layout.set("class1", "answer_rating_text_description");
        }
        else {
            layout.set("class", "answer_rating_value");
            layout.set("class1", "answer_rating_text_value");
        }

        TemplateEngine cellVars = config.createTemplateVars("tableCell.tpl");
        String cells = "";
        boolean skipBorder = true;

        FlowItem item = (FlowItem) state.items.get(question.questionNumber);
        for (Object o : question.ratingMap.keySet()) {
            int key = (Integer) o;

            if (((Integer) ((FlowItem) state.items.get(question.questionNumber)).ratingMasks.get(key)) == 0)
                continue;

            if (!skipBorder) {
                cellVars.set("class", "answer_rating_form_space");
                cellVars.set("content", "&nbsp;");
                if (purpose.equals("value_description"))
                    cellVars.set("class", "answer_rating_value_description_space");
                else
                    cellVars.set("class", "answer_rating_value_space");
                cells += "\n";
                cells += cellVars.render();

                cellVars.clearExceptLayout();
            }

            if (purpose.equals("value_description")) {
                cellVars.set("class", "answer_rating_value_description_text");
                // A dimension without a title suppresses the whole description row, even when
                // earlier dimensions have titles.
                if (((RatingDimension) question.ratingMap.get(key)).getTitle(language) == null)
                    return "";

                cellVars.set("content", renderQuestionText(((RatingDimension) question.ratingMap.get(key)).getTitle(language), question.questionNumber));

                if (!question.isDropdown) {
                    // The title spans as many columns as its mask has set bits. Example: mask 5
                    // gives colspan 2.
                    cellVars.set("additional", " colspan=\"" + Integer.bitCount((Integer) item.ratingMasks.get(key)) + "\"");
                }

                cells += "\n";
                cells += cellVars.render();
            }
            else {
                int rot = tan;
                if (!question.rotateColumns)
                    rot = 0;

                for (Object o2 : rotateSet(question.ratingMap.get(key).getLabelKeys(), rot, question.lastColumnFixed)) {
                    int value = (int) Math.pow(2, (Integer) o2 - 1);

                    if ((((Integer) item.ratingMasks.get(key)) & value) == 0)
                        continue;

                    cellVars.set("class", "answer_rating_value_text");
                    cellVars.set("content", renderQuestionText(((RatingDimension) question.ratingMap.get(key)).getLabelText((Integer) o2, language), question.questionNumber));

                    if (question.ratingWidth != null)
                        cellVars.set("style", " style=\"width:" + question.ratingWidth + "px;\"");

                    cells += "\n";
                    cells += cellVars.render();
                }
            }

            if (skipBorder)
                skipBorder = false;

            cellVars.clearExceptLayout();
        }

        // An empty cell under the suffix column keeps the header aligned with the suffix cells of
        // the answer rows.
        if (question.hasAnswerSuffix) {
            if (purpose.equals("value_description"))
                cellVars.set("class", "answer_rating_text_description");
            else
                cellVars.set("class", "answer_rating_text_value");

            cellVars.set("content", "&nbsp;");
            cells += "\n";
            cells += cellVars.render();
        }

        layout.set("rating", cells);

        row += layout.render();

        row += "\n\n";

        return row;
    }

    /**
     * Renders a free-text, capture or datalist-dropdown input answer with the field Q<fid>A<aid>.
     * When the next answer's text contains %A<aid>,input%, the control is not output as a row: it
     * is kept in pendingReplacement, and renderQuestionText puts it where that placeholder stands.
     * Otherwise the row layout depends on the boxes position, the question type and whether the
     * answer has a suffix.
     */
    private String renderInputAnswer(Question question, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        final int fid = question.questionNumber;
        pendingPlaceholder = "";

        // Capture input types get a translated caption, written onto the answer itself on every
        // render.
        if ("photo".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "capturePhoto");
        if ("video".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "captureVideo");
        if ("sound".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "recordSound");
        if ("barcode".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "scanBarcode");
        if ("signature".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "captureSignature");
        if ("location".equals(answer.inputType))
            answer.caption = translator.translateIn(language, "requestLocation");

        int aid = answer.answerNumber;
        // Only the answer with the next id, aid + 1, is checked for the placeholder.
        Answer nextAnswer = question.answers.get(aid + 1);
        if (nextAnswer != null) {
            // wird das Eingabefeld im Text der nächsten Antwort eingebettet?
            pendingPlaceholder = "%A" + aid + ",input%";
            if (!nextAnswer.getText(language).contains(pendingPlaceholder))
                pendingPlaceholder = "";
        }

        String attributes = "";
        if (!"".equals(pendingPlaceholder)) {
            // bewirkt, dass der Klick ignoriert wird:
            attributes = "onclick=\"disableContainerClick();\"";
        }

        String fieldName = "Q" + fid + "A" + answer.answerNumber;
        fieldNames.add(fieldName);

        // The default value applies only while the stored answer is empty.
        String value = (String) state.answers.get(fieldName);
        if(answer.defaultValue != null && value.equals(""))
            value = answer.defaultValue;

        String answerText = renderQuestionText(answer.getText(language), fid);
        questionTexts.put(fieldName, replaceVariables(CommonUtils.stripHtml(answerText)));

        String content = "";

        // An empty inputKind gives a plain field. dropdown gives a select from the answer's
        // datalist, and a missing or empty datalist gives an error row in its place.
        if (answer.inputKind.equals("")) {
            content = FormHtml.inputForQuestionFull(fieldName, value, answer, attributes);
        }
        else if (answer.inputKind.equals("dropdown")) {
            if (!datalists.containsKey(answer.getDatalistId()))
                return renderErrorRow("errorDatalist");

            Datalist datalist = (Datalist) datalists.get(answer.getDatalistId());
            if (datalist.items.size() == 0)
                return renderErrorRow("errorDatalistData");

            // Dynamic datalists are rendered by the subclass through renderAnswerRow.
            if (answer.dynamicDatalist != null) {
                content = renderAnswerRow(fid, fieldName, value, answer, attributes);
            }
            else {
                SelectBuilder dropDown = new SelectBuilder(fieldName);
                dropDown.setElementId(fieldName);
                dropDown.setSelectedValue(value);
                dropDown.setCssClass("combobox");
                dropDown.setExtraAttributes(attributes);

                // The first option has an empty value and the answer's empty-option text.
                dropDown.addOption("", answer.getEmptyOptionText(language));

                for (Object o2 : datalist.items.keySet()) {
                    String dlId = (String) o2;

                    // Datalist items whose show condition fails are left out of the select.
                    if (!testCondition(((DatalistItem) datalist.items.get(dlId)).getShowIf(), fid, CommandType.showif, "Q" + fid + "A" + answer.answerNumber + ", DL-ID" + ((DatalistItem) datalist.items.get(dlId)).getId()))
                        continue;

                    dropDown.addOption(dlId, ((DatalistItem) datalist.items.get(dlId)).getValue());
                }

                content = dropDown.render();
            }
        }

        if (!pendingPlaceholder.equals("")) {
            // der Inhalt wird später in den Text der nächsten Antwort eingesetzt
            pendingReplacement = content;
            // Nothing is output for this answer, so answerIndex is lowered to cancel the increment
            // renderAnswers makes after it.
            answerIndex--;
            return "";
        }

        // For rating questions colspan adds one spacer plus the visible columns for each non-empty
        // dimension, then subtracts one because the first dimension has no spacer. Example: masks
        // 5 and 2 give (1+2)+(1+1)-1 = 4. A rating question with a suffix adds one more.
        int colspanInt = 1;
        if (question.type == QuestionType2.rating || question.type == QuestionType2.ratingmultiple) {
            FlowItem item = (FlowItem) state.items.get(question.questionNumber);
            colspanInt = 0;
            for (Object o : question.ratingMap.keySet()) {
                int key = (Integer) o;

                if (((Integer) item.ratingMasks.get(key)) == 0)
                    continue;

                colspanInt++;
                colspanInt += Integer.bitCount((Integer) item.ratingMasks.get(key));
            }
            colspanInt--;
        }

        if (question.type == QuestionType2.rating && question.hasAnswerSuffix)
            colspanInt++;

        TemplateEngine vars;
        // Three layouts are possible. With boxes not on the right and a question type other than
        // input, rating or ratingmultiple, the text, a line break, the control and the suffix
        // share one cell. Without a suffix, text and control go into separate cells, with extra
        // classes for input and rating types. With a suffix, answerInputInnerText spans one more
        // column and holds text, control and suffix.
        if (config.getBoxesPosition() != BoxesPosition.right && question.type != QuestionType2.input && question.type != QuestionType2.rating && question.type != QuestionType2.ratingmultiple) {
            vars = config.createTemplateVars("answerInput.tpl");
            vars.setInt("colspan", colspanInt);
            vars.set("answer", "<!>");
            vars.set("class_answer_input_form", "answer_input_form");
            vars.set("class_answer_input_text", "answer_input_text");
            vars.set("text", answerText + "<br />" + content + renderQuestionText(answer.getSuffix(language), fid));
        }
        else if (answer.getSuffix(language).equals("")) {
            vars = config.createTemplateVars("answerInput.tpl");
            vars.setInt("colspan", colspanInt);
            vars.set("answer", renderQuestionText(answer.getText(language), fid));
            vars.set("class_answer_input_form", "answer_input_form");
            vars.set("class_answer_input_text", "answer_input_text");
            if (question.type == QuestionType2.input || question.type == QuestionType2.rating || question.type == QuestionType2.ratingmultiple) {
                vars.set("class_answer_input_form", "answer_input_form answer_input_form1");
                vars.set("class_answer_input_text", "answer_input_text answer_input_text1");
            }
            vars.set("text", content);
        }
        else {
            vars = config.createTemplateVars("answerInputInnerText.tpl");
            vars.setInt("colspan", colspanInt + 1);
            vars.set("content", answerText + content + renderQuestionText(answer.getSuffix(language), fid));
        }

        // A location input without text gets its location markup from FormHtml.applyLocation.
        if ("location".equals(answer.inputType) && "".equals(answerText)) {
            FormHtml.applyLocation(vars);
        }

        setAnswerClass(vars, answer, "hoverline");
        vars.set("trName", fieldName);

        return vars.render();
    }

    /** erstellt die Checkbox für eine Multiple-Antwort */
    private String renderMultipleAnswer(int fid, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        String fieldName = "Q" + fid + "A" + answer.answerNumber;
        fieldNames.add(fieldName);
        Integer value = CommonUtils.parseIntOrNull((String) state.answers.get(fieldName));

        TemplateEngine vars = config.createTemplateVars(String.format("answerMultiple.%s.tpl", config.getBoxesPosition().toString()));

        // An exclusive answer gets the exclusiveMultiple call as its click handler. When it is
        // already checked, with a stored value of 1, the same call is also queued in finalScript,
        // so it runs when the page loads.
        if (answer.exclusive) {
            String additional = String.format(Locale.US, "exclusiveMultiple('Q%d', '%s');", Integer.valueOf(fid), fieldName);
            vars.set("additional", additional);
            if (value != null && value.intValue() == 1) {
                appendScript(additional);
            }
        }

        vars.set("answer", renderQuestionText(answer.getText(language), fid));
        vars.set("id", fieldName);
        vars.setInt("FID", fid);
        setAnswerClass(vars, answer, "pointer");
        vars.set("checkbox", FormHtml.checkbox(fieldName, value, fieldName));

        return vars.render();
    }

    /**
     * Builds one bitmask per dimension from the columns that pass showcolumn. item.ratingColumnCount gets the
     * visible column count plus one spacer between non-empty dimensions after the first. Example:
     * dimensions with columns {1,3} and {2} give masks 5 and 2, and ratingColumnCount 3+1 = 4.
     */
    private void computeRatingMasks(Question question, FlowItem item) {
        // The masks are rebuilt from scratch on each render, because column conditions are
        // evaluated again each time.
        if (item.ratingMasks == null)
            item.ratingMasks = new HashMap();
        else
            item.ratingMasks.clear();

        item.ratingColumnCount = 0;
        Integer value;
        boolean skipBorder = true;

        for (Object o : question.ratingMap.keySet()) {  // Row loop, each row is represented by one bitmask
            int key = (Integer) o;

            value = 0;
            for (Object o2 : ((RatingDimension) question.ratingMap.get(key)).columnConditions.keySet()) {  // Loop over columns
                int column = (Integer) o2;

                // Column conditions use the showcolumn type, so they appear in the command table.
                if (testCondition((String) question.ratingMap.get(key).columnConditions.get(column), question.questionNumber, CommandType.showcolumn, "Q" + question.questionNumber + ", Dim " + key + ", Col " + column)) {
                    // Each column adds its bit to the mask
                    value += (int) Math.pow(2, column - 1);
                    item.ratingColumnCount++;
                }
            }

            item.ratingMasks.put(key, value);
            // A dimension with visible columns that is not the first dimension adds one spacer
            // column to the count.
            if (value > 0) {
                if (!skipBorder)
                    item.ratingColumnCount++;
            }

            skipBorder = false;
        }
    }

    /**
     * Every single-choice answer of a question shares the field Q<fid> and carries its answer
     * number as the radio value, with element id r<answerCount>. For RuleItem choices from the
     * settings page the questionnaire lookup is skipped by the short-circuit, so they never
     * auto-forward.
     */
    private String renderSingleAnswer(int fid, Answer answer) {
        SurveyConfig config = SurveyConfig.getInstance();
        boolean isSetting = false;
        if (answer instanceof RuleItem)
            isSetting = true;

        answerCount++;
        TemplateEngine vars = config.createTemplateVars(String.format("answerSingle.%s.tpl", config.getBoxesPosition().toString()));
        vars.set("answer", renderQuestionText(answer.getText(language), fid));
        vars.set("id", "r" + answerCount);
        vars.setInt("FID", fid);

        String fieldName = "Q" + fid;
        fieldNames.add(fieldName);
        Integer value = CommonUtils.parseIntOrNull((String) state.answers.get(fieldName));

        setAnswerClass(vars, answer, "pointer");
        vars.set("radio", FormHtml.radioButtonByIndex(fieldName, Integer.valueOf(answer.answerNumber), value, "r" + answerCount));

        if (!isSetting && ((Question) questionnaire.questions.get(fid)).autoForward)
            vars.set("autoforward", "sendData();");

        return vars.render();
    }

    /**
     * The class is answer, plus error when the flow item of answer.questionId lists this answer
     * number as invalid, plus the extra class. Example: answer error pointer.
     */
    private void setAnswerClass(TemplateEngine vars, Answer answer, String additional) {
        String value = "answer";

        if (state.items.get(answer.questionId).invalidAnswers.contains(answer.answerNumber))
            value += " error";

        if (additional != null)
            value += " " + additional;

        vars.set("class", value);
    }

    /**
     * Renders one checkbox per datalist item. The stored answers of the question are first added
     * to item.selectedItems, which is only added to here and not cleared, and a checkbox is
     * checked when its datalist key is in that set. Checkbox names are Q<fid>_im<pos>, where pos
     * counts every item, shown or not, so a name keeps its position when showIf hides other items.
     * applyAnswers ignores _im keys.
     */
    private String renderDatalistMultiple(Question question, FlowItem item) {
        if (!datalists.containsKey(question.getDatalistId()))
            return renderErrorRow("errorDatalist");

        Datalist datalist = (Datalist) datalists.get(question.getDatalistId());
        if (datalist.items.size() == 0)
            return renderErrorRow("errorDatalistData");

        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine vars = config.createTemplateVars(String.format("answerMultiple.%s.tpl", config.getBoxesPosition().toString()));

        TextBuilder buf = new TextBuilder();

        for (Object o : question.answersByKey.keySet()) {
            String fieldName = (String) o;
            String value = (String) state.answers.get(fieldName);

            // Empty stored values are skipped, and values already in selectedItems are not added
            // twice.
            if (value.equals("") || item.selectedItems.contains(value))
                continue;

            item.selectedItems.add(value);
        }

        int pos = 0;
        Map values = datalist.getItems(question);

        for (Object o : values.keySet()) {
            String key = (String) o;

            DatalistItem dlItem = (DatalistItem) values.get(key);

            vars.clearExceptLayout();
            answerCount++;
            pos++;

            if (!testCondition(dlItem.getShowIf(), question.questionNumber, CommandType.showif, "Q" + question.questionNumber + ", DL-ID " + dlItem.getId()))
                continue;

            String id = "m" + answerCount;

            vars.set("answer", renderQuestionText(dlItem.getValue(), question.questionNumber));
            vars.set("id", id);
            vars.setInt("FID", question.questionNumber);

            String fieldName = "Q" + question.questionNumber + "_im" + pos;
            vars.set("class", "answer pointer");
            vars.set("checkbox", FormHtml.checkboxInput(fieldName, key, item.selectedItems.contains(key), id));

            buf.append(vars.render());
        }

        return buf.toString();
    }

    /**
     * Renders the datalist of a single-choice question as radios or, with isDropdown, as a select.
     * filter narrows the list for a dynamic search and fullMode shows every item. Outside full
     * mode, with no filter, no stored answer and no include list, only a hidden empty row is
     * returned.
     */
    public String renderDatalistSingle(Question question, String filter, boolean fullMode) {
        if (filter == null)
            filter = "";

        if (!datalists.containsKey(question.getDatalistId()))
            return renderErrorRow("errorDatalist");

        Datalist datalist = (Datalist) datalists.get(question.getDatalistId());
        if (datalist.items.size() == 0)
            return renderErrorRow("errorDatalistData");

        SurveyConfig config = SurveyConfig.getInstance();
        String fieldName = "Q" + question.questionNumber;
        if (!fullMode && "".equals(filter) && "".equals(state.answers.get(fieldName)) && !question.hasIncludeList()) {
            return "<tr style=\"display:none\"><td></td></tr>";
        }

        TemplateEngine vars = config.createTemplateVars(String.format("answerSingle.%s.tpl", config.getBoxesPosition().toString()));

        TextBuilder buf = new TextBuilder();

        SelectBuilder dropDown = null;
        if (question.isDropdown) {
            dropDown = new SelectBuilder("Q" + question.questionNumber);
            dropDown.setCssClass("combobox");
            dropDown.withEmptyOption = true;
            dropDown.setSelectedValue((String) state.answers.get(fieldName));
        }

        int count = 0;

        Map values = datalist.getItems(question);
        ArrayList matches = new ArrayList();
        ArrayList anyWords = null;
        int searchMode = 0;

        // Suchmodus: 1 = eines der Wörter muss vorkommen, 2 = alle Wörter müssen vorkommen
        if ("all".equals(question.getInputDatalistDynamic())) {
            searchMode = 1;
        }

        if ("all_and".equals(question.getInputDatalistDynamic())) {
            searchMode = 2;
        }

        // The filter is lower-cased with Locale.US and split at spaces. Example: 'new york' gives
        // the words new and york.
        if (searchMode == 1 || searchMode == 2) {
            StringTokenizer tokenizer = new StringTokenizer(filter.toLowerCase(Locale.US), " ");
            anyWords = new ArrayList();
            while (tokenizer.hasMoreTokens())
                anyWords.add(tokenizer.nextToken());
        }

        // Matches are collected only with a filter outside full mode. Mode 1 keeps items
        // containing any word, mode 2 items containing every word, and the default keeps items
        // whose text starts with the whole filter, all without regard to case.
        if (!"".equals(filter) && !fullMode) {
            for (Object o : values.keySet()) {
                String key = (String) o;

                DatalistItem item = (DatalistItem) values.get(key);

                switch (searchMode) {
                    case 1:
                        for (String word : (ArrayList<String>) anyWords) {
                            if (item.getValue().toLowerCase(Locale.US).contains(word)) {
                                matches.add(key);
                                break;
                            }
                        }
                        break;

                    case 2:
                        boolean allFound = true;
                        for (String word : (ArrayList<String>) anyWords) {
                            if (!item.getValue().toLowerCase(Locale.US).contains(word)) {
                                allFound = false;
                                break;
                            }
                        }
                        if (allFound)
                            matches.add(key);
                        break;

                    default:
                        if (item.getValue().toLowerCase(Locale.US).startsWith(filter.toLowerCase(Locale.US)))
                            matches.add(key);
                        break;
                }
            }
        }

        for (Object o : values.keySet()) {
            String key = (String) o;

            DatalistItem item = (DatalistItem) values.get(key);

            vars.clearExceptLayout();

            // An item is shown in full mode while fewer than 420 items have been shown, and in any
            // mode when it is the stored answer, is on the include list or matched the filter. Its
            // show condition must pass as well.
            boolean hide = true;
            if (fullMode)
                hide = false;

            if (count >= 420)
                hide = true;

            if (key.equals(state.answers.get(fieldName)))
                hide = false;

            if (question.isIncluded(key))
                hide = false;

            if (!"".equals(filter)) {
                if (matches.contains(key))
                    hide = false;

                // Excluded items are shown only when the filter matched nothing.
                if (matches.size() == 0 && question.isExcluded(key))
                    hide = false;
            }

            if (hide)
                continue;

            if (!testCondition(item.getShowIf(), question.questionNumber, CommandType.showif, "Q" + question.questionNumber + ", DL-ID " + item.getId()))
                continue;

            answerCount++;
            count++;

            if (question.isDropdown) {
                dropDown.addOption(key, item.getValue());
            }
            else {
                String id = "r" + answerCount;

                vars.set("answer", renderQuestionText(item.getValue(), question.questionNumber));
                vars.set("id", id);
                vars.setInt("FID", question.questionNumber);
                vars.set("class", "answer pointer");
                vars.set("radio", FormHtml.radioHtml(fieldName, key, (String) state.answers.get(fieldName), id));
                if (question.autoForward) {
                    vars.set("autoforward", "sendData();");
                }

                buf.append(vars.render());
            }
        }

        if (question.isDropdown) {
            buf.append(dropDown.render());
        }

        // The subclass finishes the collected rows.
        return finalizeText(buf);
    }

    /**
     * Builds the show-all button for a dynamic datalist question. The subclass writes its script
     * into buf and the onclick body into tmp, which becomes the button's extra attributes. It gets
     * a text-type Answer to work with.
     */
    private String renderDynamicListButton(Question question) {
        TextBuilder buf = new TextBuilder();
        buf.append("<div>");

        String qid = "Q" + question.questionNumber;
        Answer answer = new Answer();
        answer.inputType = "s";

        buf.append("<table class=\"tblInputDatalistDynamic\"><tr><td>");

        StringBuilder tmp = new StringBuilder();
        tmp.append("onclick=\"");
        appendDynamicListScript(question, qid, answer, buf, tmp);
        tmp.append("\"");

        buf.append("\n");
        buf.append(FormHtml.button("btn" + qid, Translator.getInstance().translateKey("showAllAnswers"), "i_btn" + qid, "submit dynamicListButton", tmp.toString()));

        buf.append("</td></tr></table>");
        buf.append("</div>");

        return buf.toString();
    }

    protected abstract void appendDynamicListScript(Question question, String qid, Answer answer, TextBuilder buf, StringBuilder tmp);

    /**
     * Clears the ranks of hidden ranking answers, then checks the visible ones. Each non-empty
     * value must parse as an integer, and the sorted values must be exactly 1 to n for n values.
     * Example: 2,1,3 passes, while 1,3 or 1,1 fails. On failure every visible rank is cleared.
     * Answers of other types are ignored.
     */
    private void validateRanking(Question question) {
        boolean validValues = true;

        ArrayList list = new ArrayList();

        for (Object o : question.answers.keySet()) {
            int aid = (Integer) o;

            Answer answer = (Answer) question.answers.get(aid);
            if (answer.type != QuestionType.ranking)
                continue;

            String fieldName = "Q" + question.questionNumber + "A" + aid;

            if (!testCondition(((Answer) question.answers.get(aid)).showCondition, question.questionNumber, CommandType.showif, fieldName)) {
                state.answers.put(fieldName, "");
            }
            else {
                list.add(fieldName);
            }
        }

        ArrayList values = new ArrayList();
        Integer value;
        for (int i = 0; i < list.size(); i++) {
            String fieldName = (String) list.get(i);

            if (((String) state.answers.get(fieldName)).equals(""))
                continue;

            try {
                value = Integer.valueOf((String) state.answers.get(fieldName));
            }
            catch (Exception e) {
                validValues = false;
                break;
            }

            values.add(value);
        }

        // die Ränge müssen lückenlos 1..n sein
        if (validValues && values.size() != 0) {
            Collections.sort(values);

            for (int i = 0; i < values.size(); i++) {
                if (((Integer) values.get(i)) != i + 1) {
                    validValues = false;
                    break;
                }
            }
        }

        if (!validValues) {
            for (Object o : list) {
                String fieldName = (String) o;

                state.answers.put(fieldName, "");
            }
        }
    }

    /**
     * Evaluates a show, jump or other condition and logs it for the command table. Null or blank
     * conditions are true and marked executed, so they are not logged. The literals true, false, 1
     * and 0 are decided directly. Anything else goes to evalDatabase with fid as the current
     * question, and is true only when the evaluation succeeded and returned text other than null
     * or 0. Without evalDatabase it counts as true and a warning is logged.
     */
    public boolean testCondition(String condition, Integer fid, CommandType type, String name) {
        Command command = new Command(name, type, condition);

        boolean erg;

        if (condition == null) {
            erg = true;
            command.executed = true;
        }
        else {
            condition = condition.trim();
            command.unparsed = condition;

            if (condition.equals("")) {
                erg = true;
                command.executed = true;
            }
            else if (condition.equals("false")) {
                erg = false;
                command.parsed = "false";
            }
            else if (condition.equals("true")) {
                erg = true;
                command.parsed = "true";
            }
            else if (condition.equals("0")) {
                erg = false;
                command.parsed = "false";
            }
            else if (condition.equals("1")) {
                erg = true;
                command.parsed = "true";
            }
            else {
                if (evalDatabase == null) {
                    String errorMessage = "myEval ist nicht initialisiert in GMobilingress::testCondition";
                    command.parsed = errorMessage;
                    CommonUtils.logWarning(errorMessage);
                    erg = true;
                }
                else {
                    evalDatabase.currentQuestion = fid;

                    MixedResult result = evalDatabase.evaluate(condition);
                    lastEvalError = evalDatabase.getLastError();
                    command.parsed = result.note;
                    if (!result.flag)
                        erg = false;
                    else if (result.text == null)
                        erg = false;
                    else if (result.text.equals("0"))
                        erg = false;
                    else
                        erg = true;
                }

            }
        }

        command.result = erg ? "true" : "false";

        // Only the listed types are logged, only when not executed and only with a name. Quota
        // checks pass type whatever and no name, so they never reach the log.
        if (!command.executed && (type == CommandType.showif || type == CommandType.jumpif || type == CommandType.showcolumn || type == CommandType.showtext || type == CommandType.iff || type == CommandType.get_item_sorted || type == CommandType.numeric)) {
            if (name != null)
                recordCondition(command);
        }

        return erg;
    }

    /**
     * Adds a command unless one with the same hash is already logged, so a condition evaluated
     * several times during one page appears once. Jump and set commands are added to the log
     * directly, without a hash, so missing hashes are computed here on first comparison.
     */
    private void recordCondition(Command command) {
        command.computeHash();
        for (Object ox : commandLog) {
            if (((Command) ox).getHash() == null)
                ((Command) ox).computeHash();

            if (((Command) ox).getHash().equals(command.getHash()))
                return;
        }

        if (commandLog.contains(command))
            return;

        commandLog.add(command);
    }

    /**
     * Any exception from the lookup, a null questionnaire included, yields null, which
     * renderQuestionPage treats as the end of the survey.
     */
    protected Question getCurrentQuestion() {
        try {
            return (Question) questionnaire.questions.get(getCurrentFid());
        }
        catch (Exception e) {
            return null;
        }
    }

    private Integer getCurrentFid() {
        return currentFid;
    }

    /**
     * Builds the login page from the interviewers of the runner that SurveyConfig currently holds.
     * Each option has the interviewer id as its value and the login as its label.
     */
    public String renderLogin() {
        SurveyConfig config = SurveyConfig.getInstance();
        Translator tra = Translator.getInstance();
        TemplateEngine vars = buildPage(tra.getLanguage(), null);

        SelectBuilder dropDown = new SelectBuilder("username");
        dropDown.setElementId("username");
        dropDown.withEmptyOption = true;
        ArrayList list = new ArrayList(SurveyConfig.getInstance().getRunner().interviewers.values());
        for (Object o : list) {
            Interviewer user = (Interviewer) o;
            dropDown.addIntOption(user.id, user.login);
        }

        final TemplateEngine login = config.createTemplateVars("login.tpl");
        login.set("users", dropDown.render());
        login.set("strLoginButton", tra.translateKey("login"));
        login.set("strUser", tra.translateKey("user"));
        login.set("strPassword", tra.translateKey("password"));

        vars.set("content", login.render());
        vars.set("js", CommonUtils.loadTemplate("login.js"));
        return vars.render();
    }

    /**
     * Shows the update page instead when the session has expired and the device is online.
     * Otherwise the start button appears only when the current survey's state is ok; any other
     * state shows its state message in place of the start text.
     */
    public String renderStart() {
        if (isSessionExpired() && Utils.isOnline()) {
            return renderUpdate();
        }

        SurveyConfig config = SurveyConfig.getInstance();

        TemplateEngine buttons = buildButtonsTemplate("surveyButtons.tpl");

        buttons.set("btnStartDisplay", "none");
        buttons.set("btnBackDisplay", "none");
        buttons.set("btnContinueDisplay", "none");
        buttons.set("btnStartValue", translator.translateIn(language, "startSurvey"));
        buttons.set("btnBackValue", "back");
        buttons.set("btnContinueValue", "continue");

        SurveyState status = config.getCurrentSurvey().getState();
        if (status == SurveyState.ok)
            buttons.set("btnStartDisplay", "");

        TemplateEngine vars = buildPage(this.language, buttons);

        if (status == SurveyState.ok)
            vars.set("content", renderStartText());
        else
            vars.set("content", CommonUtils.stateMessage(status));

        vars.set("additionalContent", additionalContent);
        vars.set("surveyStatus", "start");

        return vars.render();
    }

    // abgelaufen, wenn seit dem letzten Zugriff mehr als 30 Minuten vergangen sind
    private boolean isSessionExpired() {
        // A lastAccessTime of 0, before any touch, counts as expired. Example: 31 minutes since
        // touch is 1,860,000 ms, more than the 1,800,000 ms limit.
        if (lastAccessTime <= 0)
            return true;

        return System.currentTimeMillis() - lastAccessTime > 30 * 60 * 1000;
    }

    /**
     * The check runs on a new thread, so this call returns at once.
     */
    public void startUpdateCheck() {
        new Thread(new UpdateCheckTask(this)).start();
    }

    private String renderUpdate() {
        SurveyConfig config = SurveyConfig.getInstance();
        Translator tra = translator;
        TemplateEngine vars = buildPage(tra.getLanguage(), null);
        vars.append("css", CommonUtils.loadTemplate("css_animations.css"));

        final TemplateEngine update = config.createTemplateVars("update.tpl");
        update.set("buttonPartialsCaption", tra.translateKey("buttonPartialsCaption"));
        update.set("buttonUpdateCaption", tra.translateKey("buttonUpdateCaption"));
        update.set("checkForUpdates", tra.translateKey("checkForUpdates"));
        update.set("skipUpdateCheck", tra.translateKey("skipUpdateCheck"));
        update.set("updateAvailable", tra.translateKey("updateAvailable"));

        vars.set("content", update.render());
        return vars.render();
    }

    /**
     * Uses the survey's startText after HTML normalisation and media tag expansion, or the
     * translated strStart when it is empty. No variables are replaced on the start page.
     */
    private String renderStartText() {
        TemplateEngine endText = SurveyConfig.getInstance().createTemplateVars("simpleDiv.tpl");
        endText.set("id", "id='txtStart'");

        if (CommonUtils.isEmpty(startText)) {
            endText.set("content", translator.translateIn(language, "strStart"));
        }
        else {
            TextBuilder buf = new TextBuilder(startText);

            CommonUtils.normalizeHtml(buf);
            applyMediaTags(buf);

            endText.set("content", buf.toString());
        }

        return endText.render();
    }

    /**
     * Same as the start text, with endText and the translated strEnd as the default.
     */
    private String renderEndText() {
        TemplateEngine endText = SurveyConfig.getInstance().createTemplateVars("simpleDiv.tpl");
        endText.set("id", "id='txtEnd'");

        if (CommonUtils.isEmpty(this.endText)) {
            endText.set("content", translator.translateIn(language, "strEnd"));
        }
        else {
            TextBuilder buf = new TextBuilder(this.endText);
            CommonUtils.normalizeHtml(buf);

            applyMediaTags(buf);

            endText.set("content", buf.toString());
        }

        return endText.render();
    }

    /**
     * Expands {img:name}, {sound:name} and {video:name} tags, each with an optional ;option part.
     * A name containing % is resolved through replaceVariables and then matched against the media
     * labels. Media that cannot be found become a red question-mark box. An image with any option
     * links its _1 file to its _2 file through lightbox, and sound or video play automatically
     * when the option contains autostart.
     */
    private void applyMediaTags(TextBuilder buf) {
        boolean hasTags = false;
        if (buf.contains("{img:"))
            hasTags = true;
        if (buf.contains("{sound:"))
            hasTags = true;
        if (buf.contains("{video:"))
            hasTags = true;

        if (!hasTags)
            return;

        final StringBuilder sb = new StringBuilder();
        // Group 1 is the media kind, group 2 the name and group 4 the option text after a
        // semicolon.
        final String regex = "\\{(img|sound|video):(.*?)(;(.*))?\\}";
        Matcher m = Pattern.compile(regex).matcher(buf.toString());
        while (m.find()) {
            String label = m.group(2);

            // enthält der Name Variablen, wird das Medium über sein Label gesucht:
            if (label.contains("%")) {
                String replaced = replaceVariables(label);

                for (Object o : media.keySet()) {
                    String key = (String) o;
                    MediaSourceTag tmp = (MediaSourceTag) media.get(key);
                    if (tmp.label.equals(replaced)) {
                        label = key;
                        break;
                    }
                }
            }

            MediaSourceTag mediaSrcTag = (MediaSourceTag) media.get(label);

            // A media entry that cannot be found gets a temporary tag of type notFound, which is
            // not stored in media.
            if (mediaSrcTag == null) {
                mediaSrcTag = new MediaSourceTag();
                mediaSrcTag.baseName = "-900";
                mediaSrcTag.type = MediaType.notFound;
            }
            boolean changed = false;

            sb.setLength(0);
            switch (mediaSrcTag.type) {
                case notFound:
                    sb.append("<div style='display:inline-block;width:75px;height:50px;border:1px solid #F00;background:#FFF;color:#F00;font-weight:bold;font-size:20pt;'>?</div>");
                    changed = true;
                    break;

                case image:
                    // mit zusätzlicher Angabe wird das große Bild per Lightbox verlinkt
                    if (m.group(4) != null) {
                        sb.append("<a href=\"");
                        sb.append("./multimedia/images/").append(mediaSrcTag.baseName).append("_2.").append(mediaSrcTag.extensions);
                        sb.append("\" rel=\"lightbox\">");
                    }

                    sb.append("<img src=\"");
                    sb.append("./multimedia/images/").append(mediaSrcTag.baseName).append("_1.").append(mediaSrcTag.extensions).append("\" ");
                    sb.append("style=\"max-width:100%;\" ");
                    sb.append("/>");

                    if (m.group(4) != null)
                        sb.append("</a>");

                    changed = true;
                    break;

                case sound:
                    sb.append("<audio controls");

                    if (m.group(4) != null && m.group(4).contains("autostart"))
                        sb.append(" autoplay");

                    sb.append(" onplay=\"mmPlay(this);\"");
                    sb.append(">");

                    mediaSrcTag.appendTo(sb);

                    sb.append("</audio>");
                    changed = true;
                    break;

                case video:
                    sb.append("<video width=\"320\" height=\"240\" controls=\"controls\"");

                    if (m.group(4) != null && m.group(4).contains("autostart"))
                        sb.append(" autoplay");

                    sb.append(" onplay=\"mmPlay(this);\" onclick=\"videoClick(this)\"");
                    sb.append(">");

                    mediaSrcTag.appendTo(sb);

                    sb.append("</video>");
                    changed = true;
                    break;

                default:
                    break;
            }

            if (changed)
                buf.replace(m.group(0), sb.toString());
        }
    }

    /**
     * Starts a new interview. It creates the evaluator on first use, inserts a new result record
     * to get the tan, initialises state and points currentFid at the first flow item. Status 4
     * stays until the end or a screenout. The tan must exist before rendering, because answer and
     * column rotation and %TAN% depend on it.
     */
    public void startNewSurvey() {
        if (evalDatabase == null)
            evalDatabase = new EvalDatabase();

        tan = createResultRecord();

        state = new QueryBuilder().initAll();

        startTime = System.currentTimeMillis();

        currentFid = state.firstId;

        finished = false;
        screenoutNumber = null;

        statusCode = 4;

        seed = random.nextLong();
    }

    /**
     * Resumes a saved interview by tan and uniqueId. It restores the tan, state, start time and
     * current question from the results row. When no row matches it returns false before changing
     * anything. The seed and the rendering fields are left as they are.
     */
    public boolean loadPartial(String tan, String uid) {
        SqliteDatabase db = SqliteDatabase.getInstance();

        String query = "SELECT * FROM results WHERE tan=%s AND uniqueId=%s";
        Object result = db.query(query, CommonUtils.parseIntOrZero(tan), uid);

        if (db.isResultClosed(result)) {
            CommonUtils.logWarning("loadPartial: " + tan + " " + uid + " - NOT FOUND");
            db.releaseResult(result);
            return false;
        }

        if (evalDatabase == null)
            evalDatabase = new EvalDatabase();

        this.tan = db.getIntValue(result, "tan");

        state = new QueryBuilder().loadFromObject(result);

        startTime = db.getLongValue(result, "start");

        this.currentFid = db.getIntValue(result, "current_FID");
        db.releaseResult(result);

        finished = false;
        screenoutNumber = null;

        statusCode = 4;

        return true;
    }

    public int getTan() {
        return tan;
    }

    /**
     * Returns 100 when the interview is finished, or the question's fixed statusbarValue when one
     * is set. Otherwise it counts page changes along state.order up to the current question and
     * divides by the number of groups. Example: pages 1,1,2,3 in order, the current question on
     * page 2 and 3 groups give (2 - 1) / 3 * 100 = 33.
     */
    private int calculateProgress() {
        if (finished)
            return 100;

        Question question = (Question) questionnaire.questions.get(currentFid);
        if (question.statusbarValue != null)
            return question.statusbarValue;

        double baseProgress = state.groups.size();
        double progress = 0;

        if (!finished && groupId != null) {
            Integer lastPage = -1;
            int qid;

            for (int i = 0; i < state.order.size(); i++) {
                qid = (Integer) state.order.get(i);

                if (lastPage.intValue() != ((Question) questionnaire.questions.get(qid)).page) {
                    lastPage = ((Question) questionnaire.questions.get(qid)).page;
                    progress += 1.0;
                }

                if (qid == currentFid.intValue())
                    break;
            }
        }

        return (Double.valueOf((progress - 1.0) / baseProgress * 100.0)).intValue();
    }

    /**
     * Raises the survey's interview counter, flags it as having unexported interviews and inserts
     * a results row with questionnaire, interviewer, system info, a JSON block of export and
     * device data and a new random uniqueID. The tan is read back as the highest tan for this
     * project, survey and questionnaire. JSON errors are printed, and whatever JSON was built up
     * to then is stored.
     */
    private int createResultRecord() {
        JSONObject info = new JSONObject();

        try {
            info.put("survey_export_version", (Object) exportVersion);
            info.put("survey_export_A_ID", (Object) agentId);
            info.put("survey_export_A_Name", (Object) agentName);
            info.put("survey_export_time", (Object) createTime);
            info.put("survey_export_url", (Object) exportUrl);
            info.put("survey_import_url", (Object) importUrl);

            JSONObject globals = new JSONObject();
            for (Object o : globalVars.keySet()) {
                String key = (String) o;
                globals.put(key, globalVars.get(key));
            }
            info.put("global_vars", globals);

            SurveyConfig config = SurveyConfig.getInstance();

            info.put("timezone", (Object) TimeZone.getDefault().getID());

            info.put("device_name", (Object) config.systemInfo.getDeviceName());
            info.put("device_type", (Object) config.systemInfo.getDeviceType());
            info.put("platform", (Object) config.systemInfo.getOsName());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String extra = "";
        try {
            extra = info.toString(2);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        SqliteDatabase db = SqliteDatabase.getInstance();

        db.executeFormatted("UPDATE surveys SET  all_interview_count = all_interview_count + 1  , not_exported_interviews = 1 WHERE P_ID=%1$s AND S_ID=%2$s", projectId, surveyId);

        db.executeStatements(true);
        db.executeFormatted("INSERT INTO results (P_ID, S_ID, Q_ID, I_ID, q_version, system_info, json_extra, uniqueID, STC_ID, exported, paused) VALUES (%s, %s, %s, %s, %s, %s, %s, %s, 0, 0, 0)",
                projectId, surveyId, String.valueOf(questionnaire.getId()), Integer.valueOf(interviewer.id), String.valueOf(questionnaire.version), SurveyConfig.getInstance().systemInfo.toString(), extra, newDeviceId());

        Object result = db.query("SELECT tan FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s ORDER BY tan DESC", projectId, surveyId, String.valueOf(questionnaire.getId()));
        int tan = db.getIntValue(result, "tan");
        db.releaseResult(result);

        CommonUtils.logInfo("tan: " + tan);

        return tan;
    }

    /**
     * Every new record gets a fresh random id, kept in deviceId and stored as uniqueID.
     */
    private String newDeviceId() {
        deviceId = CommonUtils.randomId();
        return deviceId;
    }

    /**
     * Replaces each {_script_:name} with the output of the named ScriptCalculator, after replacing
     * variables in that output. Unknown names stay in the text. When text is already a TextBuilder
     * the change happens in place, and renderQuestionText depends on that.
     */
    protected CharSequence replaceScriptTags(CharSequence text, Integer fid) {
        TextBuilder result = TextBuilder.of(text);

        if (!result.contains("{_script_:"))
            return result;

        final String regex = "\\{_script_:(.*?)\\}";
        Matcher m = Pattern.compile(regex).matcher(result.toString());
        while (m.find()) {
            if (!scripts.containsKey(m.group(1)))
                continue;

            ScriptCalculator calculator = (ScriptCalculator) scripts.get(m.group(1));
            String temp = calculator.calculate();
            temp = replaceVariables(temp);

            result.replace(m.group(0), temp);
        }

        return result;
    }

    protected String replaceVariables(String text) {
        return replaceVariablesRecursive(text, 0);
    }

    protected String replaceVariables(CharSequence text) {
        return replaceVariablesRecursive(text, 0);
    }

    /**
     * Replaces %...% placeholders in passes: fixed tokens, interviewer name and data fields,
     * stored answers, result texts of Q<n>,result variables, global variables and quota values. A
     * pass that changes nothing ends the work. Otherwise media tags are expanded, and while a %
     * remains another pass runs, at most six in all, so placeholders that produce further
     * placeholders are resolved too.
     */
    private String replaceVariablesRecursive(CharSequence text, int depth) {
        TextBuilder buf = TextBuilder.of(text);

        // "Q12,result" wird zu "%Q12,result%"
        if (buf.contains(",result")) {
            // The pattern needs a space after each reference, and this extra space lets a
            // reference at the very end of the text match. The space stays in the returned text.
            buf.append(" ");
            final String regex = "(Q[0-9]+,(result |result([0-9]*) ))";
            Matcher m = Pattern.compile(regex).matcher(buf.toString());

            while (m.find()) {
                String key = m.group(0);
                buf.replace(key, String.format("%%%s%% ", key.trim()));
            }
        }

        if (!buf.contains("%"))
            return buf.toString();

        if (depth > 5)
            return buf.toString();

        depth++;

        Interviewer interviewer = this.interviewer;

        final String before = buf.toString();
        buf.replace("%TAN%", String.valueOf(tan));
        buf.replace("%I_ID%", String.valueOf(interviewer.id));

        buf.replace("%LANGUAGE%", language);
        buf.replace("%SURVEY_TYPE%", "mobil");
        buf.replace("%DEVICE%", SurveyConfig.getInstance().systemInfo.getDeviceType());
        buf.replace("%SURVEY_NAME%", surveyName);
        buf.replace("%SURVEY_DESCRIPTION%", surveyDescription);
        buf.replace("%DURATION%", String.valueOf(getDurationSeconds()));

        String tag = "%interviewer_name%";
        if (buf.contains(tag)) {
            if (interviewer != null)
                buf.replace(tag, interviewer.name);
            else
                buf.replace(tag, "");
        }

        if (buf.contains("%interviewer_data")) {
            final String regex = "%interviewer_data([0-9]*)%";
            Matcher m = Pattern.compile(regex).matcher(buf.toString());

            while (m.find()) {
                if (interviewer == null) {
                    buf.replace(m.group(0), "");
                }
                else {
                    Integer index = CommonUtils.parseIntOrZero(m.group(1));
                    buf.replace(m.group(0), interviewer.getText(index));
                }
            }
        }

        // Antworten, z.B. %Q34A2%
        for (Object o : state.answers.keySet()) {
            String key = (String) o;

            // Null answers are turned into empty strings in state as a side effect of this pass.
            if (state.answers.get(key) == null)
                state.answers.put(key, "");

            // Answers are HTML-escaped, and their line breaks become <br />, so typed text cannot
            // add markup to the page.
            buf.replace("%" + key + "%", escapeHtml((String) state.answers.get(key)).replace("\n", "<br />"));
        }

        for (Object o : state.variables.keySet()) {
            String key = (String) o;

            // Only variables that occur in the text and whose key contains ,result are rendered,
            // through renderResultValue.
            if (!buf.contains("%" + key + "%") || !key.contains(",result"))
                continue;

            buf.replace("%" + key + "%", renderResultValue(key));
        }

        // globale Variablen
        for (Object o : globalVars.keySet()) {
            String key = (String) o;

            if (!buf.contains("%" + key + "%"))
                continue;

            buf.replace("%" + key + "%", (String) globalVars.get(key));
        }

        // Quoten
        replaceQuotations(buf);

        // before was taken after the ,result wrapping, so wrapping on its own does not count as a
        // change.
        if (buf.contentEquals(before))
            return buf.toString();

        applyMediaTags(buf);

        if (buf.contains("%"))
            return replaceVariablesRecursive(buf, depth);
        else
            return buf.toString();
    }

    /**
     * Escapes the five HTML-special characters. Example: a<b becomes a&lt;b.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Replaces %quotation_N% with the count, %quotation_complete_N% with 1 when the count has
     * reached the quantity, and %in_quotation_N% with the result of the quota condition. Unknown
     * ids are left in the text. A TextBuilder is changed in place (TextBuilder.of); the text is
     * also returned.
     */
    private String replaceQuotations(CharSequence text) {
        TextBuilder buf = TextBuilder.of(text);

        if (!buf.contains("%quotation_"))
            return buf.toString();

        int total;

        final String regex1 = "%quotation_([0-9]*)%";
        final String regex2 = "%quotation_complete_([0-9]*)%";
        final String regex3 = "%in_quotation_([0-9]*)%";
        Matcher m = Pattern.compile(regex1).matcher(buf.toString());
        Quote q;
        while (m.find()) {
            int id = Integer.valueOf(m.group(1));
            if (!quotations.containsKey(id))
                continue;

            q = (Quote) quotations.get(id);
            // The total is the local count plus the online count. Example: 3 local and 4 online
            // give 7.
            total = q.localCount + q.onlineCount;
            buf.replace(m.group(0), String.valueOf(total));
        }

        m = Pattern.compile(regex2).matcher(buf.toString());
        while (m.find()) {
            int id = Integer.valueOf(m.group(1));
            if (!quotations.containsKey(id))
                continue;

            q = (Quote) quotations.get(id);
            String filled = "0";
            // Example: a total of 7 against a quantity of 7 counts as complete and gives 1.
            if (q.localCount + q.onlineCount >= q.quantity.intValue())
                filled = "1";

            buf.replace(m.group(0), filled);
        }

        m = Pattern.compile(regex3).matcher(buf.toString());
        while (m.find()) {
            int id = Integer.valueOf(m.group(1));
            if (!quotations.containsKey(id))
                continue;

            q = (Quote) quotations.get(id);
            String filled = "0";

            if (testCondition(q.command, null, CommandType.whatever, null))
                filled = "1";

            buf.replace(m.group(0), filled);
        }

        return buf.toString();
    }

    /**
     * Builds the text for a Q<n>,result reference, which QuestionId splits into question, optional
     * answer and index. Ranking questions with a rank number return the text of the answer holding
     * that rank. inputsingle datalist questions add the item's value, a numbered field or its
     * description. Then each answer, or only the named one, adds its text according to its type,
     * joined with ', '.
     */
    private String renderResultValue(String id) {
        final QuestionId qid = new QuestionId(id);
        TextBuilder buf = new TextBuilder();
        boolean isFirst = false;
        Answer answer;

        Question question = (Question) questionnaire.questions.get(qid.questionNumber);
        if (question.type == QuestionType2.ranking && !id.endsWith("result")) {
            // z.B. "Q115,result4": Text der Antwort mit Rang 4
            String text = id.substring(id.indexOf("result") + 6);

            for (Object o : question.answers.keySet()) {
                int aid = (Integer) o;

                answer = question.answers.get(aid);
                // result is six characters long, so Q115,result4 gives rank 4. The search ends
                // with empty text at the first answer that is not of ranking type.
                if (answer.type != QuestionType.ranking)
                    return "";

                String fieldName = "Q" + qid.questionNumber + "A" + aid;

                if (state.answers.get(fieldName).equals(text))
                    return replaceShowtext(question.answers.get(aid).getText(language), question.questionNumber).toString();
            }

            return "";
        }

        // A plain result reference to a ratingmultiple question gives empty text.
        if (question.type == QuestionType2.ratingmultiple && id.endsWith("result"))
            return "";

        if (question.type == QuestionType2.inputsingle) {
            String fieldName = "Q" + qid.questionNumber;

            if (!((String) state.answers.get(fieldName)).equals("")) {
                final int listId = question.getDatalistId();
                if (listId != 0) {
                    String value = (String) state.answers.get(fieldName);
                    DatalistItem item = (DatalistItem) ((Datalist) datalists.get(listId)).items.get(value);
                    if (item != null) {
                        if (id.endsWith("resultdescription")) {
                            buf.append(item.getDescription());
                        }
                        else {
                            // The number after result selects what is shown: 1 or none gives the
                            // item's value, and k above 1 reads field k-1. Example: result3 reads
                            // field 2.
                            String text = "1";
                            if (!id.endsWith("result"))
                                text = id.substring(id.indexOf("result") + 6);

                            String key = String.valueOf(Integer.valueOf(text).intValue() - 1);
                            if (text.equals("1"))
                                buf.append(item.getValue());
                            else if (item.fields.containsKey(key))
                                buf.append((CharSequence) item.fields.get(key));
                        }
                    }
                }
            }
        }

        for (Object o : question.answers.keySet()) {
            int pos = (Integer) o;

            // With an answer number in the reference, only that answer adds text.
            if (qid.answerNumber != null && pos != qid.answerNumber.intValue())
                continue;

            // A separator is written at the start of the loop step that follows any answer which
            // added text. The trailing separator this can leave is removed after the loop.
            if (isFirst) {
                buf.append(", ");
                isFirst = false;
            }

            answer = (Answer) question.answers.get(pos);

            switch (answer.type) {
                case single:
                case single_dropdown:
                    // For single choices the question field holds the chosen answer number, so the
                    // answer whose number matches adds its text.
                    if (((String) state.answers.get("Q" + qid.questionNumber)).equals(String.valueOf(pos))) {
                        buf.append(answer.getText(language));
                        isFirst = true;
                    }
                    break;

                case multiple:
                    // A multiple-choice answer adds its text when its field holds 1.
                    if (((String) state.answers.get("Q" + qid.questionNumber + "A" + pos)).equals("1")) {
                        buf.append(answer.getText(language));
                        isFirst = true;
                    }
                    break;

                // A filled input adds either its datalist item's value, field or description, or
                // its text, the escaped value and its suffix.
                case input: {
                    String fieldName = "Q" + qid.questionNumber + "A" + pos;
                    if (((String) state.answers.get(fieldName)).equals(""))
                        continue;

                    String number = (String) state.answers.get(fieldName);

                    if (answer.getDatalistId() > 0) {
                        final DatalistItem item = (DatalistItem) ((Datalist) datalists.get(answer.getDatalistId())).items.get(number);

                        if (item == null)
                            continue;

                        if (id.endsWith("resultdescription")) {
                            buf.append(item.getDescription());
                            isFirst = true;
                            continue;
                        }

                        String text = "1";
                        if (!id.endsWith("result"))
                            text = id.substring(id.indexOf("result") + 6);

                        String key = String.valueOf(Integer.valueOf(text).intValue() - 1);
                        if (text.equals("1"))
                            buf.append(item.getValue());
                        else if (item.fields.containsKey(key))
                            buf.append((CharSequence) item.fields.get(key));
                    }
                    else {
                        buf.append(answer.getText(language)).append(" ");
                        buf.append(escapeHtml(number));

                        String suffix = answer.getSuffix(language);
                        if (!"".equals(suffix))
                            buf.append(" ").append(suffix);
                    }
                    isFirst = true;
                    break;
                }

                case rating: {
                    // With an index only that dimension's value is added. Otherwise every
                    // dimension with a value is listed, giving for example Answer (Title: label,
                    // Title: label).
                    if (qid.index != null) {
                        buf.append(getRatingValue(question, pos, qid.index.intValue()));
                        continue;
                    }

                    boolean isFirstSubPos = true;
                    boolean hasVal = false;
                    StringBuilder ratings = new StringBuilder();
                    for (Object o2 : question.ratingMap.keySet()) {
                        int dim = (Integer) o2;

                        String value = getRatingValue(question, pos, dim);

                        if (value.equals(""))
                            continue;

                        if (isFirstSubPos)
                            isFirstSubPos = false;
                        else
                            ratings.append(", ");

                        if (((RatingDimension) question.ratingMap.get(dim)).getTitle(language) != null && !((RatingDimension) question.ratingMap.get(dim)).getTitle(language).equals(""))
                            ratings.append(((RatingDimension) question.ratingMap.get(dim)).getTitle(language)).append(": ");

                        hasVal = true;
                        ratings.append(value);
                    }

                    if (hasVal) {
                        buf.append(answer.getText(language)).append(" (");
                        buf.append(ratings);
                        buf.append(")");
                        isFirst = true;
                    }
                    break;
                }

                // A ranked answer shows its text and the label for its rank, looked up at rank-1.
                // A non-numeric rank is shown as stored.
                case ranking: {
                    String fieldName = "Q" + qid.questionNumber + "A" + pos;
                    if (((String) state.answers.get(fieldName)).equals(""))
                        continue;

                    buf.append(answer.getText(language)).append(" (");
                    try {
                        buf.append(question.getRankingValue(Integer.valueOf((String) state.answers.get(fieldName)).intValue() - 1, language));
                    }
                    catch (Exception e) {
                        buf.append((CharSequence) state.answers.get(fieldName));
                    }

                    buf.append(")");
                    isFirst = true;
                    break;
                }

                // An inputmultiple answer adds the value of its datalist item. A lookup that fails
                // adds nothing.
                case inputmultiple: {
                    String fieldName = "Q" + qid.questionNumber + "A" + pos;
                    if (((String) state.answers.get(fieldName)).equals("") || !datalists.containsKey(question.getDatalistId()))
                        continue;

                    Datalist datalist = (Datalist) datalists.get(question.getDatalistId());

                    try {
                        buf.append(((DatalistItem) datalist.items.get(state.answers.get(fieldName))).getValue());
                        isFirst = true;
                    }
                    catch (Exception e) {
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Removes the separator left at the end when the last answers added nothing.
        if (buf.length() > 2 && buf.substringFrom(buf.length() - 2).equals(", "))
            buf.delete(buf.length() - 2, buf.length());

        replaceShowtext(buf, question.questionNumber);

        return buf.toString();
    }

    /**
     * Resolves [showtext:condition{text}] and {showtext:condition{text}] blocks. The text stays
     * when the condition holds, with \[ and \] unescaped; otherwise the whole block is removed.
     * Example: [showtext:cond{Hello}] becomes Hello when cond is true.
     */
    private CharSequence replaceShowtext(CharSequence text, Integer fid) {
        TextBuilder buf = TextBuilder.of(text);

        if (!buf.contains("showtext:"))
            return buf;

        final String regex = "(\\[|\\{)showtext:(.*?)\\{(.*?)\\}\\]";
        Matcher m = Pattern.compile(regex).matcher(buf.toString());
        while (m.find()) {
            if (testCondition(m.group(2), fid, CommandType.showtext, "Q" + fid))
                buf.replace(m.group(0), m.group(3).replace("\\[", "[").replace("\\]", "]"));
            else
                buf.replace(m.group(0), "");
        }

        return buf;
    }

    private String getRatingValue(Question question, int pos, int dim) {
        RatingDimension ratingDimension = question.ratingMap.get(dim);
        String value = state.answers.get("Q" + question.questionNumber + "A" + pos + "_" + dim);

        // bei nur einer Beschriftung ist es ein Eingabefeld, der Wert wird direkt ausgegeben
        if (ratingDimension.getLabelCount() == 1) {
            return value;
        }
        else {
            try {
                // Any other dimension stores a column number, which is mapped to its label text. A
                // blank or non-numeric value gives empty text.
                return ratingDimension.getLabelText(Integer.valueOf(value).intValue(), language);
            }
            catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Renders a translated message as a single-column row with class answer_0, in place of a list
     * that cannot be shown.
     */
    private String renderErrorRow(String id) {
        TemplateEngine vars = SurveyConfig.getInstance().createTemplateVars("answerInterviewer.tpl");
        vars.set("content", translator.translateIn(language, id));
        vars.set("colspan", "1");
        vars.set("class", "answer_0");

        return vars.render();
    }

    protected abstract String renderAnswerRow(int fid, String fieldName, String value, Answer answer, String attributes);

    protected abstract String finalizeText(TextBuilder buf);

    /**
     * Whole seconds since startTime, truncated. Example: 90,500 ms gives 90.
     */
    private int getDurationSeconds() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Takes the submitted form as a JSON object, copies each value as a string into a Properties
     * map and stores the values in state. When they validate, set commands, jump conditions and
     * the jump are applied in that order, so jump conditions see the values the set commands
     * wrote. When the next question lies on another page, the current page's question list is
     * pushed onto sortOrder for goBack. An unparsable text is printed and nothing is applied.
     */
    public void loadAnswers(String text) {
        // Cleared so the command table shows only what this submit evaluates.
        commandLog.clear();
        Properties props = new Properties();

        try {
            JSONObject json = new JSONObject(text);
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                props.setProperty(key, json.get(key).toString());
            }

            applyAnswers(props);

            QuestionValidator validator = new QuestionValidator(props);
            boolean valid = validator.validate();

            if (valid) {
                applySetCommands();

                applyJumpIf();

                computeJump();

                Question question = getCurrentQuestion();
                Integer page = null;
                if (question != null)
                    page = question.page;

                // At the end of the survey page is null, so the last page is recorded too. A next
                // question on the same page, with the same groupId, is not recorded again.
                if (page == null || !page.equals(groupId))
                    this.state.sortOrder.add(joinCurrentQuestions());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: [3,4,7] gives 3,4,7, the format goBack splits again.
     */
    private String joinCurrentQuestions() {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < currentQuestions.size(); i++) {
            if (i > 0)
                buf.append(",");

            buf.append(currentQuestions.get(i));
        }

        return buf.toString();
    }

    /**
     * Chooses the next current question from the page just answered. A screenout on any shown
     * question ends the flow at once, with currentFid null, and is logged. Jumps are offsets in
     * state.order from the jumping question's position, and with several the farthest target wins.
     * Example: a question at position 5 with jump 3 and one at position 6 with jump 1 give max(8,
     * 7) = 8. Without jumps the flow successor of currentFid is taken.
     */
    private void computeJump() {
        int pos = -1;
        int targetPos = -1;
        boolean hasJumps = false;

        for (Object o : currentQuestions) {
            int fid = (Integer) o;

            FlowItem flowItem = (FlowItem) state.items.get(fid);

            if (flowItem.screenout != null) {
                currentFid = null;

                screenoutNumber = flowItem.screenout;

                Command command = new Command("Q" + fid, CommandType.jump, "");
                command.result = "SCREENOUT" + screenoutNumber;
                commandLog.add(command);

                return;
            }

            if (flowItem.jump == null)
                continue;

            hasJumps = true;

            for (int i = 0; i < state.order.size(); i++) {
                int orderFid = (Integer) state.order.get(i);
                if (orderFid == fid) {
                    pos = i;
                    break;
                }
            }

            targetPos = Math.max(targetPos, pos + flowItem.jump.intValue());

            currentFid = null;
            try {
                currentFid = (Integer) state.order.get(targetPos);

                Command command = new Command("Q" + fid, CommandType.jump, "");
                command.result = "+" + targetPos;
                commandLog.add(command);
            }
            catch (Exception e) { }
        }

        if (!hasJumps) {
            // currentFid is still the last question shown on the page, as set by
            // renderQuestionPage.
            currentFid = ((FlowItem) state.items.get(currentFid)).next;
        }

        if (currentFid == null)
            return;

        // nicht anzuzeigende Fragen überspringen
        while (!testCondition(getCurrentQuestion().showIf, getCurrentQuestion().questionNumber, CommandType.showif, "Q" + getCurrentQuestion().questionNumber)) {
            currentFid = ((FlowItem) state.items.get(currentFid)).next;

            if (currentFid == null)
                break;
        }
    }

    /**
     * First empties every answer field of the shown questions, so fields missing from the
     * submission end up empty. Then it stores each submitted value, except the _im checkbox fields
     * of datalist multiples.
     */
    private void applyAnswers(Properties props) {
        for (Object anObj : currentQuestions) {
            Question question = (Question) questionnaire.questions.get(anObj);
            for (Object o : question.answersByKey.keySet()) {
                state.answers.put((String) o, "");
            }
        }

        for (Object o : props.keySet()) {
            String key = o.toString();

            if (key.contains("_im"))
                continue;

            state.answers.put(key, props.get(o).toString());
        }
    }

    /**
     * Runs the forward set commands of each shown question in page order; setBack commands are
     * skipped here and run by goBack. Each command is logged. A %interviewer_data key writes
     * interviewer data, and a key that is an answer field gets the evaluated value. Stripping a
     * leading = changes the stored assignment itself, so it happens only once.
     */
    private void applySetCommands() {
        for (Integer fid : currentQuestions) {
            FlowItem flowItem = state.items.get(fid);
            for (int j = 0; j < flowItem.setActions.size(); j++) {
                Assignment assignment = (Assignment) flowItem.setActions.get(j);

                if (assignment.setBack)
                    continue;

                Command command = new Command("Q" + fid, CommandType.set, assignment.key + " = " + assignment.value);
                commandLog.add(command);

                if (assignment.key.startsWith("%interviewer_data"))
                    applyInterviewerData(assignment, fid, command);

                if (state.answers.containsKey(assignment.key)) {
                    if (assignment.value.startsWith("="))
                        assignment.value = assignment.value.substring(1).trim();

                    evalDatabase.currentQuestion = fid;
                    MixedResult result = evalDatabase.evaluate(assignment.value);

                    if (result.flag) {
                        state.answers.put(assignment.key, result.text);
                        command.result = result.text;
                    }
                }
            }
        }
    }

    /**
     * The number after interviewer_data selects the slot. Example: %interviewer_data2% stores the
     * evaluated value in slot 2. Nothing is stored when the evaluation fails.
     */
    private void applyInterviewerData(Assignment assignment, Integer fid, Command command) {
        final String regex = "%interviewer_data([0-9]*)%";
        Matcher m = Pattern.compile(regex).matcher(assignment.key);
        while (m.find()) {
            Integer index = CommonUtils.parseIntOrZero(m.group(1));

            evalDatabase.currentQuestion = fid;
            MixedResult result = evalDatabase.evaluate(assignment.value);

            if (result.flag) {
                command.result = result.text;
                interviewer.setText(index, result.text);
            }
        }
    }

    /**
     * Finds the first jump condition that holds, scanning the shown questions in page order and
     * each question's conditions in order. If one holds, the screenout and jump of every shown
     * question are cleared and only the matching question gets that condition's targets, which
     * computeJump then applies. If none holds, the items keep their jump and screenout as they
     * were.
     */
    private void applyJumpIf() {
        Integer fid = null, screenout = null, jump = null;

        for (Object anObj : currentQuestions) {
            int pageFid = (Integer) anObj;

            Question q = questionnaire.questions.get(pageFid);

            for (int j = 0; j < q.countJumpIfs(); j++) {
                JumpIf jumpIf = q.getJumpIf(j);

                if (testCondition(jumpIf.expression, pageFid, CommandType.jumpif, "Q" + pageFid)) {
                    fid = pageFid;
                    screenout = jumpIf.screenoutTarget;
                    jump = jumpIf.jumpTarget;
                    break;
                }
            }

            if (fid != null)
                break;
        }

        if (fid == null)
            return;

        for (Object o2 : currentQuestions) {
            int pageFid = (Integer) o2;

            state.items.get(pageFid).screenout = null;
            state.items.get(pageFid).jump = null;

            if (fid.intValue() == pageFid && screenout != null)
                state.items.get(pageFid).screenout = screenout;

            if (fid.intValue() == pageFid && jump != null)
                state.items.get(pageFid).jump = jump;
        }
    }

    public void saveResult() {
        saveResultToDb(statusCode);
    }

    /**
     * Writes the whole interview to its results row: status, start and end times, the order lists,
     * current question, answers as a JSON array, language, attached files and comment, and marks
     * the row as not exported. Code 5 also records quota counts and raises the survey's complete
     * counter. It switches off the show-once command table first and commits at the end.
     */
    private void saveResultToDb(int code) {
        SurveyConfig config = SurveyConfig.getInstance();

        if (config.isShowCommandTableOnce()) {
            config.setShowCommandTableOnce(false);
            Utils.setPref("pref_show_command_table_once", "0");
        }

        CommonUtils.logInfo("saving result, tan: " + getTan() + ", STC_ID: " + code);

        // Quota counts are recorded only for completed interviews.
        if (code == 5) {
            state.recordQuotationCounts();
        }

        JSONArray array = new JSONArray();

        try {
            // Every question of the questionnaire is written, shown or not, with one key per
            // answer field and its Q<fid>_start and Q<fid>_end times.
            for (Object o : questionnaire.questions.keySet()) {
                final int fid = (Integer) o;

                Question q = questionnaire.questions.get(fid);
                JSONObject json = new JSONObject();

                json.put("FID", fid);

                for (Object o2 : q.answersByKey.keySet()) {
                    final String key = (String) o2;

                    json.put(key, state.answers.get(key));
                }

                FlowItem item = (FlowItem) state.items.get(fid);

                String pre = "Q" + fid + "_";
                json.put(pre + "start", item.startTime);
                json.put(pre + "end", item.endTime);
                array.put(json);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String json = "";
        try {
            json = array.toString(2);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonExtra = "";
        try {
            JSONObject extra = new JSONObject();

            JSONObject files = new JSONObject();
            for (Object o : state.jsonFiles.keySet()) {
                String key = (String) o;
                files.put(key, state.jsonFiles.get(key));
            }

            if (files.length() > 0)
                extra.put("files", files);

            jsonExtra = extra.toString(2);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        SqliteDatabase db = SqliteDatabase.getInstance();

        // %1$s is the tan. The positional indexes let it come first in the argument list while it
        // is used last, in the WHERE clause.
        db.executeFormatted("UPDATE results SET STC_ID = %2$s, start = %3$s, end = %4$s, q_order_start = %5$s, q_order_all = %6$s, current_FID = %7$s, q_order = %8$s, json_data = %9$s, language = %10$s, json_data_extra = %11$s, comment = %12$s, exported = 0 WHERE tan = %1$s",
                getTan(), code, startTime, System.currentTimeMillis(), state.orderIdsText().toString(), state.allOrderText().toString(), state.selectedText(), state.sortOrderText().toString(), json, language, jsonExtra, state.getComment());

        if (code == 5)
            db.executeFormatted("UPDATE surveys SET  complete_interview_count = complete_interview_count + 1  WHERE P_ID=%s AND S_ID=%s", projectId, surveyId);

        db.commit();

        sendMessage(22);
    }

    /**
     * Steps back one page. It resets the flow items of the current page, runs its back-set
     * commands, then takes the last sortOrder entry, a comma list such as 3,4,7, as filterIds and
     * its last id as currentFid, and removes that entry. The next renderQuestionPage shows exactly
     * those questions. An empty sortOrder only logs a warning.
     */
    public void goBack() {
        if (state.sortOrder.isEmpty()) {
            CommonUtils.logWarning("qOrder ist leer, ich kann nicht weiter zurück");
            return;
        }

        for (Object anObj : currentQuestions)
            ((FlowItem) state.items.get((Integer) anObj)).reset();

        commandLog.clear();

        applySetBackCommands();

        String currentIds = (String) Lists.last(state.sortOrder);

        filterIds = Arrays.asList(currentIds.split(","));
        currentFid = CommonUtils.parseIntOrNull((String) Lists.last(filterIds));

        Lists.removeLast(state.sortOrder);
    }

    /**
     * Runs only the assignments marked setBack, on the page being left, and logs each one. The
     * result text is logged whether or not evaluation succeeded, and the answer changes only when
     * it succeeded.
     */
    private void applySetBackCommands() {
        for (Object anObj : currentQuestions) {
            int fid = (Integer) anObj;

            Question question = (Question) questionnaire.questions.get(fid);
            if (question.setActions == null)
                continue;

            for (int i = 0; i < question.setActions.size(); i++) {
                Assignment assignment = (Assignment) question.setActions.get(i);

                if (!assignment.setBack)
                    continue;

                Command command = new Command("Q" + fid, CommandType.set, assignment.key + " = " + assignment.value);
                commandLog.add(command);

                if (assignment.key.startsWith("%interviewer_data"))
                    applyInterviewerData(assignment, fid, command);

                if (state.answers.containsKey(assignment.key)) {
                    evalDatabase.currentQuestion = fid;
                    MixedResult result = evalDatabase.evaluate(assignment.value);

                    command.result = result.text;

                    if (result.flag)
                        state.answers.put(assignment.key, result.text);
                }
            }
        }
    }

    /**
     * Builds the statistics page from result counts by status: STC_ID above 0 for all, 5 for
     * complete, 4 for partial and 31 for screenout. Counts are given overall and, when the
     * interviewer id is positive, for the logged-in interviewer. It adds the first and last end
     * times and the quota table. The delete button appears only when results exist and deleting is
     * allowed.
     */
    public String renderResults() {
        SurveyConfig config = SurveyConfig.getInstance();
        SqliteDatabase db = SqliteDatabase.getInstance();
        String where = "P_ID=\"" + projectId + "\" AND S_ID=\"" + surveyId + "\" AND Q_ID=\"" + questionnaire.getId() + "\"";
        int interviews = db.countRows("results", where + " AND STC_ID > " + 0);
        TemplateEngine buttons = null;

        if (interviews > 0 && allowDelete) {
            buttons = buildButtonsTemplate("resultsButtons.tpl");

            buttons.set("btnDeleteResultsValue", translator.translateKey("btnDeleteResults"));
        }

        TemplateEngine vars = buildPage(translator.getLanguage(), buttons);

        final TemplateEngine results = config.createTemplateVars("results.tpl");

        results.setInt("interviews", interviews);
        results.setInt("interviews_complete", db.countRows("results", where + " AND STC_ID = " + 5));
        results.setInt("interviews_partial", db.countRows("results", where + " AND STC_ID = " + 4));
        results.setInt("interviews_screenout", db.countRows("results", where + " AND STC_ID = " + 31));

        results.set("results", translator.translateKey("statistic"));
        results.set("statisticInterviews", translator.translateKey("statisticInterviews"));
        results.set("statisticCompleteInterviews", translator.translateKey("statisticCompleteInterviews"));
        results.set("statisticPartialInterviews", translator.translateKey("statisticPartialInterviews"));
        results.set("Screenout", translator.translateKey("Screenout"));
        results.set("statisticFirstInterview", translator.translateKey("statisticFirstInterview"));
        results.set("statisticLastInterview", translator.translateKey("statisticLastInterview"));
        results.set("statisticOverall", translator.translateKey("statisticOverall"));

        if (interviewer.id > 0) {
            int interviewer_id = interviewer.id;

            results.set("interviewerName", interviewer.name);

            results.setInt("interviews_I", db.countRows("results", where + " AND I_ID = " + interviewer_id + " AND STC_ID > " + 0));
            results.setInt("interviews_complete_I", db.countRows("results", where + " AND I_ID = " + interviewer_id + " AND STC_ID = " + 5));
            results.setInt("interviews_partial_I", db.countRows("results", where + " AND I_ID = " + interviewer_id + " AND STC_ID = " + 4));
            results.setInt("interviews_screenout_I", db.countRows("results", where + " AND I_ID = " + interviewer_id + " AND STC_ID = " + 31));
        }
        else
            results.set("hide", " style=\"display:none;\"");

        Object result = db.query("SELECT MIN(end) AS first, MAX(end) AS last FROM results WHERE " + where);
        results.set("first_interview", DateUtils.formatTimestamp(db.getLongValue(result, "first")));
        results.set("last_interview", DateUtils.formatTimestamp(db.getLongValue(result, "last")));
        db.releaseResult(result);

        results.set("quotations", renderQuotations());

        vars.set("content", results.render());

        return vars.render();
    }

    /**
     * Reloads the local quota counts, then renders a header row and one row per quota. A quota
     * marked erroneous shows the translated error text in place of its count. Without quotas the
     * result is empty text.
     */
    private String renderQuotations() {
        SurveyConfig config = SurveyConfig.getInstance();
        if (quotations.size() == 0)
            return "";

        loadQuotationCounts();

        String quotationTable = "";
        TemplateEngine row;

        Translator tra = Translator.getInstance();
        row = config.createTemplateVars("quotation_row.tpl");
        row.set("class", "quotation_head");
        row.set("id", tra.translateKey("quotationQuote"));
        row.set("quantity", tra.translateKey("quotationQuantity"));
        row.set("description", tra.translateKey("quotationDescription"));
        row.set("interviewsLocal", tra.translateKey("quotationInterviewsLocal"));

        row.set("classId", "numericHead");
        row.set("classQuantity", "numericHead");
        row.set("classInterviewsLocal", "numericHead");

        quotationTable += row.render();
        quotationTable += "\n";

        for (Object o : quotations.keySet()) {
            int key = (Integer) o;

            row.clearExceptLayout();

            row.set("class", "quotation");
            row.set("classId", "numeric");
            row.set("classQuantity", "numeric");
            row.set("classInterviewsLocal", "numeric");

            row.setInt("id", key);
            row.setInt("quantity", ((Quote) quotations.get(key)).quantity.intValue());
            row.set("description", ((Quote) quotations.get(key)).description);

            row.setInt("interviewsLocal", ((Quote) quotations.get(key)).localCount);

            if (((Quote) quotations.get(key)).erroneous) {
                row.set("classInterviewsLocal", "");
                row.set("interviewsLocal", tra.translateKey("quotationErroneous"));
            }

            quotationTable += row.render();
            quotationTable += "\n";
        }

        TemplateEngine vars = config.createTemplateVars("quotations.tpl");
        vars.set("quotations", quotationTable);

        return vars.render();
    }

    /**
     * Resets local quota counts and loads them from quotation_count, matching by the quotations
     * row id (Quote.id). A database id that has no quota throws NullPointerException.
     */
    public void loadQuotationCounts() {
        HashMap quotationsById = new HashMap();
        for (Object o : quotations.keySet()) {
            int key = (Integer) o;

            // The local counts are zeroed first, so quotas without a matching database row end at
            // 0.
            quotationsById.put(((Quote) quotations.get(key)).id, quotations.get(key));
            ((Quote) quotations.get(key)).localCount = 0;
        }

        SqliteDatabase db = SqliteDatabase.getInstance();

        String query = "SELECT a.id AS id, count(b.tan) AS cnt FROM quotations AS a INNER JOIN quotation_count AS b ON a.id = b.id WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s GROUP BY a.id";
        Object result = db.query(query, projectId, surveyId, Integer.valueOf(questionnaire.getId()));

        while (!db.isResultClosed(result)) {
            String id = db.getStringValue(result, "id");
            int cnt = db.getIntValue(result, "cnt");

            ((Quote) quotationsById.get(id)).localCount = cnt;

            if (!db.nextRow(result))
                break;
        }

        db.releaseResult(result);
    }

    public void notifyLoaded() {
        sendMessage(1);
    }

    /**
     * Rebuilds all quota counts from scratch. It deletes the stored counts, reads tan and answers
     * of every completed interview, then replays each into a new state and records its counts.
     * Progress is reported in whole percent, only when the value rises. Example: 3 interviews
     * report 33, 67 and 100. Afterwards state and tan hold the last replayed interview.
     * Synchronized on this runner, so two calls run one after the other.
     */
    public synchronized void recalculateResults() {
        for (Object o : quotations.keySet()) {
            int key = (Integer) o;

            ((Quote) quotations.get(key)).localCount = 0;
        }

        if (evalDatabase == null)
            evalDatabase = new EvalDatabase();

        SqliteDatabase db = SqliteDatabase.getInstance();
        db.deleteQuotationCounts(projectId, surveyId);
        db.commit();

        // alle abgeschlossenen Interviews neu auszählen
        String query = "SELECT tan, json_data FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s AND STC_ID=%s ORDER BY tan";
        Object result = db.query(query, projectId, surveyId, String.valueOf(questionnaire.getId()), Integer.valueOf(5));

        ArrayList njsonData = new ArrayList();
        ArrayList ntan = new ArrayList();

        while (!db.isResultClosed(result)) {
            ntan.add(Integer.valueOf(db.getIntValue(result, "tan")));
            njsonData.add(db.getStringValue(result, "json_data"));

            if (!db.nextRow(result))
                break;
        }

        db.releaseResult(result);
        // Every row is read before the replay starts, so the result set is released before state
        // is replaced for each interview.
        state = null;

        int size = ntan.size();
        double sizeD = size;
        int val = 0;
        long lastPercent = 0;

        for (int i = 0; i < size; i++) {
            tan = (Integer) ntan.get(i);

            state = new QueryBuilder().loadJsonData((String) njsonData.get(i));
            state.recordQuotationCounts();

            val++;
            long percent = Math.round(val / sizeD * 100.0);
            if (percent > lastPercent) {
                lastPercent = percent;

                PlaybackOptions options = new PlaybackOptions();
                options.what = 2;
                options.percent = percent;
                sendMessage(options);
            }
        }

        sendMessage(3);

        db.release();
    }

    public void resetSurvey() {
        // only the results and their quota counts go; the survey's quotations stay for the next interviews
        SqliteDatabase db = SqliteDatabase.getInstance();
        db.deleteQuotationCounts(projectId, surveyId);
        db.addFormatted("DELETE FROM results WHERE P_ID=%s AND S_ID=%s", projectId, surveyId);
        db.commit();

        for (Object o : quotations.keySet()) {
            int key = (Integer) o;

            ((Quote) quotations.get(key)).localCount = 0;
            ((Quote) quotations.get(key)).erroneous = false;
        }

        // The subclass reacts here, once the database rows and local counters are cleared.
        onReset();
    }

    protected abstract void onReset();

    /**
     * Lists paused interviews, meaning results with STC_ID 4 for this questionnaire and version,
     * newest end time first, with tan, end time, comment and uniqueID. When none exist the
     * translated no-partials text stays as the content.
     */
    public String renderPartials(String text) {
        SurveyConfig config = SurveyConfig.getInstance();

        TemplateEngine vars = buildPage(translator.getLanguage(), null);

        final TemplateEngine partials = config.createTemplateVars("partials.tpl");

        partials.set("partialsTitle", translator.translateKey("partials"));
        partials.set("content", translator.translateKey("noPartialsExisting"));

        TemplateEngine partialsTableRow = config.createTemplateVars("partialsTableRow.tpl");
        StringBuilder content = new StringBuilder();

        SqliteDatabase db = SqliteDatabase.getInstance();

        String query = "SELECT tan, end, comment, uniqueID FROM results WHERE P_ID=%s AND S_ID=%s AND Q_ID=%s AND q_version=%s AND STC_ID = 4 ORDER BY end DESC ";
        Object result = db.query(query, projectId, surveyId, String.valueOf(questionnaire.getId()), String.valueOf(questionnaire.getVersion()));

        while (!db.isResultClosed(result)) {
            partialsTableRow.clearExceptLayout();
            String tan = db.getStringValue(result, "tan");

            partialsTableRow.set("mTan", tan);
            partialsTableRow.set("time", DateUtils.formatTimestamp(db.getLongValue(result, "end")));
            partialsTableRow.set("comment", db.getStringValueOrEmpty(result, "comment"));
            partialsTableRow.set("uniqueID", db.getStringValueOrEmpty(result, "uniqueID"));

            content.append(partialsTableRow.render());

            if (!db.nextRow(result))
                break;
        }

        db.releaseResult(result);

        if (content.length() > 0) {
            final TemplateEngine table = config.createTemplateVars("partialsTable.tpl");

            table.set("mTan", translator.translateKey("mTan"));
            table.set("time", translator.translateKey("endTime"));
            table.set("comment", translator.translateKey("comment"));
            table.set("rows", content.toString());

            partials.set("content", table.render());
        }

        vars.set("content", partials.render());

        return vars.render();
    }

    /**
     * Fills the about page from survey, questionnaire, interviewer and device data. Interviewer id
     * 0 means nobody is logged in. The server address comes from the survey.server system
     * property, with a built-in default.
     */
    public String renderAbout() {
        SurveyConfig config = SurveyConfig.getInstance();
        TemplateEngine vars = buildPage(translator.getLanguage(), null);

        final TemplateEngine about = config.createTemplateVars("about.tpl");

        about.set("aboutTitle", translator.translateKey("menuInformations"));
        about.set("customerNumberTitle", translator.translateKey("strCustomerNumber"));
        about.set("customerNumberValue", "1");

        about.set("projectTitle", translator.translateKey("mandant"));
        about.set("projectValue", projectName);
        about.set("projectID", projectId);

        about.set("surveyTitle", translator.translateKey("strSurvey"));
        about.set("surveyValue", surveyName);
        about.set("surveyID", surveyId);

        about.set("surveyCreateTitle", translator.translateKey("strCreateTime"));
        about.set("surveyCreateValue", DateUtils.convertDate(createTime, "datetimeK", "datetime"));

        about.set("questionnaireTitle", translator.translateKey("strQuestionnaire"));
        about.set("questionnaireValue", questionnaire.getName());
        about.set("questionnaireID", String.valueOf(questionnaire.getId()));

        about.set("questionnaireVersionTitle", translator.translateKey("strQuestionnaireVersion"));
        about.setInt("questionnaireVersionValue", questionnaire.getVersion().intValue());

        about.set("interviewerTitle", translator.translateKey("strInterviewer"));
        if (interviewer.id == 0) {
            about.set("interviewerValue", translator.translateKey("strNoInterviewerLoggedIn"));
            about.set("interviewerID", "&nbsp;");
        }
        else {
            about.set("interviewerValue", interviewer.name);
            about.set("interviewerID", String.valueOf(interviewer.id));
        }

        about.set("urlTitle", translator.translateKey("strSystemUrl"));
        about.set("urlValue", System.getProperty("survey.server", "https://demo.survey-server.example/"));

        about.set("appVersionTitle", translator.translateKey("strAppVersion"));
        about.set("appVersionValue", config.systemInfo.getVersion());

        about.set("installTimeTitle", translator.translateKey("strInstallTime"));
        about.set("installTimeValue", config.systemInfo.formatInstalledTime());

        about.set("deviceTypeTitle", translator.translateKey("strDeviceType"));
        about.set("deviceTypeValue", config.systemInfo.getDeviceType());

        about.set("deviceNameTitle", translator.translateKey("strDeviceName"));
        about.set("deviceNameValue", config.systemInfo.getDeviceName());

        about.set("osTitle", translator.translateKey("strOS"));
        about.set("osValue", config.systemInfo.getOsName());

        vars.set("content", about.render());

        return vars.render();
    }

    public String renderSettings() {
        TemplateEngine buttons = buildButtonsTemplate("settingsButtons.tpl");

        buttons.set("saveSettingsButtonCaption", translator.translateKey("saveSettingsButtonCaption"));

        TemplateEngine vars = buildPage(translator.getLanguage(), buttons);

        vars.set("content", renderSettingsQuestions());

        return vars.render();
    }

    /**
     * Renders the app settings as a form, reusing the survey answer renderers.
     * setupSettingsResults first fills state from the stored preferences, so the controls show the
     * current values. Questions and choices whose display mode is show are skipped, as are choices
     * for another platform; only single, multiple and input choices are rendered.
     */
    private String renderSettingsQuestions() {
        SurveyConfig config = SurveyConfig.getInstance();
        questionTexts.clear();

        StringBuilder content = new StringBuilder();
        TemplateEngine question = config.createTemplateVars("question.tpl");
        TemplateEngine answers = config.createTemplateVars("answers.tpl");

        setupSettingsResults();

        for (OptionItem item : (ArrayList<OptionItem>) config.getQuestions()) {
            if (item.getDisplay() == DisplayMode.show)
                continue;

            question.clearExceptLayout();
            question.set("id", "Q" + item.questionNumber);
            question.set("question", item.getTextForKey(null));

            answers.clearExceptLayout();
            answers.setInt("FID", item.questionNumber);

            StringBuilder answerContents = new StringBuilder();
            for (Object o : item.answers.keySet()) {
                int number = (Integer) o;

                RuleItem choice = (RuleItem) item.answers.get(number);

                if (choice.getVisibility() == Visibility.show)
                    continue;

                if (choice.getMode() != Platform.all && choice.getMode() != Utils.platform)
                    continue;

                switch (choice.type) {
                    case single:
                        answerContents.append(renderSingleAnswer(item.getNumber(), choice));
                        break;

                    case multiple:
                        answerContents.append(renderMultipleAnswer(item.getNumber(), choice));
                        break;

                    case input:
                        questionTexts.put("Q" + item.getNumber(), item.getTextForKey(null));
                        questionTexts.put("Q" + item.getNumber() + "A" + choice.answerNumber, choice.getText(null));
                        answerContents.append(renderInputAnswer(item, choice));
                        break;

                    default:
                        break;
                }
            }

            answers.set("answers", answerContents.toString());

            question.set("answers", answers.render());
            content.append(question.render());
        }

        TemplateEngine vars = config.createTemplateVars("settings.tpl");
        vars.set("headline", translator.translateKey("settingHeadline"));
        vars.set("content", content.toString());

        return vars.render();
    }

    /**
     * Replaces state with a new QueryBuilder holding one flow item and the current value per
     * setting, so any interview state is dropped. For single settings the field Q<n> gets the
     * number of the choice whose caption equals the stored preference, or empty when none does.
     * Input and multiple choices get their preference value in Q<n>A<m>.
     */
    private void setupSettingsResults() {
        state = new QueryBuilder();

        for (OptionItem item : (ArrayList<OptionItem>) SurveyConfig.getInstance().getQuestions()) {
            state.items.put(item.getNumber(), new FlowItem(item.getNumber()));

            switch (item.type) {
                case single: {
                    String key = Utils.getPref(item.getFilter(), item.getLabel());

                    String value = "";
                    for (Object o : item.answers.keySet()) {
                        int number = (Integer) o;
                        if (((RuleItem) item.answers.get(number)).getCaption().equals(key))
                            value = String.valueOf(number);
                    }

                    state.answers.put(String.format(Locale.US, "Q%d", Integer.valueOf(item.getNumber())), value);
                    break;
                }

                case input:
                case multiple:
                    for (Object o : item.answers.keySet()) {
                        int number = (Integer) o;
                        RuleItem choice = (RuleItem) item.answers.get(number);

                        String value = Utils.getPref(choice.getFilter(), choice.getGroup());
                        state.answers.put(String.format(Locale.US, "Q%dA%d", Integer.valueOf(item.getNumber()), Integer.valueOf(number)), value);
                    }
                    break;

                default:
                    CommonUtils.logWarning("settingsSetupResults: unimplemented SettingQuestion.type " + item.type);
                    break;
            }
        }
    }

    /**
     * Fills every answer field with a test value: keys containing A get 0 or 1 at random, all
     * other keys get 1.
     */
    public void randomizeAnswers() {
        for (Object key : state.answers.keySet()) {
            if (key.toString().contains("A")) {
                state.answers.put(key.toString(), String.valueOf(random.nextInt(2)));
            }
            else {
                state.answers.put(key.toString(), "1");
            }
        }
    }

    /**
     * Deletes results whose STC_ID is 0 or null before counting, then counts rows for this
     * project, survey and questionnaire, with extra appended to the condition.
     */
    private int countResults(String extra) {
        SqliteDatabase db = SqliteDatabase.getInstance();

        String query = "DELETE FROM results WHERE STC_ID = 0 OR STC_ID IS NULL";
        db.execute(query);

        db.commit();

        String condition = String.format(Locale.US, "P_ID=\"%s\" AND S_ID=\"%s\" AND Q_ID=\"%d\"", projectId, surveyId, Integer.valueOf(questionnaire.getId()));

        if (extra != null)
            condition += " " + extra;

        return db.countRows("results", condition);
    }

    public int countAllResults() {
        return countResults(null);
    }

    /**
     * Shows the totals of all and of unexported results, whichever last export times are set, the
     * export target fields, and the optional message and error. The reset button stays hidden.
     */
    public String renderExport(String message, String error) {
        SurveyConfig config = SurveyConfig.getInstance();

        int countAll = countAllResults();
        int countNew = countResults("AND exported = 0");

        SqliteDatabase db = SqliteDatabase.getInstance();
        String query = "SELECT  last_export_offline, last_export_online,  last_export_auto  FROM surveys  WHERE P_ID = %s AND S_ID = %s";
        Object result = db.query(query, projectId, surveyId);

        String lastOfflineExport = db.getStringValue(result, "last_export_offline");
        String lastOnlineExport = db.getStringValue(result, "last_export_online");
        String lastAutoExport = db.getStringValue(result, "last_export_auto");
        db.releaseResult(result);

        StringBuilder info = new StringBuilder();

        if (lastOfflineExport != null)
            info.append(translator.translateKey("exportLastOffline")).append(":\t").append(lastOfflineExport).append("<br />");
        if (lastOnlineExport != null)
            info.append(translator.translateKey("exportLastOnline")).append(":\t").append(lastOnlineExport).append("<br />");
        if (lastAutoExport != null)
            info.append(translator.translateKey("exportLastAuto")).append(":\t").append(lastAutoExport).append("<br />");

        TemplateEngine buttons = buildButtonsTemplate("exportButtons.tpl");

        buttons.set("exportStart", translator.translateKey("exportStart"));
        buttons.set("btnExportResetDisplay", "none");

        TemplateEngine vars = buildPage(translator.getLanguage(), buttons);

        final TemplateEngine export = config.createTemplateVars("export.tpl");

        export.set("exportTitle", translator.translateKey("export"));
        export.set("exportOnline", translator.translateKey("exportOnline"));
        export.set("exportLocal", translator.translateKey("exportLocal"));
        export.set("exportAll", translator.translateKey("exportAll"));
        export.set("exportNew", translator.translateKey("exportNew"));
        export.set("exportStart", translator.translateKey("exportStart"));
        export.set("exportFolder", exportFolder);
        export.set("exportFilename", getExportFilename());
        export.set("osName", SurveyConfig.getInstance().systemInfo.getOsName());
        export.setInt("numAll", countAll);
        export.setInt("numNew", countNew);

        export.set("location", config.exportLocation);
        export.set("limitation", config.exportLimitation);

        export.set("exportInfo", info.toString());

        if (!"".equals(message))
            export.set("additionalMessage", message);

        export.set("errorMessageDisplay", "none");
        if (!"".equals(error)) {
            export.set("errorMessageDisplay", "block");
            export.set("errorMessage", error);
        }

        vars.set("content", export.render());

        return vars.render();
    }

    /**
     * Marks every exported result of this survey as not exported, so the next export of new
     * results includes them again.
     */
    public void resetExported() {
        SqliteDatabase db = SqliteDatabase.getInstance();
        db.executeFormatted("UPDATE results set exported = 0 WHERE P_ID = %s AND S_ID = %s AND exported = 1", projectId, surveyId);
        db.commit();
    }

    /**
     * Example: project 7, survey 3 and questionnaire 12 give ingress_mobil_7_3_12.
     */
    private String getExportFilename() {
        switch (exportMode) {
            case 1:
                return exportFilename;
            default:
                return String.format(Locale.US, "ingress_mobil_%s_%s_%d", projectId, surveyId, Integer.valueOf(questionnaire.getId()));
        }
    }

    public String getAnswerFileName() {
        return getExportFilename() + ".ans";
    }

    /**
     * The comment is stored in state and saved with the next saveResultToDb.
     */
    public void setComment(String text) {
        state.setComment(text);
    }

    /**
     * The download runs on a new thread, so this call returns at once.
     */
    public void startUpdateDownload() {
        new Thread(new UpdateDownloadTask(this)).start();
    }

    void sendMessage(int what) {
        ProgressListener messageHandler = (ProgressListener) this.messageHandler.get();

        if (messageHandler != null) {
            messageHandler.handleEmptyMessage(what);
        }
        else
            CommonUtils.logWarning("messageHandler is null with emtpy message " + what);
    }

    void sendMessage(PlaybackOptions options) {
        ProgressListener messageHandler = (ProgressListener) this.messageHandler.get();

        if (messageHandler != null) {
            messageHandler.handleMessage(options);
        }
        else
            CommonUtils.logWarning("messageHandler is null with message.what " + options.what);
    }

    /**
     * Synchronized on this runner, like recalculateResults.
     */
    public synchronized void markUpdateCheckSkipped() {
        CommonUtils.logInfo("skippedUpdateCheck");

        updateCheckSkipped = true;
    }

    /**
     * Column span for interviewer rows. It starts at 2 and renderAnswers sets it for each rating
     * question.
     */
    private String colspan = "2";
    private int answerIndex = 0;
    /**
     * Collects the CSS rules for rating images of the current page. It is created on demand and
     * dropped by renderSurvey.
     */
    private CssWriter cssWriter;
    /**
     * Set by computeJump. When it is not null at the end, renderScreenout runs in place of the end
     * text. startNewSurvey and loadPartial clear it.
     */
    private Integer screenoutNumber;
    /**
     * In this class 4 means running, 5 completed and 31 screenout. It is stored as STC_ID.
     */
    private int statusCode;
    /**
     * Id of the results row, also used as the rotation amount for answers and columns.
     */
    private int tan = 0;

    private String deviceId;
    /**
     * Page of the question currently shown, set in renderQuestionPage. loadAnswers compares the
     * next question's page with it.
     */
    private Integer groupId;
    private boolean pendingSave;
    private boolean finished;

    private long startTime = 0;
    /**
     * Holds %A<aid>,input% while an input control waits to be embedded in the next answer's text,
     * and empty otherwise.
     */
    private String pendingPlaceholder = "";
    private String pendingReplacement = "";

    /**
     * Question ids of the page restored by goBack, used by the next renderQuestionPage and then
     * cleared.
     */
    private List filterIds;
    /**
     * Current question in the flow; null means the survey has reached its end.
     */
    private Integer currentFid;
    /**
     * Running counter for element ids such as r<n>, m<n>, rh<n> and lblr<n>. renderQuestionPage
     * resets it for each page.
     */
    private int answerCount = 0;
    private long seed = 0;
    private long lastAccessTime = 0;
    /**
     * Minimum display time in seconds of the last visible question on the page; 0 means no delay
     * script is added.
     */
    private Double minDisplayTime = 0.0;
    boolean updateCheckSkipped;
    int updateFileSize;
}
