/*
 * Computes the result text of a named script from its argument list, using the runner's current
 * answers and expression evaluator. calculate dispatches on scriptName, and any other name logs a
 * warning and returns a fixed message. get_item_sorted scores candidates by evaluating
 * expressions, optionally shuffles and sorts them, then returns the text of the cnt-th candidate
 * that passes its condition. count_rating_value counts answers that match.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Script calculator. Perform calculations to replace the script.
 *
 */
class ScriptCalculator {
    final ArrayList args = new ArrayList();
    String scriptId;
    String scriptName;
    /**
     * Passed to testCondition for each sorted candidate; null unless set.
     */
    Integer filterId = null;


    String calculate() {
        if ("get_item_sorted".equals(scriptName)) {
            return getItemSorted();
        }
        else if ("count_rating_value".equals(scriptName)) {
            return countRating();
        }
        else {
            CommonUtils.logWarning("Script.calculate: unsupported Script");
            return "unsupported Script";
        }
    }

    // key:value
    private String countRating() {
        // With key "Q5_" and value "2", answers Q5_1=2, Q5_2=3, Q5_3=2 give "2"; any argument
        // count other than two gives "0".
        if (args.size() != 2) return "0";
        DatalistInputRenderer uidb = SurveyConfig.getInstance().getRunner();
        int count = 0;
        String key = (String) args.get(0);
        String value = (String) args.get(1);

        for (String k : uidb.state.answers.keySet()) {
            if (! k.startsWith(key)) continue;
            if (uidb.state.answers.get(k).equals(value)) count++;
        }

        return String.valueOf(count);
    }

    // position, mode, text1, expression1, id1, text2, ....
    private String getItemSorted() {
        // Two leading arguments plus triples means the size must be 2 mod 3: 8 arguments hold two
        // items, and 7 return "".
        if (args.size() % 3 != 2) return "";

        int cnt = CommonUtils.parseIntOrZero((String)args.get(0));
        boolean reverse = false;
        boolean random = false;
        boolean nosort = false;
        String mode = (String) args.get(1);
        // Plain "rand" only shuffles; a mode such as "rand desc" shuffles and then sorts, and
        // because the sort is stable, score ties keep their shuffled order.
        if (mode.contains("rand")) random = true;
        if ("rand".equals(mode)) {
            random = true;
            nosort = true;
        }
        if (mode.contains("desc")) reverse = true;

        ArrayList copy = new ArrayList();
        SurveyCondition compiler = new SurveyCondition();
        compiler.setSimplifyValues(true);
        DatalistInputRenderer uidb = SurveyConfig.getInstance().getRunner();

        for (int i = 2; i < args.size(); i+=3) {
            SortItem si = new SortItem(this);
            si.text = (String) args.get(i);
            compiler.setSource((CharSequence) args.get(i+1));
            MixedResult mr = uidb.evalDatabase.evaluate(compiler.evaluate());
            // A failed evaluation scores 0.
            if (! mr.flag) {
                si.score = 0;
            } else {
                si.score = CommonUtils.parseDoubleOrZero(mr.text);
            }
            si.id = (String) args.get(i+2);
            copy.add(si);
        }

        if (random)
            Collections.shuffle(copy, new Random(uidb.getSeed()));
        if (! nosort)
            Collections.sort(copy, new SortItemComparator(this, reverse, random));

        int counted = 0;
        int itemId = 0;

        // itemId is the 1-based sorted position passed to the condition, counted before the check;
        // counted includes only passing items, so cnt 2 returns the second passing one, and cnt 0
        // or above the pass count returns "".
        for (SortItem si : (ArrayList<SortItem>) copy) {

            itemId++;
            boolean ok = uidb.testCondition(si.id, filterId, CommandType.get_item_sorted, String.valueOf(itemId));
            if (! ok ) continue;

            counted++;

            if (counted == cnt) {
                // Doubles quote characters, so say "hi" becomes say ""hi"".
                return si.text.replace("\"", "\"\"");
            }
        }

        return "";
    }


}
