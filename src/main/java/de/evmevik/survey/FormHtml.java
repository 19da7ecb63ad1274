package de.evmevik.survey;

import de.evmevik.gui.InputHtml;

/**
 * HTML form elements of the survey pages. The text inputs are rendered by InputHtml.renderInput.
 */
public class FormHtml extends InputHtml {

    /**
     * A null value becomes an empty attribute. Only the value is XML-escaped; the name and id are
     * written as given.
     */
    private static String escape(String value) {
        return CommonUtils.escapeXml(CommonUtils.nullToEmpty(value));
    }

    /** name, value and id attributes of an input element, plus checked="checked" if checked */
    private static String input(String type, String name, String value, String id, boolean checked) {
        // The tag is left open so that callers can append attributes. Every caller must close it
        // with " />".
        StringBuilder out = new StringBuilder();
        out.append("<input type=\"").append(type).append("\" name=\"").append(name)
                .append("\" value=\"").append(escape(value)).append("\" id=\"").append(id).append("\"");
        if (checked) {
            out.append(" checked=\"checked\"");
        }
        return out.toString();
    }

    /** a text input (a textarea for input type "multiline"); numeric inputs are right-aligned */
    static String inputForQuestionFull(String name, String value, Answer answer, String attributes) {
        // The space separates the extra attributes from those renderInput writes before them. An
        // empty string adds nothing.
        if (!"".equals(attributes)) {
            attributes = " " + attributes;
        }
        return renderInput(name, value, answer, attributes, answer.inputType, answer.inputNumeric, "");
    }

    public static String inputForQuestionWithId(String name, String value, Answer answer, String attributes) {
        return inputForQuestionFull(name, value, answer, attributes);
    }

    static String inputForQuestion(String name, String value, Answer answer) {
        return inputForQuestionFull(name, value, answer, "");
    }

    public static String button(String name, String caption, String id, String cssClass, String attributes) {
        StringBuilder out = new StringBuilder();
        out.append(input("button", name, caption, id, false));
        // The attributes follow the class with a space even when they are empty.
        out.append(" class=\"").append(cssClass).append("\" ").append(attributes).append(" />");
        return out.toString();
    }

    /** a radio button, checked when checkedValue equals value */
    static String radioButtonByIndex(String name, Integer value, Integer checkedValue, String id) {
        // The value must not be null. A null checkedValue leaves the button unchecked.
        // Integer.equals compares the numbers, not identity.
        return input("radio", name, String.valueOf(value), id, value.equals(checkedValue)) + " />";
    }

    /** a radio button, checked when currentValue equals value */
    static String radioHtml(String name, String value, String currentValue, String id) {
        // The value must not be null. A null currentValue gives an unchecked button.
        return input("radio", name, value, id, value.equals(currentValue)) + " />";
    }

    /** a checkbox with value 1, checked when value is 1 */
    static String checkbox(String name, Integer value, String id) {
        // A null value gives an unchecked box.
        return input("checkbox", name, "1", id, value != null && value.intValue() == 1) + " />";
    }

    static String checkboxInput(String name, String value, boolean checked, String id) {
        return input("checkbox", name, value, id, checked) + " />";
    }

    /** a checkbox, checked when currentValue equals value */
    static String checkboxIfEqual(String name, String value, String currentValue, String id) {
        return input("checkbox", name, value, id, value.equals(currentValue)) + " />";
    }

    /** an unchecked checkbox that is not shown */
    static String hiddenCheckbox(String name, String value, String id) {
        // The box stays in the DOM but is not shown. Being unchecked, it is not submitted with the
        // form.
        return input("checkbox", name, value, id, false) + " style=\"display:none\" />";
    }

    static String hiddenInput(String name, String value, String id) {
        return input("hidden", name, value, id, false) + " />";
    }

    static void applyLocation(TemplateEngine vars) {
        initialize(vars);
    }
}
