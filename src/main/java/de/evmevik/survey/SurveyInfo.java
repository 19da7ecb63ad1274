/*
 * Holds the key/value pairs of a survey's info.txt in a Properties object, filled line by line
 * through addLine, with the raw text kept alongside, plus a SurveyState set from text. P_ID and
 * S_ID default to "1", so a survey without those lines has key "1_1". The getters read the
 * properties, supplying fallback names and numeric ids built from P_ID and S_ID.
 */
package de.evmevik.survey;

import java.util.Properties;

public class SurveyInfo {

    private final Properties properties;

    private final StringBuilder rawText;

    public boolean enabled;

    private SurveyState state = SurveyState.ok;

    public SurveyInfo() {
        this.properties = new Properties();
        properties.put("P_ID", "1");
        properties.put("S_ID", "1");
        rawText = new StringBuilder();
    }

    public SurveyState getState() {
        return state;
    }

    /**
     * Unknown text maps to undefined with a logged warning; a null argument makes the string
     * switch throw NullPointerException.
     */
    public void setState(String stateText) {
        switch (stateText) {
            case "ok":
                state = SurveyState.ok;
                break;
            case "deleted":
                state = SurveyState.deleted;
                break;
            case "notMobile":
                state = SurveyState.notMobile;
                break;
            case "locked":
                state = SurveyState.locked;
                break;
            case "archived":
                state = SurveyState.archived;
                break;
            default:
                CommonUtils.logWarning("setOnlineSurveyState: undefined state " + stateText);
                state = SurveyState.undefined;
        }
    }

    /**
     * Parse a line from a info.txt-File
     *
     * @param line one line from info.txt
     * @return this
     */
    public SurveyInfo addLine(String line) {
        // A separator goes only between lines, so the raw text has none at its start or end.
        if (rawText.length() > 0) {
            rawText.append(System.getProperty("line.separator"));
        }
        rawText.append(line);
        // Splits at the first colon only, trimming the value but not the key: "S_Name: A: B"
        // stores S_Name = "A: B". A repeated key overwrites the earlier value.
        String[] p = line.split(":", 2);
        properties.put(p[0], p[1].trim());
        return this;
    }

    public String getExportTime() {
        return properties.getProperty("ExportTime");
    }

    /**
     * return the Survey-Key (TenantId_SurveyId)
     */
    public String getSurveyKey() {
        // With the defaults this is "1_1".
        return properties.getProperty("P_ID") + "_" + properties.getProperty("S_ID");
    }

    public Properties getProperties() {
        return properties;
    }

    public StringBuilder getRawText() {
        return rawText;
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    public String getSurveyName() {
        // Example: with no S_Name line and S_ID 7 this gives "Survey: 7".
        return properties.getProperty("S_Name", "Survey: " + properties.getProperty("S_ID"));
    }


    public String getTenantName() {
        return properties.getProperty("P_Name", "Mandant: " + properties.getProperty("P_ID"));
    }

    public String getSurveyId() {
        return properties.getProperty("S_ID");
    }

    public String getTenantId() {
        return properties.getProperty("P_ID");
    }


    public int getSurveyIdNumber() {
        // A non-numeric id yields 0 through parseIntOrZero.
        return CommonUtils.parseIntOrZero(properties.getProperty("S_ID"));
    }


    public int getTenantIdNumber() {
        return CommonUtils.parseIntOrZero(properties.getProperty("P_ID"));
    }
}
