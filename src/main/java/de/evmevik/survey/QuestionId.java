package de.evmevik.survey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed field id of the form Q<q>[A<a>][_<d>[_<b>]]; text after a comma (",result4") is
 * ignored. Example: "Q3A2_1_4" gives question 3, answer 2, index (rating dimension) 1, item 4 and
 * combinedId "Q3A2_1".
 */
public class QuestionId {

    /**
     * Group 4 can only match after group 3.
     */
    private static final Pattern FIELD_ID = Pattern.compile("Q(\\d+)(?:A(\\d+))?(?:_(\\d+)(?:_(\\d+))?)?");

    /** the id without the part after a comma */
    public final String fieldName;
    /** 0 if the id does not start with Q<number> */
    public final int questionNumber;
    /** A<a>, null if absent */
    public final Integer answerNumber;
    /** the first _<d>, null if absent */
    public final Integer index;
    /** the second _<b>, null if absent */
    public final Integer itemNumber;
    /** Q<q>[A<a>][_<d>], i.e. the id without _<b> */
    public final String combinedId;

    public QuestionId(String id) {
        int comma = id.indexOf(',');
        // For example, "Q3A2,result4" gives the fieldName "Q3A2".
        fieldName = comma < 0 ? id : id.substring(0, comma);

        Matcher matcher = FIELD_ID.matcher(fieldName);
        // lookingAt anchors only at the start, so text after the pattern is dropped. For example,
        // "Q3xyz" gives question 3 and combinedId "Q3".
        if (matcher.lookingAt()) {
            // A number above Integer.MAX_VALUE makes parseInt throw NumberFormatException.
            questionNumber = Integer.parseInt(matcher.group(1));
            answerNumber = toInteger(matcher.group(2));
            index = toInteger(matcher.group(3));
            itemNumber = toInteger(matcher.group(4));
            // The id is rebuilt from the parsed numbers, so leading zeros vanish. For example,
            // "Q03_1" gives "Q3_1".
            StringBuilder combined = new StringBuilder("Q").append(questionNumber);
            if (answerNumber != null) {
                combined.append("A").append(answerNumber);
            }
            if (index != null) {
                combined.append("_").append(index);
            }
            combinedId = combined.toString();
        } else {
            questionNumber = 0;
            answerNumber = null;
            index = null;
            itemNumber = null;
            // Without a match, the whole field name serves as combinedId. For example, "result4"
            // stays "result4".
            combinedId = fieldName;
        }
    }

    private static Integer toInteger(String digits) {
        return digits == null ? null : Integer.valueOf(digits);
    }
}
