/*
 * Contact form: the user picks a message type in a dialog, fills in subject and message, and sends
 * them through api.enviarReport. enviarReport checks the type, then the subject, then the message,
 * and shows one OKDialog for the first failing check. Only when all three pass does it show
 * progress and call the API. On success, a confirmation dialog finishes the activity once
 * acknowledged; on error, the first message returned is shown.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import quarirel.commons.App;
import quarirel.commons.bean.MessageType;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {
    private Button btnMenu;
    private EditText etAssunto;
    private EditText etMensagem;
    private LinearLayout btnEnviar;
    private Spinner tipoMensagens;

    /**
     * Null until a type is confirmed in the dialog, and null again if the dialog is confirmed with
     * nothing checked; while null, sending is refused.
     */
    private MessageType messageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        loadComponents();
        loadActions();

        loadTitleContato("Escolha o tipo de contato");
    }

    private void enviarReport() {
        // Only the first failing check is reported. For example, with a type chosen but subject
        // and message empty, only the subject dialog appears, and focus moves to the subject field
        // after OK. isEmpty does not trim, so whitespace-only text passes.
        if(messageType==null) {

            // No callback is attached here, so focus stays where it was.
            new OKDialog(context).carregarReportFailTipo();

        } else if(this.etAssunto.getText().toString().isEmpty()) {

            new OKDialog(context).carregarReportFailAssunto().then(new OKDialogCallback() {
                @Override
                public void done() {
                    etAssunto.requestFocus();
                }
            });

        } else if(this.etMensagem.getText().toString().isEmpty()) {

            new OKDialog(context).carregarReportFailMensagem().then(new OKDialogCallback() {
                @Override
                public void done() {
                    etMensagem.requestFocus();
                }
            });

        } else {

            // Shown before the asynchronous call; both callbacks dismiss it.
            showProgress();

            api.enviarReport(messageType, etAssunto.getText().toString(), etMensagem.getText().toString(), new ApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        dismissProgress();

                        new OKDialog(context).carregarReportSucesso().then(new OKDialogCallback() {
                            @Override
                            public void done() {
                                // The activity finishes only after the user acknowledges the
                                // success dialog.
                                finish();
                            }
                        });

                    } catch (Exception ex) {
                        Log.e("ReportActivity", ex.getMessage());
                    }
                    // Runs again after the try block, so the progress indicator is closed even
                    // when building the success dialog throws.
                    dismissProgress();
                    App.EnviaHit(context, "ReportScreen - Enviar contato - Sucesso", "ReportScreen - Enviar contato - Sucesso");
                }

                @Override
                public void onError(int status, ArrayList<String> messages) {
                    dismissProgress();
                    // Relies on the handler always delivering at least one message; an empty list
                    // would throw IndexOutOfBoundsException here.
                    new OKDialog(context).alert(messages.get(0));
                }
            });
        }
    }

    /**
     * Replaces the adapter with a single-element list, so the spinner only displays the given
     * text; the real choice is made in the dialog.
     */
    private void loadTitleContato(String title) {
        ArrayList<String> listSimples = new ArrayList<String>();
        listSimples.add(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listSimples);
        tipoMensagens.setAdapter(adapter);
        tipoMensagens.setSelection(0);
    }

    private void loadComponents() {
        this.btnMenu = (Button)findViewById(R.id.btnMenu);
        this.etAssunto = (EditText)findViewById(R.id.etAssunto);
        this.etMensagem = (EditText)findViewById(R.id.etMensagem);
        this.tipoMensagens = (Spinner)findViewById(R.id.tipoMensagens);
        this.btnEnviar = (LinearLayout)findViewById(R.id.btnEnviar);
    }

    private void loadActions() {

        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.tipoMensagens.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // A View keeps only one OnTouchListener, so this one is the listener in effect. It opens
        // the dialog on ACTION_UP and consumes every other action.
        this.tipoMensagens.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final OneChoiceDialog dialog = new OneChoiceDialog(context);
                    dialog.carregarEscolhaContato(messageType).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (view.getTag().equals("positivo")) {
                                if(dialog.getChekedId()!=null) {
                                    // The dialog's checked id is looked up in app.messageTypes, so
                                    // it must be valid for that collection.
                                    messageType = app.messageTypes.get(dialog.getChekedId());
                                    loadTitleContato(messageType.description);
                                } else{
                                    messageType = null;
                                    loadTitleContato("Escolha o tipo de contato");
                                }

                            }
                            dialog.dismiss();
                        }
                    }).show();
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Sending always goes through enviarReport, so the validation runs on every tap.
        this.btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviarReport();
            }
        });
    }
}
