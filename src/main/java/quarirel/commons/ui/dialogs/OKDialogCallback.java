/*
 * Single-method hook that OKDialog runs after its button closes the dialog.
 */
package quarirel.commons.ui.dialogs;

public interface OKDialogCallback {

	void done();
   
}
