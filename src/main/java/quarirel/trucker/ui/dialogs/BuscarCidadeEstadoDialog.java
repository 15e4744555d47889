/*
 * Lets the user search the local CidadeEstado table and pick a city or a state. Exactly one of the
 * carregarBuscar methods must be called before showing. Each one sets which kinds to search and,
 * through carregarMensagemSimples, wires the list and the text watcher. On every text change, up
 * to two LIKE queries run: rows with cityid 0 count as states and all other rows as cities. The
 * results fill a sectioned adapter. Tapping a data row stores it and clicks the confirm button, so
 * the caller's listener can read the pick through GetCidadeEstadoEscolhido.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;

import quarirel.commons.bean.CidadeEstado;
import quarirel.trucker.R;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.adapters.PreferenciasLocalCidadeEstadoAdapter;

import java.util.ArrayList;

public class BuscarCidadeEstadoDialog extends Dialog {

    private final TextView tvAdicioneCidade;
    private final EditText etAdicioneCidade;
    private final Button btnCancelar;
    private final Button btnConfirmar;
    private final ListView lvCidade;

    /**
     * Result lists for the latest query; each search clears them and may replace them with fresh
     * query results.
     */
    private ArrayList<CidadeEstado> cidadelistCidadeEstado;
    private ArrayList<CidadeEstado> estadolistCidadeEstado;

    private final PreferenciasLocalCidadeEstadoAdapter cidadeAdapter;
    private final Context context;

    private Button btnProcurarCidade;

    /**
     * Search-scope flags set by the carregarBuscar methods; when both stay false the watcher runs
     * no query and the list is hidden.
     */
    private boolean onlyStates;
    private boolean onlyCities;

    /**
     * Null until a data row is tapped; afterwards it holds the most recent pick.
     */
    private CidadeEstado cidadeEstadoEscolhido;

    public BuscarCidadeEstadoDialog(Context context)
    {
        super(context, R.style.CustomDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        View layout = getLayoutInflater().inflate(R.layout.dialog_buscar_cidade_estado, null);

        TextView tvTitulo = (TextView) layout.findViewById(R.id.tvTitulo);
        tvAdicioneCidade = (TextView) layout.findViewById(R.id.tvAdicioneCidade);
        etAdicioneCidade = (EditText) layout.findViewById(R.id.etAdicioneCidade);
        btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        btnConfirmar = (Button) layout.findViewById(R.id.btnConfirmar);
        lvCidade = (ListView) layout.findViewById(R.id.lvCidade);

        cidadelistCidadeEstado = new ArrayList<>();
        estadolistCidadeEstado = new ArrayList<>();

        cidadeAdapter = new PreferenciasLocalCidadeEstadoAdapter(context);
        lvCidade.setAdapter(cidadeAdapter);

        this.context = context;

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Hooks touch handling on the whole inflated tree so that taps outside the inputs close
        // the keyboard.
        this.setupUI(layout);

        // Runs after all views are wired, once per dialog instance.
        CitiesService.verificaCargaServico(context);

    }

    /**
     * Needs a focused view in the dialog: with none, getCurrentFocus() is null and the call
     * throws.
     */
    private static void hideSoftKeyboard(BuscarCidadeEstadoDialog buscarCidadeEstadoDialog)
    {
        InputMethodManager inputManager = (InputMethodManager) buscarCidadeEstadoDialog.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(buscarCidadeEstadoDialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Walks the view tree depth-first, giving every view except text fields, lists and spinners a
     * touch listener that hides the keyboard.
     */
    private void setupUI(View view)
    {
        try {
            //Para demais views que não essas hidraremos todo o teclado
            if(!(view instanceof EditText) && !(view instanceof ListView) && !(view instanceof Spinner))
            {
                view.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        BuscarCidadeEstadoDialog.hideSoftKeyboard(BuscarCidadeEstadoDialog.this);
                        // Returning false leaves the touch unconsumed, so buttons and other views
                        // still handle it normally.
                        return false;
                    }
                });
            }

            // Recurses into each child, so nested layouts at any depth get the same listener.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        }
        catch (Exception ex)
        {
            // Log.e does not accept a null message, hence the empty-string fallback.
            Log.e("Dialog", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    /**
     * Enables both scopes, so results show a state section followed by a city section.
     */
    public BuscarCidadeEstadoDialog carregarBuscarTudo()
    {
        onlyCities = true;
        onlyStates = true;

        tvAdicioneCidade.setText("Escolha uma cidade ou estado");

        return carregarMensagemSimples();
    }

    /**
     * Sets only onlyCities; onlyStates keeps its current value, which is false on a fresh dialog.
     */
    public BuscarCidadeEstadoDialog carregarBuscarApenasCidades()
    {
        onlyCities = true;

        tvAdicioneCidade.setText("Escolha uma cidade");

        return carregarMensagemSimples();
    }

    /**
     * Sets only onlyStates; onlyCities keeps its current value, which is false on a fresh dialog.
     */
    public BuscarCidadeEstadoDialog carregarBuscarApenasEstados()
    {
        onlyStates = true;

        tvAdicioneCidade.setText("Escolha um estado");


        return carregarMensagemSimples();
    }

    /**
     * Call this once per dialog: addTextChangedListener adds rather than replaces, so a second
     * call would run every search twice.
     */
    private BuscarCidadeEstadoDialog carregarMensagemSimples()
    {
        lvCidade.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Stops the parent from taking over the gesture, so the list can scroll inside a
                // scrolling container; returning false keeps the list's own handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        lvCidade.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int rowType = cidadeAdapter.getItemViewType(position);

                // Only rows of view type 0 are taken as a choice; taps on rows of any other type
                // do nothing.
                if (rowType == 0) {
                    cidadeEstadoEscolhido = (CidadeEstado) cidadeAdapter.getItem(position);

                    BuscarCidadeEstadoDialog.hideSoftKeyboard(BuscarCidadeEstadoDialog.this);
                    // Clicking confirm in code invokes the caller's listener with the
                    // "positivo"-tagged button, as if the user had confirmed.
                    btnConfirmar.performClick();
                }
            }
        });

        etAdicioneCidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {

                // Any text with a hyphen hides the list and skips the search, leaving the previous
                // rows in the adapter.
                if(etAdicioneCidade.getText().toString().contains("-"))
                {
                    lvCidade.setVisibility(View.GONE);
                }
                else
                {
                    try
                    {

                        String query;

                        cidadelistCidadeEstado.clear();
                        estadolistCidadeEstado.clear();

                        // Up to three characters match as a prefix and longer text matches
                        // anywhere: "rio" becomes "rio%", "porto" becomes "%porto%", and empty
                        // text becomes "%", which matches every row up to the limit.
                        if (etAdicioneCidade.getText().toString().length() <= 3)
                        {
                            query = etAdicioneCidade.getText().toString() + "%";
                        }
                        else
                        {
                            query = "%" + etAdicioneCidade.getText().toString() + "%";
                        }

                        if(onlyCities)
                        {
                            // City rows are those whose cityid is not "0", matched on either the
                            // clean name or the name, sorted by name and capped at 100.
                            cidadelistCidadeEstado = new ArrayList<>(Select.from(CidadeEstado.class)
                                    .whereOr(Condition.prop("citycleanname").like(query), Condition.prop("name").like(query))
                                    .and(Condition.prop("cityid").notEq(String.valueOf(0)))
                                    .orderBy("name asc")
                                    .limit("100")
                                    .list());

                        }

                        if(onlyStates)
                        {
                            // State rows are the ones stored with cityid "0", using the same
                            // match, order and cap of 100.
                            estadolistCidadeEstado = new ArrayList<>(Select.from(CidadeEstado.class)
                                    .whereOr(Condition.prop("citycleanname").like(query), Condition.prop("name").like(query))
                                    .and(Condition.prop("cityid").eq(String.valueOf(0)))
                                    .orderBy("name asc")
                                    .limit("100")
                                    .list());

                        }

                        // Emptied before the refill so rows from the previous query never mix with
                        // the new ones.
                        cidadeAdapter.clearAdapter();

                        //Se o tamanho for zero significa que não possui nenhum item encontrado na listagem e não monta a lista.
                        if (cidadelistCidadeEstado.isEmpty() && estadolistCidadeEstado.isEmpty())
                        {
                            lvCidade.setVisibility(View.GONE);
                        }
                        else
                        {
                            etAdicioneCidade.setVisibility(View.VISIBLE);
                            lvCidade.setVisibility(View.VISIBLE);

                            // The "Estado" header is added only before the first state, so states
                            // come first under one header and cities follow under their own.
                            boolean isFirstState = true;

                            for (int i = 0; i < estadolistCidadeEstado.size(); i++)
                            {
                                CidadeEstado estado = estadolistCidadeEstado.get(i);

                                if(isFirstState)
                                {
                                    if (isFirstState)
                                    {
                                        isFirstState = false;
                                        cidadeAdapter.addSectionHeaderItem("Estado");
                                    }
                                    cidadeAdapter.addItem(estado);
                                }
                                else
                                    cidadeAdapter.addItem(estado);
                            }

                            boolean isFirstCity = true;

                            for (int i = 0; i < cidadelistCidadeEstado.size(); i++) {
                                CidadeEstado cidade = cidadelistCidadeEstado.get(i);

                                if(isFirstCity)
                                {
                                    if (isFirstCity)
                                    {
                                        isFirstCity = false;
                                        cidadeAdapter.addSectionHeaderItem("Cidade");
                                    }
                                    cidadeAdapter.addItem(cidade);
                                }
                                else
                                    cidadeAdapter.addItem(cidade);
                            }

                            // Notified once after all rows are added instead of once per row.
                            cidadeAdapter.notifyDataSetChanged();

                        }


                    } catch (Exception ex) {
                        // Any query or adapter failure is only logged; the list keeps whatever
                        // state it reached.
                        Log.e("Local Preferido", ex.getMessage());
                    }
                }
            }
        });

        return this;
    }

    /**
     * Same tag scheme as the other dialogs: cancel is "negativo" and confirm is "positivo". A null
     * listener changes nothing.
     */
    public BuscarCidadeEstadoDialog setOnClickListener(android.view.View.OnClickListener click)
    {
        if(click != null)
        {
            btnCancelar.setTag("negativo");
            btnCancelar.setOnClickListener(click);

            btnConfirmar.setTag("positivo");
            btnConfirmar.setOnClickListener(click);
        }
        return this;
    }

    /**
     * Returns null if the user confirms or cancels without tapping a row.
     */
    public CidadeEstado GetCidadeEstadoEscolhido() {
        return cidadeEstadoEscolhido;
    }

    @Override
    public void show() {
        super.show();
    }
}
