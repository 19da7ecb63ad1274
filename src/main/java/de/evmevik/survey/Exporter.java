/*
 * Uploads exported results to a server in gzipped XML batches limited by setLimit(50), then
 * uploads any attachment files collected during that export, and finally reports a summary.
 * handleResponse parses each batch response, adds to running counters and records the server's
 * upload size limit, which the later file phase checks. Any transport, parsing or server error is
 * shown through showError and ends run at once, skipping the counter reset and the summary. A
 * batch is marked exported only after its response was accepted.
 */
package de.evmevik.survey;

import org.json.JSONException;
import org.json.JSONObject;
import de.evmevik.gui.SqliteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads results and attached files to the server and reports a summary to the listener.
 */
public class Exporter extends ExportProgressListener {

    /**
     * When set, run logs its start and end.
     */
    public boolean verbose;
    private ConnectionMode connectionMode = ConnectionMode.online;
    /**
     * Replaced by every accepted batch response; it stays at Integer.MAX_VALUE if no batch was
     * uploaded, and then no file fails the size check.
     */
    private int maxUploadSize = Integer.MAX_VALUE;
    /**
     * Set when any batch response reports errors_logged as true; at the end it triggers deletion
     * of exported error log rows.
     */
    private boolean errorsLogged;
    private int uploadResultsCount = 0;
    private int importFailCount = 0;
    private int importResultsCount = 0;
    private int importErrorFields = 0;
    private int importErrorEmpty = 0;
    private int importErrorQuestionnaire = 0;

    public Exporter(ProgressListener aListener, ExportFilter aFilter, String aPid, String aSid,
                    int aQuestionnaireId) {
        super(aListener, aFilter, aPid, aSid, aQuestionnaireId);
    }

    /**
     * Must be called before run to take effect, because the mode is passed to the XML exporter
     * only when run starts.
     */
    public void setAuto() {
        connectionMode = ConnectionMode.auto;
    }

    @Override
    public void run() {
        ResultXmlExporter exporter;
        if (verbose) {
            CommonUtils.logInfo("exportImmediately running");
        }
        errorsLogged = false;
        exporter = new ResultXmlExporter(surveyPid, surveyId, questionnaireId, filter, this);
        exporter.setLimit(50);
        exporter.setExportMode(connectionMode);
        if (listener != null) {
            listener.handleEmptyMessage(14);
        }
        // A total preset by the caller is kept; otherwise it is counted from the results matching
        // the exporter's where clause.
        if (total == -1) {
            total = SqliteDatabase.getInstance().countMatching("results", exporter.buildWhereClause());
        }
        if (listener != null) {
            listener.handleEmptyMessage(11);
        }
        // The loop advances only as processed grows through incrementProgress, which this loop
        // does not call itself; the ResultXmlExporter receives this instance for that.
        while (getProcessed() < total) {
            exporter.setOffset(getProcessed());
            // With the unexported filter the offset stays 0, because each uploaded batch is marked
            // exported before the next query.
            if (filter == ExportFilter.unexported) {
                exporter.setOffset(0);
            }
            try {
                ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
                GZIPOutputStream outputStream = new GZIPOutputStream(targetStream);
                exporter.writeXml(outputStream);
                // Closing finishes the gzip stream, so toByteArray below holds the complete
                // compressed batch.
                outputStream.close();
                HttpRequest request = new HttpRequest(System.getProperty("survey.server", "https://survey-upload.example/"));
                request.addParameter("m", "6023");
                request.addStream("uploadFile", new ByteArrayInputStream(targetStream.toByteArray()), "uploadFile");
                request.send();
                String response = request.getResponse();
                Exception e = request.getError();
                if (e != null) {
                    showError(e.getMessage());
                    return;
                }

                boolean status;
                try {
                    status = handleResponse(response);
                } catch (Exception e1) {
                    showError("Error: " + e1.getMessage());
                    return;
                }
                // handleResponse has already shown the error.
                if (!status) {
                    return;
                }
            } catch (IOException e) {
                showError(e.getMessage());
                return;
            }
            // Reached only after an accepted response, so a failed batch stays unexported.
            exporter.markExported();
        }
        StringBuilder filesMessageBuffer = new StringBuilder();

        ArrayList<String> errorFiles = new ArrayList<>();
        Translator translator = Translator.getInstance();
        // File phase: the counter is reset and total becomes the file count, so progress restarts
        // at zero percent.
        if (getFiles() != null) {
            reset();
            if (listener != null) {
                listener.handleEmptyMessage(19);
            }
            total = getFiles().size();
            for (String filename : getFiles()) {
                File file = new File(filename);
                long fileSize = file.length();
                // Oversized files are listed as errors and skipped, but still count toward
                // progress.
                if (fileSize > maxUploadSize) {
                    errorFiles.add(file.getName() + ": " + translator.translateFormat("uploadMaxFilesize", new Object[]{maxUploadSize}) + " " + translator.translateFormat("currentFilesize", new Object[]{fileSize}));
                    incrementProgress();
                    continue;
                }
                HttpRequest request = new HttpRequest(System.getProperty("survey.server", "https://survey-upload.example/"));
                request.addParameter("m", "6040");
                request.addParameter("action", "uploadFile");
                request.addFile("uploadFile", filename);
                request.addParameter("uploadFileSize", String.valueOf(fileSize));
                request.send();
                String response = request.getResponse();
                Exception e = request.getError();
                // A transport error aborts the whole run, including the remaining files and the
                // summary.
                if (e != null) {
                    showError(e.toString());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // A server error that has no errorText is not listed.
                    if (json.has("error") && json.getInt("error") != 0) {
                        if (json.has("errorText")) {
                            errorFiles.add(file.getName() + ": " + json.optString("errorText"));
                        }
                    }
                } catch (JSONException ex) {
                    showError(ex.toString());
                    return;
                }
                incrementProgress();
            }
        }
        // Builds an HTML list of the per-file errors, sent as the error part of the final message.
        if (errorFiles.size() > 0) {
            filesMessageBuffer.append(translator.translatePlural("errorsNum", errorFiles.size())).append(":<br />");
            filesMessageBuffer.append("<ul>");
            for (String message : errorFiles) {
                filesMessageBuffer.append("<li>").append(message).append("</li>");
            }
            filesMessageBuffer.append("</ul>");
        }
        resetNotExported();
        if (errorsLogged) {
            CommonUtils.logInfo("run: errorsLogged");
            // Removes error log rows already included in at least one export.
            XmlFileWriter.deleteErrorsFrom(1);
        }
        if (listener != null) {
            PlaybackOptions options = new PlaybackOptions();
            options.what = 17;
            options.text = buildSummary();
            options.error = filesMessageBuffer.toString();
            listener.handleMessage(options);
        }
        if (verbose) {
            CommonUtils.logInfo("exportImmediately done");
        }
    }

    /**
     * Returns important message parts from server:
     * <ul>
     *     <li>upload_results_count</li>
     *     <li>import_fail_count</li>
     *     <li>import_results_count</li>
     *     <li>import_error_fields</li>
     *     <li>import_error_empty</li>
     *     <li>import_error_questionnaire_version</li>
     * </ul>
     * @return description text for user interface
     */
    private String buildSummary() {
        // Returns no summary when the server reported no uploaded results. Example: 3 uploaded, 3
        // imported and no failures give just the two count lines.
        if (uploadResultsCount == 0) {
            return "";
        }
        Translator translate = Translator.getInstance();
        StringBuilder message = new StringBuilder();
        message.append(translate.translatePlural("upload_results_count", uploadResultsCount)).append("\n");
        message.append(translate.translatePlural("import_results_count", importResultsCount)).append("\n");
        if (importFailCount > 0) {
            message.append(translate.translatePlural("import_fail_count", importFailCount)).append("\n");
        }
        if (importErrorFields > 0) {
            message.append(translate.translatePlural("import_error_fields1", importErrorFields)).append("\n");
        }
        if (importErrorEmpty > 0) {
            message.append(translate.translatePlural("import_error_empty1", importErrorEmpty)).append("\n");
        }
        if (importErrorQuestionnaire > 0) {
            message.append(translate.translatePlural("import_error_questionnaire_version", importErrorQuestionnaire)).append("\n");
        }
        return message.toString();
    }

    /**
     * Reads a JSON object from the upload response and adds to the export counters.
     * @param aResponse Server answer text
     * @return true, if no error happened
     * @throws JSONException on invalid input
     */
    private boolean handleResponse(String aResponse) throws JSONException {
        // errorcode is checked before error, so a response with both shows the translated code
        // message.
        JSONObject json = new JSONObject(aResponse);

        if (json.has("errorcode")) {
            String info = "";
            if (json.has("errorinfo")) {
                info = json.optString("errorinfo");
            }
            showError(errorMessage(json.optString("errorcode"), info));
            return false;
        }
        if (json.has("error")) {
            showError(json.optString("error"));
            return false;
        }
        if (json.has("errors_logged")) {
            if (json.getBoolean("errors_logged")) {
                errorsLogged = true;
            }
        }
        // getInt throws JSONException if a counter is missing; run shows that as an error and
        // stops before marking the batch exported.
        uploadResultsCount += json.getInt("upload_results_count");
        importFailCount += json.getInt("import_fail_count");
        importResultsCount += json.getInt("import_results_count");
        importErrorFields += json.getInt("import_error_fields");
        importErrorEmpty += json.getInt("import_error_empty");
        importErrorQuestionnaire += json.getInt("import_error_questionnaire_version");
        // Overwritten, not summed, so the last accepted batch sets the limit used for files.
        maxUploadSize = json.getInt("upload_max_filesize");
        return true;
    }

    /**
     * Maps a server error code to a translated message, passing aInfo where the message takes an
     * argument; unknown codes get a generic message.
     */
    private String errorMessage(String aCode, String aInfo) {
        Translator translator = Translator.getInstance();
        switch (aCode) {
            case "import_deactivated":
                return translator.translateKey("errorOnlineExportDeactivated");
            case "file_upload_failed":
                return translator.translateFormat("errorOnlineExportFileUploadFailed", new Object[]{aInfo});
            case "questionnaire_not_present":
                return translator.translateFormat("errorOnlineExportQuestionnaireNotPresent", new Object[]{aInfo});
            case "corrupt_data":
                return translator.translateFormat("errorOnlineExportCorruptData", new Object[0]);
            case "project_not_present":
                return translator.translateFormat("errorOnlineExportProjectNotPresent", new Object[]{aInfo});
            case "survey_not_present":
                return translator.translateFormat("errorOnlineExportSurveyNotPresent", new Object[]{aInfo});
            default:
                return translator.translateKey("errorOnlineExport");
        }
    }
}
