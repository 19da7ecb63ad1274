/*
 * Builds the HTML for one answer's form control. A "multiline" input becomes a textarea. Any other
 * input becomes a text or password field with optional maxlength, right alignment, the caller's
 * extra attributes and a date or time picker icon. An optional button can be added that fills the
 * field through sendNSCommand. Media-type inputs with an empty value show a translated "not
 * supported" text in the runner's language. Values are escaped before they go into the markup;
 * button labels are not.
 */
package de.evmevik.gui;

import de.evmevik.survey.Answer;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.TemplateEngine;
import de.evmevik.survey.Translator;

public abstract class InputHtml {

  /**
   * Has an empty body; the template engine it receives is ignored.
   */
  public static void initialize(TemplateEngine vars) {
  }

  /**
   * Replaces each of the five characters & < > " ' with its entity, so "a<b" becomes "a&lt;b". A
   * null input returns null, and StringBuilder.append then writes that null as the text "null".
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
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

  protected static String renderInput(String varName, String value, Answer answer,
      String attributes, String inputType, boolean numeric, String containerClickScript) {
    StringBuilder out = new StringBuilder();
    // The textarea path returns early, so barcode handling, placeholder texts, maxlength, the
    // caller's attributes and buttons do not apply to it. Columns and rows come from the answer.
    if ("multiline".equals(inputType)) {
      out.append("<textarea name=\"").append(varName).append("\" cols=\"").append(answer.getColumns())
          .append("\" rows=\"").append(answer.getRows()).append("\" id=\"i").append(varName).append("\">");
      out.append(escapeHtml(value));
      out.append("</textarea>");
      return out.toString();
    }
    // A button text of "barcode" switches the input type and calls useBarcodeInput on the Answer
    // itself, so each render changes that answer. Because the button text stays non-null, a button
    // labelled "barcode" is still drawn further down.
    if ("barcode".equals(answer.getButtonText())) {
      inputType = "barcode";
      answer.useBarcodeInput();
    }

    Translator t = Translator.getInstance();
    SurveyConfig config = SurveyConfig.getInstance();
    // The language comes from the runner held by the SurveyConfig singleton, so a runner must
    // already be set there.
    DatalistInputRenderer runner = config.getRunner();
    // Only an exactly empty value is replaced; a null value stays null.
    if ("photo".equals(inputType) && "".equals(value)) {
      value = t.translateIn(runner.language, "notSupportedPhoto");
    }

    if ("video".equals(inputType) && "".equals(value)) {
      value = t.translateIn(runner.language, "notSupportedVideo");
    }

    if ("barcode".equals(inputType) && "".equals(value)) {
      value = t.translateIn(runner.language, "notSupportedBarcode");
    }

    if ("signature".equals(inputType) && "".equals(value)) {
      value = t.translateIn(runner.language, "notSupportedSignature");
    }

    if ("location".equals(inputType) && "".equals(value)) {
      value = t.translateIn(runner.language, "notSupportedLocation");
    }

    // The type attribute is only ever text or password. For photo, video, barcode, signature and
    // location, the input type only chooses the placeholder text shown above.
    String type = "text";
    if (answer.getInputFormat() != null && answer.getInputFormat().equals("password")) {
      type = "password";
    }

    out.append("<input type=\"").append(type)
        .append("\" name=\"").append(varName).append("\" size=\"").append(answer.getColumns())
        .append("\" id=\"i").append(varName).append("\" value=\"").append(escapeHtml(value)).append("\"");
    // maxlength is written only for a positive value; null or 0 leaves the field unlimited.
    if (answer.getMaxLength() != null && answer.getMaxLength() > 0) {
      out.append(" maxlength=\"").append(answer.getMaxLength()).append("\"");
    }

    if (numeric) {
      out.append(" style=\"text-align:right\"");
    }

    // The attributes are appended unchanged right after the value attribute, so they must start
    // with a space.
    if (!"".equals(attributes)) {
      out.append(attributes);
    }
    out.append(" />");

    // Both date and datetime get the calendar icon, which passes the input id ("i" plus the
    // variable name) and the format to DateTimePicker.show.
    if ("date".equals(answer.getInputFormat()) || "datetime".equals(answer.getInputFormat())) {
      out.append(String.format(
          "&nbsp;<img src=\"./images/datetimepicker.gif\" onclick=\"DateTimePicker.show('i%s', '%s')\" />",
          varName, answer.getInputFormat()));
    }

    if ("time".equals(answer.getInputFormat())) {
      out.append(String.format(
          "&nbsp;<img src=\"./images/timepicker.gif\" onclick=\"DateTimePicker.show('i%s', '%s')\" />",
          varName, answer.getInputFormat()));
    }

    // A non-null button text adds a button. An empty text gives the label "...".
    if (answer.getButtonText() != null) {
      String buttonText = "...";
      if (answer.getButtonText().length() > 0) {
        buttonText = answer.getButtonText();
      }

      // onclick stays empty unless the format is date, datetime or time. Example: variable "q5"
      // with the date format gives document.getElementById('iq5').value =
      // sendNSCommand('currentDatetime', 'date', 'iq5');
      StringBuilder onclick = new StringBuilder();
      StringBuilder selector = new StringBuilder("document.getElementById('i").append(varName).append("')");

      if (answer.getInputFormat() != null && "date".equals(answer.getInputFormat())) {
        onclick.append(selector).append(".value = sendNSCommand('currentDatetime', 'date', 'i").append(varName).
            append("');");
      }

      if (answer.getInputFormat() != null && "datetime".equals(answer.getInputFormat())) {
        onclick.append(selector).append(".value = sendNSCommand('currentDatetime', 'datetime', 'i").append(varName)
            .append("');");
      }

      if (answer.getInputFormat() != null && "time".equals(answer.getInputFormat())) {
        onclick.append(selector).append(".value = sendNSCommand('currentDatetime', 'time', 'i").append(varName)
            .append("');");
      }

      out.append("&nbsp;<input type=\"button\" class=\"submit\" ");
      out.append("value=\"").append(buttonText).append("\" ");
      out.append("onclick=\"").append(onclick).append("\" ");
      out.append(" />");
    }

    return out.toString();
  }
}
