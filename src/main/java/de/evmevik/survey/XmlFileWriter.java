/*
 * Manages the error_log table. logReport inserts a row with exported_times 0; writeErrorsXml
 * appends all rows as XML and then increments exported_times of every row; deleteErrorsFrom
 * removes rows that reached a given export count. The two static synchronized methods share the
 * class lock, so they never run at the same time.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import de.evmevik.gui.SqliteDatabase;

import java.util.LinkedHashMap;

class XmlFileWriter {

    /**
     * Example: a row written out once has exported_times 1, so passing 1 deletes it, while passing
     * 5 keeps it until its fifth export.
     */
    static synchronized void deleteErrorsFrom(int aExportCounter) {
        SqliteDatabase.getInstance().executeUpdate("DELETE FROM error_log WHERE exported_times >= " + aExportCounter);
    }

    static synchronized void writeErrorsXml(StringBuilder xml) {
        xml.append("<errors>\n");
        SqliteDatabase db = SqliteDatabase.getInstance();
        // Rows are written in ascending id order.
        Object res = db.query("SELECT log_type, datetime, report, info, customer_number, p_id, s_id, q_id FROM error_log ORDER BY id");
        while (!db.isResultClosed(res)) {
            xml.append("<error");
            xml.append(" log_type=\"").append(db.getStringValue(res, "log_type")).append("\"");
            xml.append(" datetime=\"").append(db.getStringValue(res, "datetime")).append("\"");
            xml.append(" customer_number=\"").append(db.getStringValue(res, "customer_number")).append("\"");
            xml.append(" P_ID=\"").append(db.getStringValue(res, "p_id")).append("\"");
            xml.append(" S_ID=\"").append(db.getStringValue(res, "s_id")).append("\"");
            xml.append(" Q_ID=\"").append(db.getStringValue(res, "q_id")).append("\"");
            xml.append(">\n");

            xml.append("<info>\n");
            // The info and report texts go through CommonUtils.escapeXml.
            xml.append(CommonUtils.escapeXml(db.getStringValue(res, "info"))).append("\n");
            xml.append("</info>\n");

            xml.append("<report>\n");
            xml.append(CommonUtils.escapeXml(db.getStringValue(res, "report"))).append("\n");
            xml.append("</report>\n");

            xml.append("</error>\n");
            if (!db.nextRow(res)) {
                break;
            }
        }
        db.releaseResult(res);

        // Runs after the rows are written and applies to every row in the table.
        db.executeUpdate("UPDATE error_log set exported_times = exported_times + 1");

        xml.append("</errors>\n");
    }

    /**
     * Builds an info text of "key: value" lines in the order the LinkedHashMap keeps, and inserts
     * it with the report. Project, survey and questionnaire ids come from the running renderer and
     * stay empty when there is none. Any exception is logged, never passed on to the caller.
     */
    static void logReport(VariableScope aType, String aReport) {
        try {
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();
            String p_id = "";
            String s_id = "";
            String q_id = "";
            SystemInfo systemInfo = SurveyConfig.getInstance().systemInfo;
            String customerNumber = "" + 1;
            properties.put("CUSTOMER_NUMBER", customerNumber);
            DatalistInputRenderer runner = SurveyConfig.getInstance().getRunner();
            if (runner == null) {
                properties.put("Mobilingress", "no Instance");
            } else {
                p_id = runner.projectId;
                s_id = runner.surveyId;
                q_id = String.valueOf(runner.questionnaire.getId());
                properties.put("P_ID", p_id);
                properties.put("S_ID", s_id);
                properties.put("Q_ID", q_id);
            }
            properties.put("Version", systemInfo.getVersion());
            properties.put("SystemInfos", systemInfo.toString());
            // now() is called again for the datetime column, so the two timestamps can differ.
            properties.put("DateTime", DateFormatter.now());
            StringBuilder info = new StringBuilder();
            for (String key : properties.keySet()) {
                info.append(key).append(": ");
                info.append(properties.get(key)).append("\n");
            }
            SqliteDatabase.getInstance().executeFormatted(
                    "INSERT INTO error_log (log_type, datetime, report, info, customer_number, p_id, s_id, q_id, exported_times) " +
                            "VALUES (%s, %s, %s, %s, %s, %s, %s, %s, 0)",
                    aType.toString(), DateFormatter.now(), aReport, info.toString(),
                    customerNumber, p_id, s_id, q_id);
        } catch (Exception exception) {
            CommonUtils.logErrorWithMessage("logReport", exception);
        }
    }
}
