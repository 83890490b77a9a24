package haus.nightmare.j3270.ui;

import haus.nightmare.j3270.config.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The terminal's screen: sized as the Default Dynamic Screen in character cells of the terminal
 * font, on the stored background colour.
 */
public class TerminalPanel extends JPanel {

    /** The host colours in the order of the 3270 colour codes X'F0'-X'FF'. */
    public static final Color[] DEFAULT_HOST_COLORS = {
        new Color(0x000000), // neutral black
        new Color(0x0078FF), // blue
        new Color(0xFF0000), // red
        new Color(0xFF00FF), // pink
        new Color(0x00FF00), // green
        new Color(0x40E0D0), // turquoise
        new Color(0xFFFF00), // yellow
        new Color(0xFFFFFF), // neutral white
        new Color(0x000000), // black
        new Color(0x0000CD), // deep blue
        new Color(0xFFA500), // orange
        new Color(0xA020F0), // purple
        new Color(0x98FB98), // pale green
        new Color(0xAFEEEE), // pale turquoise
        new Color(0xBEBEBE), // grey
        new Color(0xFFFFFF)  // white
    };

    // The base colours of a 3279: green, red, turquoise and white on black.
    public static final Color DEFAULT_MONO_NORMAL = DEFAULT_HOST_COLORS[4];
    public static final Color DEFAULT_MONO_INTENSIFY = DEFAULT_HOST_COLORS[2];
    public static final Color DEFAULT_MONO_PROTECTED = DEFAULT_HOST_COLORS[5];
    public static final Color DEFAULT_MONO_PROTECTED_HIGH = DEFAULT_HOST_COLORS[7];
    /**
     * Black, entry 0 of the table above, so it follows any change to that entry.
     */
    public static final Color DEFAULT_BG_COLOR = DEFAULT_HOST_COLORS[0];

    public TerminalPanel() {
        // The panel has no window yet, so theming is skipped here and left to whoever builds the
        // window.
        reloadSettings();
    }

    /** Re-reads font, background and screen size from Settings and re-themes the window. */
    public void reloadSettings() {
        setFont(new Font(Settings.getFontFamily(), Font.PLAIN, Settings.getFontSize()));
        setBackground(Settings.getMonoColorOverride("BACKGROUND", DEFAULT_BG_COLOR));
        // Metrics must come from the font just set, so setFont has to run first.
        FontMetrics metrics = getFontMetrics(getFont());
        // Width is columns times the width of 'M', and height is rows times the line height. For
        // example, 80 columns with an 8-pixel 'M' gives 640 pixels.
        setPreferredSize(new Dimension(Settings.getDynamicCols() * metrics.charWidth('M'),
            Settings.getDynamicRows() * metrics.getHeight()));
        // This re-colours the window in case the theme changed. applyTheme skips this panel, so
        // the background set above stays.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            ThemeManager.applyThemeToWindow(window);
        }
        // revalidate takes up the new preferred size, but the window keeps its size until it is
        // packed, for example by guardedPack.
        revalidate();
        repaint();
    }

    /** Packs the window around the panel; does nothing while the panel is in no window. */
    public void guardedPack() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
    }
}
