/*
 * Holds an id with a title and subtitle; getDisplayTitle joins them as "title - subtitle", or
 * returns just one when the other is empty.
 */
package de.evmevik.survey;

public class SurveyTitle {

	private final String id;
	private String subtitle;
	private String title;
	
	public SurveyTitle(String id) {
		this.id = id;
	}

	public void setSubtitle(String value) {
		subtitle = value;
	}

	public void setTitle(String value) {
		title = value;
	}
	
	public String getId() {
		return id;
	}
	
	public void setTitles(String subtitle, String title) {
		this.subtitle = subtitle;
		this.title = title;
	}

	/**
	 * Only an empty string counts as missing, so a null part is printed, e.g. title "A" with a
	 * null subtitle gives "A - null".
	 */
	public String getDisplayTitle() {
		if ("".equals(subtitle))
			return title;
		if ("".equals(title))
			return subtitle;
		return title + " - " + subtitle;
	}

	@Override
	public String toString() {
		return String.format("%s - %s - %s", id, title, subtitle);
	}
}
