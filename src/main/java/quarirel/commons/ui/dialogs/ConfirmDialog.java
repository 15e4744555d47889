/*
 * A modal two-button confirmation dialog built from the dialog_confirm layout. setAndShow fills
 * the title, the HTML body and both button labels, then shows the dialog. then() stores a
 * ConfirmDialogCallback, tags and wires both buttons, and shows the dialog again. A click
 * dismisses the dialog and routes left to onOK and right to onCancel. The buttons respond only
 * after then() has been called, because their listeners are attached there.
 */
package quarirel.commons.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private TextView tvTitulo, tvSubTitulo;
	private Button btnRight, btnLeft;
	private ConfirmDialogCallback myCallbacks;

	public ConfirmDialog(Context context) {
		super(context, R.style.CustomDialog);

		WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wlmp);

		this.setTitle(null);
		// The dialog is not cancelable, so back or an outside touch does not close it; only the
		// buttons do.
		this.setCancelable(false);
		this.setOnCancelListener(null);

		View layout = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		tvTitulo = layout.findViewById(R.id.tvTitulo);
		tvSubTitulo = layout.findViewById(R.id.tvSubTitulo);
		btnLeft = layout.findViewById(R.id.btnLeft);
		btnRight = layout.findViewById(R.id.btnRight);

		this.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public ConfirmDialog setAndShow(String mBody, String mButtonYes, String mButtonNo) {
		// Uses the fixed title "Atenção".
		return this.setAndShow("Atenção", mBody, mButtonYes, mButtonNo);
	}

	public ConfirmDialog setAndShow(String mTitle, String mBody, String mButtonYes, String mButtonNo) {
		tvTitulo.setText(mTitle);
		// The body is parsed as HTML, so markup in mBody is rendered formatted.
		tvSubTitulo.setText(Html.fromHtml(mBody), TextView.BufferType.SPANNABLE);
		// The left button is the "yes" choice, which onClick maps to onOK.
		btnLeft.setText(mButtonYes);
		btnRight.setText(mButtonNo);
		show();
		return this;
	}

	@Override
	public void show() {
		try {
			// Any exception from showing is logged rather than rethrown; a null message is logged
			// as an empty string.
			super.show();
		} catch (Exception ex) {
			Log.e("ConfirmDialog", ex.getMessage() == null ? "" : ex.getMessage());
		}
	}

	public ConfirmDialog then(ConfirmDialogCallback confirmDialogCallback) {
		myCallbacks = confirmDialogCallback;
		btnLeft.setTag("left");
		btnLeft.setOnClickListener(this);
		btnRight.setTag("right");
		btnRight.setOnClickListener(this);
		show();
		return this;
	}

	@Override
	public void onClick(View v) {
		try {
			// The dialog is dismissed before the callback runs; exceptions thrown by the callback,
			// or by a missing tag, are swallowed by the catch below.
			dismiss();
			if (v.getTag().equals("right")) {
				if (myCallbacks != null)
					myCallbacks.onCancel();
			} else if (v.getTag().equals("left")) {
				if (myCallbacks != null)
					myCallbacks.onOK();
			}
		} catch (Exception ignored) {
		}
	}
}
