package de.evmevik.gui;

import de.evmevik.survey.Answer;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.TemplateEngine;
import de.evmevik.survey.Translator;

public abstract class InputHtml {

  public static void initialize(TemplateEngine d) {
  }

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

  protected static String renderInput(String varName, String value, Answer aw,
      String disabledText, String inputType, boolean containerClick, String containerClickScript) {
    StringBuilder out = new StringBuilder();
    if ("multiline".equals(inputType)) {
      out.append("<textarea name=\"").append(varName).append("\" cols=\"").append(aw.getColumns())
          .append("\" rows=\"").append(aw.getRows()).append("\" id=\"i").append(varName).append("\">");
      out.append(escapeHtml(value));
      out.append("</textarea>");
      return out.toString();
    }
    if ("barcode".equals(aw.getButtonText())) {
      inputType = "barcode";
      aw.useBarcodeInput();
    }

    Translator t = Translator.getInstance();
    SurveyConfig config = SurveyConfig.getInstance();
    DatalistInputRenderer ss = config.getRunner();
    if ("photo".equals(inputType) && "".equals(value)) {
      value = t.translateIn(ss.language, "notSupportedPhoto");
    }

    if ("video".equals(inputType) && "".equals(value)) {
      value = t.translateIn(ss.language, "notSupportedVideo");
    }

    if ("barcode".equals(inputType) && "".equals(value)) {
      value = t.translateIn(ss.language, "notSupportedBarcode");
    }

    if ("signature".equals(inputType) && "".equals(value)) {
      value = t.translateIn(ss.language, "notSupportedSignature");
    }

    if ("location".equals(inputType) && "".equals(value)) {
      value = t.translateIn(ss.language, "notSupportedLocation");
    }

    String type = "text";
    if (aw.getInputFormat() != null && aw.getInputFormat().equals("password")) {
      type = "password";
    }

    out.append("<input type=\"").append(type)
        .append("\" name=\"").append(varName).append("\" size=\"").append(aw.getColumns())
        .append("\" id=\"i").append(varName).append("\" value=\"").append(escapeHtml(value)).append("\"");
    if (aw.getMaxLength() != null && aw.getMaxLength() > 0) {
      out.append(" maxlength=\"").append(aw.getMaxLength()).append("\"");
    }

    if (containerClick) {
      out.append(" style=\"text-align:right\"");
    }

    if (!"".equals(disabledText)) {
      out.append(disabledText);
    }
    out.append(" />");

    if ("date".equals(aw.getInputFormat()) || "datetime".equals(aw.getInputFormat())) {
      out.append(String.format(
          "&nbsp;<img src=\"./images/datetimepicker.gif\" onclick=\"DateTimePicker.show('i%s', '%s')\" />",
          varName, aw.getInputFormat()));
    }

    if ("time".equals(aw.getInputFormat())) {
      out.append(String.format(
          "&nbsp;<img src=\"./images/timepicker.gif\" onclick=\"DateTimePicker.show('i%s', '%s')\" />",
          varName, aw.getInputFormat()));
    }

    if (aw.getButtonText() != null) {
      String buttonText = "...";
      if (aw.getButtonText().length() > 0) {
        buttonText = aw.getButtonText();
      }

      StringBuilder onclick = new StringBuilder();
      StringBuilder selector = new StringBuilder("document.getElementById('i").append(varName).append("')");

      if (aw.getInputFormat() != null && "date".equals(aw.getInputFormat())) {
        onclick.append(selector).append(".value = sendNSCommand('currentDatetime', 'date', 'i").append(varName).
            append("');");
      }

      if (aw.getInputFormat() != null && "datetime".equals(aw.getInputFormat())) {
        onclick.append(selector).append(".value = sendNSCommand('currentDatetime', 'datetime', 'i").append(varName)
            .append("');");
      }

      if (aw.getInputFormat() != null && "time".equals(aw.getInputFormat())) {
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
