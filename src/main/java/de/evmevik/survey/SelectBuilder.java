/*
 * Builds the HTML for one select element from state that callers set first: the name, an optional
 * id, a CSS class, extra attribute text, the selected value and the options. render writes the
 * attributes, then an optional blank option, then every option in insertion order. Adding a key
 * that already exists replaces its title but keeps its position.
 */
package de.evmevik.survey;

import java.util.LinkedHashMap;
import java.util.Set;

/** Select-Element für spezifische Optionen bauen */
class SelectBuilder {

	private String selectedValue = "";
	private String elementId;
	private String cssClass;

	/** key -> title */
	private final LinkedHashMap options = new LinkedHashMap();
	private final String name;
	/**
	 * When true, render puts a blank option with no value attribute ahead of all listed options.
	 */
	boolean withEmptyOption;
	private String extraAttributes = "";

	SelectBuilder(String name) {
		this.name = name;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	/** CSS-Klasse setzen */
	void setCssClass(String css) {
		this.cssClass = css;
	}

	/** Option hinzufügen */
	void addOption(String key, String title) {
		options.put(key, title);
	}

	/** Option hinzufügen */
	void addIntOption(int key, String title) {
		addOption(Integer.valueOf(key).toString(), title);
	}

	/** den Wert selektieren */
	void setSelectedValue(String value) {
		this.selectedValue = value;
	}
	/** weitere Attribute */
	void setExtraAttributes(String attributes) {
		this.extraAttributes = attributes;
	}

	/** HTML-Code */
	String render() {
		StringBuilder result = new StringBuilder();
		result.append("<select name=\"").append(name).append("\"");
		if (!"".equals(extraAttributes)) {
			result.append(" ").append(extraAttributes);
		}
		if (null != elementId) {
			result.append(" id=\"").append(elementId).append("\"");
		}
		// cssClass is changed in the field itself, so each render while touch-to-click is on
		// appends another needsclick.
		if (SurveyConfig.getInstance().isTouchToClick()) {
			if (cssClass == null) {
				cssClass = "needsclick"; // mark all select boxes for touch to click
			} else {
				cssClass += " needsclick";
			}
		}
		if (cssClass != null) {
			result.append(" class=\"").append(cssClass).append("\"");
		}
		result.append(">\n");
		if (withEmptyOption) {
			result.append("<option></option>");
		}
		for (String key : (Set<String>) options.keySet()) {
			result.append("<option value=\"").append(key).append("\"");
			// Only the key equal to selectedValue is marked; the initial empty value marks nothing
			// unless an option has an empty key.
			if (key.equals(selectedValue)) {
				result.append(" selected=\"selected\"");
			}
			result.append(">").append((String) options.get(key)).append("</option>");
		}
		result.append("</select>\n");
		return result.toString();
	}


}
