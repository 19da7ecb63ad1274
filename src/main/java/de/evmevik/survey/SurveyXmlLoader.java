package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import de.evmevik.gui.SqliteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

class SurveyXmlLoader {

    private final ProgressListener progressListener;
    private int surveyLineCount;

    SurveyXmlLoader(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    void loadAll() {
        try {
            readOptions();
            readSurvey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void readOptions() throws Exception {
        SurveyConfig instance = SurveyConfig.getInstance();
        DatalistInputRenderer survey = instance.getDatabase();
        File optionsFile = new File(instance.getCurrentSurveyFile(),
                "options.xms");
        XmlPullParser optionsParser = CommonUtils.openXmlFile(optionsFile, true);
        SettingKey settingKey = null;
        String shortName = "";
        int eventType = optionsParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                try {
                    shortName = optionsParser.getName().toLowerCase(
                            Locale.US);
                    settingKey =  SettingKey.valueOf(shortName);
                } catch (Exception e) {
                    settingKey = null;
                    CommonUtils.logWarning(
                            String.format("readOptions: unsupported Tag-Name %s", shortName));
                }
                if (settingKey == SettingKey.options) {
                    // nothing to do
                } else if (settingKey == SettingKey.surveylogofile) {
                    survey.surveyLogo = String.format(
                            "./%s", optionsParser.nextText().trim());
                } else if (settingKey == SettingKey.surveylogosvgfile) {
                    survey.surveyLogoFallback = String.format(
                            "./%s", optionsParser.nextText().trim());
                } else {
                    if ("desktop".equals(instance.template.getPlatform())) {
                        if (settingKey == SettingKey.boxesfiledesktop) {
                            survey.boxesText = String.format(
                                            "./%s", optionsParser.nextText().trim());
                        }
                        if (settingKey == SettingKey.boxeswidthdesktop) {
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
                    if (settingKey == SettingKey.numberoflinesinsurveyxml) {
                        surveyLineCount = CommonUtils
                                .parseIntOrZero(optionsParser.nextText().trim());
                    }
                }
            }
            eventType = optionsParser.next();
        }
    }

    private void readSurvey() throws Exception {
        SurveyConfig instance = SurveyConfig.getInstance();
        DatalistInputRenderer survey = instance.getDatabase();
        File openFile = new File(instance.getCurrentSurveyFile(),
                "survey.xms");
        XmlPullParser surveyParser = CommonUtils.openXmlFile(openFile, true);
        // shared counter: question/field ids, value and quote numbers, text positions
        int nextvalueNumber = 0;
        BlockType questionBlockType = BlockType.top;

        XmlElement element = null;
        Question questionType2 = null;
        RatingDimension dimension = null;
        Answer answer = null;
        Interviewer interviewer = null;
        Datalist datalist = null;
        ScriptCalculator script = null;
        SurveyTitle surveyTitle = null;

        if (progressListener != null) {
            PlaybackOptions pbMessage = new PlaybackOptions();
            pbMessage.level = 70;
            pbMessage.title = Translator.getInstance().translateKey("loadingSurvey");
            progressListener.handleMessage(pbMessage);
        }

        long progressPercent = 0L;

        int eventType = surveyParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // report progress by the current line number
            if (progressListener != null && surveyLineCount > 0) {
                long percent = Math.round((double)surveyParser.getLineNumber()/surveyLineCount*100.0);
                if (percent > progressPercent) {
                    progressPercent = percent;
                    PlaybackOptions pbMessage = new PlaybackOptions();
                    pbMessage.level = 71;
                    pbMessage.timestamp = percent;
                    progressListener.handleMessage(pbMessage);
                }
            }


            try {
                element =  XmlElement.valueOf(
                        surveyParser.getName().toLowerCase(Locale.US));
            } catch (Exception e) {
                if ("import".equals(surveyParser.getName())) {
                    element = XmlElement._import_;
                } else {
                    eventType = surveyParser.next();
                    continue;
                }
            }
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
                    if ((element == XmlElement.ranking)
                            && questionType2.quantity  == null) {
                        questionType2.quantity  = "$QUANTITY$ == " + questionType2.getAnswerCount();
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
                    survey.autostart = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "loop_survey"));
                    survey.unusedFlag = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "auto_export"));
                    survey.noBack = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "button_back_hidden"));
                    survey.screenManager = ExportFormat.zip;
                    try {
                        survey.screenManager = ExportFormat.valueOf(surveyParser
                                .getAttributeValue(null, "export_files_destination"));
                    } catch (Exception e) {
                        CommonUtils.logWarning("readSurvey: " + e.getMessage());
                    }
                } else if (element == XmlElement.additional_content) {
                    survey.additionalContent = CommonUtils
                            .nullToEmpty(surveyParser.nextText());
                } else if (element == XmlElement.survey_description) {
                    survey.surveyDescription = CommonUtils
                            .nullToEmpty(surveyParser.nextText());
                // questionnaire and content
                } else if (element == XmlElement.questionnaire) {
                    nextvalueNumber = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "Q_ID"));
                    survey.questionnaire = new Questionnaire(nextvalueNumber);
                    survey.questionnaire.questionnaireName =
                            surveyParser.getAttributeValue(null, "name");
                    survey.questionnaire.version = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "version"));
                    survey.language = surveyParser.getAttributeValue(null,
                            "language");
                } else if (element == XmlElement.question) {
                    questionBlockType = BlockType.question;
                    questionType2 = new Question(
                            Integer.parseInt(surveyParser.getAttributeValue(null,
                            "Q")), surveyParser.getAttributeValue(null, "defaulttype"));
                    if (questionType2.getType() == QuestionType2.ratingmultiple) {
                        survey.hasSurveyLogo = true;
                    }
                    survey.questionnaire.questions.put(questionType2.questionNumber, questionType2);
                    questionType2.ratingRepeat = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "rating_value_repeat"));
                    questionType2.ratingDescriptionRepeat = CommonUtils
                            .parseIntOrZero(surveyParser.getAttributeValue(null,
                            "rating_value_description_repeat"));
                    questionType2.ratingWidth = surveyParser.getAttributeValue(null,
                            "ratingwidth");
                    questionType2.isDropdown = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "answer_select"));
                    questionType2.setDefaultValue(CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "dropdownfirstvalue")));
                    questionType2.showIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "showif"));
                    questionType2.pageText = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "page_text"));
                    questionType2.conditionIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null, "if"));
                    questionType2.jump = parseInteger(
                            surveyParser.getAttributeValue(null, "jmp"));
                    questionType2.quantityLimit = parseScreenoutNumber(
                            surveyParser.getAttributeValue(null, "jmp"));
                    questionType2.quantity = surveyParser.getAttributeValue(null,
                            "quantity_V2");
                    questionType2.page = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "page"));
                    questionType2.autoForward = CommonUtils.isFlagSet(surveyParser
                            .getAttributeValue(null, "autoforward"));
                    questionType2.weight = CommonUtils
                            .parseDoubleOrZero(surveyParser.getAttributeValue(null,
                            "autoforward_time"));
                    questionType2.setErrorText(
                            surveyParser.getAttributeValue(null, "question_error_txt"));
                    questionType2.sum = surveyParser.getAttributeValue(null,
                            "sum_V2");
                    questionType2.setDefaultText(
                            surveyParser.getAttributeValue(null, "button_back"));
                    questionType2.setPrefix(
                            surveyParser.getAttributeValue(null, "button_next"));
                    questionType2.extraText = surveyParser.getAttributeValue(null,
                            "min_display_time");
                    questionType2.setDatalistDlId(
                            surveyParser.getAttributeValue(null, "input_datalist_DL_ID"));
                    questionType2.statusbarValue = CommonUtils.parseIntOrNull(
                            surveyParser.getAttributeValue(null, "statusbarvalue"));
                    String columnrotation = surveyParser.getAttributeValue(null,
                            "columnrotation");
                    if (columnrotation != null) {
                        questionType2.visible = true;
                    }
                    if (columnrotation != null
                            && columnrotation.equals("last_column_fix")) {
                        questionType2.readOnly = true;
                    }
                    questionType2.datalistDynamic = surveyParser.getAttributeValue(
                            null, "input_datalist_dynamic");
                    questionType2.setIncludeList(surveyParser.getAttributeValue(null,
                            "input_datalist_dynamic_show_always"));
                    questionType2.setExcludeList(surveyParser.getAttributeValue(null,
                            "input_datalist_dynamic_show_if_empty"));
                    questionType2.sortable = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "alphabeticalorder"));
                    questionType2.setLocked(CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "button_reset")));
                    questionType2.inputDatalist = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "input_datalist"));
                    questionType2.exclusive = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "switchaxes"));
                    questionType2.mandatory = CommonUtils
                            .isFlagSet(surveyParser.getAttributeValue(null,
                            "inputsingle_numeric"));
                } else if ((questionBlockType == BlockType.question) 
                        && (element == XmlElement.content)) {
                    questionType2.setText(CommonUtils.nullToEmpty(surveyParser
                            .nextText()));
                } else if (element == XmlElement.rating_dimension) {
                    questionBlockType = BlockType.rating_dimension;
                    dimension = new RatingDimension(questionType2);
                    questionType2.ratingMap.put(dimension.dimension, dimension);
                    dimension.setTitle(
                            surveyParser.getAttributeValue(null, "description"));
                    nextvalueNumber = 0;
                } else if ((questionBlockType == BlockType.rating_dimension) 
                        && (element == XmlElement.value)) {
                    nextvalueNumber++;
                    String showcolumn = surveyParser.getAttributeValue(null,
                            "showcolumn");
                    if (showcolumn == null) {
                        showcolumn = "true";
                    }
                    dimension.columnConditions.put(nextvalueNumber, showcolumn);
                    String exclusive = surveyParser.getAttributeValue(null,
                            "exclusive");
                    dimension.exclusiveColumns.put(nextvalueNumber, exclusive != null);
                    if (exclusive != null) {
                        dimension.markDone();
                    }
                    String ratingicon = surveyParser.getAttributeValue(null,
                            "rating_icon");
                    if (ratingicon == null) {
                        ratingicon = null;
                    }
                    dimension.uncheckedImages.put(nextvalueNumber, ratingicon);
                    String ratingiconOn = surveyParser.getAttributeValue(null,
                            "rating_icon_on");
                    if (ratingiconOn == null) {
                        ratingiconOn = null;
                    }
                    dimension.checkedImages.put(nextvalueNumber, ratingiconOn);
                    dimension.setRatingLabel(nextvalueNumber, surveyParser.nextText());
                } else if (element == XmlElement.set) {
                    questionBlockType = BlockType.set;
                } else if (questionBlockType == BlockType.set 
                            && element == XmlElement.setitem) {
                    questionType2.addSetAction(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value")));
                } else if (element == XmlElement.setback) {
                    questionBlockType = BlockType.setback;
                } else if (questionBlockType == BlockType.setback
                                && element == XmlElement.setitem) {
                    questionType2.addSetAction(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value"),
                                    true));
                } else if (element == XmlElement.ranking) {
                    questionBlockType = BlockType.ranking;
                } else if (questionBlockType == BlockType.ranking
                            && element == XmlElement.value) {
                    questionType2.addRankingValue(surveyParser.nextText());
                } else if (element == XmlElement.answer) {
                    answer = new Answer(Integer.parseInt(surveyParser
                            .getAttributeValue(null, "A")), questionType2);
                    questionType2.answers.put(answer.answerNumber, answer);
                    if (questionType2.type == QuestionType2.single && questionType2.isDropdown) {
                        answer.type = QuestionType.single_dropdown;
                    }
                    String typeFile = surveyParser.getAttributeValue(null, "type");
                    if (typeFile != null) {
                        answer.type = QuestionType.valueOf(typeFile);
                    }
                    if (questionType2.type == QuestionType2.inputmultiple) {
                        answer.type = QuestionType.inputmultiple;
                    }
                    answer.inputFormat = surveyParser.getAttributeValue(null,
                            "input_type");
                    if (answer.inputFormat != null) {
                        switch (answer.inputFormat) {
                            case "barcode":
                                if (progressListener != null) {
                                    progressListener.setProgress2(30);
                                }
                                break;
                            case "video":
                            case "photo":
                                if (progressListener != null) {
                                    progressListener.setProgress2(30);
                                    progressListener.setProgress2(31);
                                }
                                break;
                            case "location":
                                if (progressListener != null) {
                                    progressListener.setProgress2(32);
                                }
                                survey.setLocationRequired(true);
                                break;
                        }
                    }
                    answer.inputSize = surveyParser.getAttributeValue(null,
                            "input_cols");
                    answer.inputRows = surveyParser.getAttributeValue(null,
                            "input_rows");
                    answer.validation = surveyParser.getAttributeValue(null,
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
                    if (surveyParser.getAttributeValue(null, "answer_select") != null) {
                        answer.answerSelect = true;
                    }
                    answer.setDefaultValue(CommonUtils.nullToEmpty(surveyParser
                            .getAttributeValue(null, "dropdownfirstvalue")));
                    answer.showCondition = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null,
                            "showif"));
                    answer.conditionIf = CommonUtils
                            .nullToEmpty(surveyParser.getAttributeValue(null, "if"));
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
                    answer.setText(surveyParser.nextText());
                    // text after an inner {input} or {rating} placeholder becomes the suffix
                    if (!answer.getText(null).endsWith("{input}")
                            && answer.getText(null).contains("{input}")) {
                        if (answer.type == QuestionType.rating) {
                            questionType2.flagged = true;
                        }
                        nextvalueNumber = answer.getText(null).indexOf("{input}");
                        answer.setSuffix(answer.getText(null).substring(
                                nextvalueNumber + 7));
                        answer.setText(answer.getText(null).substring(0, nextvalueNumber));
                    }
                    if (!answer.getText(null).endsWith("{rating}")
                            && answer.getText(null).contains("{rating}")) {
                        questionType2.flagged = true;
                        nextvalueNumber = answer.getText(null).indexOf("{rating}");
                        answer.setSuffix(answer.getText(null).substring(
                                nextvalueNumber + 8));
                        answer.setText(answer.getText(null).substring(0, nextvalueNumber));
                    }
                } else if (element == XmlElement.answerset) {
                    questionBlockType = BlockType.answerset;
                } else if ((questionBlockType == BlockType.answerset)
                                && (element == XmlElement.setitem)) {
                    answer.addSetItem(new Assignment(
                                    surveyParser.getAttributeValue(null, "var"),
                                    surveyParser.getAttributeValue(null, "value")));
                } else if (element == XmlElement.jumpif) {
                    questionBlockType = BlockType.jumpif;
                } else if (questionBlockType == BlockType.jumpif
                                && element == XmlElement.condition) {
                    JumpIf jumpIf = new JumpIf();
                    jumpIf.index =  questionType2.questionNumber;
                    jumpIf.expression = surveyParser.getAttributeValue(null,
                            "expression");
                    jumpIf.jumpTarget = parseInteger(
                            surveyParser.getAttributeValue(null, "jump"));
                    jumpIf.screenoutTarget = parseScreenoutNumber(
                            surveyParser.getAttributeValue(null, "jump"));
                    questionType2.addJumpIf(jumpIf);
                } else if (element == XmlElement.a_orders) {
                    questionType2.position = Integer.parseInt(surveyParser
                            .getAttributeValue(null, "cnt"));
                } else if (element == XmlElement.a_order) {
                    Pseudotan a_order = new Pseudotan(Integer.parseInt(
                            surveyParser.getAttributeValue(null, "pseudotan")));
                    a_order.parseValues(surveyParser.nextText());
                    questionType2.groups.add(a_order);
                // answerfield
                } else if (element == XmlElement.field) {
                    QuestionId answerfield = new QuestionId(surveyParser.nextText());
                    ((Question) survey.questionnaire.questions.get(answerfield.questionNumber))
                            .answersByKey.put(answerfield.fieldName, answerfield);
                    survey.questionnaire.answerFields
                            .put(answerfield.fieldName, answerfield);
                } else if (element == XmlElement.var) {
                    survey.questionnaire.variables.add(
                            surveyParser.nextText());
                } else if (element == XmlElement.q_orders) {
                    survey.questionnaire.questionCounter = Integer
                            .parseInt(surveyParser.getAttributeValue(null, "cnt"));
                } else if (element == XmlElement.q_order) {
                    Pseudotan q_order = new Pseudotan(Integer.parseInt(
                            surveyParser.getAttributeValue(null, "pseudotan")));
                    q_order.parseValues(surveyParser.nextText());
                    survey.questionnaire.sets.add(q_order);
                // quotations
                } else if (element == XmlElement.quotation) {
                    questionBlockType = BlockType.quotation;
                    nextvalueNumber = 0;
                } else if ((element == XmlElement.quote)
                                && questionBlockType == BlockType.quotation) {
                    nextvalueNumber++;
                    Quote quote = new Quote();
                    quote.quoteNumber = nextvalueNumber;
                    String quanitify = surveyParser.getAttributeValue(
                                    null, "quantity");
                    quote.quantity = CommonUtils.parseIntOrZero(
                                    quanitify);
                    quote.description = surveyParser.getAttributeValue(null,
                            "description");
                    quote.command = surveyParser.getAttributeValue(null, "command");
                    survey.quotations.put(quote.quoteNumber, quote);
                // interviewer
                } else if (element == XmlElement.interviewer) {
                    interviewer = new Interviewer();
                    interviewer.id = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "I_ID"));
                    interviewer.name = surveyParser.getAttributeValue(null, "name");
                    interviewer.login = surveyParser.getAttributeValue(null, "login");
                    interviewer.email = surveyParser.getAttributeValue(null,
                            "password");
                    survey.interviewers.put(interviewer.id, interviewer);
                } else if (element == XmlElement.interviewer_data) {
                    nextvalueNumber = CommonUtils.parseIntOrZero(surveyParser
                                    .getAttributeValue(null, "item"));
                    interviewer.setText(nextvalueNumber, surveyParser.nextText());
                // datalist
                } else if (element == XmlElement.datalist) {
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
                    datalist.items.put(datalistItem.getId(), datalistItem);
                    datalistItem.setValue(surveyParser.nextText());
                } else if ((questionBlockType == BlockType.datalist)
                                && element == XmlElement.subitem) {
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
                    MediaSourceTag multimediaSource = new MediaSourceTag();
                    multimediaSource.baseName = surveyParser.getAttributeValue(
                            null, "M_ID");
                    String typename = surveyParser.getAttributeValue(null, "type");
                    multimediaSource.type = MediaType.valueOf(typename);
                    multimediaSource.extensions = surveyParser
                            .getAttributeValue(null, "extension");
                    multimediaSource.label = surveyParser.getAttributeValue(null,
                            "name");
                    multimediaSource.alternate = surveyParser.getAttributeValue(
                            null, "height1");
                    multimediaSource.folder = surveyParser.getAttributeValue(null,
                            "width1");
                    multimediaSource.subtitle = surveyParser.getAttributeValue(
                            null, "height2");
                    multimediaSource.description = surveyParser.getAttributeValue(
                            null, "width2");
                    survey.media.put(multimediaSource.baseName,
                            multimediaSource);
                // scripts
                } else if (element == XmlElement.scripts) {
                    questionBlockType = BlockType.scripts;
                } else if (element == XmlElement.script 
                            && questionBlockType == BlockType.scripts) {
                    questionBlockType = BlockType.script;
                    script = new ScriptCalculator();
                    script.label = surveyParser.getAttributeValue(null,
                            "script_id");
                    script.scriptName = surveyParser.getAttributeValue(null,
                            "name");
                    survey.scripts.put(script.label, script);
                } else if ((element == XmlElement.arg)
                                && questionBlockType == BlockType.script) {
                    script.args.add(surveyParser.nextText());
                } else if (element == XmlElement.global_var) {
                    String varname = surveyParser.getAttributeValue(null, "name");
                    String varvalue = surveyParser.nextText();
                    survey.globalVars.put(varname, varvalue);
                    survey.questionCache.put(varname, varvalue);
                // languages
                } else if (element == XmlElement.language) {
                    questionBlockType = BlockType.language;
                    String language_code = surveyParser
                            .getAttributeValue(null, "language_code");
                    if (surveyParser.getAttributeValue(null, "standard") != null) {
                        survey.language = language_code;
                    }
                    surveyTitle =  new SurveyTitle(language_code);
                    survey.pageHistory.put(language_code, surveyTitle);
                } else if ((element == XmlElement.name)
                                && questionBlockType == BlockType.language) {
                    surveyTitle.setSubtitle(surveyParser.nextText());
                } else if ((element == XmlElement.name_english)
                                && questionBlockType == BlockType.language) {
                    surveyTitle.setTitle(surveyParser.nextText());
                } else if (element == XmlElement.translation) {
                    String what = surveyParser.getAttributeValue(null, "type");
                    String translation = surveyParser.getAttributeValue(null,
                            "language_code");
                    nextvalueNumber = CommonUtils.parseIntOrZero(
                                    surveyParser.getAttributeValue(null, "FID"));
                    if ("content".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        ((Question) survey.questionnaire.questions.get(nextvalueNumber))
                                .putTextOverride(translation, surveyParser.nextText());
                    } else if ("content".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        ((Answer) ((Question) survey.questionnaire
                                .questions.get(nextvalueNumber)).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID"))))
                                .putTextByKey(translation, surveyParser.nextText());
                    } else if ("ranking_value".equals(what)) {
                        ((Question) survey.questionnaire
                                .questions.get(nextvalueNumber))
                                .putRankingOverride(translation, surveyParser.nextText());
                    } else if ("dropdownfirstvalue".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        ((Question) survey.questionnaire.questions.get(nextvalueNumber))
                                .putValueByKey(translation, surveyParser.nextText());
                    } else if ("dropdownfirstvalue".equals(what)
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        ((Answer) ((Question) survey.questionnaire
                                .questions.get(nextvalueNumber)).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID"))))
                                .putDefaultByKey(translation, surveyParser.nextText());
                    } else if (what.equals("question_error_txt")
                            && surveyParser.getAttributeValue(null, "AID") == null) {
                        ((Question) survey.questionnaire.questions.get(nextvalueNumber))
                                .putErrorByKey(translation, surveyParser.nextText());
                    } else if (what.equals("question_error_txt")
                            && surveyParser.getAttributeValue(null, "AID") != null) {
                        ((Answer) ((Question) survey.questionnaire
                                .questions.get(nextvalueNumber)).answers
                                .get(CommonUtils.parseIntOrZero(surveyParser
                                .getAttributeValue(null, "AID"))))
                                .putErrorByKey(translation, surveyParser.nextText());
                    } else if (what.equals("button_back")) {
                        ((Question) survey.questionnaire.questions.get(nextvalueNumber))
                                .putTextByKey(translation, surveyParser.nextText());
                    } else if (what.equals("button_next")) {
                        ((Question) survey.questionnaire.questions.get(nextvalueNumber))
                                .putPrefixByKey(translation, surveyParser.nextText());
                    } else if (what.equals("rating_value_description")) {
                        String[] parts = surveyParser.nextText().split(":");
                        for (int i = 0; i < parts.length; i++) {
                            int dimension2 = i + 1;
                            if (((Question) survey.questionnaire.questions
                                    .get(nextvalueNumber)).ratingMap.containsKey(dimension2)) {
                                ((RatingDimension) ((Question) survey.questionnaire
                                        .questions.get(nextvalueNumber)).ratingMap
                                                .get(dimension2))
                                        .putTextByKey(translation, parts[i]);
                            }
                        }
                    } else if (what.equals("rating_value")) {
                        String[] parts = surveyParser.nextText().split(":");
                        for (int i = 0; i < parts.length; i++) {
                            int dimension2 = i + 1;
                            if (((Question) survey.questionnaire.questions
                                    .get(nextvalueNumber)).ratingMap.containsKey(dimension2)) {
                                ((RatingDimension) ((Question) survey.questionnaire
                                        .questions.get(nextvalueNumber)).ratingMap
                                        .get(dimension2)).putLabelsByKey(translation, parts[i]);
                            }
                        }
                    }
                }
            }
        eventType = surveyParser.next();
        }

        finish();

        // remember survey into database
        SqliteDatabase instanceSql = SqliteDatabase.getInstance();
        instanceSql.executeFormatted(
                        "INSERT OR IGNORE INTO surveys (P_ID, S_ID, first_start, start_count, all_interview_count, complete_interview_count, not_exported_interviews) VALUES  (%s, %s, %s, 0, 0, 0, 0)", 
                        survey.projectId, 
                        survey.surveyId,
                        DateFormatter.now());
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
                        CommonUtils.booleanToInt(survey.unusedFlag));
        instanceSql.setAutoCommit(true);

        refreshQuotas();
    }

    private void finish() {
    }

    private void refreshQuotas() {
        DatalistInputRenderer survey = SurveyConfig.getInstance().getDatabase();
        SqliteDatabase sqlite = SqliteDatabase.getInstance();

        ArrayList<String> oldQuotas = new ArrayList<String>();
        ArrayList<String> newQuotas = new ArrayList<String>();

        Object result;
        result = queryQuotations(sqlite);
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
        for (Integer quotenumber : (Set<Integer>) survey.quotations.keySet()) {
            Quote quote = (Quote) survey.quotations.get(quotenumber);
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

        if (survey.countAllResults() == 0) {
            CommonUtils.logInfo("readSurvey1: no results - no quotaRefresh necessary");
        } else {
            if (newQuotas.equals(oldQuotas)) {
                survey.loadQuotationCounts();
            } else {
                survey.notifyLoaded();
            }
        }
    }

    private Object queryQuotations (SqliteDatabase sqlite) {
        DatalistInputRenderer survey =  SurveyConfig.getInstance().getDatabase();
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
        valueText = value.replace("+", "");
        try {
            Integer number = Integer.valueOf(valueText);
            return number;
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
                number = Integer.valueOf(value.substring(9));
            } catch (NumberFormatException e) {
                number = 1;
            }
        }
        return number;
    }
}
