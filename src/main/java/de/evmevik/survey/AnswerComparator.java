/*
 * Orders the answer keys of one question by their displayed text in one language, for use as a
 * TreeMap comparator in Question.getAnswerKeys. Keys are looked up in question.answers. Answers
 * flagged as other go last, and the rest are compared as plain text with a Collator for the
 * language's locale.
 */
package de.evmevik.survey;

import de.evmevik.gui.Utils;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

class AnswerComparator implements Comparator {
    final Question question;
    final String languageKey;

    AnswerComparator(Question question, String languageKey) {
        this.question = question;
        this.languageKey = languageKey;
    }

    public int compareAnswers(Integer key1, Integer key2) {
        Answer a1 = question.answers.get(key1);
        Answer a2 = question.answers.get(key2);
        boolean k1IsOthers = a1.other;
        boolean k2IsOthers = a2.other;
        // Returning 1 instead of 0 here, and again for equal texts below, means a TreeMap never
        // sees two keys as equal, so sorting drops no answer.
        if(k1IsOthers && k2IsOthers) { // Beide sind OTHER_CHOICE / Sonstiges
            return 1;
        }
        if(k1IsOthers)
            return 1;
        if(k2IsOthers)
            return -1;
        String k1Text = CommonUtils.plainText(a1.getText(languageKey), true);
        String k2Text = CommonUtils.plainText(a2.getText(languageKey), true);
        Locale loc = Utils.toLocale(languageKey);
        Collator collator = Collator.getInstance(loc);
        int result = collator.compare(k1Text, k2Text);
        if(result==0)
            return 1;
        return result;
    }

    @Override
    public int compare(Object k1, Object k2) {
        return compareAnswers((Integer)k1, (Integer)k2);
    }
}
