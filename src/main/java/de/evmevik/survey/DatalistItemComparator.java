package de.evmevik.survey;

import java.util.Comparator;

/**
 * Sorts by plain-text value, with included or excluded items placed last.
 */
class DatalistItemComparator implements Comparator {

    final Question question;
    final Datalist datalist;

    DatalistItemComparator(Datalist datalist, Question question) {
        this.datalist = datalist;
        this.question = question;
    }

    public int compareItems(DatalistItem a, DatalistItem b) {
        boolean reset_a = question.isIncluded(a.getId()) || question.isExcluded(a.getId());
        boolean reset_b = question.isIncluded(b.getId()) || question.isExcluded(b.getId());
        if(reset_a && reset_b) {
            return 0;
        }
        if(reset_b) {
            // The reset item goes after the one that is not reset.
            return -1; // b is down, a comes first
        }
        if(reset_a) {
            return 1; // a is down, b comes first
        }

        String x = a.getValue();
        String y = b.getValue();

        x = CommonUtils.plainText(x, true);
        y = CommonUtils.plainText(y, true);
        // Equal texts give 0, so the stable sort keeps ties in their list order.
        return x.compareTo(y);
    }

    @Override
    public int compare(Object o, Object o2) {
        return this.compareItems((DatalistItem) o, (DatalistItem) o2);
    }
}
