/*
 * Shows a fixed no-connectivity message in an OKDialog whose single button closes it; show loads
 * the text and listener each time and then calls the parent show.
 */
package quarirel.trucker.ui.dialogs;

import android.content.Context;
import android.view.View;

import quarirel.commons.ui.dialogs.OKDialog;

public class NotConnectedDialog extends OKDialog{

    /**
     * Holds the dialog for the anonymous listener below, where this would mean the listener.
     */
    private final OKDialog self = this;

    public NotConnectedDialog(Context context){
        super(context);
    }

    @Override
    public void show() {
        carregarMensagemSimples("Oops!", "Você não tem conectividade no momento." +
                " Ligue seu acesso a internet.", "Ok").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        self.dismiss();
                    }
                });
        super.show();
    }
}
