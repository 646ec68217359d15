/*
 * Checks whether a width and height fit, and receives size changes.
 */
package app.fullplayer.ui;

public interface SizeCallback {
    boolean canFit(int width, int height);
    void onSizeChanged(int listening);
}
