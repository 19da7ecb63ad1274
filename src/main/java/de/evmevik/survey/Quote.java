/*
 * Holds one quota rule with its target quantity, description and command, plus local and online
 * counts and an error state. getKey derives an identifier for the rule from the running survey and
 * the rule's own fields.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;

class Quote {
    int localCount = 0;
    public int onlineCount = 0;
    boolean erroneous = false;
    int quoteNumber;
    Integer quantity;
    String description;
    String command;
    String error = "";
    String id;
    private String cachedKey;

    /**
     * Joins the project id, survey id, questionnaire id, command, description and quantity with
     * hyphens and takes the md5 of that text. The result is cached on the first call, so later
     * changes to these fields do not change the key.
     */
    String getKey() {
        if(cachedKey == null) {
            TextBuilder sb = new TextBuilder();
            DatalistInputRenderer common = SurveyConfig.getInstance().getRunner();
            sb.append(common.projectId).append("-");
            sb.append(common.surveyId).append("-");
            sb.append(common.questionnaire.id).append("-");
            sb.append(command).append("-");
            sb.append(description).append("-");
            sb.append(quantity);
            cachedKey = CommonUtils.md5(sb.toString());
        }
        return cachedKey;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Quote ").append(quoteNumber);
        sb.append("\n id: ").append(id);
        sb.append("\n localCount: ").append(localCount);
        sb.append("\n onlineCount: ").append(onlineCount);
        sb.append("\n isErroneous: ").append(erroneous);
        sb.append("\n error: ").append(error);
        sb.append("\n quantity: ").append(quantity);
        sb.append("\n description: ").append(description);
        sb.append("\n command: ").append(command);
        sb.append("\n");
        return sb.toString();
    }
}
