/*
 * Builds an immutable message snapshot from YAML language packs found in a directory under the
 * plugin data folder. load installs the bundled packs and finds every valid *.yml file by
 * normalized id. It then resolves the requested id through exact, generic and base-language
 * matches, and fills any keys the chosen pack lacks from en-us before publishing a new Snapshot.
 * Readers call snapshot() for the last published result, which is null until load has run once.
 */
package dev.tornetec.townyalerts.language;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

/** Loads, merges, and snapshots complete language packs atomically. */
public final class LanguageManager {

    /**
     * Receives resource paths such as "languages/en-us.yml"; what it writes is up to the
     * implementation.
     */
    public interface ResourceInstaller {
        void install(String resource);
    }

    public record Snapshot(
            String requested,
            String resolved,
            String fileName,
            SortedSet<String> available,
            LanguageMessages messages
    ) {
        /**
         * Copies available into a new sorted set and wraps it as unmodifiable, so later changes to
         * the caller's set do not show through.
         */
        public Snapshot {
            available = Collections.unmodifiableSortedSet(new TreeSet<>(available));
        }
    }

    private static final String BASE = "en-us";
    /**
     * Maps a bare language code to the full pack that is tried when no pack with that exact id
     * exists.
     */
    private static final Map<String, String> GENERIC = Map.of("en", "en-us", "es", "es-cl");

    private final Path directory;
    private final ResourceInstaller installer;
    private final Consumer<String> warning;
    /**
     * Volatile so that threads calling snapshot() see the latest Snapshot without taking the lock
     * that load holds.
     */
    private volatile Snapshot snapshot;

    public LanguageManager(Path directory, ResourceInstaller installer, Consumer<String> warning) {
        this.directory = directory.toAbsolutePath().normalize();
        this.installer = installer;
        this.warning = warning;
    }

    public synchronized Snapshot load(String requested) {
        installer.install("languages/" + BASE + ".yml");
        installer.install("languages/es-cl.yml");
        Map<String, Path> available = discover();
        Path base = available.get(BASE);
        // Without en-us there is nothing to fall back to, so loading fails outright.
        if (base == null) throw new IllegalStateException("Required language pack " + BASE + ".yml is unavailable");

        String normalized;
        try {
            normalized = normalize(requested);
        } catch (IllegalArgumentException ignored) {
            // A null or invalid request is treated like an unknown one and falls through to en-us
            // below, with a warning.
            normalized = "";
        }

        String resolved = normalized.isEmpty() ? null : resolve(normalized, available);
        if (resolved == null) {
            warning.accept("Language '" + safeRequested(requested) + "' was not found. Falling back to " + BASE + '.');
            resolved = BASE;
        }

        YamlConfiguration fallback = YamlConfiguration.loadConfiguration(base.toFile());
        YamlConfiguration selected = YamlConfiguration.loadConfiguration(available.get(resolved).toFile());
        // en-us itself never needs merging; any other pack gets every leaf key it lacks copied
        // from en-us.
        if (!resolved.equals(BASE)) mergeMissing(selected, fallback, resolved);

        snapshot = new Snapshot(
                safeRequested(requested),
                resolved,
                resolved + ".yml",
                new TreeSet<>(available.keySet()),
                LanguageMessages.from(selected)
        );
        return snapshot;
    }

    /**
     * Returns a map from normalized id to real path. A file name like "ES_CL.yml" becomes "es-cl",
     * and names whose id fails normalize, such as a bare ".yml", are skipped without a warning.
     * When two files normalize to the same id, the one the directory stream yields last is kept.
     */
    private Map<String, Path> discover() {
        Map<String, Path> result = new HashMap<>();
        try {
            Files.createDirectories(directory);
            if (Files.isSymbolicLink(directory)) {
                throw new IllegalStateException("Languages directory must not be a symbolic link");
            }
            // Resolving both real paths checks that the languages directory, after following any
            // links in its ancestors, still lies inside its parent.
            Path allowed = directory.getParent().toRealPath();
            Path root = directory.toRealPath();
            if (!root.startsWith(allowed)) {
                throw new IllegalStateException("Languages directory escapes the plugin data folder");
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.yml")) {
                for (Path file : stream) {
                    String name = file.getFileName().toString();
                    String id = name.substring(0, name.length() - 4);
                    try {
                        id = normalize(id);
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    try {
                        Path real = file.toRealPath();
                        if (!real.startsWith(root)) {
                            warning.accept("Language symlink escapes the languages directory and was ignored: " + name);
                            continue;
                        }
                        // Only regular files count, and a symlinked file is kept only when its
                        // target sits inside the languages directory.
                        if (Files.isRegularFile(real)) result.put(id, real);
                    } catch (IOException exception) {
                        warning.accept("Language file could not be read and was ignored: " + name);
                    }
                }
            }
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not discover language packs", exception);
        }
    }

    private void mergeMissing(YamlConfiguration selected, YamlConfiguration fallback, String id) {
        // getKeys(true) lists nested dotted paths. Sections are skipped so that only leaf values
        // are copied, and each copied key gets its own warning.
        for (String key : fallback.getKeys(true)) {
            if (fallback.isConfigurationSection(key) || selected.contains(key)) continue;
            selected.set(key, fallback.get(key));
            warning.accept("Language '" + id + "' is missing key '" + key + "'; using en-us fallback.");
        }
    }

    /**
     * Example: "es-mx" with only en-us and es-cl present misses both the exact and the generic
     * lookup. It then tries the base "es", which is absent, and GENERIC maps "es" to "es-cl",
     * which is returned. Null means no match.
     */
    private static String resolve(String id, Map<String, Path> available) {
        if (available.containsKey(id)) return id;
        String mapped = GENERIC.get(id);
        if (mapped != null && available.containsKey(mapped)) return mapped;
        int dash = id.indexOf('-');
        if (dash > 0) {
            String base = id.substring(0, dash);
            if (available.containsKey(base)) return base;
            mapped = GENERIC.get(base);
            if (mapped != null && available.containsKey(mapped)) return mapped;
        }
        return null;
    }

    public static String normalize(String value) {
        // Example: " EN_us " becomes "en-us"; "english" fails the pattern because the part before
        // any hyphen allows at most three letters.
        String id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (!id.matches("[a-z]{2,3}(?:-[a-z]{2,8})?")) {
            throw new IllegalArgumentException("Invalid language identifier");
        }
        return id;
    }

    private static String safeRequested(String s) {
        // Every character other than letters, digits, underscore and hyphen becomes '?', so "en
        // us!" is reported as "en?us?"; null gives an empty string.
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9_-]", "?");
    }

    public Snapshot snapshot() { return snapshot; }
}
