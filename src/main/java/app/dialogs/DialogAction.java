package app.dialogs;

/**
 * The button a DialogHelper click came from (the names of material-dialogs' DialogAction).
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
