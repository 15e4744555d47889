/*
 * Menu screen whose three entries each open a separate activity: LocaisPreferenciasActivity,
 * RotasPreferenciasActivity or CargasPreferenciasActivity. Each entry first records a hit through
 * App.EnviaHit. The menu button closes the screen.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import quarirel.commons.App;
import quarirel.commons.ui.BaseActivity;
import quarirel.trucker.R;

public class PreferenciasActivity extends BaseActivity {
    private Button btnMenu;
    private LinearLayout btnLocal;
    private LinearLayout btnRota;
    private LinearLayout btnCarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferencias);

        loadComponents();
        loadActions();
    }

    /**
     * Must run before loadActions, because the listeners are attached to these fields without null
     * checks.
     */
    private void loadComponents() {
        this.btnMenu = (Button)findViewById(R.id.btnMenu);
        this.btnLocal = (LinearLayout)findViewById(R.id.btnLocal);
        this.btnRota = (LinearLayout)findViewById(R.id.btnRota);
        this.btnCarga = (LinearLayout)findViewById(R.id.btnCarga);
    }

    private void loadActions() {

        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen; no result is set.
                finish();
            }
        });

        this.btnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Started with startActivity, not for a result, so nothing comes back to this
                // screen.
                final Intent intent = new Intent(context, LocaisPreferenciasActivity.class);

                // The hit is recorded before the next activity starts. This screen stays on the
                // back stack underneath it.
                App.EnviaHit(context, "PreferenciasScreen - Chamar tela Locais Preferencas", "PreferenciasScreen - Chamar tela Locais Preferencas");
                startActivity(intent);
            }
        });

        this.btnRota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Intent intent = new Intent(context, RotasPreferenciasActivity.class);

                App.EnviaHit(context, "PreferenciasScreen - Chamar tela Rotas Preferencas", "PreferenciasScreen - Chamar tela Rotas Preferencas");
                startActivity(intent);
            }
        });

        this.btnCarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               final Intent intent = new Intent(context, CargasPreferenciasActivity.class);

                App.EnviaHit(context, "PreferenciasScreen - Chamar tela Cargas Preferencas", "PreferenciasScreen - Chamar tela Cargas Preferencas");
                startActivity(intent);
            }
        });
    }
}
