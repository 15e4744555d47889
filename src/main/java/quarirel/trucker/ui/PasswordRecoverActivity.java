/*
 * Password recovery screen: it checks the trimmed email, sends it to api.password_recover while a
 * progress indicator shows, and on success shows a confirmation whose dismissal opens
 * LoginActivity and closes this screen. On error it shows the first message returned.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.Verificador;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class PasswordRecoverActivity extends BaseActivity
{
    private FrameLayout btnMenu;
    private EditText editTextEmail;
    private Button btnEntrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already false when the base class's onCreate
        // runs.
        this.mustBeLogged = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passwordrecover);

        loadComponents();
        loadActions();
    }

    private void loadComponents() {
        btnMenu = (FrameLayout) findViewById(R.id.btnMenu);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        btnEntrar = (Button) findViewById(R.id.btnEntrar);

        TextView tvVersao = (TextView) findViewById(R.id.tvVersao);
        tvVersao.setText(App.getVersion(context, false));
    }

    private void loadActions() {
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editTextEmail.getText().toString().trim();
                // Invalid input only shows a dialog, and no request is sent.
                if (!Verificador.isValidEmail(email)) {
                    new OKDialog(context).carregarEmailInvalido();
                }
                else {
                    // The progress indicator stays up until either callback dismisses it.
                    showProgress();
                    api.password_recover(email, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            dismissProgress();
                            App.EnviaHit(context, "PasswordRecoverScreen - Recupera senha - Sucesso");
                            new OKDialog(context).carregarRecuperarSenhaSucesso().then(new OKDialogCallback() {
                                @Override
                                public void done() {
                                    //retorna tela login
                                    Intent i = new Intent(PasswordRecoverActivity.this, LoginActivity.class);
                                    // NEW_TASK with TASK_ON_HOME starts login in a new task that
                                    // returns to the home screen on back, and finish then closes
                                    // this screen.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(int error, ArrayList<String> message) {
                            dismissProgress();
                            // Shows only the first message in the list; the error code is not
                            // used.
                            new OKDialog(context).alert(message.get(0));
                        }
                    });
                }
            }
        });
    }
}
