/*
 * Lists three scan modes: Normal, Smart and Adaptive.
 */
package app.billing;

public enum ScanMode {

    Normal,
    Smart,
    Adaptive
}
