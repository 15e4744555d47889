/*
 * Builds a centered dialog from dialog_input in the constructor and keeps references to its texts,
 * field and buttons. Callers chain carregarCapacidade to fill the texts and value, and
 * setOnClickListener to wire confirm, then show it. The dialog stays open after confirm unless
 * that listener dismisses it.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.trucker.R;

/**
 * Dialog with a title, a description and one numeric field. The caller reads etInput in the
 * listener given to setOnClickListener, which only the confirm button ("positivo") calls; the
 * cancel button just closes the dialog. The back key does not close it.
 */
public class InputDialog extends Dialog {

    /** Public so the caller's click listener can read the typed value. */
    public EditText etInput;

    private final TextView tvTitulo;
    private final TextView tvSubTitulo;
    private final Button btnCancelar;
    private final Button btnConfirmar;

    public InputDialog(Context context)
    {
        super(context, R.style.CustomDialog);

        // Only horizontal centering is asked of the window; the attributes are written back before
        // the content is added.
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // Back key and touches outside do not cancel, so the dialog closes through its cancel
        // button or a dismiss call from the caller.
        setCancelable(false);
        setOnCancelListener(null);

        // Inflated without a root, so the layout's root params are dropped and the wrap_content
        // params passed to addContentView apply instead.
        View layout = getLayoutInflater().inflate(R.layout.dialog_input, null);

        tvTitulo = (TextView) layout.findViewById(R.id.tvTitulo);
        tvSubTitulo = (TextView) layout.findViewById(R.id.tvSubTitulo);
        etInput = (EditText) layout.findViewById(R.id.etInput);
        btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        btnConfirmar = (Button) layout.findViewById(R.id.btnConfirmar);

        btnCancelar.setTag("negativo");
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fills the texts and puts the current value in the field, with the cursor at its end. A null
     * value leaves the field empty.
     */
    public InputDialog carregarCapacidade(String value, String title, String desc, String hint)
    {
        tvTitulo.setText(title);
        tvSubTitulo.setText(desc);
        etInput.setHint(hint);
        etInput.setText(value == null ? "" : value);
        // Moves the cursor past the last character, so typing appends to the current value.
        etInput.setSelection(etInput.getText().length());
        return this;
    }

    /**
     * The listener is attached to the confirm button only, tagged "positivo". A null listener
     * leaves the button unwired.
     */
    public InputDialog setOnClickListener(View.OnClickListener click)
    {
        if (click != null)
        {
            // The "positivo" tag is set only together with a listener, so an unwired confirm
            // button carries no tag.
            btnConfirmar.setTag("positivo");
            btnConfirmar.setOnClickListener(click);
        }
        return this;
    }
}
