/*
 * Checks which language the plugin's pages come out in. Before the plugin is enabled, configure
 * writes config.yml with `language: ru` for the test named russian and `en` for the others. For
 * userFileWins it also writes a lang/en.yml whose one entry maps the Russian game title to another
 * English title. Each test then joins an operator, collects the help page, the game list and a
 * royale rules page, and looks for Cyrillic letters or for the titles it expects.
 */
package dev.calvator.funpack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import standin.SPlayer;

/** The bundled lang/en.yml: English with `language: en`, Russian with `ru`, a user file on top. */
class LanguageTest extends Harness {

    /**
     * Any character of the Unicode Cyrillic block; a single match anywhere means Russian text
     * reached an English page.
     */
    private static final Pattern CYRILLIC = Pattern.compile("[\\u0400-\\u04FF]");
    private final String test;

    LanguageTest(TestInfo info) {
        // JUnit makes a new instance for each test method and injects TestInfo here, so the name
        // is already set when start calls configure.
        test = info.getTestMethod().orElseThrow().getName();
    }

    @Override
    void configure(File data) throws Exception {
        new File(data, "lang").mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "language: " + (test.equals("russian") ? "ru" : "en") + "\n");
        if (test.equals("userFileWins")) {
            Files.writeString(new File(data, "lang/en.yml").toPath(),
                    "strings:\n  - src: \"Хаос-рояль\"\n    tr: \"Mayhem Royale\"\n");
        }
    }

    /** /fun help, /fun game list and a royale rules page. */
    private String pages() {
        SPlayer alice = join("Alice", true);
        return text(run(alice, "/fun")) + "\n" + text(run(alice, "/fun game list")) + "\n" + text(run(alice, "/fun royale rules 3"));
    }

    @Test
    void english() {
        String out = pages();
        assertFalse(CYRILLIC.matcher(out).find(), out);
        assertTrue(out.contains("Chaos Royale (royale)") && out.contains("Chaos Royale rules (222 total)"), out);
    }

    @Test
    void russian() {
        String out = pages();
        assertTrue(out.contains("Хаос-рояль (royale)") && out.contains("Правила Хаос-рояля (222 шт.)"), out);
        assertFalse(out.contains("Chaos Royale"), out);
    }

    @Test
    void userFileWins() {
        String out = pages();
        assertTrue(out.contains("Mayhem Royale (royale)") && out.contains("Soul Link (souls)"), out);
        assertFalse(CYRILLIC.matcher(out).find(), out);
    }
}
