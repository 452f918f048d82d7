/*
 * Tests the command-line entry point end to end. Before each test a fresh temp input tree with
 * three text files and a YAML rule file is built, then Application.main runs with chosen options.
 * Each test checks the output files, the exception thrown or the captured stdout. The help and
 * version tests swap System.out around the call and restore it afterwards.
 */
package com.talrarix.textreplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.beust.jcommander.ParameterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    /**
     * The first rule has only includes and the second only excludes, so a.css matches both, b.txt
     * only the second and c.md neither. The REGEXP item turns "12px" into "12em" through its $1
     * group. The second item gives no expression-type.
     */
    private static final String RULES = String.join("\n",
            "- includes: ['**/*.css']",
            "  items:",
            "    - expression: '(\\d+)px'",
            "      expression-type: REGEXP",
            "      replacement: '$1em'",
            "- excludes: ['**/*.md']",
            "  items:",
            "    - expression: World",
            "      replacement: There",
            "");

    @TempDir
    File tmp;

    File in;

    File rule;

    /**
     * Runs before every test, so each test gets new files and may overwrite the rule file freely.
     */
    @BeforeEach
    void setUp() {
        in = FileUtil.file(tmp, "in");
        FileUtil.writeUtf8String("World 12px", FileUtil.file(in, "css/a.css"));
        FileUtil.writeUtf8String("World 5px", FileUtil.file(in, "b.txt"));
        FileUtil.writeUtf8String("World 5px", FileUtil.file(in, "c.md"));
        rule = FileUtil.file(tmp, "rule.yml");
        FileUtil.writeUtf8String(RULES, rule);
    }

    private String read(File dir, String relativePath) {
        return FileUtil.readUtf8String(FileUtil.file(dir, relativePath));
    }

    /**
     * Output goes to a UTF-8 buffer while main runs, and the finally block restores the real
     * stream even if main throws.
     */
    private String stdout(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Application.main(args);
        } finally {
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void replacesTreeIntoOutputDir() {
        // The byte 0xFF can never appear in valid UTF-8, so this file cannot be decoded as text.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xFF, 0};
        FileUtil.writeBytes(png, FileUtil.file(in, "x.png"));
        File out = FileUtil.file(tmp, "out");
        Application.main(new String[]{"-i", in.getPath(), "-r", rule.getPath(), "-o", out.getPath()});

        // a file that is not valid UTF-8 and that no item changes is copied byte for byte
        assertArrayEquals(png, FileUtil.readBytes(FileUtil.file(out, "x.png")));
        // both rules apply to a.css, in file order; the excluded .md file is copied unchanged
        assertEquals("There 12em", read(out, "css/a.css"));
        // Only World to There applies here, because the px rule is limited to CSS files.
        assertEquals("There 5px", read(out, "b.txt"));
        assertEquals("World 5px", read(out, "c.md"));
    }

    @Test
    void writesToTimestampedSiblingWithoutOutputDir() {
        Application.main(new String[]{"-i", in.getPath(), "-r", rule.getPath()});

        // With no -o option, output goes to a sibling named after the input plus a dot and 14
        // digits, and exactly one such directory must exist.
        File[] outs = tmp.listFiles((dir, name) -> name.matches("in\\.\\d{14}"));
        assertEquals(1, outs.length);
        assertEquals("There 12em", read(outs[0], "css/a.css"));
    }

    @Test
    void emptyRuleFileCopiesUnchanged() {
        File out = FileUtil.file(tmp, "out");
        // An empty YAML file gives no rules, yet main must still copy the tree.
        FileUtil.writeUtf8String("", rule);
        Application.main(new String[]{"-i", in.getPath(), "-r", rule.getPath(), "-o", out.getPath()});

        assertEquals("World 12px", read(out, "css/a.css"));
    }

    @Test
    void rejectsMissingOrAbsentOptions() {
        ParameterException noInput = assertThrows(ParameterException.class,
                () -> Application.main(new String[]{"-r", rule.getPath()}));
        // These messages come from JCommander's check for required options.
        assertEquals("The following option is required: [-i | --input]", noInput.getMessage());
        ParameterException noRule = assertThrows(ParameterException.class,
                () -> Application.main(new String[]{"-i", in.getPath()}));
        assertEquals("The following option is required: [-r | --rule]", noRule.getMessage());

        // setUp never creates this path, so it is tried first as the input and then as the rule
        // file.
        String missing = FileUtil.file(tmp, "missing").getPath();
        assertThrows(IllegalArgumentException.class,
                () -> Application.main(new String[]{"-i", missing, "-r", rule.getPath()}));
        assertThrows(IllegalArgumentException.class,
                () -> Application.main(new String[]{"-i", in.getPath(), "-r", missing}));
    }

    @Test
    void helpPrintsUsageWithoutRequiredOptions() {
        // Only -h is passed, without either required option, and it must print usage rather than
        // throw.
        String usage = stdout("-h");

        assertTrue(usage.contains("--input"), usage);
        assertTrue(usage.contains("--rule"), usage);
    }

    @Test
    void versionPrintsProjectVersion() {
        // trim drops the trailing line break before comparing with the project.version system
        // property.
        assertEquals(System.getProperty("project.version"), stdout("-v").trim());
    }
}
