package haus.nightmare.j3270.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Paints windows in the current UITheme. The style methods set how a widget looks apart from its
 * colours; applyTheme sets the colours, so a later theme change reaches every styled widget too.
 */
public final class ThemeManager {

    public enum ButtonVariant { DEFAULT, CANCEL, PRIMARY }

    /**
     * Client property that lets applyTheme recolour variant buttons after any later theme change.
     */
    private static final String VARIANT_KEY = "j3270.buttonVariant";

    /**
     * Starts as LIGHT, the same as the default in Settings, until setTheme is called.
     */
    private static UITheme theme = UITheme.LIGHT;

    private ThemeManager() {
    }

    /** Also sets the look and feel's colours for titled borders and selected tabs. */
    public static void setTheme(UITheme newTheme) {
        theme = newTheme;
        // Components read these UIManager values when they build their look. Existing ones see
        // them only after updateUI.
        UIManager.put("TitledBorder.titleColor", theme.foreground);
        UIManager.put("TabbedPane.selected", theme.field);
    }

    /**
     * Colours c and all its children from the current theme. Colour swatches (named "colorSwatch")
     * and the terminal screen keep their own colours, since those colours are what they show.
     */
    public static void applyTheme(Component c) {
        // Returning before the recursion leaves the children of these components alone as well.
        if ("colorSwatch".equals(c.getName()) || c instanceof TerminalPanel) {
            return;
        }
        boolean field = c instanceof JTextComponent || c instanceof JComboBox || c instanceof JTable;
        c.setBackground(field ? theme.field : theme.background);
        c.setForeground(theme.foreground);
        if (c instanceof JTable table) {
            table.setSelectionBackground(theme.accent);
            table.setSelectionForeground(Color.WHITE);
            table.setGridColor(theme.muted);
        }
        if (c instanceof JTabbedPane tabs) {
            tabs.updateUI(); // takes up the theme's selected-tab colour
        }
        if (c instanceof JButton button) {
            Object variant = button.getClientProperty(VARIANT_KEY);
            // This runs after the generic colours above, so the variant colours win. A button with
            // no variant keeps the plain theme colours.
            if (variant == ButtonVariant.PRIMARY) {
                button.setBackground(theme.accent);
                button.setForeground(Color.WHITE);
            } else if (variant == ButtonVariant.CANCEL) {
                button.setForeground(theme.muted);
            }
        }
        // The recursion reaches every descendant: for a window, its root pane, menu bar and
        // content.
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                applyTheme(child);
            }
        }
    }

    public static void applyThemeToWindow(Window w) {
        applyTheme(w);
        w.repaint();
    }

    public static void styleTabbedPane(JTabbedPane tabs) {
        tabs.setFocusable(false);
        // Scroll layout keeps all tabs on one row.
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    }

    /**
     * Assumes a DefaultEditor; any other editor throws ClassCastException.
     */
    public static void styleSpinner(JSpinner spinner) {
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.CENTER);
    }

    public static void styleTable(JTable table) {
        // Line height plus 6 pixels of padding. A 16-pixel line gives 22-pixel rows.
        table.setRowHeight(table.getFontMetrics(table.getFont()).getHeight() + 6);
        table.setShowVerticalLines(false);
        table.getTableHeader().setReorderingAllowed(false);
    }

    /** PRIMARY is bold on the accent colour and CANCEL has muted text, in every theme. */
    public static void styleButton(JButton button, ButtonVariant variant) {
        // Colours are not set here. They come from applyTheme, which reads this property.
        button.putClientProperty(VARIANT_KEY, variant);
        button.setFocusPainted(false);
        if (variant == ButtonVariant.PRIMARY) {
            button.setFont(button.getFont().deriveFont(Font.BOLD));
        }
    }
}
