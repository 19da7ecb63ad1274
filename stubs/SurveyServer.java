/*
 * Stand-in for the survey server that the client uploads results to and asks for survey updates.
 * The real server cannot be had here; this small replacement listens on loopback only and answers
 * from what it holds in DIR and what it receives:
 *   DIR/<P_ID>_<S_ID>.suz  survey packages it offers (XOR 5 zip with info.txt and survey.xml)
 *   DIR/results/           uploaded result XML (m=6023); each result is counted as imported, or as failed
 *                          against the package's questionnaire: other Q_ID or version, no answer, unknown field
 *   DIR/files/             uploaded attachments (m=6040, action=uploadFile)
 * Start: java stubs/SurveyServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SurveyServer {
    static final long MAX_UPLOAD = 50L * 1024 * 1024;
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", SurveyServer::handle);
        server.start();
        System.out.println("survey server on " + server.getAddress());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
            }
            String m = first(params, "m"), action = first(params, "action");
            if ("6023".equals(m)) {
                reply(ex, "application/json", uploadResults(files.get("uploadFile")).getBytes(StandardCharsets.UTF_8));
            } else if ("6040".equals(m) && "uploadFile".equals(action)) {
                reply(ex, "application/json", uploadFile(params, files).getBytes(StandardCharsets.UTF_8));
            } else if ("6040".equals(m) && "checkSurveys".equals(action)) {
                reply(ex, "application/json", checkSurveys(params).getBytes(StandardCharsets.UTF_8));
            } else if ("6040".equals(m) && "downloadNewRelease".equals(action)) {
                File suz = new File(dir, first(params, "P_ID") + "_" + first(params, "S_ID") + ".suz");
                if (!suz.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    reply(ex, "application/octet-stream", Files.readAllBytes(suz.toPath()));
                }
            } else {
                reply(ex, "application/json", "{\"success\":false,\"error\":1,\"errorText\":\"unknown request\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, "application/json", ("{\"error\":" + quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String uploadResults(byte[] gz) throws IOException {
        if (gz == null) {
            return "{\"errorcode\":\"file_upload_failed\"}";
        }
        byte[] xml;
        Document doc;
        try {
            xml = new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return "{\"errorcode\":\"corrupt_data\",\"errorinfo\":" + quote(e.getMessage()) + "}";
        }
        File results = new File(dir, "results");
        results.mkdirs();
        Files.write(new File(results, System.nanoTime() + ".xml").toPath(), xml);
        // each result is checked against the questionnaire of the package held for its P_ID/S_ID
        Element root = doc.getDocumentElement();
        File suz = new File(dir, root.getAttribute("P_ID") + "_" + root.getAttribute("S_ID") + ".suz");
        String survey = suz.isFile() ? new String(readPackage(suz).getOrDefault("survey.xml", new byte[0]), StandardCharsets.UTF_8) : "";
        String questionnaire = questionnaire(survey);
        Set<String> fields = new HashSet<>();
        for (Matcher f = Pattern.compile("<field>\\s*([^<\\s]+)\\s*</field>").matcher(survey); f.find(); ) {
            fields.add(f.group(1));
        }
        NodeList uploaded = doc.getElementsByTagName("result");
        int versionErrors = 0, empty = 0, fieldErrors = 0;
        for (int i = 0; i < uploaded.getLength(); i++) {
            Element result = (Element) uploaded.item(i);
            // json_data: an array of objects holding FID, Q<FID>_start, Q<FID>_end and the answers
            Map<String, String> answers = new HashMap<>();
            Matcher pair = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]*)").matcher(text(result, "json_data"));
            while (pair.find()) {
                String key = pair.group(1);
                if (!key.equals("FID") && !key.endsWith("_start") && !key.endsWith("_end")) {
                    answers.put(key, pair.group(2));
                }
            }
            if (!value(questionnaire, "Q_ID").equals(text(result, "Q_ID")) || !value(questionnaire, "version").equals(text(result, "q_version"))) {
                versionErrors++;
            } else if (answers.values().stream().allMatch(a -> a.equals("\"\""))) {
                empty++;
            } else if (!fields.containsAll(answers.keySet())) {
                fieldErrors++;
            }
        }
        int count = uploaded.getLength(), fails = versionErrors + empty + fieldErrors;
        boolean errors = doc.getElementsByTagName("error").getLength() > 0;
        return "{\"upload_results_count\":" + count + ",\"import_results_count\":" + (count - fails)
                + ",\"import_fail_count\":" + fails + ",\"import_error_fields\":" + fieldErrors
                + ",\"import_error_empty\":" + empty + ",\"import_error_questionnaire_version\":" + versionErrors
                + ",\"upload_max_filesize\":" + MAX_UPLOAD + ",\"errors_logged\":" + errors + "}";
    }

    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static String uploadFile(Map<String, List<String>> params, Map<String, byte[]> files) throws IOException {
        byte[] data = files.get("uploadFile");
        String name = first(params, "uploadFile");
        if (data == null || name == null) {
            return "{\"error\":1,\"errorText\":\"no file\"}";
        }
        String size = first(params, "uploadFileSize");
        if (size != null && Long.parseLong(size) != data.length) {
            return "{\"error\":1,\"errorText\":\"size " + data.length + " instead of " + size + "\"}";
        }
        File target = new File(dir, "files");
        target.mkdirs();
        Files.write(new File(target, new File(name).getName()).toPath(), data);
        return "{\"error\":0}";
    }

    static String checkSurveys(Map<String, List<String>> params) throws IOException {
        StringBuilder data = new StringBuilder();
        for (int i = 0; first(params, "survey[" + i + "]") != null; i++) {
            String key = first(params, "survey[" + i + "]");
            String[] ids = key.split("_");
            File suz = new File(dir, key + ".suz");
            data.append(i == 0 ? "" : ",").append("{\"P_ID\":").append(Integer.parseInt(ids[0]))
                    .append(",\"S_ID\":").append(Integer.parseInt(ids[1]));
            if (!suz.isFile()) {
                data.append(",\"state\":\"deleted\"}");
                continue;
            }
            Map<String, byte[]> entries = readPackage(suz);
            Properties info = new Properties();
            info.load(new StringReader(new String(entries.getOrDefault("info.txt", new byte[0]), StandardCharsets.UTF_8)));
            data.append(",\"state\":\"ok\",\"released\":").append(quote(info.getProperty("ExportTime")))
                    .append(",\"filesize\":").append(suz.length());
            String questionnaire = questionnaire(new String(entries.getOrDefault("survey.xml", new byte[0]), StandardCharsets.UTF_8));
            data.append(attribute(questionnaire, "Q_ID", "Q_ID")).append(attribute(questionnaire, "version", "questionnaire_version"));
            data.append("}");
        }
        return "{\"success\":true,\"data\":[" + data + "]}";
    }

    /** the questionnaire tag of a survey.xml, "" if it has none */
    static String questionnaire(String survey) {
        Matcher q = Pattern.compile("<questionnaire\\b[^>]*").matcher(survey);
        return q.find() ? q.group() : "";
    }

    static String attribute(String tag, String name, String key) {
        String value = value(tag, name);
        return value.isEmpty() ? "" : ",\"" + key + "\":" + value;
    }

    static String value(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"(\\d+)\"").matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    /** A survey package is a zip whose every byte is XOR 5. */
    static Map<String, byte[]> readPackage(File suz) throws IOException {
        byte[] raw = Files.readAllBytes(suz.toPath());
        for (int i = 0; i < raw.length; i++) {
            raw[i] ^= 5;
        }
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    static void parseQuery(String query, Map<String, List<String>> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts go to params, file parts to files (and their file name to params under the part's name). */
    static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    files.put(name.group(1), content);
                    params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(fileName.group(1));
                } else {
                    params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
    }

    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
