package haus.nightmare.j3270.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Keyboard Map Profiles (.kmp): one ACTION=KEYS a line, keys in the Settings dialog's form
 * (e.g. "F1, ctrl A" or "UNBOUND"). Blank lines, "#" and ";" comments and [section] lines are skipped.
 */
public final class KeyBindings {

    private KeyBindings() {
    }

    /** Returns action -> keys in file order; a line of any other form throws, naming the line. */
    public static Map<String, String> parseKmp(File file) throws IOException {
        Map<String, String> bindings = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(file.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // These lines are skipped before any '=' is looked for, so a comment containing '=' is
            // not read as a binding.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")
                || (line.startsWith("[") && line.endsWith("]"))) {
                continue;
            }
            int eq = line.indexOf('=');
            // eq <= 0 covers both a missing '=' and an empty action. The first bad line fails the
            // whole file, so the caller gets every binding or none.
            if (eq <= 0 || line.substring(eq + 1).isBlank()) {
                throw new IOException("line " + (i + 1) + " is not ACTION=KEYS: " + line);
            }
            // Action names keep their case. A repeated action keeps its first position and its
            // last value.
            bindings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return bindings;
    }
}
