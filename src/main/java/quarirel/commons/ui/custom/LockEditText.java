package quarirel.commons.ui.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * EditText que passa o foco para o vizinho ao digitar ou apagar

 * Como usar:
 *	    etCpf1.setNeighbours(etCpf2, null); //inicio
 *	    etCpf2.setNeighbours(etCpf3, etCpf1);
 *	    etCpf3.setNeighbours(etCpf4, etCpf2);
 *	    etCpf4.setNeighbours(etCpf5, etCpf3);
 *	    etCpf5.setNeighbours(etCpf6, etCpf4);
 *	    etCpf6.setNeighbours(etCpf7, etCpf5);
 *	    etCpf7.setNeighbours(etCpf8, etCpf6);
 *	    etCpf8.setNeighbours(etCpf9, etCpf7);
 *	    etCpf9.setNeighbours(etCpf10, etCpf8);
 *	    etCpf10.setNeighbours(etCpf11, etCpf9);
 *	    etCpf11.setNeighbours(null, etCpf10);
 */
public class LockEditText extends EditText implements TextWatcher {

	// Fields
	private EditText previousET;
	private EditText nextET;

	// Contructor -----------------------------------------------------------------------------------------------------
	public LockEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view watches its own text so onTextChanged can move focus.
		addTextChangedListener(this);
	}

	/**
	 * The first argument gets focus after typing; the second is cleared and focused on backspace
	 * in an empty box. null ends the chain on that side.
	 */
	public void setNeighbours(EditText fNextEt, EditText fBackEt) {
		nextET = fNextEt;
		previousET = fBackEt;
	}

	private class LockEditTextInputConnection extends InputConnectionWrapper {

		public LockEditTextInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);

		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			/* Backspace on an empty box clears the previous box and moves focus there */
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
					&& getText().toString().length() == 0 && previousET != null) {
				// Clear out and switch focus
				previousET.setText("");
				previousET.requestFocus();
				// false reports the key as not handled, and the key never reaches the wrapped
				// connection.
				return false;
			}

			return super.sendKeyEvent(event);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// deleteSurroundingText(1, 0) is treated as backspace

			if (beforeLength == 1 && afterLength == 0) {
				// backspace
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		// DO NOTHING
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// DO NOTHING
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any text moves focus forward and becoming empty moves it back, so each box holds about
		// one character.
		if (getText().toString().length() > 0) {
			if (nextET != null) {
				// Focus on the next edit text
				nextET.requestFocus();
			}
		} else {
			if (previousET != null) {
				// Focus on the previous edit text
				previousET.requestFocus();
			}
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new LockEditTextInputConnection(super.onCreateInputConnection(outAttrs), true);
	}

}
