package de.evmevik.survey;

import de.evmevik.gui.SqliteDatabase;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Writes the selected rows of results as one XML document:
 * <pre>
 * &lt;results P_ID=".." S_ID=".." Q_ID=".." mode="online|offline|auto"&gt;
 *   &lt;result&gt;&lt;tan&gt;..&lt;/tan&gt;&lt;P_ID&gt;..&lt;/P_ID&gt;... one element per column ...&lt;/result&gt;
 *   &lt;errors&gt;...&lt;/errors&gt;   (the error log, in the first document of an export only)
 * &lt;/results&gt;
 * </pre>
 * A column that is NULL is left out. For every row written, the listener's progress is
 * incremented and each attachment path in json_data_extra "files" is handed to the listener.
 */
class ResultXmlExporter {

    private final String pid;
    private final String sid;
    private final int questionnaireId;
    private final ExportFilter filter;
    private final ExportProgressListener listener;
    /**
     * SQLite treats a negative LIMIT as no limit.
     */
    private int limit = -1;
    private int offset = 0;
    private ConnectionMode exportMode = ConnectionMode.offline;
    /**
     * The error log goes only into the first document this exporter writes.
     */
    private boolean errorsWritten = false;
    /** tans of the rows written by the last writeXml */
    private final ArrayList<Integer> writtenTans = new ArrayList<>();

    ResultXmlExporter(String pid, String sid, int questionnaireId, ExportFilter filter,
                      ExportProgressListener listener) {
        this.pid = pid;
        this.sid = sid;
        this.questionnaireId = questionnaireId;
        this.filter = filter;
        this.listener = listener;
    }

    /** at most this many rows per writeXml; no limit if never set */
    void setLimit(int limit) {
        this.limit = limit;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void setExportMode(ConnectionMode mode) {
        this.exportMode = mode;
    }

    /**
     * @return the condition on results that selects the rows to export
     */
    String buildWhereClause() {
        // pid and sid are formatted with %d, so text that is not a number becomes 0. readRows uses
        // the same condition.
        return String.format(Locale.US, "P_ID = %d AND S_ID = %d AND Q_ID = %d",
                CommonUtils.parseIntOrZero(pid), CommonUtils.parseIntOrZero(sid), questionnaireId) + filterCondition();
    }

    /** what the filter adds to the condition on the ids */
    private String filterCondition() {
        // readRows and buildWhereClause both take this, so the export and its condition select the
        // same rows.
        return filter == ExportFilter.unexported ? " AND exported = 0" : "";
    }

    /**
     * Writes the rows that buildWhereClause selects, ordered by tan, from the offset on and at
     * most limit of them. The stream is flushed, not closed.
     */
    void writeXml(OutputStream outputStream) throws IOException {
        ArrayList<LinkedHashMap<String, String>> rows = readRows();

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The attributes carry the raw pid and sid text, while the query uses their parsed
        // numbers.
        xml.append("<results P_ID=\"").append(CommonUtils.escapeXml(pid)).append("\"");
        xml.append(" S_ID=\"").append(CommonUtils.escapeXml(sid)).append("\"");
        xml.append(" Q_ID=\"").append(questionnaireId).append("\"");
        xml.append(" mode=\"").append(exportMode).append("\">\n");
        // markExported marks only the rows of the latest writeXml. Another writeXml before it
        // drops the earlier tans.
        writtenTans.clear();
        for (LinkedHashMap<String, String> row : rows) {
            xml.append("<result>\n");
            for (String column : row.keySet()) {
                String value = row.get(column);
                if (value == null) {
                    continue;
                }
                // Column names become element names unescaped, so they must be valid XML names.
                xml.append("<").append(column).append(">");
                xml.append(CommonUtils.escapeXml(value));
                xml.append("</").append(column).append(">\n");
            }
            xml.append("</result>\n");
            // A missing or non-numeric tan is recorded as 0.
            writtenTans.add(CommonUtils.parseIntOrZero(row.get("tan")));
            addFiles(row.get("json_data_extra"));
            listener.incrementProgress();
        }
        if (!errorsWritten) {
            XmlFileWriter.writeErrorsXml(xml);
            errorsWritten = true;
        }
        xml.append("</results>\n");

        // The writer is flushed but not closed, because closing it would close the caller's
        // stream. Without the flush, its buffered text would be lost.
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        writer.write(xml.toString());
        writer.flush();
    }

    /**
     * Reads the selected rows completely before anything else uses the shared database.
     */
    private ArrayList<LinkedHashMap<String, String>> readRows() {
        ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();
        SqliteDatabase db = SqliteDatabase.getInstance();
        // The filter condition has to come before ORDER BY.
        Object res = db.queryFormatted("SELECT * FROM results WHERE P_ID = %d AND S_ID = %d AND Q_ID = %d"
                + filterCondition() + " ORDER BY tan LIMIT %d OFFSET %d",
                CommonUtils.parseIntOrZero(pid), CommonUtils.parseIntOrZero(sid), questionnaireId, limit, offset);
        ArrayList columns = db.getColumnNames(res);
        // The current row is read before nextRow, so the result is expected to start on its first
        // row. isResultClosed covers an empty result.
        while (!db.isResultClosed(res)) {
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            for (Object column : columns) {
                row.put((String) column, db.getStringValue(res, (String) column));
            }
            rows.add(row);
            if (!db.nextRow(res)) {
                break;
            }
        }
        // The result is released only after every row has been copied into rows.
        db.releaseResult(res);
        return rows;
    }

    /** hands every path of json_data_extra "files" to the listener */
    private void addFiles(String jsonDataExtra) {
        if (CommonUtils.isEmpty(jsonDataExtra)) {
            return;
        }
        try {
            JSONObject extra = new JSONObject(jsonDataExtra);
            if (extra.has("files")) {
                JSONObject files = extra.getJSONObject("files");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    // Only the values are handed on; the keys (e.g. "Q4") are ignored. toString
                    // lets a value that is not a string through as text.
                    listener.addFile(files.get(keys.next()).toString());
                }
            }
        } catch (JSONException e) {
            // Bad JSON is only logged. The row is still written and counted.
            CommonUtils.logErrorWithMessage("ResultXmlExporter.addFiles", e);
        }
    }

    /**
     * Marks the rows of the last writeXml as exported and stores the time of this export in the
     * survey's last_export_offline, last_export_online or last_export_auto.
     */
    void markExported() {
        SqliteDatabase db = SqliteDatabase.getInstance();
        for (Integer tan : writtenTans) {
            db.addFormatted("UPDATE results SET exported = 1 WHERE tan = %d", tan);
        }
        // The mode's name completes the column name, e.g. offline gives last_export_offline.
        db.addFormatted("UPDATE surveys SET last_export_" + exportMode + " = %s WHERE P_ID = %s AND S_ID = %s",
                DateFormatter.now(), pid, sid);
        // The tan updates and the survey update are committed together.
        db.commit();
        // Cleared so that a second call does not mark the same rows again.
        writtenTans.clear();
    }
}
