/*
 * Orders SurveyInfo objects by name for loadSurveys.
 */
package de.evmevik.survey;

import java.util.Comparator;
import java.util.Locale;

class SurveyNameComparator implements Comparator {

    final SurveyConfig config;
    SurveyNameComparator(SurveyConfig config) {
        this.config = config;
    }

    /**
     * Falls back to S_ID when S_Name is absent and lower-cases both in the US locale, so "beta"
     * sorts after "Alpha". A survey with neither property throws.
     */
    public int compareNames(SurveyInfo a, SurveyInfo b) {
        String x = a.getProperties().getProperty("S_Name", a.getProperties().getProperty("S_ID"));
        String y = b.getProperties().getProperty("S_Name", b.getProperties().getProperty("S_ID"));
        x = x.toLowerCase(Locale.US);
        y = y.toLowerCase(Locale.US);
        return x.compareTo(y);
    }

    @Override
    public int compare(Object o, Object o2) {
        return this.compareNames((SurveyInfo) o, (SurveyInfo) o2);
    }
}
