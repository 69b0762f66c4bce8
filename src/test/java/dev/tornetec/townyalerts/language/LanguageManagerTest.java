/*
 * Checks how LanguageManager maps requested ids onto the packs copied from the test classpath.
 */
package dev.tornetec.townyalerts.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageManagerTest {
    @Test
    void resolvesGenericAndRegionalIdsAndFallsBack(@TempDir Path dir) {
        List<String> warnings = new ArrayList<>();
        // Copies the named classpath resource to the same relative path under dir, creating the
        // languages folder first and rethrowing any failure unchecked.
        LanguageManager manager = new LanguageManager(dir.resolve("languages"), resource -> {
            try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
                Files.createDirectories(dir.resolve("languages"));
                Files.copy(in, dir.resolve(resource), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, warnings::add);
        // The generic "es" and the mixed-case underscore id "ES_cl" both resolve to es-cl, and
        // en-GB falls to en-us without any warning.
        assertEquals("es-cl", manager.load("es").resolved());
        assertEquals("es-cl", manager.load("ES_cl").resolved());
        assertEquals("en-us", manager.load("en-GB").resolved());
        assertEquals(List.of(), warnings);
        // An id that contains path segments is not loaded as a pack; the warning text is matched
        // exactly.
        assertEquals("en-us", manager.load("../fr").resolved());
        assertEquals(List.of("Language '???fr' was not found. Falling back to en-us."), warnings);
    }
}
