package haus.nightmare.j3270.ui;

import java.awt.Color;

/**
 * The Java UI themes offered by the Settings dialog, each with the colours ThemeManager paints.
 */
public enum UITheme {
    /**
     * Argument order is background, foreground, field, accent, muted.
     */
    LIGHT(new Color(0xEEEEEE), new Color(0x202020), Color.WHITE, new Color(0x2F6FD0), new Color(0x707070)),
    DARK(new Color(0x2B2B2B), new Color(0xDDDDDD), new Color(0x3C3F41), new Color(0x4A88E0), new Color(0x909090));

    /**
     * Package-private, so only this package's code, such as ThemeManager and its tests, reads the
     * colours.
     */
    final Color background;
    final Color foreground;
    /** Background of text fields, combo boxes, tables and the selected tab. */
    final Color field;
    /** Background of PRIMARY buttons and of selected table rows. */
    final Color accent;
    /** Text of CANCEL buttons. */
    final Color muted;

    UITheme(Color background, Color foreground, Color field, Color accent, Color muted) {
        this.background = background;
        this.foreground = foreground;
        this.field = field;
        this.accent = accent;
        this.muted = muted;
    }
}
