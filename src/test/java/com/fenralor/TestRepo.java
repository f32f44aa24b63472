/*
 * Test helper that builds a throwaway git repository, writes Java sources under a fixed package
 * tree, commits them, and runs Main on two commits while capturing stdout. Settings start from the
 * project's config.properties and can be overridden with set before run. run writes them to a
 * sibling test.properties that Main is given. notice splits the captured output at the preview end
 * marker so a test can pick out one notice.
 */
package com.fenralor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A temporary git repository and the shipped config.properties, run through Main as a user would. */
public final class TestRepo {
    /**
     * All paths passed to write and delete are relative to this prefix inside the repository.
     */
    public static final String BASE = "src/main/java/com/example/";

    private final Path dir;
    private final Properties settings = new Properties();

    public TestRepo(Path tmp) throws IOException {
        this.dir = tmp.resolve("repo");
        Files.createDirectories(dir);
        // The path is relative, so tests must run with the project root as working directory.
        try (Reader reader = Files.newBufferedReader(Path.of("config.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        git("init", "-q");
    }

    public TestRepo write(String path, String source) throws IOException {
        Path file = dir.resolve(BASE + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, source);
        return this;
    }

    public TestRepo delete(String path) throws IOException {
        Files.delete(dir.resolve(BASE + path));
        return this;
    }

    public TestRepo set(String key, String value) {
        settings.setProperty(key, value);
        return this;
    }

    /** Commits everything and returns the commit's sha. */
    public String commit() throws IOException {
        git("add", "-A");
        // Identity and signing are set on the command itself, so commits succeed without any
        // global git configuration and always carry the same fixed author name.
        git("-c", "user.name=王五", "-c", "user.email=w@example.com", "-c", "commit.gpgsign=false",
                "commit", "-q", "-m", "change");
        return git("rev-parse", "HEAD").trim();
    }

    /** Runs the program on the two commits and returns what it printed, markdown colour tags removed. */
    public String run(String oldSha, String newSha) throws IOException {
        // The file sits next to the repository rather than inside it, so add -A never commits it.
        Path config = dir.resolveSibling("test.properties");
        try (Writer writer = Files.newBufferedWriter(config, StandardCharsets.UTF_8)) {
            settings.store(writer, null);
        }
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sender prints its previews to stdout, so stdout is swapped to capture them. The
        // finally block restores it even if Main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[] {dir.toString(), oldSha, newSha, config.toString()});
        } finally {
            System.setOut(original);
        }
        // Only font tags are stripped, so escaped entities such as &lt; remain in the text tests
        // match against.
        return out.toString(StandardCharsets.UTF_8).replaceAll("</?font[^>]*>", "");
    }

    /** The first previewed notice that contains the given text. */
    public static String notice(String output, String text) {
        // Each chunk runs from the previous end marker to the next one, so a returned notice
        // includes its own opening title line.
        for (String notice : output.split("========== 结束 ==========")) {
            if (notice.contains(text)) {
                return notice;
            }
        }
        throw new AssertionError("no notice with " + text + " in:\n" + output);
    }

    private String git(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read drain everything, and puts git's error text
        // into the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out;
    }
}
