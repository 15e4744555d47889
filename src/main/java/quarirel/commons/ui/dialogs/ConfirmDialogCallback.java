/*
 * Receives ConfirmDialog's choice: onOK for the left button, onCancel for the right.
 */
package quarirel.commons.ui.dialogs;

public interface ConfirmDialogCallback {
    void onOK();

    void onCancel();
}
