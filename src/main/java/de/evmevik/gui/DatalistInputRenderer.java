/*
 * Renders answer inputs that are tied to a dynamic data list as HTML for the SurveyRunner. Key
 * presses and clicks in that HTML call sendNSCommand with the question id, the question counter
 * and the datalist id. The viewport is empty and a reset does nothing. finalizeText turns empty
 * output into a hidden table row. appendDynamicListScript writes a single-question input and adds
 * a matching call to the script buffer the caller supplies.
 */
package de.evmevik.gui;

import de.evmevik.survey.Answer;
import de.evmevik.survey.FormHtml;
import de.evmevik.survey.ProgressListener;
import de.evmevik.survey.Question;
import de.evmevik.survey.SurveyRunner;
import de.evmevik.survey.TextBuilder;
import de.evmevik.survey.Translator;

public class DatalistInputRenderer extends SurveyRunner {

  public DatalistInputRenderer(ProgressListener handlerRef) {
    super(handlerRef);
  }

  @Override
  protected String getViewport() {
    return "";
  }

  @Override
  protected void onReset() {
  }

  @Override
  public String renderAnswerRow(
      int questionCounter, String questionId, String value, Answer answer, String attributes) {
    StringBuilder out = new StringBuilder();
    // A two-row table: the first row holds the text input and the list button, and the second
    // holds an empty left-aligned cell whose id is "ld" plus the question id.
    out.append("<table class=\"tblInputDatalistDynamic\"><tr><td>");
    // Example: question "q3", counter 2 and datalist 7 give
    // onkeyup="sendNSCommand('showDynamicDataListKey', 'q3', '2', '7', this.value);" with the
    // caller's attributes written right after the closing quote, so they must start with a space.
    out.append(FormHtml.inputForQuestionWithId(questionId, value, answer,
        String.format("onkeyup=\"sendNSCommand('showDynamicDataListKey', '%s', '%d', '%d', this.value);\"%s", questionId,
            questionCounter, answer.getDatalistId(), attributes)));

    StringBuilder onClick = new StringBuilder();
    onClick.append(String.format("onclick=\"sendNSCommand('showDynamicDataList', '%s', '%d', '%d');", questionId,
        questionCounter, answer.getDatalistId()));
    // The button copies the disableContainerClick() call only when the caller's attributes contain
    // it. The closing quote is added afterwards so that both forms end the same way.
    if (attributes.contains("disableContainerClick()")) {
      onClick.append("disableContainerClick();");
    }
    onClick.append("\"");
    out.append("\n");

    out.append(FormHtml.button("btn" + questionId, Translator.getInstance().translateIn(language, "entireList"), "i_btn" + questionId,
        "submit dynamicListButton", onClick.toString()));

    out.append("</td></tr><tr><td style=\"text-align:left\" id=\"ld").append(questionId).append("\"");
    out.append("></td></tr></table>");
    return out.toString();
  }

  @Override
  protected String finalizeText(TextBuilder result) {
    // An empty builder still yields a valid but invisible table row instead of an empty string.
    if (result.length() == 0) {
      return "<tr style=\"display:none\"><td></td></tr>";
    }

    return result.toString();
  }

  @Override
  protected void appendDynamicListScript(
      Question question, String questionId, Answer a, TextBuilder htmlOutput, StringBuilder nsScript) {
    // Uses an empty variable name and value, and takes the ids from the Question, not the Answer.
    // The keyup command carries only the question id, the datalist id and the typed value.
    htmlOutput.append((CharSequence) FormHtml.inputForQuestionWithId("", "", a,
        String.format("onkeyup=\"sendNSCommand('showDynamicDataListSingleKey', '%d', '%d', this.value);\"",
            question.getId(), question.getDatalistId())));

    nsScript.append(
        String.format("sendNSCommand('showDynamicDataListSingle', '%d', '%d');", question.getId(), question.getDatalistId()));
  }
}
