/*
 * Holds every stored option as text in a two-level map of section to key to value, loaded once
 * from an INI file in the user's home directory when the class is first used. Each typed getter
 * reads through get with its own default and parses the text into an int, boolean, enum or colour.
 * Each setter turns its value into text and calls set, which updates the map and then rewrites the
 * whole file through exportToIniFile. The stored file and an export therefore have the same form,
 * and load reads that form back.
 */
package haus.nightmare.j3270.config;

import haus.nightmare.j3270.ui.UITheme;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Every value the Settings dialog edits. Values are kept in INI form in ".j3270.ini" in the user's
 * home directory: read on first use, and written again each time a value is set.
 */
public final class Settings {

    /**
     * Stored by constant name, and read back with valueOf, which throws IllegalArgumentException
     * for any other text.
     */
    public enum StartupBehavior { START_DISCONNECTED, AUTO_CONNECT }

    /**
     * Must be declared before SECTIONS, because static fields initialise in order and load reads
     * FILE.
     */
    private static final File FILE = new File(System.getProperty("user.home"), ".j3270.ini");

    /** Section name -> key -> value, in the order they were first stored. */
    private static final Map<String, Map<String, String>> SECTIONS = load();

    private Settings() {
    }

    public static UITheme getJavaUiTheme() {
        // An unknown theme name in the file makes valueOf throw IllegalArgumentException instead
        // of falling back to LIGHT.
        return UITheme.valueOf(get("Appearance", "javaUiTheme", UITheme.LIGHT.name()));
    }

    public static void setJavaUiTheme(UITheme value) {
        set("Appearance", "javaUiTheme", value);
    }

    public static String getFontFamily() {
        return get("Appearance", "fontFamily", "Monospaced");
    }

    public static void setFontFamily(String value) {
        set("Appearance", "fontFamily", value);
    }

    public static int getFontSize() {
        // Integer.parseInt throws NumberFormatException if the stored text is not a whole number,
        // e.g. "14.5"; the other int getters behave the same way.
        return Integer.parseInt(get("Appearance", "fontSize", "14"));
    }

    public static void setFontSize(int value) {
        set("Appearance", "fontSize", value);
    }

    public static GraphicsMode getGraphicsMode() {
        return GraphicsMode.valueOf(get("Appearance", "graphicsMode", GraphicsMode.TEXT_ONLY.name()));
    }

    public static void setGraphicsMode(GraphicsMode value) {
        set("Appearance", "graphicsMode", value);
    }

    public static StartupBehavior getStartupBehavior() {
        return StartupBehavior.valueOf(get("Behavior", "startupBehavior", StartupBehavior.START_DISCONNECTED.name()));
    }

    public static void setStartupBehavior(StartupBehavior value) {
        set("Behavior", "startupBehavior", value);
    }

    public static String getAutoConnectHost() {
        return get("Behavior", "autoConnectHost", "");
    }

    public static void setAutoConnectHost(String value) {
        set("Behavior", "autoConnectHost", value);
    }

    public static int getAutoConnectPort() {
        return Integer.parseInt(get("Behavior", "autoConnectPort", "23"));
    }

    public static void setAutoConnectPort(int value) {
        set("Behavior", "autoConnectPort", value);
    }

    public static boolean getBlockSelectMode() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
        // text reads as false, even for options whose default is true.
        return Boolean.parseBoolean(get("Behavior", "blockSelectMode", "false"));
    }

    public static void setBlockSelectMode(boolean value) {
        set("Behavior", "blockSelectMode", value);
    }

    public static int getDynamicRows() {
        return Integer.parseInt(get("Behavior", "dynamicRows", "24"));
    }

    public static void setDynamicRows(int value) {
        set("Behavior", "dynamicRows", value);
    }

    public static int getDynamicCols() {
        return Integer.parseInt(get("Behavior", "dynamicCols", "80"));
    }

    public static void setDynamicCols(int value) {
        set("Behavior", "dynamicCols", value);
    }

    public static boolean getEnablePasteFromExcel() {
        return Boolean.parseBoolean(get("Behavior", "enablePasteFromExcel", "true"));
    }

    public static void setEnablePasteFromExcel(boolean value) {
        set("Behavior", "enablePasteFromExcel", value);
    }

    public static boolean getPasteStopAtProtectedLine() {
        return Boolean.parseBoolean(get("Behavior", "pasteStopAtProtectedLine", "true"));
    }

    public static void setPasteStopAtProtectedLine(boolean value) {
        set("Behavior", "pasteStopAtProtectedLine", value);
    }

    public static boolean getEntryAssistDocMode() {
        return Boolean.parseBoolean(get("EntryAssist", "docMode", "false"));
    }

    public static void setEntryAssistDocMode(boolean value) {
        set("EntryAssist", "docMode", value);
    }

    public static boolean getEntryAssistWordWrap() {
        return Boolean.parseBoolean(get("EntryAssist", "wordWrap", "true"));
    }

    public static void setEntryAssistWordWrap(boolean value) {
        set("EntryAssist", "wordWrap", value);
    }

    public static int getEntryAssistStartCol() {
        return Integer.parseInt(get("EntryAssist", "startCol", "1"));
    }

    public static void setEntryAssistStartCol(int value) {
        set("EntryAssist", "startCol", value);
    }

    public static int getEntryAssistEndCol() {
        return Integer.parseInt(get("EntryAssist", "endCol", "80"));
    }

    public static void setEntryAssistEndCol(int value) {
        set("EntryAssist", "endCol", value);
    }

    public static boolean getEntryAssistBell() {
        return Boolean.parseBoolean(get("EntryAssist", "bell", "false"));
    }

    public static void setEntryAssistBell(boolean value) {
        set("EntryAssist", "bell", value);
    }

    public static int getEntryAssistBellCol() {
        return Integer.parseInt(get("EntryAssist", "bellCol", "72"));
    }

    public static void setEntryAssistBellCol(int value) {
        set("EntryAssist", "bellCol", value);
    }

    public static String getEntryAssistTabStops() {
        // Returned as raw comma-separated text; nothing here splits or checks the stops.
        return get("EntryAssist", "tabStops", "1,9,17,25,33,41,49,57,65,73");
    }

    public static void setEntryAssistTabStops(String value) {
        set("EntryAssist", "tabStops", value);
    }

    public static boolean getInsertOffOnAid() {
        return Boolean.parseBoolean(get("Modes", "insertOffOnAid", "true"));
    }

    public static void setInsertOffOnAid(boolean value) {
        set("Modes", "insertOffOnAid", value);
    }

    public static boolean getFourColorOverride() {
        return Boolean.parseBoolean(get("Modes", "fourColorOverride", "false"));
    }

    public static void setFourColorOverride(boolean value) {
        set("Modes", "fourColorOverride", value);
    }

    public static boolean getNumericFieldLock() {
        return Boolean.parseBoolean(get("Modes", "numericFieldLock", "false"));
    }

    public static void setNumericFieldLock(boolean value) {
        set("Modes", "numericFieldLock", value);
    }

    public static boolean getAutoSkipEnabled() {
        return Boolean.parseBoolean(get("Modes", "autoSkipEnabled", "false"));
    }

    public static void setAutoSkipEnabled(boolean value) {
        set("Modes", "autoSkipEnabled", value);
    }

    public static Color getColorOverride(int index, Color def) {
        // The index becomes the key as decimal text, so index 1 is stored as the line "1=#RRGGBB"
        // under [HostColors].
        return getColor("HostColors", String.valueOf(index), def);
    }

    public static void setColorOverride(int index, Color c) {
        set("HostColors", String.valueOf(index), toHex(c));
    }

    public static Color getMonoColorOverride(String key, Color def) {
        return getColor("MonoColors", key, def);
    }

    public static void setMonoColorOverride(String key, Color c) {
        set("MonoColors", key, toHex(c));
    }

    public static String getKeyBinding(String action, String def) {
        // A null def gives null when the file has no entry for the action.
        return get("Keymap", action, def);
    }

    public static void setKeyBinding(String action, String keys) {
        set("Keymap", action, keys);
    }

    /**
     * An action named like a Swing key is bound to that key; COPY, PASTE and SELECTALL to the usual
     * ctrl keys; any other action is UNBOUND.
     */
    public static String getDefaultBinding(String action) {
        // Example: "COPY" gives "ctrl C", and "ENTER" gives "ENTER" because KeyStroke.getKeyStroke
        // parses it.
        switch (action) {
            case "COPY":
                return "ctrl C";
            case "PASTE":
                return "ctrl V";
            case "SELECTALL":
                return "ctrl A";
            default:
                // KeyStroke.getKeyStroke(String) returns null for text it cannot parse, and that
                // null is what selects "UNBOUND".
                return KeyStroke.getKeyStroke(action) != null ? action : "UNBOUND";
        }
    }

    /** Writes every stored value as INI text: [section] headers, key=value lines, colours as #RRGGBB. */
    public static void exportToIniFile(String path) throws IOException {
        // Sections and keys come out in the order they were first stored, because both map levels
        // are LinkedHashMaps. Each section ends with a blank line, and an empty map writes an
        // empty file.
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : SECTIONS.entrySet()) {
            out.append('[').append(section.getKey()).append("]\n");
            section.getValue().forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
            out.append('\n');
        }
        // Files.writeString writes UTF-8, creating the file or truncating an existing one.
        Files.writeString(Path.of(path), out);
    }

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        // With no file, every getter returns its default until the first set creates the file.
        if (!FILE.exists()) {
            return sections;
        }
        try {
            Map<String, String> section = null;
            for (String line : Files.readAllLines(FILE.toPath())) {
                // Trimming first lets indented lines still count as headers or entries.
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    // "[Appearance]" opens section "Appearance". A repeated header reopens the
                    // same map, so the keys of both blocks merge.
                    section = sections.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
                } else if (section != null && eq > 0) {
                    // Lines before the first header, lines without '=' and lines starting with '='
                    // are dropped. For example, " fontSize = 16 " under [Appearance] stores
                    // fontSize with the value "16". A later duplicate key overwrites the earlier
                    // value.
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // This runs inside the static initialiser, which cannot throw checked exceptions, so a
            // read failure surfaces as ExceptionInInitializerError on first use of the class.
            throw new UncheckedIOException(e);
        }
        return sections;
    }

    private static String get(String section, String key, String def) {
        // A missing section falls back to an empty map, so a missing section and a missing key
        // both yield def.
        return SECTIONS.getOrDefault(section, Map.of()).getOrDefault(key, def);
    }

    private static void set(String section, String key, Object value) {
        // String.valueOf turns enums into their names and booleans into "true" or "false", which
        // are the forms the getters parse back.
        SECTIONS.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, String.valueOf(value));
        try {
            // Each set rewrites the whole file, so storing n values writes it n times. On a write
            // failure the map already holds the new value, and the error is rethrown unchecked.
            exportToIniFile(FILE.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Color getColor(String section, String key, Color def) {
        String hex = get(section, key, null);
        // Color.decode parses the "#RRGGBB" form that toHex writes; stored text it cannot parse
        // throws NumberFormatException.
        return hex == null ? def : Color.decode(hex);
    }

    private static String toHex(Color c) {
        // The mask drops alpha and %06X pads to six uppercase digits: Color.BLUE, whose getRGB is
        // 0xFF0000FF, becomes "#0000FF", and a translucent colour comes back opaque.
        return String.format("#%06X", c.getRGB() & 0xFFFFFF);
    }
}
