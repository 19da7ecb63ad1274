package de.evmevik.gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in survey server, started as the README starts it (java stubs/SurveyServer.java PORT DIR)
 * on a free loopback port, with survey.server pointing the program at it.
 */
class ServerStub implements AutoCloseable {

    final File dir;
    final String url;
    private final Process process;

    ServerStub(File dir) throws Exception {
        this.dir = dir;
        int port;
        // Port 0 picks a free loopback port; the socket is closed again so the stub can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File log = new File(dir, "stub.log");
        // The JVM running the tests also runs the single-file source stub, so no separate build is
        // needed.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/SurveyServer.java", String.valueOf(port), dir.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 60 s for the start line; a dead process or the timeout fails with the log's
        // text.
        long end = System.currentTimeMillis() + 60000;
        while (!(log.isFile() && Files.readString(log.toPath()).contains("survey server on"))) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stub did not start: " + Files.readString(log.toPath()));
            }
            GuiSession.sleep(100);
        }
        url = "http://127.0.0.1:" + port + "/";
        // A system property, so every program start in this JVM from here on uses the stub.
        System.setProperty("survey.server", url);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for the end frees the port and the dir for later steps.
        process.waitFor();
    }

    /**
     * Writes a package of the contained survey as the program reads it (a zip of the plain files in
     * src/main/survey, every byte XOR 5), replacing each text of the pairs in info.txt and survey.xml.
     * Returns the text of its info.txt.
     */
    static String writePackage(File suz, String... replacements) throws IOException {
        Path source = Paths.get("src/main/survey");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // make-suz.sh is left out; sorting gives a stable entry order.
            files = walk.filter(Files::isRegularFile).filter(p -> !p.endsWith("make-suz.sh")).sorted()
                    .collect(Collectors.toList());
        }
        String info = null;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Path file : files) {
                // Zip entry names use '/' on every platform.
                String name = source.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] data = Files.readAllBytes(file);
                // Only these two files get the replacements; info stays null if the tree has no
                // info.txt.
                if (name.equals("info.txt") || name.equals("survey.xml")) {
                    String text = new String(data, StandardCharsets.UTF_8);
                    // Replacements come in pairs, applied in order, each one to the text already
                    // changed; an odd count throws on the last index.
                    for (int i = 0; i < replacements.length; i += 2) {
                        text = text.replace(replacements[i], replacements[i + 1]);
                    }
                    data = text.getBytes(StandardCharsets.UTF_8);
                    if (name.equals("info.txt")) {
                        info = text;
                    }
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
        byte[] bytes = zip.toByteArray();
        // The XOR runs over the finished zip, byte by byte: 0x50 ^ 0x05 = 0x55.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 5;
        }
        // Creates the surveys folder on a first install.
        suz.getParentFile().mkdirs();
        Files.write(suz.toPath(), bytes);
        return info;
    }

    /** Installs a package into the program's base dir under home, as the survey list reads it. */
    static void install(File home, String key, String... replacements) throws IOException {
        File base = new File(home, ".ingress/de.evmevik.mobilingressv3_1");
        String info = writePackage(new File(base, "surveys/" + key + ".suz"), replacements);
        new File(base, "survey_info").mkdirs();
        // The .info file holds the patched info.txt as plain text.
        Files.writeString(new File(base, "survey_info/" + key + ".info").toPath(), info);
    }
}
