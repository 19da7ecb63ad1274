/*
 * Holds an interviewer's id, login, name and password hash, plus a lazily created map of texts
 * keyed by integer id. getText returns an empty string when no map exists or the key is absent.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.Locale;

public class Interviewer {
	
	
	/**
	 * Array with texts for this Interviewer
	 * Key: Integer
	 * Value: String
	 */
	private HashMap texts; 
	
	public int id = 0;
	public String login = "";
	public String name = "";
	public String passwordHash;
	
	public void setText(Integer id, String text) {
		if (texts == null)	{
			texts = new HashMap();
		}
		texts.put(id, text);
	}
	
	public String getText(Integer id) {
		if (texts == null)
			return "";
		if (!texts.containsKey(id)) 
			return "";
		
		return (String) texts.get(id);
	}
	
	@Override
	public String toString() {
		return String.format(Locale.US,"Interviewer %d %s (%s) - %s",id,name,login,super.toString());
	}
}
