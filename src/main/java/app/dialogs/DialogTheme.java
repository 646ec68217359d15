package app.dialogs;

/**
 * Light or dark DialogHelper (material-dialogs' Theme).
 */
public enum DialogTheme {
    LIGHT,
    DARK
}
