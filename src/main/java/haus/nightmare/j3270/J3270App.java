/*
 * Builds the main window: a frame with one terminal panel in its content pane, and a single
 * Options menu whose Settings... item opens a new settings dialog owned by the frame. main starts
 * everything on the Swing event thread and packs the frame, so the window's size follows the
 * panel's preferred size.
 */
package haus.nightmare.j3270;

import haus.nightmare.j3270.config.Settings;
import haus.nightmare.j3270.ui.SettingsDialog;
import haus.nightmare.j3270.ui.TerminalPanel;
import haus.nightmare.j3270.ui.ThemeManager;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The main window: the terminal panel, and an Options menu whose Settings... item opens the
 * Settings dialog.
 */
public class J3270App extends JFrame {

    private final TerminalPanel terminalPanel = new TerminalPanel();

    public J3270App() {
        super("j3270");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenu optionsMenu = new JMenu("Options");
        JMenuItem settingsItem = new JMenuItem("Settings...");
        settingsItem.addActionListener(e -> new SettingsDialog(this).setVisible(true));
        optionsMenu.add(settingsItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(optionsMenu);
        setJMenuBar(menuBar);

        getContentPane().add(terminalPanel, BorderLayout.CENTER);
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            // The theme goes into UIManager before any widget exists, so widgets built afterwards
            // pick up its titled-border and selected-tab colours; applyThemeToWindow then colours
            // the finished frame.
            ThemeManager.setTheme(Settings.getJavaUiTheme());
            J3270App app = new J3270App();
            ThemeManager.applyThemeToWindow(app);
            app.pack();
            app.setVisible(true);
        });
    }
}
