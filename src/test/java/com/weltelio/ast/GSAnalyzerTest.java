/*
 * Tests drive GSAnalyzer end to end: each test writes Java sources under a temporary repo
 * directory, runs the analyzer with command-line flags and checks the JSON array of findings it
 * writes. The scan helper calls main in this JVM with -d and -o pointing into the temporary
 * directory, then parses the report. runJvm starts a child JVM on the same classpath for the cases
 * that check exit codes or paths relative to the working directory. Assertions pick findings by
 * index, so they depend on the report listing them in source order.
 */
package com.weltelio.ast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs GSAnalyzer.main as users call it, on small trees of Java sources written here, and reads
 * the JSON it writes. The knowledge base is one static map for the whole JVM, so entries that the
 * extension test loads use keys that no other test looks up.
 */
class GSAnalyzerTest {

    /**
     * JUnit gives each test method its own directory, so sources written by one test never show up
     * in another test's scan.
     */
    @TempDir
    Path tmp;

    /**
     * Creates missing parent folders so nested paths such as src/app/Legacy.java can be written
     * directly; an existing file is overwritten.
     */
    private Path write(String relativePath, String source) throws IOException {
        Path file = tmp.resolve("repo").resolve(relativePath);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source);
    }

    /** Scans tmp/repo in this JVM into a file under a directory that does not exist yet. */
    private List<JsonNode> scan(String... args) throws IOException {
        // The report folder does not exist beforehand, so main must create it.
        Path report = tmp.resolve("reports/report.json");
        // Some tests scan more than once; removing the old report keeps a run that writes nothing
        // from passing on stale findings.
        Files.deleteIfExists(report);
        // The fixed -d and -o come first and the caller's flags are appended after them.
        List<String> all = new ArrayList<>(List.of("-d", tmp.resolve("repo").toString(), "-o", report.toString()));
        all.addAll(List.of(args));
        GSAnalyzer.main(all.toArray(new String[0]));
        List<JsonNode> findings = new ArrayList<>();
        // The report root is a JSON array, and each element becomes one finding.
        new ObjectMapper().readTree(report.toFile()).forEach(findings::add);
        return findings;
    }

    /**
     * output holds stdout and stderr together, because runJvm merges the two streams.
     */
    private record Run(int exitCode, String output) {}

    /** main calls System.exit and writes relative to the working directory, so these run in a child JVM. */
    private Run runJvm(Path workingDirectory, String... args) throws Exception {
        // Uses the java launcher of the running JDK and the test classpath, so the child can load
        // GSAnalyzer and its libraries.
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GSAnalyzer.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one read capture usage and error text, whichever stream
        // it goes to.
        Process process = new ProcessBuilder(command).directory(workingDirectory.toFile())
                .redirectErrorStream(true).start();
        // Read before waiting, so that a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns the child's exit status, which the tests compare against 0 and 1.
        return new Run(process.waitFor(), output);
    }

    @Test
    void helpPrintsUsageAndBadArgumentsExitWithOne() throws Exception {
        // -d is passed as well, so this checks that -h prints usage and exits 0.
        Run help = runJvm(tmp, "-h", "-d", ".");
        String helpText = help.output();
        assertEquals(0, help.exitCode());
        assertTrue(helpText.contains("usage: java -jar gs-analyzer-1.0.0.jar"), helpText);
        assertTrue(helpText.contains("-td,--target-directory"), helpText);

        // With no arguments the required -d is absent; the child must exit 1 and still print
        // usage.
        Run missing = runJvm(tmp);
        String error = missing.output();
        assertEquals(1, missing.exitCode());
        assertTrue(error.contains("Missing required option: d"), error);
        assertTrue(error.contains("usage: java -jar gs-analyzer-1.0.0.jar"), error);
    }

    @Test
    void reportGoesToOssOutputsUnlessAPathIsGiven() throws Exception {
        // One deprecated call gives exactly one finding, which the size check below relies on.
        write("A.java", "class A { void f(Thread t) { t.stop(); } }");

        // Both -d repo and the bare file name are relative to the child's working directory, tmp,
        // so the report is expected at tmp/oss/outputs/named.json.
        assertEquals(0, runJvm(tmp, "-d", "repo", "-o", "named.json").exitCode());
        assertEquals(1, new ObjectMapper().readTree(tmp.resolve("oss/outputs/named.json").toFile()).size());

        // Without -o, the file name is built from the scanned folder's name, repo, plus a
        // timestamp that uses dashes instead of colons.
        assertEquals(0, runJvm(tmp, "-d", "repo").exitCode());
        try (Stream<Path> files = Files.list(tmp.resolve("oss/outputs"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString()
                    .matches("repo_gs_insights_\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.json")));
        }
    }

    @Test
    void scanReportsDeprecatedMethodAndConstructorCalls() throws IOException {
        // String.valueOf is not deprecated, so only the stop call and the Integer constructor
        // should be reported.
        write("src/app/Legacy.java", "package app;\n"
                + "class Legacy {\n"
                + "    void run(Thread t) {\n"
                + "        t.stop();\n"
                + "        Integer i = new Integer(5);\n"
                + "        String s = String.valueOf(3);\n"
                + "    }\n"
                + "}\n");
        // A file that does not parse adds nothing and does not stop the scan.
        write("src/app/Broken.java", "class {");

        List<JsonNode> findings = scan();

        // Broken.java contributes nothing, so exactly the two findings from Legacy.java remain.
        assertEquals(2, findings.size());
        JsonNode stop = findings.get(0);
        assertEquals("src/app/Legacy.java", stop.get("file").asText());
        assertEquals(4, stop.get("line_number").asInt());
        assertEquals("stop", stop.get("method_name").asText());
        assertEquals("java.lang.Thread.stop()", stop.get("signature").asText());
        assertEquals("1.2", stop.get("deprecated_since").asText());
        assertTrue(stop.get("for_removal").asBoolean());
        assertEquals("warning", stop.get("severity").asText());
        // No -t was passed, so "17" is the default target.
        assertEquals("17", stop.get("target_jdk").asText());
        JsonNode integer = findings.get(1);
        assertEquals(5, integer.get("line_number").asInt());
        assertEquals("Integer", integer.get("constructor").asText());
        assertEquals("java.lang.Integer.Integer(int)", integer.get("signature").asText());
    }

    @Test
    void targetJdkSetsSeverityAndRemovedIn() throws IOException {
        // The same source is scanned three times with different -t values; scan deletes the
        // previous report before each run.
        write("Old.java", "class Old { void f() { Runtime.getRuntime().runFinalizersOnExit(true); } }");

        JsonNode jdk8 = scan("-t", "8").get(0);
        assertEquals("warning", jdk8.get("severity").asText());
        // Targeting JDK 8, the entry reports "N/A" for removed_in; at 17 it reports "11".
        assertEquals("N/A", jdk8.get("removed_in").asText());
        JsonNode jdk17 = scan("-t", "17").get(0);
        assertEquals("error", jdk17.get("severity").asText());
        assertEquals("11", jdk17.get("removed_in").asText());
        // A JDK that the entry does not name gets "info".
        assertEquals("info", scan("-t", "12").get(0).get("severity").asText());
    }

    @Test
    void unresolvedCallsAreMatchedByName() throws IOException {
        // None of these imported packages is on the test classpath.
        write("T.java", "import org.junit.Assert;\n"
                + "import org.hamcrest.Matcher;\n"
                + "import org.example.Library;\n"
                + "class T {\n"
                + "    void f(Matcher<Integer> m) {\n"
                + "        Assert.assertThat(1, m);\n"
                + "        new Thread().destroy();\n"
                + "        Library.frobnicate();\n"
                // Names that only appear inside other keys match nothing.
                + "        Library.get();\n"
                + "        new Assert();\n"
                + "    }\n"
                + "}\n");

        List<JsonNode> findings = scan();

        // frobnicate has no entry, and get and new Assert() are excluded by the rule below, which
        // leaves two findings.
        assertEquals(2, findings.size());
        // The expected signature is the generic form stored in the knowledge base, not the
        // argument types at the call site.
        assertEquals("org.junit.Assert.assertThat(T, org.hamcrest.Matcher<? super T>)", findings.get(0).get("signature").asText());
        assertEquals("junit:junit", findings.get(0).get("source").asText());
        assertEquals("destroy", findings.get(1).get("method_name").asText());
        assertEquals("java.lang.Thread.destroy()", findings.get(1).get("signature").asText());
    }

    @Test
    void upgradeBlockersKeepsOnlyErrors() throws IOException {
        write("U.java", "class U {\n"
                + "    void f(Thread t) {\n"
                + "        t.stop();\n"
                + "        new java.util.Date().getYear();\n"
                + "        Runtime.getRuntime().runFinalizersOnExit(true);\n"
                + "        Integer i = new Integer(5);\n"
                + "    }\n"
                + "}\n");

        // With target 21, only entries whose severity is error remain; Date.getYear and the
        // Integer constructor drop out.
        List<JsonNode> findings = scan("-t", "21", "-s", "upgrade-blockers");

        assertEquals(2, findings.size());
        assertEquals("java.lang.Thread.stop()", findings.get(0).get("signature").asText());
        assertEquals("java.lang.Runtime.runFinalizersOnExit(boolean)", findings.get(1).get("signature").asText());
    }

    @Test
    void targetDirectoryScansOnlyThatSubfolder() throws IOException {
        // The same call in two folders shows whether -td narrows the scan.
        write("a/A.java", "class A { void f(Thread t) { t.stop(); } }");
        write("b/B.java", "class B { void f(Thread t) { t.stop(); } }");

        // b is resolved against the -d root, tmp/repo.
        List<JsonNode> findings = scan("-td", "b");

        assertEquals(1, findings.size());
        // The file path stays relative to the repo root, giving "b/B.java" rather than "B.java".
        assertEquals("b/B.java", findings.get(0).get("file").asText());
    }

    @Test
    void extensionAddsAndOverridesEntriesAndAnUnreadableOneOnlyWarns() throws IOException {
        write("E.java", "import org.legacy.Widget;\n"
                + "class E { Object w = new Widget(); Boolean b = new Boolean(true); }\n");
        // Extension entries are keyed by full signature: the first adds a new entry and the second
        // replaces the built-in Boolean constructor entry.
        Path extension = Files.writeString(tmp.resolve("ext.json"), "{"
                + "\"org.legacy.Widget.Widget()\": {\"reason\": \"Use Gadget\", \"severity_by_jdk\": {\"17\": \"error\"}},"
                + "\"java.lang.Boolean.Boolean(boolean)\": {\"reason\": \"Team rule\", \"source\": \"team\"}}");

        List<JsonNode> findings = scan("-e", extension.toString());

        assertEquals(2, findings.size());
        assertEquals("org.legacy.Widget.Widget()", findings.get(0).get("signature").asText());
        assertEquals("error", findings.get(0).get("severity").asText());
        // The Widget entry names no source, so "manual" is expected.
        assertEquals("manual", findings.get(0).get("source").asText());
        assertEquals("Team rule", findings.get(1).get("reason").asText());
        assertEquals("team", findings.get(1).get("source").asText());
        // The Boolean entry has no severity_by_jdk, so "info" is expected.
        assertEquals("info", findings.get(1).get("severity").asText());

        // System.err is swapped for a buffer so the warning can be read; finally restores it so
        // later output is not swallowed.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream originalErr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // A missing extension file still leaves two findings, because entries from the first
            // scan stay in the JVM-wide knowledge base.
            assertEquals(2, scan("-e", tmp.resolve("missing.json").toString()).size());
        } finally {
            System.setErr(originalErr);
        }
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Warning: Could not load extension knowledge base"));
    }
}
