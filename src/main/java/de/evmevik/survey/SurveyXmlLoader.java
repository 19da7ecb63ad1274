/*
 * Loads a survey from two XML files in the current survey directory into the shared runner object
 * that SurveyConfig hands out, then records the survey and its quotas in SQLite. loadAll runs
 * readOptions before readSurvey, because readOptions sets surveyLineCount, which readSurvey
 * divides the parser's line number by to report progress. readSurvey is one pull-parser loop. It
 * keeps a block-type state and the most recently created question, dimension, answer, datalist,
 * script, interviewer and language title, so each child tag attaches to the parent that came
 * before it. After parsing, it upserts a surveys row, and refreshQuotas syncs the quotations table
 * with the parsed quotes.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import de.evmevik.gui.SqliteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * Its only state between calls is surveyLineCount, which readOptions writes and readSurvey reads.
 * The listener may be null; every use checks for that, and with no listener no progress or device
 * messages are sent.
 */
class SurveyXmlLoader {

    /**
     * Optional receiver for progress and device messages. Each call site checks it for null, so a
     * loader built with null still loads everything.
     */
    private final ProgressListener progressListener;
    /**
     * Stays 0 unless options.xms has a numberoflinesinsurveyxml tag. While it is 0, readSurvey
     * sends no percentage messages, and the division by it never runs.
     */
    private int surveyLineCount;

    SurveyXmlLoader(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Any exception from either step becomes a RuntimeException with the original as its cause.
     * This includes XML errors and the NumberFormatException thrown by required integer
     * attributes. A failure in readOptions means readSurvey never runs.
     */
    void loadAll() {
        // Options must come first: readSurvey needs surveyLineCount for progress, and it
        // overwrites some runner fields after the options have set theirs.
        try {
            readOptions();
            readSurvey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks every start tag of options.xms and maps its lowercased name to a SettingKey. For known
     * keys it stores the trimmed text content on the runner; unknown tags only produce a warning.
     * Tags with a known key but no branch here, and non-start events, are passed over by the
     * next() at the bottom of the loop.
     */
    private void readOptions() throws Exception {
        SurveyConfig instance = SurveyConfig.getInstance();
        DatalistInputRenderer survey = instance.getRunner();
        File optionsFile = new File(instance.getCurrentSurveyDir(),
                "options.xms");
        XmlPullParser optionsParser = CommonUtils.openXmlFile(optionsFile, true);
        // Reset for each tag: a name with no SettingKey constant ends as null, so it matches none
        // of the branches below.
        SettingKey settingKey = null;
        // Holds the name of the tag being examined, so the warning can name the tag that failed to
        // map.
        String shortName = "";
        int eventType = optionsParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                try {
                    shortName = optionsParser.getName().toLowerCase(
                            Locale.US);
                    // Enum.valueOf throws IllegalArgumentException for a name with no constant,
                    // which lands in the catch below.
                    settingKey =  SettingKey.valueOf(shortName);
                } catch (Exception e) {
                    settingKey = null;
                    CommonUtils.logWarning(
                            String.format("readOptions: unsupported Tag-Name %s", shortName));
                }
                // The root options tag carries no value. It is matched here so it does not reach
                // the else chain.
                if (settingKey == SettingKey.options) {
                    // nothing to do
                } else if (settingKey == SettingKey.surveylogofile) {
                    // Logo paths are made relative by prefixing "./". For example, " logo.png "
                    // becomes "./logo.png" after the trim.
                    survey.surveyLogo = String.format(
                            "./%s", optionsParser.nextText().trim());
                } else if (settingKey == SettingKey.surveylogosvgfile) {
                    survey.surveyLogoFallback = String.format(
                            "./%s", optionsParser.nextText().trim());
                } else {
                    // The platform picks which key family fills the boxes fields. On "desktop"
                    // only the *desktop keys are read; elsewhere only the plain ones are. The
                    // other family's tags get no nextText call, and their text is skipped as an
                    // ordinary event.
                    if ("desktop".equals(instance.systemInfo.getPlatform())) {
                        if (settingKey == SettingKey.boxesfiledesktop) {
                            survey.boxesText = String.format(
                                            "./%s", optionsParser.nextText().trim());
                        }
                        if (settingKey == SettingKey.boxeswidthdesktop) {
                            // The width and height keys are converted by
                            // CommonUtils.parseIntOrZero from the trimmed text, as are the other
                            // numeric settings below.
                            survey.boxesWidth = CommonUtils.parseIntOrZero(
                                            optionsParser.nextText().trim());
                        }
                        if (settingKey == SettingKey.boxesheightdesktop) {
                            survey.boxesHeight = CommonUtils.parseIntOrZero(
                                            optionsParser.nextText().trim());
                        }
                    } else {
                        if (settingKey == SettingKey.boxesfile) {
                            survey.boxesText = String.format(
                                            "./%s", optionsParser.nextText().trim());
                        }
                        if (settingKey == SettingKey.boxeswidth) {
                            survey.boxesWidth = CommonUtils.parseIntOrZero(
                                            optionsParser.nextText().trim());
                        }
                        if (settingKey == SettingKey.boxesheight) {
                            survey.boxesHeight = CommonUtils.parseIntOrZero(
                                            optionsParser.nextText().trim());
                        }
                    }
                    // Only the exact trimmed text "true" enables deletion. "TRUE", "1" or an empty
                    // tag leave allowDelete false.
                    if (settingKey == SettingKey.results_deletable) {
                        survey.allowDelete = "true".equals(optionsParser
                                .nextText().trim());
                    }
                    if (settingKey == SettingKey.export_folder) {
                        survey.exportFolder = optionsParser.nextText().trim();
                    }
                    if (settingKey == SettingKey.survey_filename) {
                        survey.exportFilename = optionsParser.nextText().trim();
                    }
                    if (settingKey == SettingKey.survey_filename_version) {
                        survey.exportMode = CommonUtils
                                .parseIntOrZero(optionsParser.nextText().trim());
                    }
                    // This count feeds readSurvey's progress percentage. It only has an effect
                    // because this method runs first.
                    if (settingKey == SettingKey.numberoflinesinsurveyxml) {
                        surveyLineCount = CommonUtils
                                .parseIntOrZero(optionsParser.nextText().trim());
                    }
                }
            }
            // After nextText the parser sits on the element's END_TAG, so this call moves past it.
            // Without nextText, it moves to the tag's text or child event.
            eventType = optionsParser.next();
        }
    }

    /**
     * Single pass over survey.xms. Each event is first resolved to an XmlElement, and events
     * without a known name, such as text or foreign tags, are skipped. End tags restore
     * questionBlockType to the enclosing block. Start tags set runner fields, create and register
     * objects, or attach data to the latest parent. Child tags depend on document order: the
     * questionnaire must precede questions, a question must precede its answers and dimensions,
     * and a translation's question must already be loaded, since all of these go through the
     * latest object or a map lookup.
     */
    private void readSurvey() throws Exception {
        SurveyConfig instance = SurveyConfig.getInstance();
        DatalistInputRenderer survey = instance.getRunner();
        File openFile = new File(instance.getCurrentSurveyDir(),
                "survey.xms");
        XmlPullParser surveyParser = CommonUtils.openXmlFile(openFile, true);
        // shared counter: question/field ids, value and quote numbers, text positions
        int nextvalueNumber = 0;
        // Tracks which container tag is open, so that names used in several places, such as value,
        // setitem and content, reach the right branch. It starts at top, where no child routing
        // applies.
        BlockType questionBlockType = BlockType.top;

        // Reassigned on every event. It is declared outside the loop only so it can be set inside
        // the try and used after it.
        XmlElement element = null;
        // The latest question. Every question-level child (content, rating_dimension, set,
        // ranking, answer, jumpif, a_order) attaches to it.
        Question question = null;
        RatingDimension dimension = null;
        // The latest answer. answerset setitem tags add to it, so they must follow the answer they
        // belong to.
        Answer answer = null;
        // The latest interviewer. interviewer_data tags write into it.
        Interviewer interviewer = null;
        // The latest datalist. Its item and subitem tags fill its items map.
        Datalist datalist = null;
        // The latest script. arg tags append to its argument list while the block is script.
        ScriptCalculator script = null;
        // The title of the latest language block. name and name_english tags fill it.
        SurveyTitle surveyTitle = null;

        // Sent once, before the first parser event, with code 70 and the translated
        // "loadingSurvey" text.
        if (progressListener != null) {
            PlaybackOptions pbMessage = new PlaybackOptions();
            pbMessage.what = 70;
            pbMessage.text = Translator.getInstance().translateKey("loadingSurvey");
            progressListener.handleMessage(pbMessage);
        }

        // The highest percentage already reported. A message goes out only when the percentage
        // rises, so repeated values are never re-sent.
        long progressPercent = 0L;

        int eventType = surveyParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // report progress by the current line number
            if (progressListener != null && surveyLineCount > 0) {
                long percent = Math.round((double)surveyParser.getLineNumber()/surveyLineCount*100.0);
                if (percent > progressPercent) {
                    progressPercent = percent;
                    PlaybackOptions pbMessage = new PlaybackOptions();
                    pbMessage.what = 71;
                    pbMessage.percent = percent;
                    progressListener.handleMessage(pbMessage);
                }
            }


            // getName returns null for text and document events. toLowerCase then throws, and like
            // an unknown name it drops into the catch.
            try {
                element =  XmlElement.valueOf(
                        surveyParser.getName().toLowerCase(Locale.US));
            } catch (Exception e) {
                // The raw, case-sensitive name is compared here, because the enum constant for
                // import is spelled _import_. A tag named "Import" is therefore skipped.
                if ("import".equals(surveyParser.getName())) {
                    element = XmlElement._import_;
                } else {
                    // This advance is required: continue bypasses the next() at the bottom of the
                    // loop, and without it the loop would revisit the same event forever.
                    eventType = surveyParser.next();
                    continue;
                }
            }
            // Closing a top-level container returns the state to top. Closing a question child
            // returns it to question, so later siblings are again read as question children.
            // Closing a script returns it to scripts, so further script tags are still accepted.
            if (eventType == XmlPullParser.END_TAG) {
                switch (element) {
                case question:
                case datalist:
                case multimedia:
                case scripts:
                case language:
                    questionBlockType = BlockType.top;
                    break;
                case rating_dimension:
                case set:
                case setback:
                case jumpif:
                case answer:
                case answerset:
                case ranking:
                    // A ranking with no quantity_V2 attribute gets a quantity built from the
                    // answer count at the moment ranking closes. With four answers, the result is
                    // "$QUANTITY$ == 4". Answers declared after the ranking's end tag are not
                    // included in that count.
                    if ((element == XmlElement.ranking)
                            && question.quantity  == null) {
                        question.quantity  = "$QUANTITY$ == " + question.getAnswerCount();
                    }
                    questionBlockType = BlockType.question;
                    break;
                case script:
                    questionBlockType = BlockType.scripts;
                    break;
                default:
                    // nichts zu tun
                    break;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                // main information
                if (element == XmlElement.survey2xml) {
                    // Attributes of survey2xml, admin, export and import are copied as strings,
                    // and are null when absent.
                    survey.exportVersion = surveyParser.getAttributeValue(null,
                            "version");
                } else if (element == XmlElement.admin) {
                    survey.agentId = surveyParser.getAttributeValue(null, "A_ID");
                    survey.agentName = surveyParser.getAttributeValue(null,
                            "name");
                } else if (element == XmlElement.export) {
                    survey.createTime = surveyParser.getAttributeValue(null,
                            "date");
                    survey.exportUrl = surveyParser.getAttributeValue(null, "url");
                } else if (element == XmlElement._import_) {
                    survey.importUrl = surveyParser.getAttributeValue(null, "url");
                } else if (element == XmlElement.survey) {
                    // The P_ID and S_ID read here later key the surveys and quotations rows in
                    // SQLite.
                    survey.projectId = surveyParser.getAttributeValue(null, "P_ID");
                    survey.projectName = surveyParser.getAttributeValue(null,
                            "project_name");
                    survey.surveyId = surveyParser.getAttributeValue(null, "S_ID");
                    survey.surveyName = surveyParser.getAttributeValue(null,
                            "name");
                    survey.startText =
                            surveyParser.getAttributeValue(null, "txt_start");
                    survey.endText = surveyParser.getAttributeValue(null, "txt_end");
                    survey.screenoutTexts = surveyParser.getAttributeValue(
                            null, "txt_end_screenout");
                    // loop_survey, auto_export and button_back_hidden go through
                    // CommonUtils.isFlagSet rather than a plain presence check.
                    survey.autostart = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "loop_survey"));
                    survey.autoExport = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "auto_export"));
                    survey.noBack = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "button_back_hidden"));
                    // zip stays the destination unless the attribute names an ExportFormat
                    // constant. A missing attribute makes valueOf throw NullPointerException and
                    // an unknown name throws IllegalArgumentException. Either is caught, logged,
                    // and leaves zip.
                    survey.exportFileDestination = ExportFormat.zip;
                    try {
                        survey.exportFileDestination = ExportFormat.valueOf(surveyParser
                                .getAttributeValue(null, "export_files_destination"));
                    } catch (Exception e) {
                        CommonUtils.logWarning("readSurvey: " + e.getMessage());
                    }
                } else if (element == XmlElement.additional_content) {
                    // nextText reads the element's text and moves the parser to its end tag.
                    survey.additionalContent = CommonUtils
                            .nullToEmpty(surveyParser.nextText());
                } else if (element == XmlElement.survey_description) {
                    survey.surveyDescription = CommonUtils
                            .nullToEmpty(surveyParser.nextText());
                // questionnaire and content
                } else if (element == XmlElement.questionnaire) {
                    // Q_ID is required: a missing or non-numeric value throws from parseInt and
                    // aborts the whole load. The counter is borrowed here only to pass the id to
                    // the constructor.
                    nextvalueNumber = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "Q_ID"));
                    // Replaces the runner's questionnaire. Later question, field, var, q_order and
                    // translation tags all go into this object, so it must come before them.
                    survey.questionnaire = new Questionnaire(nextvalueNumber);
                    survey.questionnaire.questionnaireName =
                            surveyParser.getAttributeValue(null, "name");
                    survey.questionnaire.version = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "version"));
                    // The questionnaire's language attribute. A later language tag with a standard
                    // attribute overwrites it.
                    survey.language = surveyParser.getAttributeValue(null,
                            "language");
                } else if (element == XmlElement.question) {
                    // Entering the question block lets the following content tag become this
                    // question's text.
                    questionBlockType = BlockType.question;
                    // Q and page are required integers and throw when missing. The question is
                    // registered in the map under its number, where later field and translation
                    // tags look it up.
                    question = new Question(
                            Integer.parseInt(surveyParser.getAttributeValue(null,
                            "Q")), surveyParser.getAttributeValue(null, "defaulttype"));
                    if (question.getType() == QuestionType2.ratingmultiple) {
                        survey.hasRatingMultiple = true;
                    }
                    survey.questionnaire.questions.put(question.questionNumber, question);
                    question.ratingRepeat = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "rating_value_repeat"));
                    question.ratingDescriptionRepeat = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "rating_value_description_repeat"));
                    question.ratingWidth = surveyParser.getAttributeValue(null,
                            "ratingwidth");
                    question.isDropdown = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "answer_select"));
                    question.setDefaultValue(CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "dropdownfirstvalue")));
                    question.showIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "showif"));
                    question.pageText = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "page_text"));
                    question.conditionIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null, "if"));
                    // The same jmp attribute is read twice. parseInteger yields a numeric target,
                    // and parseScreenoutNumber yields a screenout number. For any value at most
                    // one of them is non-null: "12" gives 12 and null, and "SCREENOUT2" gives null
                    // and 2.
                    question.jump = parseInteger(
                            surveyParser.getAttributeValue(null, "jmp"));
                    question.screenoutTarget = parseScreenoutNumber(
                            surveyParser.getAttributeValue(null, "jmp"));
                    question.quantity = surveyParser.getAttributeValue(null,
                            "quantity_V2");
                    question.page = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "page"));
                    question.autoForward = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "autoforward"));
                    question.autoForwardTime = CommonUtils
                            .parseDoubleOrZero(surveyParser.getAttributeValue(null,
                            "autoforward_time"));
                    question.setErrorText(
                            surveyParser.getAttributeValue(null, "question_error_txt"));
                    question.sum = surveyParser.getAttributeValue(null,
                            "sum_V2");
                    question.setBackButtonText(
                            surveyParser.getAttributeValue(null, "button_back"));
                    question.setNextButtonText(
                            surveyParser.getAttributeValue(null, "button_next"));
                    question.minDisplayTime = surveyParser.getAttributeValue(null,
                            "min_display_time");
                    question.setDatalistDlId(
                            surveyParser.getAttributeValue(null, "input_datalist_DL_ID"));
                    question.statusbarValue = CommonUtils.parseIntOrNull(
                            surveyParser.getAttributeValue(null, "statusbarvalue"));
                    // Any columnrotation value turns rotation on. Only the exact value
                    // "last_column_fix" also pins the last column.
                    String columnrotation = surveyParser.getAttributeValue(null,
                            "columnrotation");
                    if (columnrotation != null) {
                        question.rotateColumns = true;
                    }
                    if (columnrotation != null
                            && columnrotation.equals("last_column_fix")) {
                        question.lastColumnFixed = true;
                    }
                    question.datalistDynamic = surveyParser.getAttributeValue(
                            null, "input_datalist_dynamic");
                    question.setIncludeList(surveyParser.getAttributeValue(null,
                            "input_datalist_dynamic_show_always"));
                    question.setExcludeList(surveyParser.getAttributeValue(null,
                            "input_datalist_dynamic_show_if_empty"));
                    question.sortable = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "alphabeticalorder"));
                    question.setResetButton(CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "button_reset")));
                    question.inputDatalist = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "input_datalist"));
                    question.switchAxes = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "switchaxes"));
                    question.inputSingleNumeric = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "inputsingle_numeric"));
                } else if ((questionBlockType == BlockType.question) 
                        && (element == XmlElement.content)) {
                    // This only applies while the state is question, that is, inside the question
                    // but outside its child blocks, because their end tags restore question. A
                    // content tag in any other state reaches no branch and is ignored.
                    question.setText(CommonUtils.nullToEmpty(surveyParser
                            .nextText()));
                } else if (element == XmlElement.rating_dimension) {
                    // Each dimension is registered in the question's ratingMap under the key its
                    // constructor assigns. The counter is reset so its value columns number from
                    // 1.
                    questionBlockType = BlockType.rating_dimension;
                    dimension = new RatingDimension(question);
                    question.ratingMap.put(dimension.dimension, dimension);
                    dimension.setTitle(
                            surveyParser.getAttributeValue(null, "description"));
                    nextvalueNumber = 0;
                } else if ((questionBlockType == BlockType.rating_dimension) 
                        && (element == XmlElement.value)) {
                    // Values are numbered in document order within the dimension. Three value tags
                    // fill columns 1, 2 and 3 of each per-column map.
                    nextvalueNumber++;
                    String showcolumn = surveyParser.getAttributeValue(null,
                            "showcolumn");
                    // A column with no showcolumn condition is stored as the condition "true".
                    if (showcolumn == null) {
                        showcolumn = "true";
                    }
                    dimension.columnConditions.put(nextvalueNumber, showcolumn);
                    String exclusive = surveyParser.getAttributeValue(null,
                            "exclusive");
                    // The attribute only needs to be present. Even exclusive="" marks the column
                    // exclusive.
                    dimension.exclusiveColumns.put(nextvalueNumber, exclusive != null);
                    if (exclusive != null) {
                        dimension.markExclusiveColumn();
                    }
                    String ratingicon = surveyParser.getAttributeValue(null,
                            "rating_icon");
                    dimension.uncheckedImages.put(nextvalueNumber, ratingicon);
                    String ratingiconOn = surveyParser.getAttributeValue(null,
                            "rating_icon_on");
                    dimension.checkedImages.put(nextvalueNumber, ratingiconOn);
                    // nextText comes last because it moves the parser to the end tag, after which
                    // the attributes of this start tag can no longer be read. Every branch below
                    // follows the same order.
                    dimension.setRatingLabel(nextvalueNumber, surveyParser.nextText());
                } else if (element == XmlElement.set) {
                    // set and setback differ only in the block state they open. Their setitem tags
                    // become Assignment objects on the question, and setback passes true as a
                    // third argument.
                    questionBlockType = BlockType.set;
                } else if (questionBlockType == BlockType.set 
                            && element == XmlElement.setitem) {
                    question.addSetAction(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value")));
                } else if (element == XmlElement.setback) {
                    questionBlockType = BlockType.setback;
                } else if (questionBlockType == BlockType.setback
                                && element == XmlElement.setitem) {
                    question.addSetAction(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value"),
                                    true));
                } else if (element == XmlElement.ranking) {
                    questionBlockType = BlockType.ranking;
                } else if (questionBlockType == BlockType.ranking
                            && element == XmlElement.value) {
                    // Ranking value texts are added to the question in document order.
                    question.addRankingValue(surveyParser.nextText());
                } else if (element == XmlElement.answer) {
                    // A is a required integer. The answer is stored in the question's answers map,
                    // which translation tags later look up by AID.
                    answer = new Answer(Integer.parseInt(surveyParser
                            .getAttributeValue(null, "A")), question);
                    question.answers.put(answer.answerNumber, answer);
                    // Type precedence: a single dropdown question sets single_dropdown, an
                    // explicit type attribute overrides that, and an inputmultiple question forces
                    // inputmultiple over both. An unknown type name makes QuestionType.valueOf
                    // throw and aborts the load.
                    if (question.type == QuestionType2.single && question.isDropdown) {
                        answer.type = QuestionType.single_dropdown;
                    }
                    String typeFile = surveyParser.getAttributeValue(null, "type");
                    if (typeFile != null) {
                        answer.type = QuestionType.valueOf(typeFile);
                    }
                    if (question.type == QuestionType2.inputmultiple) {
                        answer.type = QuestionType.inputmultiple;
                    }
                    answer.inputType = surveyParser.getAttributeValue(null,
                            "input_type");
                    // The null check is needed because a switch on a null String throws. barcode
                    // sends message 30, video and photo send 30 and 31, and location sends 32 and
                    // marks the survey as needing location. Other input types send nothing.
                    if (answer.inputType != null) {
                        switch (answer.inputType) {
                            case "barcode":
                                if (progressListener != null) {
                                    progressListener.handleEmptyMessage(30);
                                }
                                break;
                            case "video":
                            case "photo":
                                if (progressListener != null) {
                                    progressListener.handleEmptyMessage(30);
                                    progressListener.handleEmptyMessage(31);
                                }
                                break;
                            case "location":
                                if (progressListener != null) {
                                    progressListener.handleEmptyMessage(32);
                                }
                                survey.setLocationRequired(true);
                                break;
                        }
                    }
                    answer.inputSize = surveyParser.getAttributeValue(null,
                            "input_cols");
                    answer.inputRows = surveyParser.getAttributeValue(null,
                            "input_rows");
                    answer.inputFormat = surveyParser.getAttributeValue(null,
                            "input_format");
                    answer.caption = surveyParser.getAttributeValue(null,
                            "input_button");
                    answer.defaultValue = surveyParser.getAttributeValue(null,
                            "input_value");
                    answer.inputKind = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "input_datalist"));
                    answer.setDatalistDlId(
                            surveyParser.getAttributeValue(null, "input_datalist_DL_ID"));
                    answer.dynamicDatalist = surveyParser.getAttributeValue(null,
                            "input_datalist_dynamic");
                    // answer_select, answer_exclusive, input_numeric, integer and mandatory are
                    // presence flags: any value, even an empty one, sets them to true.
                    if (surveyParser.getAttributeValue(null, "answer_select") != null) {
                        answer.answerSelect = true;
                    }
                    answer.setEmptyOptionText(CommonUtils.nullToEmpty(surveyParser
                            .getAttributeValue(null, "dropdownfirstvalue")));
                    answer.showCondition = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "showif"));
                    answer.conditionIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null, "if"));
                    // The jmp attribute is split into a numeric target and a screenout number,
                    // exactly as for questions.
                    answer.jumpTarget = parseInteger(
                            surveyParser.getAttributeValue(null, "jmp"));
                    answer.screenoutTarget = parseScreenoutNumber(
                            surveyParser.getAttributeValue(null, "jmp"));
                    if (surveyParser.getAttributeValue(null, "answer_exclusive") != null) {
                        answer.exclusive = true;
                    }
                    if (surveyParser.getAttributeValue(null, "input_numeric") != null) {
                        answer.inputNumeric = true;
                    }
                    answer.inputNumericExpression = surveyParser.getAttributeValue(
                            null, "input_numeric_expression");
                    // The minimum and maximum lengths are converted by CommonUtils.parseIntOrZero
                    // from the raw attribute values.
                    answer.maxLength = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "input_maxlength"));
                    answer.minLength = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "input_minlength"));
                    if (surveyParser.getAttributeValue(null, "integer") != null) {
                        answer.integer = true;
                    }
                    if (surveyParser.getAttributeValue(null, "mandatory") != null) {
                        answer.mandatory = true;
                    }
                    answer.setErrorText(CommonUtils.nullToEmpty(surveyParser
                            .getAttributeValue(null, "question_error_txt")));
                    if (surveyParser.getAttributeValue(null, "alphabeticalorder") != null) {
                        answer.other = true;
                    }
                    // The text is read after every attribute, because nextText leaves the start
                    // tag behind.
                    answer.setText(surveyParser.nextText());
                    // text after an inner {input} or {rating} placeholder becomes the suffix
                    if (!answer.getText(null).endsWith("{input}")
                            && answer.getText(null).contains("{input}")) {
                        // For example, "Age {input} years" has "{input}" at index 4. The text
                        // becomes "Age ", and the suffix becomes " years", taken from 4 + 7, the
                        // length of "{input}". Text that ends with the placeholder is left whole,
                        // and only the first occurrence splits.
                        if (answer.type == QuestionType.rating) {
                            question.hasAnswerSuffix = true;
                        }
                        // The counter is reused here as the placeholder's index in the answer
                        // text.
                        nextvalueNumber = answer.getText(null).indexOf("{input}");
                        answer.setSuffix(answer.getText(null).substring(
                                nextvalueNumber + 7));
                        answer.setText(answer.getText(null).substring(0, nextvalueNumber));
                    }
                    // This runs on the text the input split may already have shortened, and
                    // "{rating}" is 8 characters long. "Score {rating} pts" becomes the text
                    // "Score " with the suffix " pts", and the question is flagged as having an
                    // answer suffix.
                    if (!answer.getText(null).endsWith("{rating}")
                            && answer.getText(null).contains("{rating}")) {
                        question.hasAnswerSuffix = true;
                        nextvalueNumber = answer.getText(null).indexOf("{rating}");
                        answer.setSuffix(answer.getText(null).substring(
                                nextvalueNumber + 8));
                        answer.setText(answer.getText(null).substring(0, nextvalueNumber));
                    }
                } else if (element == XmlElement.answerset) {
                    questionBlockType = BlockType.answerset;
                } else if ((questionBlockType == BlockType.answerset)
                                && (element == XmlElement.setitem)) {
                    // Items of an answerset attach to the latest answer. The var and value
                    // attributes are passed as read, including null.
                    answer.addSetItem(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value")));
                } else if (element == XmlElement.jumpif) {
                    questionBlockType = BlockType.jumpif;
                } else if (questionBlockType == BlockType.jumpif
                                && element == XmlElement.condition) {
                    // Each condition in a jumpif block becomes a JumpIf tied to the current
                    // question's number. Its jump attribute is split into numeric and screenout
                    // targets, like jmp.
                    JumpIf jumpIf = new JumpIf();
                    jumpIf.questionNumber =  question.questionNumber;
                    jumpIf.expression = surveyParser.getAttributeValue(null,
                            "expression");
                    jumpIf.jumpTarget = parseInteger(
                            surveyParser.getAttributeValue(null, "jump"));
                    jumpIf.screenoutTarget = parseScreenoutNumber(
                            surveyParser.getAttributeValue(null, "jump"));
                    question.addJumpIf(jumpIf);
                } else if (element == XmlElement.a_orders) {
                    // cnt and pseudotan are required integers. Each a_order's text is parsed into
                    // a Pseudotan group on the question.
                    question.answerOrderCount = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "cnt"));
                } else if (element == XmlElement.a_order) {
                    Pseudotan a_order = new Pseudotan(Integer.parseInt(
                            surveyParser.getAttributeValue(null, "pseudotan")));
                    a_order.parseValues(surveyParser.nextText());
                    question.groups.add(a_order);
                // answerfield
                } else if (element == XmlElement.field) {
                    // The field text is parsed into a QuestionId whose question number must
                    // already be in the questionnaire. The field is then indexed twice under its
                    // fieldName: in that question's answersByKey and in the questionnaire-wide
                    // answerFields.
                    QuestionId answerfield = new QuestionId(surveyParser.nextText());
                    survey.questionnaire.questions.get(answerfield.questionNumber)
                            .answersByKey.put(answerfield.fieldName, answerfield);
                    survey.questionnaire.answerFields
                            .put(answerfield.fieldName, answerfield);
                } else if (element == XmlElement.var) {
                    // Variable names are appended in document order.
                    survey.questionnaire.variables.add(
                            surveyParser.nextText());
                } else if (element == XmlElement.q_orders) {
                    // The question-order blocks mirror a_orders and a_order, but they feed the
                    // questionnaire's sets.
                    survey.questionnaire.questionOrderCount = Integer
                            .parseInt(surveyParser.getAttributeValue(null, "cnt"));
                } else if (element == XmlElement.q_order) {
                    Pseudotan q_order = new Pseudotan(Integer.parseInt(
                            surveyParser.getAttributeValue(null, "pseudotan")));
                    q_order.parseValues(surveyParser.nextText());
                    survey.questionnaire.sets.add(q_order);
                // quotations
                } else if (element == XmlElement.quotation) {
                    // The counter restarts, so quotes are numbered 1, 2, 3… in document order.
                    // These numbers become keys in survey.quotations and values of the number
                    // column in refreshQuotas.
                    questionBlockType = BlockType.quotation;
                    nextvalueNumber = 0;
                } else if ((element == XmlElement.quote)
                                && questionBlockType == BlockType.quotation) {
                    nextvalueNumber++;
                    Quote quote = new Quote();
                    quote.quoteNumber = nextvalueNumber;
                    quote.quantity = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "quantity"));
                    quote.description = surveyParser.getAttributeValue(null,
                            "description");
                    // The quote's command text is what refreshQuotas writes into the quotations
                    // table.
                    quote.command = surveyParser.getAttributeValue(null, "command");
                    survey.quotations.put(quote.quoteNumber, quote);
                // interviewer
                } else if (element == XmlElement.interviewer) {
                    // Interviewers are keyed by I_ID. A missing or unparseable id goes through
                    // parseIntOrZero, and the password attribute is stored as given.
                    interviewer = new Interviewer();
                    interviewer.id = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "I_ID"));
                    interviewer.name = surveyParser.getAttributeValue(null, "name");
                    interviewer.login = surveyParser.getAttributeValue(null, "login");
                    interviewer.passwordHash = surveyParser.getAttributeValue(null,
                            "password");
                    survey.interviewers.put(interviewer.id, interviewer);
                } else if (element == XmlElement.interviewer_data) {
                    // interviewer_data writes into the latest interviewer, at the index given by
                    // the item attribute.
                    nextvalueNumber = CommonUtils.parseIntOrZero(surveyParser
                                    .getAttributeValue(null, "item"));
                    interviewer.setText(nextvalueNumber, surveyParser.nextText());
                // datalist
                } else if (element == XmlElement.datalist) {
                    // A datalist is registered by DL_ID immediately and then filled by the item
                    // and subitem tags that follow while the block is datalist.
                    datalist = new Datalist();
                    datalist.dlId = CommonUtils.parseIntOrZero(surveyParser
                            .getAttributeValue(null, "DL_ID"));
                    datalist.name = surveyParser.getAttributeValue(null, "name");
                    survey.datalists.put(datalist.dlId , datalist);
                    questionBlockType = BlockType.datalist;
                } else if ((questionBlockType == BlockType.datalist)
                                && element == XmlElement.item) {
                    DatalistItem datalistItem = new DatalistItem(
                                    surveyParser.getAttributeValue(null, "ID"));
                    datalistItem.setDescription(CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "description")));
                    datalistItem.setShowIf(surveyParser.getAttributeValue(null,
                            "showif"));
                    // The item is stored under its ID before its text is read, so subitem tags can
                    // find it through their for attribute.
                    datalist.items.put(datalistItem.getId(), datalistItem);
                    datalistItem.setValue(surveyParser.nextText());
                } else if ((questionBlockType == BlockType.datalist)
                                && element == XmlElement.subitem) {
                    // A subitem names its parent item by ID. When no item with that ID exists, the
                    // subitem is dropped without reading its text, and that text is later skipped
                    // as an ordinary event.
                    DatalistItem datalistItem = (DatalistItem) datalist.items
                            .get(surveyParser.getAttributeValue(null, "for"));
                    String fieldName = surveyParser.getAttributeValue(null,
                            "field");
                    if (datalistItem != null) {
                        datalistItem.fields.put(fieldName,
                                surveyParser.nextText());
                    }
                // multimedia
                } else if (element == XmlElement.multimedia) {
                    questionBlockType = BlockType.multimedia;
                } else if (((questionBlockType == BlockType.multimedia)
                                && (element == XmlElement.file))) {
                    // A file entry's type must name a MediaType constant, or the load aborts.
                    // Entries are stored in survey.media by M_ID, so a repeated M_ID replaces the
                    // earlier entry.
                    MediaSourceTag multimediaSource = new MediaSourceTag();
                    multimediaSource.baseName = surveyParser.getAttributeValue(
                            null, "M_ID");
                    String typename = surveyParser.getAttributeValue(null, "type");
                    multimediaSource.type = MediaType.valueOf(typename);
                    multimediaSource.extensions = surveyParser
                            .getAttributeValue(null, "extension");
                    multimediaSource.label = surveyParser.getAttributeValue(null,
                            "name");
                    multimediaSource.height1 = surveyParser.getAttributeValue(
                            null, "height1");
                    multimediaSource.width1 = surveyParser.getAttributeValue(null,
                            "width1");
                    multimediaSource.height2 = surveyParser.getAttributeValue(
                            null, "height2");
                    multimediaSource.width2 = surveyParser.getAttributeValue(
                            null, "width2");
                    survey.media.put(multimediaSource.baseName,
                            multimediaSource);
                // scripts
                } else if (element == XmlElement.scripts) {
                    questionBlockType = BlockType.scripts;
                } else if (element == XmlElement.script 
                            && questionBlockType == BlockType.scripts) {
                    // Switching to script routes arg tags to this script. The script end tag
                    // restores scripts so sibling scripts are accepted.
                    questionBlockType = BlockType.script;
                    script = new ScriptCalculator();
                    script.scriptId = surveyParser.getAttributeValue(null,
                            "script_id");
                    script.scriptName = surveyParser.getAttributeValue(null,
                            "name");
                    survey.scripts.put(script.scriptId, script);
                } else if ((element == XmlElement.arg)
                                && questionBlockType == BlockType.script) {
                    script.args.add(surveyParser.nextText());
                } else if (element == XmlElement.global_var) {
                    // Each global variable is written to both globalVars and questionCache under
                    // the same name.
                    String varname = surveyParser.getAttributeValue(null, "name");
                    String varvalue = surveyParser.nextText();
                    survey.globalVars.put(varname, varvalue);
                    survey.questionCache.put(varname, varvalue);
                // languages
                } else if (element == XmlElement.language) {
                    questionBlockType = BlockType.language;
                    String language_code = surveyParser
                            .getAttributeValue(null, "language_code");
                    // The standard attribute only needs to be present. When it is, this language
                    // code replaces the language set by the questionnaire tag, and among several
                    // such blocks the last one wins.
                    if (surveyParser.getAttributeValue(null, "standard") != null) {
                        survey.language = language_code;
                    }
                    // One title per language code, filled by the name and name_english tags inside
                    // the block. A repeated code replaces the earlier title.
                    surveyTitle =  new SurveyTitle(language_code);
                    survey.pageHistory.put(language_code, surveyTitle);
                } else if ((element == XmlElement.name)
                                && questionBlockType == BlockType.language) {
                    surveyTitle.setSubtitle(surveyParser.nextText());
                } else if ((element == XmlElement.name_english)
                                && questionBlockType == BlockType.language) {
                    surveyTitle.setTitle(surveyParser.nextText());
                } else if (element == XmlElement.translation) {
                    // FID selects a question that must already be loaded. An AID attribute, when
                    // present, selects an answer of it, and type decides which text the
                    // translation replaces.
                    String what = surveyParser.getAttributeValue(null, "type");
                    String languageCode = surveyParser.getAttributeValue(null,
                            "language_code");
                    nextvalueNumber = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "FID"));
                    if ("content".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        survey.questionnaire.questions.get(nextvalueNumber)
                                .putTextOverride(languageCode, surveyParser.nextText());
                    } else if ("content".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        survey.questionnaire
                                .questions.get(nextvalueNumber).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID")))
                                .putTextByKey(languageCode, surveyParser.nextText());
                    } else if ("ranking_value".equals(what)) {
                        survey.questionnaire
                                .questions.get(nextvalueNumber)
                                .putRankingOverride(languageCode, surveyParser.nextText());
                    } else if ("dropdownfirstvalue".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        survey.questionnaire.questions.get(nextvalueNumber)
                                .putValueByKey(languageCode, surveyParser.nextText());
                    } else if ("dropdownfirstvalue".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        survey.questionnaire
                                .questions.get(nextvalueNumber).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID")))
                                .putEmptyOptionTextByKey(languageCode, surveyParser.nextText());
                    } else if (what.equals("question_error_txt")
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        survey.questionnaire.questions.get(nextvalueNumber)
                                .putErrorByKey(languageCode, surveyParser.nextText());
                    } else if (what.equals("question_error_txt")
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        survey.questionnaire
                                .questions.get(nextvalueNumber).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID")))
                                .putErrorByKey(languageCode, surveyParser.nextText());
                    } else if (what.equals("button_back")) {
                        survey.questionnaire.questions.get(nextvalueNumber)
                                .putBackButtonTextByKey(languageCode, surveyParser.nextText());
                    } else if (what.equals("button_next")) {
                        survey.questionnaire.questions.get(nextvalueNumber)
                                .putNextButtonTextByKey(languageCode, surveyParser.nextText());
                    } else if (what.equals("rating_value_description")) {
                        // The text holds one part per rating dimension, separated by colons. For
                        // "Low:High", dimension 1 gets "Low" and dimension 2 gets "High". Parts
                        // for dimensions missing from ratingMap are dropped, and String.split
                        // discards trailing empty parts.
                        String[] parts = surveyParser.nextText().split(":");
                        for (int i = 0; i < parts.length; i++) {
                            int dimensionNumber = i + 1;
                            if (survey.questionnaire.questions
                                    .get(nextvalueNumber).ratingMap.containsKey(dimensionNumber)) {
                                survey.questionnaire
                                        .questions.get(nextvalueNumber).ratingMap
                                                .get(dimensionNumber)
                                        .putTitleByKey(languageCode, parts[i]);
                            }
                        }
                    } else if (what.equals("rating_value")) {
                        // Same colon split as above, but each part is handed whole to the
                        // dimension's putLabelsByKey.
                        String[] parts = surveyParser.nextText().split(":");
                        for (int i = 0; i < parts.length; i++) {
                            int dimensionNumber = i + 1;
                            if (survey.questionnaire.questions
                                    .get(nextvalueNumber).ratingMap.containsKey(dimensionNumber)) {
                                survey.questionnaire
                                        .questions.get(nextvalueNumber).ratingMap
                                        .get(dimensionNumber).putLabelsByKey(languageCode, parts[i]);
                            }
                        }
                    }
                }
            }
        // Advances to the next event. After a nextText branch this moves past the element's end
        // tag.
        eventType = surveyParser.next();
        }

        finish();

        // remember survey into database
        SqliteDatabase instanceSql = SqliteDatabase.getInstance();
        // Because of INSERT OR IGNORE, a row that conflicts with an existing one is skipped, so
        // the zeroed counters and first_start are only written when the insert succeeds. The
        // UPDATE then runs on every load.
        instanceSql.executeFormatted(
                        "INSERT OR IGNORE INTO surveys (P_ID, S_ID, first_start, start_count, all_interview_count, complete_interview_count, not_exported_interviews) VALUES  (%s, %s, %s, 0, 0, 0, 0)", 
                        survey.projectId, 
                        survey.surveyId,
                        DateFormatter.now());
        // The explicit argument indexes let P_ID and S_ID, arguments 1 and 2, appear only in the
        // WHERE clause, while last_start increments start_count and the remaining arguments
        // refresh the project and questionnaire metadata.
        instanceSql.executeFormatted("UPDATE surveys SET  last_start = %3$s , start_count = start_count + 1 , project_name = %4$s , survey_name = %5$s , Q_ID = %6$s , questionnaire_name = %7$s , questionnaire_version = %8$s , survey_import_url = %9$s , auto_export = %10$s  WHERE P_ID=%1$s AND S_ID=%2$s", 
                        survey.projectId, 
                        survey.surveyId, 
                        DateFormatter.now(),
                        survey.projectName, 
                        survey.surveyName, 
                        survey.questionnaire.id,
                        survey.questionnaire.questionnaireName, 
                        survey.questionnaire.version,
                        survey.importUrl,
                        CommonUtils.booleanToInt(survey.autoExport));
        instanceSql.executeStatements(true);

        // This runs after parsing because it needs the parsed quotations and the questionnaire id.
        refreshQuotas();
    }

    private void finish() {
    }

    /**
     * Snapshots the stored quota hashes, zeroes the number of every row for this project, survey
     * and questionnaire, then inserts each parsed quote and sets its number. Rows still at 0 are
     * deleted and the changes committed. The hashes are then reread, and each row's id is copied
     * back onto the Quote with the same number. If results exist, an unchanged hash list reloads
     * the quota counts and a changed one notifies that the survey has loaded.
     */
    private void refreshQuotas() {
        DatalistInputRenderer survey = SurveyConfig.getInstance().getRunner();
        SqliteDatabase sqlite = SqliteDatabase.getInstance();

        ArrayList<String> oldQuotas = new ArrayList<String>();
        ArrayList<String> newQuotas = new ArrayList<String>();

        Object result;
        result = queryQuotations(sqlite);
        // Each row is read before advancing, so the loop relies on a fresh result being positioned
        // on its first row. It stops when nextRow reports no further row.
        while (! sqlite.isResultClosed(result)) {
            oldQuotas.add(sqlite.getStringValue(result, "hash"));
            if (! sqlite.nextRow(result)) {
                break;
            }
        }
        sqlite.releaseResult(result);

        sqlite.executeFormatted(
                "UPDATE quotations SET  number = 0,  online_count = 0 WHERE P_ID = %s AND S_ID = %s AND Q_ID = %s", 
                // set the new quotations as unused, to be later marked as used if present 
                survey.projectId,
                survey.surveyId, 
                survey.questionnaire.id);
        // Because quote numbers start at 1, every row matched by hash here ends with a nonzero
        // number and survives the DELETE below.
        for (Integer quotenumber : (Set<Integer>) survey.quotations.keySet()) {
            Quote quote = (Quote) survey.quotations.get(quotenumber);
            // The hash from quote.getKey() identifies a quote across loads. A quote whose hash
            // already has a row keeps that row and its id, and only its number is refreshed.
            sqlite.executeFormatted(
                    "INSERT OR IGNORE INTO quotations (command, P_ID, S_ID, Q_ID, hash) VALUES (%s, %s, %s, %s, %s)", 
                    quote.command,
                    survey.projectId,
                    survey.surveyId, 
                    survey.questionnaire.id, 
                    quote.getKey());
            sqlite.executeFormatted("UPDATE quotations SET number = %s WHERE hash = %s", 
                            quote.quoteNumber, quote.getKey());
        }
        // delete the quotations that are no longer in use
        sqlite.executeFormatted("DELETE FROM quotations WHERE number = 0");
        sqlite.commit();

        // reload newQuotas
        result = queryQuotations(sqlite);
        while (! sqlite.isResultClosed(result)) {
            newQuotas.add(sqlite.getStringValue(result, "hash"));
            ((Quote) survey.quotations
                  .get(sqlite.getIntValue(result, "number")))
                  .id = sqlite.getStringValue(result, "id");
            if (! sqlite.nextRow(result)) {
                break;
            }
        }
        sqlite.releaseResult(result);

        // With no stored results there are no counts to refresh, so neither follow-up runs.
        if (survey.countAllResults() == 0) {
            CommonUtils.logInfo("readSurvey1: no results - no quotaRefresh necessary");
        } else {
            // ArrayList.equals compares both content and order, so [a, b] and [b, a] count as
            // changed. Both lists come from the same unordered query.
            if (newQuotas.equals(oldQuotas)) {
                survey.loadQuotationCounts();
            } else {
                survey.notifyLoaded();
            }
        }
    }

    /**
     * Selects the quotation rows of the runner's current project, survey and questionnaire. Both
     * passes of refreshQuotas use it.
     */
    private Object queryQuotations (SqliteDatabase sqlite) {
        DatalistInputRenderer survey =  SurveyConfig.getInstance().getRunner();
        return sqlite.queryFormatted(
            "SELECT * FROM quotations WHERE P_ID = %s AND S_ID = %s AND Q_ID = %s", 
            survey.projectId,
            survey.surveyId, 
            survey.questionnaire.id);
    }

    // jump target as a number, '+' signs ignored; null if not a number
    private Integer parseInteger(String value) {
        String valueText;
        if (value == null) {
            return null;
        }
        // Every plus sign is removed, not just a leading one. "+5" gives 5, "1+2" gives 12, "-3"
        // gives -3, and "SCREENOUT" fails to parse, giving null.
        valueText = value.replace("+", "");
        try {
            return Integer.valueOf(valueText);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // number of a SCREENOUT jump target (SCREENOUT alone is 1); null if not SCREENOUT
    private Integer parseScreenoutNumber(String value) {
        int number;
        if (value == null) {
            return null;
        } else if (! value.startsWith("SCREENOUT")) {
            return null;
        } else if (value.equals("SCREENOUT")) {
            return 1;
        } else {
           try {
                // substring(9) drops the 9 characters of "SCREENOUT". "SCREENOUT3" gives 3,
                // "SCREENOUT-2" gives -2, and "SCREENOUTX" fails to parse and falls back to 1.
                number = Integer.valueOf(value.substring(9));
            } catch (NumberFormatException e) {
                number = 1;
            }
        }
        return number;
    }
}
