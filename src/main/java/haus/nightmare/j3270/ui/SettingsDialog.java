/*
 * A modal settings editor for the terminal application. The constructor builds all tabs once, and
 * each control is seeded from a Settings getter. Colour and key-binding edits collect in the temp
 * maps, while other edits stay in their widgets until applySettings writes everything back through
 * Settings setters. applySettings then reloads the parent's terminal panel and restyles the
 * dialog. OK, Apply and Export all run applySettings, while Cancel closes without writing anything
 * new. Keymap edits share one modal key-capture dialog that turns a key press into text such as
 * "ctrl F5" before storing it.
 */
package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.J3270App;
import haus.nightmare.j3270.config.Settings;
import haus.nightmare.lib3270j.graphics.GraphicsMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Every widget field is assigned by a create*Panel method called from the constructor, so all of
 * them exist before any button handler can run.
 */
public class SettingsDialog extends JDialog {

    /**
     * Owner frame, used by applySettings to reach the terminal panel and to read the window's
     * maximized state.
     */
    private final J3270App parentApp;

    // Appearance Tab
    private JComboBox<UITheme> uiThemeBox;
    private JComboBox<String> fontBox;
    private JSpinner fontSizeSpinner;
    private JComboBox<GraphicsMode> graphicsModeBox;

    // Behavior Tab
    private JComboBox<Settings.StartupBehavior> startupBehaviorBox;
    private JTextField hostField;
    private JTextField portField;
    private JCheckBox blockSelectCheck;
    private JPanel autoConnectPanel;
    private JSpinner dynamicRowsSpinner;
    private JSpinner dynamicColsSpinner;
    private JCheckBox enablePasteFromExcelCheck;
    private JCheckBox pasteStopAtProtectedCheck;

    // Entry Assist Tab
    private JCheckBox docModeCheck;
    private JCheckBox wordWrapCheck;
    private JSpinner startColSpinner;
    private JSpinner endColSpinner;
    private JCheckBox bellCheck;
    private JSpinner bellColSpinner;
    private JTextField tabStopsField;

    // Operational Modes
    private JCheckBox insertOffOnAidCheck;
    private JCheckBox fourColorOverrideCheck;
    private JCheckBox numericFieldLockCheck;
    private JCheckBox autoSkipCheck;

    // Colors Tab
    private final Color[] tempHostColors = new Color[TerminalPanel.DEFAULT_HOST_COLORS.length];
    /**
     * Working colours keyed by the five names in createColorsPanel's monoKeys, persisted the same
     * way as the host colours.
     */
    private final Map<String, Color> tempMonoColors = new HashMap<>();

    // Keymap Tab
    private final Map<String, String> tempKeyBindings = new HashMap<>();
    /**
     * Column 0 is the action name and column 1 mirrors tempKeyBindings; every keymap button
     * updates both together so the table shows what Apply will save.
     */
    private DefaultTableModel keymapModel;

    /**
     * Passing true makes the dialog modal, so showing it blocks the caller until dispose.
     * initComponents must run before sizing so the layout has its content.
     */
    public SettingsDialog(J3270App parent) {
        super(parent, "Settings", true); // Modal
        this.parentApp = parent;
        initComponents();
        setSize(600, 520);
        setLocationRelativeTo(parent);
    }

    /**
     * Four top-level tabs sit over a right-aligned button row. ThemeManager.applyThemeToWindow
     * runs last so it reaches every component already added.
     */
    private void initComponents() {
        JTabbedPane tabs = new JTabbedPane();
        ThemeManager.styleTabbedPane(tabs);

        tabs.addTab("Appearance", createAppearancePanel());
        tabs.addTab("Behavior", createBehaviorPanel());
        tabs.addTab("Entry Assist & Modes", createEntryAssistPanel());
        tabs.addTab("Advanced", createAdvancedPanel());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton exportBtn = new JButton("Export Config...");
        ThemeManager.styleButton(exportBtn, ThemeManager.ButtonVariant.DEFAULT);

        JButton applyBtn = new JButton("Apply");
        ThemeManager.styleButton(applyBtn, ThemeManager.ButtonVariant.DEFAULT);
        JButton cancelBtn = new JButton("Cancel");
        ThemeManager.styleButton(cancelBtn, ThemeManager.ButtonVariant.CANCEL);
        JButton okBtn = new JButton("OK");
        ThemeManager.styleButton(okBtn, ThemeManager.ButtonVariant.PRIMARY);

        exportBtn.addActionListener(e -> exportConfig());

        // The dialog closes only when applySettings returns true; after a failure it stays open
        // with the user's entries intact.
        okBtn.addActionListener(e -> {
            if (applySettings()) {
                dispose();
            }
        });

        applyBtn.addActionListener(e -> applySettings());

        // Discards widget and temp edits not yet applied, but anything saved by an earlier Apply
        // or Export stays saved.
        cancelBtn.addActionListener(e -> dispose());

        buttonPanel.add(exportBtn);
        // Spacer that sets Export apart from the Apply/Cancel/OK group.
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(applyBtn);
        buttonPanel.add(cancelBtn);
        buttonPanel.add(okBtn);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        ThemeManager.applyThemeToWindow(this);
    }

    @SuppressWarnings("unused")
    private void applyTheme(Component c) {
        ThemeManager.applyTheme(c);
    }

    /**
     * Uses a two-column grid with labels in column 0 and controls in column 1. The single
     * GridBagConstraints is reused, so fill is set back to NONE for each label after a control row
     * set it to HORIZONTAL.
     */
    private JPanel createAppearancePanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10,10,10,10);
        gbc.anchor = GridBagConstraints.WEST;

        // Java UI Theme
        gbc.gridx = 0; gbc.gridy = 0;
        p.add(new JLabel("Java UI Theme:"), gbc);

        uiThemeBox = new JComboBox<>(UITheme.values());
        uiThemeBox.setSelectedItem(Settings.getJavaUiTheme());
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(uiThemeBox, gbc);

        // Font Family
        gbc.gridx = 0; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Terminal Font:"), gbc);

        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        List<String> fontList = new ArrayList<>();
        boolean hasMonospaced = false;
        String currentFont = Settings.getFontFamily();

        // Copies the installed family names and notes whether "Monospaced" is among them, ignoring
        // case.
        for (String f : fonts) {
            if ("Monospaced".equalsIgnoreCase(f)) {
                hasMonospaced = true;
            }
            fontList.add(f);
        }
        // Guarantees a "Monospaced" choice; it goes to the top only when no installed family
        // matched it.
        if (!hasMonospaced) {
            fontList.add(0, "Monospaced");
        }

        boolean foundCurrent = false;
        for (String f : fontList) {
            if (f.equalsIgnoreCase(currentFont)) {
                foundCurrent = true;
                break;
            }
        }
        // A saved font that is not installed still appears, inserted at index 0, ahead of even the
        // added "Monospaced". For example, a saved "Foo Mono" that is missing gives the list "Foo
        // Mono", "Monospaced", then the installed names. A null or blank saved font adds nothing.
        if (!foundCurrent && currentFont != null && !currentFont.trim().isEmpty()) {
            fontList.add(0, currentFont);
        }

        fontBox = new JComboBox<>(fontList.toArray(new String[0]));
        // Selection ignores case. If nothing matches, as with a null saved font, the combo keeps
        // its default first item.
        for (int i = 0; i < fontBox.getItemCount(); i++) {
            if (fontBox.getItemAt(i).equalsIgnoreCase(currentFont)) {
                fontBox.setSelectedIndex(i);
                break;
            }
        }

        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(fontBox, gbc);

        // Font Size
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Font Size:"), gbc);

        // The saved size must lie in 8 to 72, because SpinnerNumberModel throws on an initial
        // value outside its bounds.
        fontSizeSpinner = new JSpinner(new SpinnerNumberModel(Settings.getFontSize(), 8, 72, 1));
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(fontSizeSpinner, gbc);

        // Graphics Mode
        gbc.gridx = 0; gbc.gridy = 3;
        gbc.fill = GridBagConstraints.NONE;
        p.add(new JLabel("Graphics Mode:"), gbc);

        graphicsModeBox = new JComboBox<>(GraphicsMode.values());
        graphicsModeBox.setSelectedItem(Settings.getGraphicsMode());
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(graphicsModeBox, gbc);

        // A glue row with weighty 1 takes the spare height, keeping the rows above at the top of
        // the tab.
        gbc.gridy = 4;
        gbc.weighty = 1;
        p.add(Box.createGlue(), gbc);

        return p;
    }

    private JPanel createBehaviorPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10,10,10,10);
        gbc.anchor = GridBagConstraints.WEST;

        // Startup Action
        gbc.gridx = 0; gbc.gridy = 0;
        p.add(new JLabel("Startup Action:"), gbc);

        startupBehaviorBox = new JComboBox<>(Settings.StartupBehavior.values());
        // The saved choice is selected before the listener below is attached, so the visibility
        // line after the listener sets the starting state.
        startupBehaviorBox.setSelectedItem(Settings.getStartupBehavior());
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(startupBehaviorBox, gbc);

        // Auto-Connect Fields (Only visible when AUTO_CONNECT is chosen)
        autoConnectPanel = new JPanel(new GridBagLayout());
        GridBagConstraints ac = new GridBagConstraints();
        ac.insets = new Insets(5,5,5,5);
        ac.anchor = GridBagConstraints.WEST;

        ac.gridx = 0; ac.gridy = 0;
        autoConnectPanel.add(new JLabel("Host:"), ac);
        hostField = new JTextField(Settings.getAutoConnectHost(), 15);
        ac.gridx = 1;
        autoConnectPanel.add(hostField, ac);

        ac.gridx = 2;
        autoConnectPanel.add(new JLabel("Port:"), ac);
        // The port is shown as text; applySettings parses it back and keeps the old saved port if
        // parsing fails.
        portField = new JTextField(String.valueOf(Settings.getAutoConnectPort()), 4);
        ac.gridx = 3;
        autoConnectPanel.add(portField, ac);

        gbc.gridx = 0; gbc.gridy = 1;
        gbc.gridwidth = 2;
        p.add(autoConnectPanel, gbc);

        // Shows the host and port fields only while AUTO_CONNECT is selected, re-checked on every
        // combo change.
        startupBehaviorBox.addActionListener(e -> {
            autoConnectPanel.setVisible(startupBehaviorBox.getSelectedItem() == Settings.StartupBehavior.AUTO_CONNECT);
        });
        autoConnectPanel.setVisible(Settings.getStartupBehavior() == Settings.StartupBehavior.AUTO_CONNECT);

        // Block Selection Mode
        gbc.gridy = 2;
        // gridwidth is still 2 from the auto-connect row, and is set again to keep this row
        // self-contained.
        gbc.gridwidth = 2;
        blockSelectCheck = new JCheckBox("Block selection mode (rectangular select)", Settings.getBlockSelectMode());
        p.add(blockSelectCheck, gbc);

        // Default Dynamic Screen
        gbc.gridy = 3;
        // Back to one cell per column for the label-and-control row.
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        p.add(new JLabel("Default Dynamic Screen:"), gbc);

        JPanel dynPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dynPanel.setOpaque(false);
        dynPanel.add(new JLabel("Rows:"));
        // Rows accept 24 to 255 and columns 80 to 255. As with font size, a saved value outside
        // these bounds makes the spinner constructor throw.
        dynamicRowsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicRows(), 24, 255, 1));
        ThemeManager.styleSpinner(dynamicRowsSpinner);
        dynPanel.add(dynamicRowsSpinner);
        dynPanel.add(new JLabel("Cols:"));
        dynamicColsSpinner = new JSpinner(new SpinnerNumberModel(Settings.getDynamicCols(), 80, 255, 1));
        ThemeManager.styleSpinner(dynamicColsSpinner);
        dynPanel.add(dynamicColsSpinner);
        gbc.gridx = 1;
        p.add(dynPanel, gbc);

        // Excel Paste Mode
        gbc.gridx = 0; gbc.gridy = 4;
        // gridwidth was reset to 1 above, so it is widened again for the full-width checkboxes.
        gbc.gridwidth = 2;
        enablePasteFromExcelCheck = new JCheckBox("Enable Excel / Tabular Paste (advance with tabs & newlines)", Settings.getEnablePasteFromExcel());
        p.add(enablePasteFromExcelCheck, gbc);

        gbc.gridy = 5;
        pasteStopAtProtectedCheck = new JCheckBox("Stop Paste at Protected Boundary", Settings.getPasteStopAtProtectedLine());
        p.add(pasteStopAtProtectedCheck, gbc);

        gbc.gridy = 6;
        gbc.weighty = 1;
        p.add(Box.createGlue(), gbc);

        return p;
    }

    /**
     * Stacks two titled groups vertically: the document-mode options first, then the
     * operational-mode checkboxes. Glue at the bottom keeps both groups at the top.
     */
    private JPanel createEntryAssistPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Entry Assist Document Mode options
        JPanel docPanel = new JPanel(new GridBagLayout());
        docPanel.setBorder(BorderFactory.createTitledBorder("Entry Assist (Document Mode)"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        gbc.anchor = GridBagConstraints.WEST;

        docModeCheck = new JCheckBox("Enable Document Mode (DOC)", Settings.getEntryAssistDocMode());
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        docPanel.add(docModeCheck, gbc);

        wordWrapCheck = new JCheckBox("Enable Word Wrap (V)", Settings.getEntryAssistWordWrap());
        gbc.gridy = 1;
        docPanel.add(wordWrapCheck, gbc);

        gbc.gridy = 2; gbc.gridwidth = 1;
        docPanel.add(new JLabel("Margins:"), gbc);
        JPanel marginsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        marginsPanel.setOpaque(false);
        marginsPanel.add(new JLabel("Left:"));
        // The left margin, right margin and bell column each accept 1 to 80, and each is stored as
        // its own value.
        startColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistStartCol(), 1, 80, 1));
        ThemeManager.styleSpinner(startColSpinner);
        marginsPanel.add(startColSpinner);
        marginsPanel.add(new JLabel("Right:"));
        endColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistEndCol(), 1, 80, 1));
        ThemeManager.styleSpinner(endColSpinner);
        marginsPanel.add(endColSpinner);
        gbc.gridx = 1;
        docPanel.add(marginsPanel, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        bellCheck = new JCheckBox("Audible EOL Bell at Col:", Settings.getEntryAssistBell());
        docPanel.add(bellCheck, gbc);
        bellColSpinner = new JSpinner(new SpinnerNumberModel(Settings.getEntryAssistBellCol(), 1, 80, 1));
        ThemeManager.styleSpinner(bellColSpinner);
        gbc.gridx = 1;
        docPanel.add(bellColSpinner, gbc);

        gbc.gridx = 0; gbc.gridy = 4;
        docPanel.add(new JLabel("Tab Stops:"), gbc);
        // The text is stored trimmed but otherwise as typed; nothing here parses the column list.
        tabStopsField = new JTextField(Settings.getEntryAssistTabStops(), 20);
        tabStopsField.setToolTipText("Comma-separated column numbers (1-80, e.g. 1,9,17,25,33,41,49,57,65,73)");
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        docPanel.add(tabStopsField, gbc);

        p.add(docPanel);
        p.add(Box.createVerticalStrut(10));

        // Terminal operational mode options
        JPanel modesPanel = new JPanel(new GridBagLayout());
        modesPanel.setBorder(BorderFactory.createTitledBorder("Terminal Operational Modes"));
        GridBagConstraints mgbc = new GridBagConstraints();
        mgbc.insets = new Insets(4, 6, 4, 6);
        mgbc.anchor = GridBagConstraints.WEST;
        // Horizontal fill with weightx 1 lets each checkbox span the group's full width.
        mgbc.fill = GridBagConstraints.HORIZONTAL;
        mgbc.gridx = 0; mgbc.weightx = 1.0;

        insertOffOnAidCheck = new JCheckBox("Reset Insert mode on AID key (Enter, PF, PA, Clear)", Settings.getInsertOffOnAid());
        mgbc.gridy = 0;
        modesPanel.add(insertOffOnAidCheck, mgbc);

        fourColorOverrideCheck = new JCheckBox("Base 4-Color Override mode (3279 green/white/red/turquoise)", Settings.getFourColorOverride());
        mgbc.gridy = 1;
        modesPanel.add(fourColorOverrideCheck, mgbc);

        numericFieldLockCheck = new JCheckBox("Lock keyboard on non-numeric input in numeric fields (-NUMERIC)", Settings.getNumericFieldLock());
        mgbc.gridy = 2;
        modesPanel.add(numericFieldLockCheck, mgbc);

        autoSkipCheck = new JCheckBox("Auto-Skip to next unprotected field when field is filled", Settings.getAutoSkipEnabled());
        mgbc.gridy = 3;
        modesPanel.add(autoSkipCheck, mgbc);

        p.add(modesPanel);
        p.add(Box.createVerticalGlue());

        return p;
    }

    /**
     * Nests Colors and Keymap as subtabs inside the Advanced tab.
     */
    private JPanel createAdvancedPanel() {
        JPanel p = new JPanel(new BorderLayout());
        JTabbedPane advTabs = new JTabbedPane();

        // Colors Subtab
        advTabs.addTab("Colors", createColorsPanel());

        // Keymap Subtab
        advTabs.addTab("Keymap", createKeymapPanel());

        p.add(advTabs, BorderLayout.CENTER);
        return p;
    }

    /**
     * Builds two swatch grids backed by tempHostColors and tempMonoColors. Clicks on swatches and
     * the Reset button change only those temps and the swatch backgrounds.
     */
    private JPanel createColorsPanel() {
        JPanel p = new JPanel(new BorderLayout());

        // With rows fixed at 2, GridLayout derives the column count from the number of swatches
        // added.
        JPanel hostC = new JPanel(new GridLayout(2, 8, 5, 5));
        hostC.setBorder(BorderFactory.createTitledBorder("Host Colors"));

        for (int i=0; i<tempHostColors.length; i++) {
            // Each slot is seeded with the saved override or the default, so Apply writes a value
            // for every index even if it was never changed.
            Color current = Settings.getColorOverride(i, TerminalPanel.DEFAULT_HOST_COLORS[i]);
            tempHostColors[i] = current;

            // A final copy of the loop index, so each listener edits its own slot.
            final int idx = i;
            JPanel swatch = new JPanel();
            swatch.setName("colorSwatch");
            swatch.setBackground(current);
            swatch.setPreferredSize(new Dimension(30, 30));
            swatch.setBorder(new LineBorder(Color.DARK_GRAY));

            swatch.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // showDialog returns null when the chooser is cancelled, and the colour is
                    // then left as it was.
                    Color c = JColorChooser.showDialog(p, "Select Color " + idx, tempHostColors[idx]);
                    if (c != null) {
                        tempHostColors[idx] = c;
                        swatch.setBackground(c);
                    }
                }
            });
            hostC.add(swatch);
        }

        // Five cells in a 2×3 grid leave the last cell empty.
        JPanel monoC = new JPanel(new GridLayout(2, 3, 5, 5));
        monoC.setBorder(BorderFactory.createTitledBorder("Monochrome / BG Colors"));

        // These names are index-aligned with monoDefs; both arrays must keep the same order and
        // length.
        String[] monoKeys = {"NORMAL", "INTENSIFY", "PROTECTED", "PROTECTED_HIGH", "BACKGROUND"};
        Color[] monoDefs = {
            TerminalPanel.DEFAULT_MONO_NORMAL,
            TerminalPanel.DEFAULT_MONO_INTENSIFY,
            TerminalPanel.DEFAULT_MONO_PROTECTED,
            TerminalPanel.DEFAULT_MONO_PROTECTED_HIGH,
            TerminalPanel.DEFAULT_BG_COLOR
        };

        for (int i=0; i<monoKeys.length; i++) {
            String key = monoKeys[i];
            Color current = Settings.getMonoColorOverride(key, monoDefs[i]);
            tempMonoColors.put(key, current);

            JPanel mp = new JPanel(new BorderLayout());
            mp.add(new JLabel(key, SwingConstants.CENTER), BorderLayout.NORTH);
            final JPanel msw = new JPanel();
            msw.setName("colorSwatch");
            msw.setBackground(current);
            msw.setPreferredSize(new Dimension(40, 40));
            msw.setBorder(new LineBorder(Color.DARK_GRAY));

            msw.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Color c = JColorChooser.showDialog(p, "Select " + key, tempMonoColors.get(key));
                    if (c != null) {
                        tempMonoColors.put(key, c);
                        msw.setBackground(c);
                    }
                }
            });
            mp.add(msw, BorderLayout.CENTER);
            monoC.add(mp);
        }

        JPanel resetCPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton resetBtn = new JButton("Reset to Defaults");
        ThemeManager.styleButton(resetBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Resets the temp values and the swatches that show them; nothing is saved before Apply.
        resetBtn.addActionListener(e -> {
            for (int i=0; i<tempHostColors.length; i++) {
                tempHostColors[i] = TerminalPanel.DEFAULT_HOST_COLORS[i];
                // hostC holds only swatches, added in index order, so component i is the swatch
                // for slot i.
                hostC.getComponent(i).setBackground(tempHostColors[i]);
            }
            for (int i=0; i<monoKeys.length; i++) {
                tempMonoColors.put(monoKeys[i], monoDefs[i]);
                // Each cell of monoC holds its label, then its swatch.
                ((JPanel) monoC.getComponent(i)).getComponent(1).setBackground(monoDefs[i]);
            }
            // The temps now hold defaults, but Settings is untouched until Apply, OK or Export
            // runs applySettings.
            JOptionPane.showMessageDialog(p, "Colors reset. Click Apply to save.");
        });
        resetCPanel.add(resetBtn);

        p.add(hostC, BorderLayout.NORTH);
        p.add(monoC, BorderLayout.CENTER);
        p.add(resetCPanel, BorderLayout.SOUTH);

        return p;
    }

    /**
     * The table has 54 rows: the 27 named actions, then PF1 to PF24, then PA1 to PA3. Each row's
     * binding comes from Settings, falling back to getDefaultBinding. The buttons below change the
     * selected row, or every row for Reset All, and always update tempKeyBindings together with
     * the table.
     */
    private JPanel createKeymapPanel() {
        JPanel p = new JPanel(new BorderLayout());

        // Build keymap actions list
        String[] actions = {
            "ENTER", "TAB", "shift TAB", "UP", "DOWN", "LEFT", "RIGHT",
            "HOME", "END", "PAGE_UP", "PAGE_DOWN", "ESCAPE", "INSERT", "DELETE", "BACK_SPACE", "CLEAR",
            "STATUS_BAR", "ERASE_INPUT", "NEWLINE", "DUP", "FIELD_MARK", "ATTN", "SYSREQ", "CURSEL",
            "COPY", "PASTE", "SELECTALL"
        };

        // Cells are read-only, so bindings change only through the buttons, which keeps the map
        // and the table in step.
        keymapModel = new DefaultTableModel(new Object[]{"Action", "Key Binding"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        for (String action : actions) {
            // Calls this class's getDefaultBinding, which sends names without a PF or PA prefix on
            // to Settings.getDefaultBinding.
            String binding = Settings.getKeyBinding(action, getDefaultBinding(action));
            tempKeyBindings.put(action, binding);
            keymapModel.addRow(new Object[]{action, binding});
        }

        // Add PF 1-24
        for (int i = 1; i <= 24; i++) {
            String defaultKey;
            // PF1 to PF12 default to F1 to F12, and PF13 to PF24 to shift F1 to shift F12. For
            // example, PF15 gives "shift F" + 3 = "shift F3". This matches getDefaultBinding, so
            // Reset All gives the same values.
            if (i <= 12) {
                defaultKey = "F" + i;
            } else {
                defaultKey = "shift F" + (i - 12);
            }
            String pfName = "PF" + i;
            String binding = Settings.getKeyBinding(pfName, defaultKey);
            tempKeyBindings.put(pfName, binding);
            keymapModel.addRow(new Object[]{pfName, binding});
        }

        // Add PA 1-3
        for (int i = 1; i <= 3; i++) {
            String paName = "PA" + i;
            // PAn defaults to "alt n", for example PA2 to "alt 2".
            String binding = Settings.getKeyBinding(paName, "alt " + i);
            tempKeyBindings.put(paName, binding);
            keymapModel.addRow(new Object[]{paName, binding});
        }

        JTable table = new JTable(keymapModel);
        ThemeManager.styleTable(table);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));

        // Helper to show capture dialog
        BiConsumer<String, Consumer<String>> captureKey = (title, callback) -> {
            JDialog captureDialog = new JDialog(SettingsDialog.this, title, true);
            captureDialog.setSize(320, 100);
            captureDialog.setLocationRelativeTo(SettingsDialog.this);
            captureDialog.add(new JLabel("Press any key combination now...", SwingConstants.CENTER));
            ThemeManager.applyThemeToWindow(captureDialog);

            captureDialog.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent ke) {
                    if (ke.getKeyCode() == KeyEvent.VK_SHIFT || ke.getKeyCode() == KeyEvent.VK_CONTROL ||
                        ke.getKeyCode() == KeyEvent.VK_ALT || ke.getKeyCode() == KeyEvent.VK_META) {
                        return; // Wait for the actual key code
                    }
                    KeyStroke ks = KeyStroke.getKeyStrokeForEvent(ke);
                    if (ks != null) {
                        callback.accept(ks.toString().replace("pressed ", ""));
                        captureDialog.dispose();
                    }
                }
            });
            captureDialog.setVisible(true);
        };

        // Replace Binding
        JButton replaceBtn = new JButton("Replace Binding");
        ThemeManager.styleButton(replaceBtn, ThemeManager.ButtonVariant.DEFAULT);
        replaceBtn.addActionListener(e -> {
            // No row sorter is set on the table, so the selected view row is also the model row.
            // With no selection, the button does nothing.
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            String actionName = (String) keymapModel.getValueAt(row, 0);
            // The callback runs inside the capture dialog's key handler, replacing the whole
            // binding list with the one captured stroke.
            captureKey.accept("Press key for " + actionName, ks -> {
                tempKeyBindings.put(actionName, ks);
                keymapModel.setValueAt(ks, row, 1);
            });
        });
        actionPanel.add(replaceBtn);

        // Add Binding
        JButton addBtn = new JButton("Add Binding");
        ThemeManager.styleButton(addBtn, ThemeManager.ButtonVariant.DEFAULT);
        addBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            String actionName = (String) keymapModel.getValueAt(row, 0);
            captureKey.accept("Press additional key for " + actionName, ks -> {
                String existing = tempKeyBindings.get(actionName);
                String newVal;
                // An empty, null or "UNBOUND" binding is replaced rather than appended to.
                // Otherwise the stroke is added after ", ", so "F1" plus ctrl A becomes "F1, ctrl
                // A".
                if (existing == null || existing.isEmpty() || "UNBOUND".equals(existing)) {
                    newVal = ks;
                } else {
                    newVal = existing + ", " + ks;
                }
                tempKeyBindings.put(actionName, newVal);
                keymapModel.setValueAt(newVal, row, 1);
            });
        });
        actionPanel.add(addBtn);

        // Remove Last
        JButton removeBtn = new JButton("Remove Last");
        ThemeManager.styleButton(removeBtn, ThemeManager.ButtonVariant.DEFAULT);
        removeBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            String actionName = (String) keymapModel.getValueAt(row, 0);
            String existing = tempKeyBindings.get(actionName);
            // Drops the text after the last comma and trims what is left, so "F1, ctrl A" becomes
            // "F1". A binding with no comma past index 0, such as "F1", becomes "UNBOUND". An
            // "UNBOUND" or missing binding is left alone.
            if (existing != null && !"UNBOUND".equals(existing)) {
                int lastComma = existing.lastIndexOf(',');
                String newVal = lastComma > 0 ? existing.substring(0, lastComma).trim() : "UNBOUND";
                tempKeyBindings.put(actionName, newVal);
                keymapModel.setValueAt(newVal, row, 1);
            }
        });
        actionPanel.add(removeBtn);

        // Unbind All
        JButton unbindBtn = new JButton("Unbind All");
        ThemeManager.styleButton(unbindBtn, ThemeManager.ButtonVariant.DEFAULT);
        unbindBtn.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            String actionName = (String) keymapModel.getValueAt(row, 0);
            // "UNBOUND" is the marker that Add Binding replaces and Remove Last leaves untouched.
            tempKeyBindings.put(actionName, "UNBOUND");
            keymapModel.setValueAt("UNBOUND", row, 1);
        });
        actionPanel.add(unbindBtn);

        // Reset All
        JButton resetAllBtn = new JButton("Reset All");
        ThemeManager.styleButton(resetAllBtn, ThemeManager.ButtonVariant.DEFAULT);
        // Restores getDefaultBinding for every table row, including PF and PA. Imported entries
        // under keys that match no row exactly are not reset and are still saved on Apply.
        resetAllBtn.addActionListener(e -> {
            for (int i = 0; i < keymapModel.getRowCount(); i++) {
                String aName = (String) keymapModel.getValueAt(i, 0);
                String defVal = getDefaultBinding(aName);
                tempKeyBindings.put(aName, defVal);
                keymapModel.setValueAt(defVal, i, 1);
            }
        });
        actionPanel.add(resetAllBtn);

        // Import Keymap
        JButton importBtn = new JButton("Import Keymap...");
        ThemeManager.styleButton(importBtn, ThemeManager.ButtonVariant.DEFAULT);
        importBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Import Keymap Profile");
            fc.setFileFilter(new FileNameExtensionFilter("Keyboard Map Profile (*.kmp)", "kmp"));
            if (fc.showOpenDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                try {
                    // Every imported entry is stored, and an entry that matches a row without
                    // case is also stored under that row's action, so Apply saves what the table
                    // shows. updatedCount counts only entries that found a row, so it can be less
                    // than the number stored.
                    Map<String, String> imported = KeyBindings.parseKmp(file);
                    int updatedCount = 0;
                    for (Map.Entry<String, String> entry : imported.entrySet()) {
                        String action = entry.getKey();
                        String binding = entry.getValue();

                        // Stored under the key exactly as the file spelled it.
                        tempKeyBindings.put(action, binding);

                        // Update table model UI
                        for (int i = 0; i < keymapModel.getRowCount(); i++) {
                            String rowAction = (String) keymapModel.getValueAt(i, 0);
                            // A row matches ignoring case, and the break means at most one row is
                            // updated and counted per imported entry.
                            if (action.equalsIgnoreCase(rowAction)) {
                                tempKeyBindings.put(rowAction, binding);
                                keymapModel.setValueAt(binding, i, 1);
                                updatedCount++;
                                break;
                            }
                        }
                    }
                    JOptionPane.showMessageDialog(SettingsDialog.this,
                        "Successfully imported " + updatedCount + " key bindings from " + file.getName(),
                        "Keymap Imported", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SettingsDialog.this,
                        "Failed to import keymap: " + ex.getMessage(),
                        "Import Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        actionPanel.add(importBtn);
        p.add(new JScrollPane(table), BorderLayout.CENTER);
        p.add(actionPanel, BorderLayout.SOUTH);

        return p;
    }

    /**
     * PF followed by digits maps 1 to 12 onto F keys and higher numbers onto shift F(n−12): "PF12"
     * gives "F12" and "PF13" gives "shift F1". Only PA1 to PA3 get "alt n". All other names use
     * Settings' default.
     */
    private String getDefaultBinding(String action) {
        if (action.matches("PF[0-9]+")) {
            int num = Integer.parseInt(action.substring(2));
            return num <= 12 ? "F" + num : "shift F" + (num - 12);
        }
        if (action.matches("PA[1-3]")) {
            return "alt " + action.substring(2);
        }
        return Settings.getDefaultBinding(action);
    }

    /**
     * Writes appearance, behaviour, entry assist, colours and keymap in that order, then reloads
     * the terminal panel and restyles the dialog. It returns true when every step completes. Any
     * exception shows an error and returns false, and values written before it stay saved.
     */
    private boolean applySettings() {
        try {
            // Appearance
            UITheme theme = (UITheme) uiThemeBox.getSelectedItem();
            if (theme != null) {
                Settings.setJavaUiTheme(theme);
                // The theme switches at once; the dialog's own restyle happens near the end of
                // this method.
                ThemeManager.setTheme(theme);
            }

            String font = (String) fontBox.getSelectedItem();
            if (font != null) {
                Settings.setFontFamily(font);
            }
            // The spinner's number model holds Integer values, so the cast matches what it
            // returns.
            Settings.setFontSize((Integer) fontSizeSpinner.getValue());

            if (graphicsModeBox.getSelectedItem() != null) {
                Settings.setGraphicsMode((GraphicsMode) graphicsModeBox.getSelectedItem());
            }

            // Behavior
            Settings.StartupBehavior behavior = (Settings.StartupBehavior) startupBehaviorBox.getSelectedItem();
            if (behavior != null) {
                Settings.setStartupBehavior(behavior);
            }

            // Host and port are saved only while AUTO_CONNECT is chosen; otherwise the previously
            // saved values stay.
            if (behavior == Settings.StartupBehavior.AUTO_CONNECT) {
                Settings.setAutoConnectHost(hostField.getText().trim());
                try {
                    // Text that is not an integer, such as "23a", is ignored and the saved port
                    // keeps its old value. No port range is enforced here.
                    Settings.setAutoConnectPort(Integer.parseInt(portField.getText().trim()));
                } catch (NumberFormatException ignored) { }
            }

            Settings.setBlockSelectMode(blockSelectCheck.isSelected());
            if (enablePasteFromExcelCheck != null) {
                Settings.setEnablePasteFromExcel(enablePasteFromExcelCheck.isSelected());
            }
            if (pasteStopAtProtectedCheck != null) {
                Settings.setPasteStopAtProtectedLine(pasteStopAtProtectedCheck.isSelected());
            }
            if (dynamicRowsSpinner != null && dynamicColsSpinner != null) {
                Settings.setDynamicRows((Integer) dynamicRowsSpinner.getValue());
                Settings.setDynamicCols((Integer) dynamicColsSpinner.getValue());
            }

            // Entry Assist & Modes
            if (docModeCheck != null) {
                Settings.setEntryAssistDocMode(docModeCheck.isSelected());
                Settings.setEntryAssistWordWrap(wordWrapCheck.isSelected());
                Settings.setEntryAssistStartCol((Integer) startColSpinner.getValue());
                Settings.setEntryAssistEndCol((Integer) endColSpinner.getValue());
                Settings.setEntryAssistBell(bellCheck.isSelected());
                Settings.setEntryAssistBellCol((Integer) bellColSpinner.getValue());
                Settings.setEntryAssistTabStops(tabStopsField.getText().trim());

                Settings.setInsertOffOnAid(insertOffOnAidCheck.isSelected());
                Settings.setFourColorOverride(fourColorOverrideCheck.isSelected());
                Settings.setNumericFieldLock(numericFieldLockCheck.isSelected());
                Settings.setAutoSkipEnabled(autoSkipCheck.isSelected());
            }

            // Colors
            for (int i=0; i<tempHostColors.length; i++) {
                Settings.setColorOverride(i, tempHostColors[i]);
            }
            for (Map.Entry<String, Color> entry : tempMonoColors.entrySet()) {
                Settings.setMonoColorOverride(entry.getKey(), entry.getValue());
            }

            // Keymap
            for (Map.Entry<String, String> entry : tempKeyBindings.entrySet()) {
                Settings.setKeyBinding(entry.getKey(), entry.getValue());
            }

            // Reload App Panel
            parentApp.getTerminalPanel().reloadSettings();
            // MAXIMIZED_BOTH combines the horizontal and vertical flags. The result is zero only
            // when neither flag is set, so a window maximized in either direction keeps its size.
            if (parentApp != null && (parentApp.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0) {
                parentApp.getTerminalPanel().guardedPack();
            }

            // Restyles the dialog after a theme change so it matches the new theme.
            ThemeManager.applyThemeToWindow(SettingsDialog.this);

            return true;
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Failed to completely apply settings: " + ex.getMessage(),
                "Error", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Suggests j3270.ini as the file name and appends ".ini" when the chosen name lacks it,
     * ignoring case: "conf" becomes "conf.ini", while "A.INI" is kept as is. The overwrite prompt
     * checks that final name. Declining the prompt returns before anything is applied or written.
     */
    private void exportConfig() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Export Configuration");
        fc.setSelectedFile(new File("j3270.ini"));
        fc.setFileFilter(new FileNameExtensionFilter("INI Files (*.ini)", "ini"));
        if (fc.showSaveDialog(SettingsDialog.this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            if (!file.getName().toLowerCase().endsWith(".ini")) {
                file = new File(file.getAbsolutePath() + ".ini");
            }
            if (file.exists()) {
                if (JOptionPane.showConfirmDialog(SettingsDialog.this, "File already exists. Overwrite?",
                    "Confirm Overwrite", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            try {
                // Apply current changes first
                applySettings();
                // Export
                Settings.exportToIniFile(file.getAbsolutePath());
                JOptionPane.showMessageDialog(SettingsDialog.this, "Configuration exported to:\n" + file.getAbsolutePath(),
                    "Export Successful", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception e) {
                // Shows the thrown exception's message; no success message appears in this case.
                JOptionPane.showMessageDialog(SettingsDialog.this, "Export failed: " + e.getMessage(),
                    "Export Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
