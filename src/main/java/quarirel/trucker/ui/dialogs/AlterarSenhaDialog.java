/*
 * Builds a non-cancelable, horizontally centred dialog with three text inputs and two buttons from
 * the dialog_alterar_senha layout. The inputs are public final fields, so the caller reads their
 * text directly, and the dialog itself checks nothing. setOnClickListener hands both buttons to
 * one caller listener, which tells them apart by the tags "negativo" and "positivo" and must
 * dismiss the dialog itself.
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

import quarirel.trucker.R;

public class AlterarSenhaDialog extends Dialog{

    public final EditText etAtual;
    public final EditText etNova;
    public final EditText etRepetir;

    private final Button btnCancelar;

    private final Button btnConfirmar;

    public AlterarSenhaDialog(Context context)
    {
        super(context, R.style.CustomDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // With cancel disabled, back and outside taps do nothing, so the dialog only closes when
        // the caller's listener dismisses it.
        setCancelable(false);
        setOnCancelListener(null);

        View layout = getLayoutInflater().inflate(R.layout.dialog_alterar_senha, null);

        etAtual = (EditText)layout.findViewById(R.id.etAtual);
        etNova = (EditText)layout.findViewById(R.id.etNova);
        etRepetir = (EditText)layout.findViewById(R.id.etRepetir);

        btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        btnConfirmar = (Button) layout.findViewById(R.id.btnConfirmar);

        // The inflated view is attached with wrap-content size; the field lookups above rely on it
        // being this layout.
        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public AlterarSenhaDialog setOnClickListener(android.view.View.OnClickListener click)
    {
        // A null listener leaves both buttons untagged and without handlers, and any listener set
        // earlier stays in place.
        if(click != null)
        {
            btnCancelar.setTag("negativo");
            btnCancelar.setOnClickListener(click);

            btnConfirmar.setTag("positivo");
            btnConfirmar.setOnClickListener(click);
        }
        // Returns this so the call can be chained after construction.
        return this;
    }

}
