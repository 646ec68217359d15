/*
 * Receives a delete confirmation answer and each file's skipped, deleted or failed outcome.
 */
package app.dialogs;

public interface DeleteCallback {
    void onConfirmed(boolean confirmed);
    void onSkipped(String file);
    void onDeleted(String file);
    void onFailed(String file);

}
