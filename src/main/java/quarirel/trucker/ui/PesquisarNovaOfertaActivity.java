/*
 * Collects optional search filters (origin and destination city, a truck type, a truck model and
 * one calendar date) and returns them to the calling activity as Intent extras. onCreate binds the
 * views first, then builds the Caldroid calendar, then attaches listeners, then puts placeholder
 * text in the two spinners. That order matters: loadActions dereferences the view fields and the
 * calendar fragment created by the earlier steps. Touch listeners open dialogs whose confirm
 * button writes into the activity's selection fields. The search button reads those fields, sets
 * RESULT_OK with the extras and finishes.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.utils.DateUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.BuscarCidadeEstadoDialog;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PesquisarNovaOfertaActivity extends BaseActivity {

    /**
     * Current filter choices, where null means "not chosen". They are written only by the dialog
     * callbacks and the calendar listener, and read only by the search button handler.
     */
    private CidadeEstado origem;
    private CidadeEstado destino;
    private TruckModel truckModel;
    private TruckType truckType;
    private Date dataSelecionada;

    /**
     * Created in loadCalendario and given its listener in loadActions, so it must exist before
     * loadActions runs.
     */
    private CaldroidFragment caldroidFragment;
    private Button btnMenu;
    private EditText etAdicioneOrigem;
    private EditText etAdicioneDestino;
    private LinearLayout btnBuscarOfertas;
    private Spinner caminhoes;
    private Spinner carrocerias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisar_nova_oferta);

        loadComponents();
        loadCalendario();
        loadActions();

        // The spinners never hold real options; each shows a one-item adapter used as a label, and
        // the actual choice is made in a dialog.
        loadTitleCaminhao("Escolha um tipo de veículo");
        loadTitleCarroceria("Escolha um tipo de carroceria");
    }

    private void loadCalendario() {

        // Sets pt-BR on this activity's Resources configuration before the fragment is created, so
        // locale-dependent text built afterwards uses Portuguese (Brazil).
        Locale myLocale = new Locale("pt", "BR");
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        caldroidFragment = new CaldroidFragment();

        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH is zero-based but Caldroid takes 1 to 12. For example, March gives 2 and
        // is passed as 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

        caldroidFragment.setArguments(args);

        // replace swaps whatever is in the R.id.calendario container for this fragment. commit is
        // asynchronous, so the fragment's views are not built yet when this method returns.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendario, caldroidFragment);
        t.commit();

        // The month title text is computed once here, from today's date, through DateUtils.
        TextView tv = new TextView(context);
        tv.setText(DateUtils.getNomeMonthFromDate(new Date()));
        caldroidFragment.setMonthTitleTextView(tv);
    }

    /**
     * Replaces the whole adapter with a single-element list, so position 0 is the only one and the
     * spinner simply displays the given text. Called with the placeholder at start and after each
     * confirmation in the truck-type dialog.
     */
    private void loadTitleCaminhao(String title) {
        ArrayList<String> listSimples = new ArrayList<String>();
        listSimples.add(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listSimples);
        caminhoes.setAdapter(adapter);
        caminhoes.setSelection(0);
    }

    /**
     * Same one-item label technique as loadTitleCaminhao, applied to the carrocerias spinner.
     */
    private void loadTitleCarroceria(String title) {
        ArrayList<String> listSimples = new ArrayList<String>();
        listSimples.add(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, listSimples);
        carrocerias.setAdapter(adapter);
        carrocerias.setSelection(0);
    }

    /**
     * Must run before loadActions and the loadTitle methods, because they use these fields without
     * null checks.
     */
    private void loadComponents() {
        this.btnMenu = (Button) findViewById(R.id.btnMenu);
        this.etAdicioneOrigem = (EditText) findViewById(R.id.etAdicioneOrigem);
        this.etAdicioneDestino = (EditText) findViewById(R.id.etAdicioneDestino);
        this.caminhoes = (Spinner) findViewById(R.id.caminhoes);
        this.carrocerias = (Spinner) findViewById(R.id.carrocerias);
        this.btnBuscarOfertas = (LinearLayout) findViewById(R.id.btnBuscarOfertas);
    }

    private void loadActions() {

        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
            }
        });


        this.btnBuscarOfertas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent resposta = new Intent();

                // With no filter set, only "tudo"=1 is returned. Otherwise the origin and
                // destination keys appear only for the cities chosen, while "caminhao" and
                // "carroceria" are always present (-1 when unset) and "data" is always present
                // (empty string when unset). For example, choosing only a date gives caminhao=-1,
                // carroceria=-1, data=formatted date, and no origin or destination keys.
                if(origem==null && destino==null && truckModel==null && truckType==null && dataSelecionada==null) {
                    resposta.putExtra("tudo", 1);
                } else {

                    if(origem!=null) {
                        resposta.putExtra("origem", origem.name);
                        resposta.putExtra("idOrigem", origem.city_id);
                        resposta.putExtra("idStateOrigem", origem.state_id);
                    }

                    if(destino!=null) {
                        resposta.putExtra("destino", destino.name);
                        resposta.putExtra("idDestino", destino.city_id);
                        resposta.putExtra("idStateDestino", destino.state_id);
                    }

                    resposta.putExtra("caminhao", (truckModel == null)?-1L:truckModel.id);
                    resposta.putExtra("carroceria", (truckType == null)?-1L:truckType.id);

                    resposta.putExtra("data", (dataSelecionada == null)?"":DateUtils.getDateBusca(dataSelecionada));

                }

                // When this activity is embedded in a parent activity, the result is set on the
                // parent so that it reaches the original caller.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, resposta);
                } else {
                    getParent().setResult(Activity.RESULT_OK, resposta);
                }

                App.EnviaHit(context, "PesquisarNovaOfertaScreen - Buscar Ofertas - Sucesso", "PesquisarNovaOfertaScreen - Buscar Ofertas - Sucesso");
                finish();
            }
        });

        this.etAdicioneOrigem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP opens the dialog, and it returns false so the EditText still
                // handles the up event. Every other action returns true and is consumed before the
                // view's own touch handling sees it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
                    dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // The "positivo" tag marks the confirm button; any other button only
                            // closes the dialog and leaves origem unchanged. Confirming with
                            // nothing chosen clears both origem and the field. The field shows
                            // name + " - " + state_id.
                            if (view.getTag().equals("positivo")) {
                                CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();

                                if(cidadeEstado!=null) {
                                    origem = cidadeEstado;
                                    etAdicioneOrigem.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
                                } else {
                                    origem = null;
                                    etAdicioneOrigem.setText("");
                                }

                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }

                            // Runs after either branch, so the keyboard is hidden whether the
                            // dialog was confirmed or cancelled.
                            hideSoftKeyboard(PesquisarNovaOfertaActivity.this);
                        }
                    }).show();
                    return false;
                } else {
                    return true;
                }
            }
        });

        // Same flow as the origin field, but it writes destino and etAdicioneDestino.
        this.etAdicioneDestino.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
                    dialog.carregarBuscarApenasCidades().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (view.getTag().equals("positivo")) {
                                CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();

                                if(cidadeEstado!=null) {
                                    destino = cidadeEstado;
                                    etAdicioneDestino.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
                                } else {
                                    destino = null;
                                    etAdicioneDestino.setText("");
                                }

                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }

                            hideSoftKeyboard(PesquisarNovaOfertaActivity.this);
                        }
                    }).show();
                    return false;
                } else {
                    return true;
                }
            }
        });

        this.caminhoes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final OneChoiceDialog dialog = new OneChoiceDialog(context);
                    // Passes the current truckType to the dialog, then shows it.
                    dialog.carregarEscolhaCaminhao(truckType).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().equals("positivo")) {
                                // The dialog's checked id is looked up in
                                // TruckTypeModel.GetActives(), so it must be valid for that
                                // collection. A null id on confirm resets the choice and restores
                                // the placeholder. Cancel leaves the choice as it was.
                                if (dialog.getChekedId()!=null) {

                                    truckType = TruckTypeModel.GetActives().get(dialog.getChekedId());
                                    loadTitleCaminhao(truckType.description);
                                } else{
                                    truckType = null;
                                    loadTitleCaminhao("Escolha um tipo de veículo");
                                }
                            }
                            dialog.dismiss();
                        }
                    }).show();
                    // Same touch convention as the text fields: open the dialog on ACTION_UP and
                    // consume every other action.
                    return false;
                } else {
                    return true;
                }
            }
        });

        this.carrocerias.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final OneChoiceDialog dialog = new OneChoiceDialog(context);
                    dialog.carregarEscolhaCarroceria(truckModel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().equals("positivo")) {
                                if (dialog.getChekedId() != null) {

                                    // Resolved through TruckModelModel.GetActives() using the
                                    // dialog's checked id; the null and cancel cases behave as in
                                    // the truck-type handler.
                                    truckModel = TruckModelModel.GetActives().get(dialog.getChekedId());
                                    loadTitleCarroceria(truckModel.description);
                                } else {
                                    truckModel = null;
                                    loadTitleCarroceria("Escolha um tipo de carroceria");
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

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                if(dataSelecionada!=null) {
                    // The previous date's colours are reset first in both sub-branches, so no
                    // stale highlight remains.
                    caldroidFragment.setTextColorForDate(R.color.black, dataSelecionada);
                    caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.white), dataSelecionada);

                    // Date.equals compares exact millisecond instants, so only a date with the
                    // same instant counts as the same day.
                    if(dataSelecionada.equals(date)) {
                        dataSelecionada=null;
                    } else {
                        // Clears Caldroid's own selected dates; this activity shows its selection
                        // through the per-date colours instead.
                        caldroidFragment.clearSelectedDates();
                        caldroidFragment.setTextColorForDate(R.color.purple, date);
                        caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.yellow), date);
                        dataSelecionada = date;
                    }
                } else {
                    caldroidFragment.clearSelectedDates();
                    caldroidFragment.setTextColorForDate(R.color.purple, date);
                    caldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.yellow), date);
                    dataSelecionada = date;
                }
                // The colour changes only appear after refreshView redraws the grid.
                caldroidFragment.refreshView();
            }

            @Override
            public void onCaldroidViewCreated() {
                Button leftArrowButton = caldroidFragment.getLeftArrowButton();
                Button rightArrowButton = caldroidFragment.getRightArrowButton();
                TextView title = caldroidFragment.getMonthTitleTextView();
            }

        };

        // Attached here rather than in loadCalendario; caldroidFragment must already be created
        // when this line runs.
        caldroidFragment.setCaldroidListener(listener);
    }
}
