/*
 * Builds an HTML page that dumps every row of six fixed tables of the local SQLite database, each
 * under an h1 heading with its table name. appendTable runs one SELECT per table with the given
 * ORDER BY suffix. It walks the result cursor until the cursor closes or nextRow reports no
 * further row, then releases it.
 */
package de.evmevik.survey;

import de.evmevik.gui.SqliteDatabase;

import java.util.ArrayList;

public class BuildInfo {
    public static String render() {
        StringBuilder html = new StringBuilder();
        html.append("<html>");

        html.append("<head></head>");
        html.append("<body id=\"theBody\" bgcolor=\"#FFFFFF\" text=\"#000000\">");

        appendTable(html, "info", "");
        appendTable(html, "surveys", "ORDER BY P_ID, S_ID");
        appendTable(html, "results", "ORDER BY tan");
        appendTable(html, "quotations", "");
        appendTable(html, "quotation_count", "");
        appendTable(html, "error_log", "");

        html.append("</body></html>");
        return html.toString();
    }

    private static void appendTable(StringBuilder html, String table, String orderBy) {
        SqliteDatabase db = SqliteDatabase.getInstance();
        Object res = db.query("SELECT * FROM " + table + " " + orderBy);
        ArrayList<String> columns = db.getColumnNames(res);
        html.append("<h1>").append(table).append("</h1>");
        int rows = 0;
        html.append("<table style=\"border-collapse:collapse\" border=\"1\">");
        while (!db.isResultClosed(res)) {
            // Repeats the header row before every tenth data row; 25 rows get headers before rows
            // 1, 11 and 21.
            if (rows % 10 == 0) {
                html.append("<tr>");
                for (String columnName : columns) {
                    html.append("<th>").append(columnName).append("</th>");
                }
                html.append("</tr>");
            }
            html.append("<tr>");
            for (String columnName : columns) {
                html.append("<td align=\"right\">");
                html.append(db.getStringValue(res, columnName));
                html.append("</td>");
            }
            html.append("</tr>");
            rows++;
            // Advances only after writing, so the row already loaded by query is written first.
            if (!db.nextRow(res)) {
                break;
            }
        }
        db.releaseResult(res);

        html.append("</table>");
    }
}
