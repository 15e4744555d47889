/*
 * Account menu screen: it shows the user's name and photo and links to profile, preferences,
 * drivers, vehicles, credits, help and terms, plus a notification toggle and a logout button. Each
 * entry's button and label are hidden when the matching read right in app.right is false. Most
 * links check connectivity first and show a dialog instead when offline. The toggle sends the
 * inverse of the company's stored notifiable flag to the API and stores the server's answer,
 * guarded by isValidatingNotification. Name and photo are reloaded on every resume.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import quarirel.commons.App;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.MyFunctions;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.services.FlushLocationService;
import quarirel.trucker.services.FusedLocationService;
import quarirel.trucker.services.GeofencingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyActivity extends TruckerBaseActivity {

    private Button btnMenu, botaoSair, botaoAjuda, botaoTermosUso;
    private TextView tvMeusDados, tvMinhasPreferencias, tvNomeUsuario, tvMotoristas, tvVeiculos, tvCreditos;
    private Button botaoMeusDados, botaoMotoristas, botaoVeiculos, botaoMinhasPreferencias, botaoCreditos;
    private ImageView ivPerfil;
    private ToggleButton tbNotificarFrete;
    /**
     * True while a notification change is pending; the next toggle change then only clears it
     * instead of sending.
     */
    private boolean isValidatingNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        loadComponents();

        // Set before loadActions attaches the listener, so the initial state triggers no API call.
        if (this.app.company != null)
            this.tbNotificarFrete.setChecked(this.app.company.notifiable);


        loadActions();

        isValidatingNotification = false;

        // Each right controls a button and its label together, so both are hidden.
        if(!this.app.right.my_preferences_read) {
            botaoMinhasPreferencias.setVisibility(View.GONE);
            tvMinhasPreferencias.setVisibility(View.GONE);
        }

        if(!app.right.my_profile_read) {
            botaoMeusDados.setVisibility(View.GONE);
            tvMeusDados.setVisibility(View.GONE);
        }

        if(!app.right.my_trucks_read) {
            botaoVeiculos.setVisibility(View.GONE);
            tvVeiculos.setVisibility(View.GONE);
        }

        if(!app.right.my_drivers_read) {
            botaoMotoristas.setVisibility(View.GONE);
            tvMotoristas.setVisibility(View.GONE);
        }

        if(!app.right.cc_read) {
            botaoCreditos.setVisibility(View.GONE);
            tvCreditos.setVisibility(View.GONE);
        }
    }

    private void loadComponents() {
        this.btnMenu = (Button) this.findViewById(R.id.btnMenu);
        this.botaoMeusDados = (Button) this.findViewById(R.id.botaoMeusDados);
        this.tvMeusDados = (TextView) this.findViewById(R.id.tvMeusDados);
        this.botaoMinhasPreferencias = (Button) this.findViewById(R.id.botaoMinhasPreferencias);
        this.tvMinhasPreferencias = (TextView) this.findViewById(R.id.tvMinhasPreferencias);

        this.botaoMotoristas = (Button) this.findViewById(R.id.botaoMotoristas);
        this.tvMotoristas = (TextView) this.findViewById(R.id.tvMotoristas);
        this.botaoVeiculos = (Button) this.findViewById(R.id.botaoVeiculos);
        this.tvVeiculos = (TextView) this.findViewById(R.id.tvVeiculos);
        this.botaoCreditos = (Button) this.findViewById(R.id.botaoCreditos);
        this.tvCreditos = (TextView) this.findViewById(R.id.tvCreditos);

        this.ivPerfil = (ImageView) this.findViewById(R.id.ivPerfil);
        this.tvNomeUsuario = (TextView) this.findViewById(R.id.tvNomeUsuario);

        this.tbNotificarFrete = (ToggleButton) this.findViewById(R.id.tbNotificarFrete);

        this.botaoSair = (Button) this.findViewById(R.id.botaoSair);
        this.botaoAjuda = (Button) this.findViewById(R.id.botaoAjuda);
        this.botaoTermosUso = (Button) this.findViewById(R.id.botaoTermosUso);

        TextView tvVersao = (TextView) this.findViewById(R.id.tvVersao);
        tvVersao.setText(App.getVersion(context, false));

    }

    private void loadActions() {

        this.btnMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.botaoVeiculos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(context, MyVehiclesActivity.class);
                    startActivity(intent);
                }
            }
        });

        this.botaoMeusDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isOnline()) {
                    Intent intent = new Intent(context, MyProfileActivity.class);

                    // Users in group "2" or "3" open their own profile, passing their uuid under
                    // "Driver"; other groups get no extra.
                    if (app.user.grupo.equalsIgnoreCase("2") || app.user.grupo.equalsIgnoreCase("3")) {
                        intent.putExtra("Driver", app.user.uuid);
                    }

                    startActivity(intent);
                }
            }
        });

        this.botaoMinhasPreferencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isOnline()) {
                    Intent intent = new Intent(context, PreferenciasActivity.class);
                    startActivity(intent);
                }
            }
        });

        this.botaoMotoristas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    Intent intent = new Intent(context, MyDriversActivity.class);
                    startActivity(intent);
                }
            }
        });

        this.botaoCreditos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    startActivity(new Intent(context, CreditosActivity.class));
                }
            }
        });

        // Every checked change runs mudarNotificacao, including changes made in code through
        // setChecked.
        this.tbNotificarFrete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mudarNotificacao();
            }
        });

        this.botaoAjuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    startActivity(new Intent(context, TutorialActivity.class));
                }
            }
        });

        // Logout runs without a connectivity check. It logs out through the API, runs the cities
        // service, stops tracking, geofencing and fused location, then starts login with
        // CLEAR_TOP, which removes activities above a login screen already in the task.
        this.botaoSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.logout();
                CitiesService.runNow(context);
                FlushLocationService.clearTrackingNotification(context);
                FlushLocationService.stopNow(context);
                GeofencingService.stopNow(context);
                FusedLocationService.stopNow(context);

                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                App.EnviaHit(context, "MyScreen - Sair do app");
                startActivity(intent);
            }
        });

        this.botaoTermosUso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    startActivity(new Intent(context, TermosUsoActivity.class));
                }
            }
        });

    }

    private void mudarNotificacao() {

        if (app.company == null) {
            this.tbNotificarFrete.setChecked(this.tbNotificarFrete.isChecked() ? false : true);
            return;
        } else if (!isOnline()) {
            this.tbNotificarFrete.setChecked(app.company.notifiable);
            return;
        }

        // The flag keeps a second request from starting while one is pending.
        if (!isValidatingNotification) {
            isValidatingNotification = true;
            showProgress();

            // The request asks for the opposite of the stored flag, not the toggle's current
            // state.
            api.enviarMudarNotificacao(this.app.company.notifiable ? false : true, new ApiResponseHandler() {

                @Override
                public void onSuccess(JSONObject j) {

                    isValidatingNotification = false;
                    try {
                        // The stored flag comes from the response: a missing "notifiable" defaults
                        // to "0" and gives false, and any other value, such as "1", gives true.
                        app.company.notifiable = MyFunctions.parseStringJsonObject(j, "notifiable", "0").equalsIgnoreCase("0") ? false : true;
                        new OKDialog(context).carregarSalvarNotificacaoSucesso();
                    } catch (Exception e) {
                        Log.e("CreditosActivity", e.getMessage());
                    }
                    App.EnviaHit(context, "MyScreen - Ligar / desligar notifica\u00e7\u00e3o - Sucesso");
                    dismissProgress();
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();
                    // On failure the toggle is set back to the stored flag; if that changes it,
                    // the listener fires again, finds the flag still set and only clears it.
                    tbNotificarFrete.setChecked(app.company.notifiable);
                    new OKDialog(context).alert(errmsg.get(0));
                }
            });
        } else {
            // A change arriving while the flag is set, such as the one made by setChecked in
            // onError, clears the flag without sending anything.
            isValidatingNotification = false;
            return;
        }
    }

    private void loadData() {
        // Runs only with a logged-in user; the photo is requested as a thumbnail, with the profile
        // placeholder.
        if (this.app.user != null) {
            this.tvNomeUsuario.setText(app.user.name);
            api.getThumbnail(Api.getThumbPhotoUrl(app.user.photo), this.ivPerfil, R.drawable.meusdados_placeholderperfil);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Name and photo are re-read from app.user each time the screen comes back to the front.
        loadData();
    }

    /**
     * Returns false and shows an alert when NetworkUtils reports no connection; callers then skip
     * their action.
     */
    private Boolean isOnline() {
        if (NetworkUtils.isOnline(context))
            return true;
        else {
            new OKDialog(context).alert("Você não tem conectividade no momento. Ligue sua internet para acessar este recurso.");
            return false;
        }
    }
}
