/*
 * Writes all matching results into one local file, then either packs the collected attachment
 * files into zip parts or copies them into a files directory. The result file starts with the text
 * "002_", followed by the XML compressed with gzip and passed through an XorOutputStream
 * constructed with the byte 5. Results are marked exported only after the file was written without
 * an IOException. Attachments are handled afterwards, and their error text is returned in the
 * final message rather than aborting the run. The listener is used without null checks, so it must
 * be non-null.
 */
package de.evmevik.survey;

import de.evmevik.gui.SqliteDatabase;
import de.evmevik.gui.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalFileExporter extends ExportProgressListener {
    private final File targetFile;

    public LocalFileExporter(ProgressListener aListener, ExportFilter aFilter, String aPid, String aSid,
                             int aQuestionnaireId, File aFile) {
        super(aListener, aFilter, aPid, aSid, aQuestionnaireId);
        targetFile = aFile;
    }

    @Override
    public void run() {
        Translator translator = Translator.getInstance();
        ResultXmlExporter transmitter = new ResultXmlExporter(surveyPid, surveyId, questionnaireId, filter, this);
        transmitter.setExportMode(ConnectionMode.offline);
        listener.handleEmptyMessage(14);
        // Counted only if the caller did not preset total.
        if (total == -1) {
            total = SqliteDatabase.getInstance().countMatching("results", transmitter.buildWhereClause());
        }
        listener.handleEmptyMessage(10);
        try (FileOutputStream targetStream = new FileOutputStream(targetFile)) {
            targetStream.write("002_".getBytes()); // format prefix

            XorOutputStream encryptedStream = new XorOutputStream(targetStream, (byte) 5);
            // Gzip output flows through the XOR stream into the file; closing the outermost stream
            // first flushes the gzip trailer through both.
            GZIPOutputStream outputStream = new GZIPOutputStream(encryptedStream);
            transmitter.writeXml(outputStream);
            outputStream.close();
            encryptedStream.close();
            targetStream.close();
        } catch (IOException e) {
            CommonUtils.logErrorWithMessage("ExportLocalRunnable.run: ", e);
            // nothing is marked exported
            showError(e.toString());
            return;
        }
        // Reached only after the file was fully written.
        transmitter.markExported();
        Utils.cleanup(targetFile);
        String errorText = exportFiles();
        resetNotExported();
        // Deletes error log rows that have been included in five or more exports.
        XmlFileWriter.deleteErrorsFrom(5);
        PlaybackOptions options = new PlaybackOptions();
        options.what = 15;
        options.text = translator.translateFormat("fileCreatedWithName", new Object[]{targetFile.getName()});
        options.error = errorText;
        listener.handleMessage(options);
    }

    /**
     * Packt alle Dateianhänge in eine oder mehrere Archivdateien oder kopiert sie,
     * je nach exportFileDestination.
     *
     * @return Fehlertext
     */
    private String exportFiles() {
        if (getFiles() == null || getFiles().size() == 0) {
            return "";
        } else {
            SurveyConfig config = SurveyConfig.getInstance();
            switch (config.getRunner().exportFileDestination) {
                case files:
                    return copyFiles();
                case zip:
                    return zipFiles();
                default:
                    return "undefined exportFileDestination " + config.getRunner().exportFileDestination;
            }
        }
    }

    /**
     * Splits attachments into numbered zip parts stored at level 0, placed next to the target
     * file. A new part starts before a file whose size would push the current part over 67108864
     * bytes. The first file of a part is always added, so a single larger file gets its own part.
     * Example: files of 40,000,000 and 30,000,000 bytes sum to 70,000,000, so the second file goes
     * into part 2.
     */
    private String zipFiles() {
        int partIndex = 1;
        long fileSize = 0;
        String parentPath = targetFile.getParent();
        String targetName = targetFile.getName();
        // Drops the last four characters, the length of ".zip", from the target name to form the
        // part base name.
        String baseName = targetName.substring(0, targetName.length() - ".zip".length());
        reset();
        total = getFiles().size();
        listener.handleEmptyMessage(20);
        byte[] buffer = new byte[1024];
        FileOutputStream outputStream = null;
        ZipOutputStream zipOut = null;
        File outputFile = null;
        try {
            for (String filePath : getFiles()) {
                File inputFile = new File(filePath);
                if (outputStream != null) {
                    if (fileSize + inputFile.length() > 67108864L) {
                        zipOut.close();
                        outputStream.close();
                        outputStream = null;
                        Utils.cleanup(outputFile);
                        partIndex++;
                        fileSize = 0;
                    }
                }
                if (outputStream == null) {
                    // Each part name is the base name, an underscore and the part index passed to
                    // CommonUtils.formatZeroPadded with width 3.
                    outputFile = new File(parentPath, baseName + "_" + CommonUtils.formatZeroPadded(partIndex, 3) + ".zip");
                    outputStream = new FileOutputStream(outputFile);
                    zipOut = new ZipOutputStream(outputStream);
                    zipOut.setLevel(0);
                }
                fileSize += inputFile.length();
                try (FileInputStream fileStream = new FileInputStream(inputFile)) {
                    int read;
                    // Entries use only the file name, so two attachments with the same name in one
                    // part make putNextEntry throw, which ends packing with that error text.
                    zipOut.putNextEntry(new ZipEntry(inputFile.getName()));
                    while ((read = fileStream.read(buffer)) > 0) {
                        zipOut.write(buffer, 0, read);
                    }
                    zipOut.closeEntry();
                }
                incrementProgress();
            }
            // exportFiles calls this only with a non-empty list, so a part is open here.
            zipOut.close();
            outputStream.close();
            Utils.cleanup(outputFile);
            return "";
        } catch (Exception e) {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ignored) { }
            }
            return e.toString();
        }
    }

    /**
     * Kopiert alle Dateianhänge in das Verzeichnis 'files'.
     *
     * @return Fehlertext
     */
    private String copyFiles() {
        Translator translator = Translator.getInstance();
        // The files directory sits next to the target file; a failure to create it is reported
        // before any copying.
        File picturesDirectory = new File(targetFile.getParent(), "files");
        picturesDirectory.mkdirs();
        if (!picturesDirectory.exists() || !picturesDirectory.isDirectory()) {
            return translator.translateFormat("errorCreateDir", new Object[]{picturesDirectory.toString()});
        }
        reset();
        total = getFiles().size();
        listener.handleEmptyMessage(21);
        for (String filePath : getFiles()) {
            File sourceFile = new File(filePath);
            // Missing sources are skipped without a progress step, so the percentage may stay
            // below 100.
            if (sourceFile.exists()) {
                File targetFile = new File(picturesDirectory, sourceFile.getName());
                try {
                    CommonUtils.copyFile(sourceFile, targetFile);
                } catch (IOException e) {
                    CommonUtils.logError(e);
                    // The first copy failure stops the loop; that source and all later ones stay
                    // in place.
                    return e.toString();
                }
                Utils.cleanup(targetFile);
                // The source is deleted only after a successful copy.
                sourceFile.delete();
                incrementProgress();
            }
        }
        return "";
    }
}
