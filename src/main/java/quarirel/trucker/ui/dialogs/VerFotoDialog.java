/*
 * Shows a non-cancelable dialog with one image and a cancel button. The image is filled either
 * from a URL through the shared Api instance or directly from a Bitmap. setOnClickListener
 * attaches the caller's listener to the cancel button only, tagged "negativo", and every setter
 * returns the dialog so calls can be chained before show.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import quarirel.commons.utils.Api;
import quarirel.trucker.R;

public class VerFotoDialog extends Dialog{

    private final ImageView ivFoto;
    private final Button btnCancelar;
    private final Context context;


    public VerFotoDialog(Context context) {
        super(context, R.style.CustomDialog);

        android.view.WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        // Back presses and outside taps do not close it, so the cancel listener must call dismiss.
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_ver_foto, null);
        ivFoto = (ImageView)layout.findViewById(R.id.ivFoto);
        btnCancelar = (Button)layout.findViewById(R.id.btnCancelar);

        // Kept for the Api instance lookup when an image URL is loaded.
        this.context = context;

        addContentView(layout, new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** associa um listener de interação com o usuário apenas no botão cancelar */
    public VerFotoDialog setOnClickListener(View.OnClickListener click){
        if(click != null){
            btnCancelar.setTag("negativo");
            btnCancelar.setOnClickListener(click);
        }
        return this;
    }

    public VerFotoDialog carregarFotoURL(String url){
        // Passes the URL, the target view and its id to the shared Api instance, which fills
        // ivFoto.
        Api.getInstance(context).getThumbnail(url, ivFoto, R.id.ivFoto, false);
        return this;
    }

    public VerFotoDialog carregarBitmap(Bitmap bitmap){
        // Sets the given bitmap straight on the view, with no URL lookup.
        ivFoto.setImageBitmap(bitmap);
        return this;
    }
}
