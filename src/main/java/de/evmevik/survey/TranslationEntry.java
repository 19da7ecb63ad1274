package de.evmevik.survey;

import java.util.HashMap;

class TranslationEntry {

	/**
	 * Übersetzungen je Sprachcode,
	 * das "default" Element ist die Standardsprache
	 */
	final HashMap texts;
	/**
	 * Text per language code, used when count is 1. plural holds the text used for every other
	 * count.
	 */
	final HashMap singular;
	final HashMap plural;
	final Translator owner;

	/**
	 * Konstruktor
	 */
	TranslationEntry(Translator owner){
		this.owner = owner;
		texts = new HashMap();
		singular = new HashMap();
		plural = new HashMap();

	}
}
