/*
 * Drives the main window and its Settings dialog end to end, checking that OK and Apply store
 * values through Settings, that Cancel stores nothing, and that stored values change the terminal
 * panel. Each test opens the dialog through the menu item and finds widgets by type, label or tab
 * order. It changes them on the event thread, presses buttons, and answers any modal box from the
 * test thread before reading back Settings or the table. Settings is static and backed by the real
 * INI file, which is deleted only once before all tests. Values one test stores therefore stay
 * visible to later tests, and the tests flip check boxes relative to their current stored value
 * instead of assuming defaults.
 */
package haus.nightmare.j3270.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the Settings dialog as the Settings... menu item opens it; runs under Xvfb. */
class SettingsDialogTest {

    /**
     * The same path Settings uses, so tests can read and delete the file Settings writes.
     */
    private static final Path SETTINGS_FILE = Path.of(System.getProperty("user.home"), ".j3270.ini");

    /**
     * A fresh directory per test for keymap profiles and exports.
     */
    @TempDir
    Path tempDir;

    /**
     * Set by open; JUnit's default per-method instances make these null at the start of each test.
     */
    private J3270App app;
    private SettingsDialog dialog;

    @BeforeAll
    static void startWithoutSettingsFile() throws Exception {
        // Settings loads the file when its class is first initialised, so if that happens after
        // this deletion it starts from defaults.
        Files.deleteIfExists(SETTINGS_FILE);
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            dialog.dispose();
            app.dispose();
        });
    }

    @Test
    void settingsItemOpensTheDialogWithItsTabs() throws Exception {
        open();
        // Confirms the terminal panel sits directly in the frame's content pane.
        assertSame(app.getContentPane(), app.getTerminalPanel().getParent());
        // all searches depth-first from the dialog, so this is the first tabbed pane found.
        JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        assertEquals(List.of("Appearance", "Behavior", "Entry Assist & Modes", "Advanced"), titles);
    }

    @Test
    void appearanceIsStoredByOkAndFollowedByTheMainWindow() throws Exception {
        open();
        // Captured before the font grows, for the width comparison below.
        int widthBefore = app.getWidth();
        onEdt(() -> {
            // combo picks the first combo box whose first item has the given type, so the theme
            // box holds UITheme values and the font-family box is the first with String items.
            combo(UITheme.class).setSelectedItem(UITheme.DARK);
            combo(String.class).setSelectedItem("Serif");
            spinner(0).setValue(30);
            combo(GraphicsMode.class).setSelectedItem(GraphicsMode.VECTOR);
        });
        click("OK");

        assertEquals(UITheme.DARK, Settings.getJavaUiTheme());
        assertEquals("Serif", Settings.getFontFamily());
        assertEquals(30, Settings.getFontSize());
        assertEquals(GraphicsMode.VECTOR, Settings.getGraphicsMode());
        assertFalse(dialog.isShowing());
        assertEquals("Serif", app.getTerminalPanel().getFont().getFamily());
        assertEquals(30, app.getTerminalPanel().getFont().getSize());
        // TerminalPanel's preferred width is columns times the width of 'M', so a larger font only
        // widens the frame if the frame is packed again after the change.
        assertTrue(app.getWidth() > widthBefore, "the main window grows with the font");
        // applyTheme gives every component that is not a field the theme's background, so the
        // content pane shows DARK's.
        assertEquals(UITheme.DARK.background, app.getContentPane().getBackground());
    }

    @Test
    void behaviorIsStoredByApply() throws Exception {
        open();
        Map<String, BooleanSupplier> boxes = new LinkedHashMap<>();
        boxes.put("Block selection", Settings::getBlockSelectMode);
        boxes.put("Enable Excel", Settings::getEnablePasteFromExcel);
        boxes.put("Stop Paste", Settings::getPasteStopAtProtectedLine);
        // Each box is clicked once, and its expected value is the opposite of what Settings held
        // before.
        Map<String, Boolean> expected = toggle(boxes);
        onEdt(() -> {
            combo(Settings.StartupBehavior.class).setSelectedItem(Settings.StartupBehavior.AUTO_CONNECT);
            // The padding checks that the stored host is trimmed, as the assertion on
            // getAutoConnectHost requires.
            textField(0).setText(" localhost ");
            textField(1).setText("2323");
            spinner(1).setValue(40);
            spinner(2).setValue(132);
        });
        click("Apply");

        assertEquals(Settings.StartupBehavior.AUTO_CONNECT, Settings.getStartupBehavior());
        assertEquals("localhost", Settings.getAutoConnectHost());
        assertEquals(2323, Settings.getAutoConnectPort());
        assertEquals(40, Settings.getDynamicRows());
        assertEquals(132, Settings.getDynamicCols());
        assertStored(expected, boxes);
    }

    @Test
    void entryAssistAndModesAreStoredByApply() throws Exception {
        open();
        Map<String, BooleanSupplier> boxes = new LinkedHashMap<>();
        boxes.put("Enable Document Mode", Settings::getEntryAssistDocMode);
        boxes.put("Enable Word Wrap", Settings::getEntryAssistWordWrap);
        boxes.put("Audible EOL Bell", Settings::getEntryAssistBell);
        boxes.put("Reset Insert mode", Settings::getInsertOffOnAid);
        boxes.put("Base 4-Color", Settings::getFourColorOverride);
        boxes.put("Lock keyboard", Settings::getNumericFieldLock);
        boxes.put("Auto-Skip", Settings::getAutoSkipEnabled);
        Map<String, Boolean> expected = toggle(boxes);
        onEdt(() -> {
            spinner(3).setValue(10);
            spinner(4).setValue(70);
            spinner(5).setValue(65);
            textField(2).setText(" 1,10,20 ");
        });
        click("Apply");

        assertEquals(10, Settings.getEntryAssistStartCol());
        assertEquals(70, Settings.getEntryAssistEndCol());
        assertEquals(65, Settings.getEntryAssistBellCol());
        assertEquals("1,10,20", Settings.getEntryAssistTabStops());
        assertStored(expected, boxes);
    }

    @Test
    void resetColorsShowsAndAppliesTheDefaults() throws Exception {
        // Stored directly so the dialog and the panel start from non-default colours.
        Settings.setColorOverride(1, Color.ORANGE);
        Settings.setMonoColorOverride("BACKGROUND", Color.BLUE);
        open();
        // TerminalPanel's constructor reads the BACKGROUND override, so the panel shows blue
        // before any dialog change.
        assertEquals(Color.BLUE, app.getTerminalPanel().getBackground());

        // The reset opens a modal message box, so the click is posted and answerMessage closes the
        // box.
        clickLater("Reset to Defaults");
        assertEquals("Colors reset. Click Apply to save.", answerMessage());
        // The swatches show defaults even though nothing is stored until Apply.
        assertSwatchesShowDefaults();
        click("Apply");

        for (int i = 0; i < 16; i++) {
            // A null default makes a missing key fail here, so this also proves each of the 16
            // keys was written.
            assertEquals(TerminalPanel.DEFAULT_HOST_COLORS[i], Settings.getColorOverride(i, null));
        }
        assertEquals(TerminalPanel.DEFAULT_BG_COLOR, Settings.getMonoColorOverride("BACKGROUND", null));
        assertEquals(TerminalPanel.DEFAULT_BG_COLOR, app.getTerminalPanel().getBackground());
        assertSwatchesShowDefaults(); // the theme applied again does not paint over them
    }

    @Test
    void keymapButtonsEditBindingsStoredByApply() throws Exception {
        // A non-default binding, so Reset All has something to replace.
        Settings.setKeyBinding("PF13", "F9");
        open();
        // Reset All changes only the table; the last assertion shows Apply stores the shown
        // default.
        click("Reset All");
        assertEquals("shift F1", binding("PF13"));

        select("COPY");
        clickLater("Replace Binding");
        // Replace puts ctrl K in place of COPY's keys; the next two Add Binding presses append
        // shift INSERT and alt K, and Remove Last drops alt K, leaving "ctrl K, shift INSERT".
        pressKey(KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_K);
        clickLater("Add Binding");
        pressKey(KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_INSERT);
        clickLater("Add Binding");
        pressKey(KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_K);
        click("Remove Last");
        select("PASTE");
        // PASTE's keys become the single value "UNBOUND".
        click("Unbind All");
        click("Apply");

        assertEquals("ctrl K, shift INSERT", Settings.getKeyBinding("COPY", null));
        assertEquals("UNBOUND", Settings.getKeyBinding("PASTE", null));
        assertEquals("shift F1", Settings.getKeyBinding("PF13", null));
    }

    @Test
    void importedKeymapUpdatesTheTableAndIsStoredByApply() throws Exception {
        Path kmp = tempDir.resolve("keys.kmp");
        // parseKmp skips the comment, the [Keys] header and the blank line, leaving two bindings.
        // The lowercase "pf1" must land on the PF1 row, and the spaces around "=" are trimmed
        // away.
        Files.writeString(kmp, "# profile\n[Keys]\npf1=F5\n\nENTER = ctrl ENTER\n");
        open();
        clickLater("Import Keymap...");
        chooseFile(kmp.toFile());
        assertEquals("Successfully imported 2 key bindings from keys.kmp", answerMessage());
        assertEquals("F5", binding("PF1"));
        click("Apply");

        assertEquals("F5", Settings.getKeyBinding("PF1", null));
        assertEquals("ctrl ENTER", Settings.getKeyBinding("ENTER", null));
    }

    @Test
    void exportAddsIniAndWritesTheValuesJustApplied() throws Exception {
        open();
        // Typed without Apply, so the export has to contain the value still in the field.
        onEdt(() -> textField(2).setText("3,13"));
        clickLater("Export Config...");
        // The chosen name has no extension, and the file is read back as exported.ini.
        chooseFile(tempDir.resolve("exported").toFile());
        assertTrue(answerMessage().startsWith("Configuration exported to:"));

        String ini = Files.readString(tempDir.resolve("exported.ini"));
        assertTrue(ini.contains("[EntryAssist]\n"), ini);
        assertTrue(ini.contains("\ntabStops=3,13\n"), ini);
        // (?s) lets .* span newlines. The pattern requires a [HostColors] section whose first line
        // is key 0 with six uppercase hex digits, the form toHex writes.
        assertTrue(ini.matches("(?s).*\\[HostColors]\n0=#[0-9A-F]{6}\n.*"), ini);
    }

    @Test
    void cancelStoresNothingAndAppliedValuesSurviveARestart() throws Exception {
        open();
        // A snapshot of the file, with "" standing for no file, compared after Cancel.
        String before = Files.exists(SETTINGS_FILE) ? Files.readString(SETTINGS_FILE) : "";
        // One more than the stored value, so the spinner change is a real change.
        int rows = Settings.getDynamicRows() + 1;
        onEdt(() -> {
            spinner(1).setValue(rows);
            // With two themes, 1 minus the index flips between entries 0 and 1.
            combo(UITheme.class).setSelectedIndex(1 - combo(UITheme.class).getSelectedIndex());
        });
        click("Cancel");
        assertFalse(dialog.isShowing());
        assertEquals(before, Files.exists(SETTINGS_FILE) ? Files.readString(SETTINGS_FILE) : "");

        open();
        onEdt(() -> spinner(1).setValue(rows));
        click("Apply");
        // A loader whose parent is the platform loader cannot see the already-loaded Settings, so
        // it loads a second copy from the same location. That copy's static initialiser reads the
        // file again, as a restarted program would. The getter is called by reflection because the
        // copy is a different Class object.
        URL classes = Settings.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader restarted = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> freshSettings = restarted.loadClass(Settings.class.getName());
            assertEquals(rows, freshSettings.getMethod("getDynamicRows").invoke(null));
        }
    }

    @Test
    void hostAndPortAreStoredOnlyForAutoConnectWithANumericPort() throws Exception {
        // A known stored port, so a wrongly stored port would show.
        Settings.setAutoConnectPort(2424);
        open();
        onEdt(() -> {
            combo(Settings.StartupBehavior.class).setSelectedItem(Settings.StartupBehavior.AUTO_CONNECT);
            textField(0).setText("h1");
            // A non-numeric port: the assertions require the host to be stored and the port to
            // keep 2424.
            textField(1).setText("not-a-port");
        });
        click("Apply");
        assertEquals("h1", Settings.getAutoConnectHost());
        assertEquals(2424, Settings.getAutoConnectPort());

        onEdt(() -> {
            // With START_DISCONNECTED, the assertions require that neither field be stored.
            combo(Settings.StartupBehavior.class).setSelectedItem(Settings.StartupBehavior.START_DISCONNECTED);
            textField(0).setText("h2");
            textField(1).setText("99");
        });
        click("Apply");
        assertEquals("h1", Settings.getAutoConnectHost());
        assertEquals(2424, Settings.getAutoConnectPort());
    }

    @Test
    void keymapEdgeCasesAndMalformedProfileChangeNothingWrong() throws Exception {
        // Stored before open so the table starts with these bindings.
        Settings.setKeyBinding("SELECTALL", "ctrl A");
        Settings.setKeyBinding("PF2", "F2");
        open();
        select("SELECTALL");
        // Removing the only key of a binding leaves "UNBOUND"; adding to an unbound action then
        // gives just the new key.
        click("Remove Last");
        assertEquals("UNBOUND", binding("SELECTALL"));
        clickLater("Add Binding");
        pressKey(KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_L);
        assertEquals("ctrl L", binding("SELECTALL"));

        Path kmp = tempDir.resolve("bad.kmp");
        Files.writeString(kmp, "PF2=F7\nnot a binding\n");
        clickLater("Import Keymap...");
        chooseFile(kmp.toFile());
        String message = answerMessage();
        assertTrue(message.startsWith("Failed to import keymap: ") && message.contains("line 2"), message);
        assertEquals("F2", binding("PF2"));
        click("Apply");

        assertEquals("ctrl L", Settings.getKeyBinding("SELECTALL", null));
        assertEquals("F2", Settings.getKeyBinding("PF2", null));
    }

    // ---- driving the program ----

    /** Opens the dialog the way a user does, through the main window's Settings... item. */
    private void open() throws Exception {
        // The frame is created once per test; a second open in the same test reuses it.
        if (app == null) {
            onEdt(() -> {
                app = new J3270App();
                app.pack();
            });
        }
        JMenuItem item = app.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("Settings...", item.getText());
        // Posted with invokeLater so the test thread stays free to wait for the dialog even if
        // showing it blocks the event thread.
        SwingUtilities.invokeLater(item::doClick);
        dialog = (SettingsDialog) waitForWindow(w -> w instanceof SettingsDialog);
    }

    private static void onEdt(Runnable task) throws Exception {
        // invokeAndWait returns only after the task has run, so later reads see its effects. An
        // exception in the task reaches the test wrapped in InvocationTargetException and fails
        // it.
        SwingUtilities.invokeAndWait(task);
    }

    private void click(String text) throws Exception {
        onEdt(() -> button(text).doClick());
    }

    /** For buttons that open a modal window: the click returns only when that window closes. */
    private void clickLater(String text) {
        SwingUtilities.invokeLater(() -> button(text).doClick());
    }

    private static Window waitForWindow(Predicate<Window> wanted) throws InterruptedException {
        // 200 tries of 50 ms give about a ten-second limit.
        for (int tries = 0; tries < 200; tries++) {
            for (Window w : Window.getWindows()) {
                // Window.getWindows also lists windows that were disposed, so only showing ones
                // count.
                if (w.isShowing() && wanted.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window did not open");
    }

    /** Presses the first button of the message box that is open and returns its message. */
    private static String answerMessage() throws Exception {
        // Any showing window that contains a JOptionPane counts as the message box.
        Window box = waitForWindow(w -> !all(w, JOptionPane.class).isEmpty());
        JOptionPane pane = all(box, JOptionPane.class).get(0);
        onEdt(() -> all(pane, JButton.class).get(0).doClick());
        // String.valueOf also covers message objects that are not Strings.
        return String.valueOf(pane.getMessage());
    }

    private static void chooseFile(File file) throws Exception {
        Window box = waitForWindow(w -> !all(w, JFileChooser.class).isEmpty());
        JFileChooser chooser = all(box, JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            // Acts as if the chooser's approve button were pressed.
            chooser.approveSelection();
        });
    }

    /** Answers the key-capture box with one key press. */
    private static void pressKey(int modifiers, int keyCode) throws Exception {
        // The key-capture box is recognised as a JDialog whose title starts with "Press".
        Window box = waitForWindow(w -> w instanceof JDialog d && d.getTitle().startsWith("Press"));
        onEdt(() -> {
            // A single KEY_PRESSED event dispatched straight to the box; because it runs inside
            // invokeAndWait, the check below sees whatever the box did with it.
            box.dispatchEvent(new KeyEvent(box, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
        });
        assertFalse(box.isShowing());
    }

    private Map<String, Boolean> toggle(Map<String, BooleanSupplier> boxes) throws Exception {
        Map<String, Boolean> expected = new LinkedHashMap<>();
        for (Map.Entry<String, BooleanSupplier> box : boxes.entrySet()) {
            // The opposite of the current stored value, read before the click.
            expected.put(box.getKey(), !box.getValue().getAsBoolean());
            onEdt(() -> {
                all(dialog, JCheckBox.class).stream()
                    .filter(c -> c.getText().startsWith(box.getKey())).findFirst().orElseThrow().doClick();
            });
        }
        return expected;
    }

    private static void assertStored(Map<String, Boolean> expected, Map<String, BooleanSupplier> boxes) {
        expected.forEach((label, value) -> assertEquals(value, boxes.get(label).getAsBoolean(), label));
    }

    private void assertSwatchesShowDefaults() {
        // all returns a new ArrayList, so removing the non-swatch panels here changes nothing in
        // the dialog.
        List<JPanel> swatches = all(dialog, JPanel.class);
        swatches.removeIf(p -> !"colorSwatch".equals(p.getName()));
        for (int i = 0; i < 16; i++) {
            // In depth-first order, the first 16 swatches are the host colours in
            // DEFAULT_HOST_COLORS order; index 16 is the mono normal colour and index 20 the
            // background.
            assertEquals(TerminalPanel.DEFAULT_HOST_COLORS[i], swatches.get(i).getBackground());
        }
        assertEquals(TerminalPanel.DEFAULT_MONO_NORMAL, swatches.get(16).getBackground());
        assertEquals(TerminalPanel.DEFAULT_BG_COLOR, swatches.get(20).getBackground());
    }

    private void select(String action) throws Exception {
        onEdt(() -> {
            int row = row(action);
            // Selects exactly one row, the one named by the action.
            table().setRowSelectionInterval(row, row);
        });
    }

    private String binding(String action) {
        // Column 0 holds the action name and column 1 its keys.
        return (String) table().getValueAt(row(action), 1);
    }

    private int row(String action) {
        for (int i = 0; i < table().getRowCount(); i++) {
            if (action.equals(table().getValueAt(i, 0))) {
                return i;
            }
        }
        throw new AssertionError("no row " + action);
    }

    // ---- finding widgets ----

    private static <T extends Component> List<T> all(Component root, Class<T> type) {
        // Collects root and its descendants in depth-first pre-order, root first.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    private JButton button(String text) {
        return all(dialog, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private <T> JComboBox<T> combo(Class<T> itemType) {
        // getItemAt(0) is null for an empty combo box, and isInstance(null) is false, so empty
        // boxes never match.
        return all(dialog, JComboBox.class).stream()
            .filter(c -> itemType.isInstance(c.getItemAt(0))).findFirst().orElseThrow();
    }

    /** In tab order: font size, rows, columns, left margin, right margin, bell column. */
    private JSpinner spinner(int index) {
        return all(dialog, JSpinner.class).get(index);
    }

    /** In tab order: host, port, tab stops. */
    private JTextField textField(int index) {
        List<JTextField> fields = all(dialog, JTextField.class);
        // Keeping only the exact class drops the JFormattedTextField inside each spinner's editor,
        // leaving host, port and tab stops.
        fields.removeIf(f -> f.getClass() != JTextField.class);
        return fields.get(index);
    }

    private JTable table() {
        // The keymap table is the first table in the dialog.
        return all(dialog, JTable.class).get(0);
    }
}
