package haus.nightmare.lib3270j.graphics;

/**
 * How the terminal draws host graphics: text only, programmed symbol sets, or vector graphics.
 */
public enum GraphicsMode {
    /**
     * Settings stores these by name. Renaming one makes existing files fail in valueOf.
     */
    TEXT_ONLY,
    PROGRAMMED_SYMBOLS,
    VECTOR
}
