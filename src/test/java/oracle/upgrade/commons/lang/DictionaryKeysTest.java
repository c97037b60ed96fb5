package oracle.upgrade.commons.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every literal key that the code passes to txt, entxt, choice, infoBoth, warnBoth or errorBoth must
 * have a text in the dictionaries that the program loads. Loading them through Language also fails
 * when a key stands in two of them.
 */
class DictionaryKeysTest {

    private static final Pattern LOOKUP = Pattern.compile("\\b(?:txt|entxt|choice)\\s*\\(\\s*\"([^\"]+)\"");
    private static final Pattern LOG_BOTH =
            Pattern.compile("\\b(?:infoBoth|warnBoth|errorBoth)\\s*\\(\\s*(?:\\w+\\s*,\\s*)?\"([^\"]+)\"");

    @Test
    void everyKeyUsedByTheCodeHasAText() throws IOException {
        System.setProperty("user.language", "en");
        Language.reset();
        Language lang = Language.getInstanceWithDefaultResources();

        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Paths.get("src", "main", "java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String code = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
            for (Pattern pattern : new Pattern[]{LOOKUP, LOG_BOTH}) {
                Matcher m = pattern.matcher(code);
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        assertTrue(keys.size() > 1000, "too few keys found: " + keys.size());

        List<String> missing = keys.stream().filter(k -> lang.entxt(k).equals(k)).collect(Collectors.toList());
        assertTrue(missing.isEmpty(), "keys without a text: " + missing);
    }
}
