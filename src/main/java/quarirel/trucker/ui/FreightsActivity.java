/*
 * Shows the user's freights in two collapsible lists, active ones and history, with a search box
 * that filters both as the user types. On creation it binds two adapters and wires the handlers.
 * It then fetches freights through the api behind a progress indicator, or, when offline, reads a
 * stored copy once the user dismisses a notice. processJson splits the result by status into the
 * working lists, sorts them, keeps them as the originals and calls reloadList. reloadList points
 * each adapter at either the originals or freshly filtered copies and shows or hides each list.
 * Row taps open a loading order screen and long presses a detail screen, both keyed by the
 * freight's uuid.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import quarirel.commons.App;
import quarirel.commons.bean.Freight;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.FreightsAdapter;
import quarirel.trucker.ui.adapters.FreightsHistoryAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreightsActivity extends BaseActivity {
    private LinearLayout btnFretesAtivos;
    private LinearLayout btnFretesHistorico;
    private Button btnMenu;
    private EditText etBusca;
    private FreightsAdapter freightsAdapter;
    /**
     * Working lists that the search filters from; processJson fills them and then replaces them
     * with the sorted lists it gets back.
     */
    private ArrayList<Freight> fretesAtivos;
    /**
     * Lists shown when the search box is empty; after processJson they are the same objects as the
     * working lists, and before it they are separate empty lists.
     */
    private ArrayList<Freight> fretesAtivosOriginal;
    private ArrayList<Freight> historicoFretes;
    private ArrayList<Freight> historicoFretesOriginal;
    private FreightsHistoryAdapter historyAdapter;
    /**
     * One arrow serves both lists, so whichever show method runs last sets its image; reloadList
     * calls the history one second.
     */
    private ImageView ivArrowHistorico;
    private ListView listaFretesAtivos;
    private ListView listaHistoricoFretes;
    /**
     * True when the launching intent carries a "Motorista" extra, whatever its value; it chooses
     * what the menu button does.
     */
    private boolean isMotorista;
    private ImageView splash;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freights);
        
        // loadComponents hands fretesAtivos and historicoFretes to the adapters, so these must
        // exist before it runs.
        fretesAtivos = new ArrayList<Freight>();
        historicoFretes = new ArrayList<Freight>();
        fretesAtivosOriginal = new ArrayList<Freight>();
        historicoFretesOriginal = new ArrayList<Freight>();

        isMotorista = getIntent().hasExtra("Motorista");
        
        loadComponents();
        loadActions();
        // With every list still empty, this only hides both lists until loadExpandableList
        // delivers data.
        reloadList();
    	loadExpandableList();
    }

    private void loadComponents() {
        btnMenu = (Button)findViewById(R.id.btnMenu);
        
        btnFretesAtivos = (LinearLayout)findViewById(R.id.btnFretesAtivos);
        btnFretesHistorico = (LinearLayout)findViewById(R.id.btnFretesHistorico);
        
        etBusca = (EditText)findViewById(R.id.etBusca);
        ivArrowHistorico = (ImageView)findViewById(R.id.ivArrowHistorico);
        
        listaFretesAtivos = (ListView)findViewById(R.id.listaFretesAtivos);
        listaHistoricoFretes = (ListView)findViewById(R.id.listaHistoricoFretes);

        // The adapters start on these list objects, but reloadList later reassigns their freights
        // field, so what they show is whatever reloadList last chose.
        freightsAdapter = new FreightsAdapter(context, fretesAtivos);
        listaFretesAtivos.setAdapter(freightsAdapter);
        
        historyAdapter = new FreightsHistoryAdapter(context, historicoFretes);
        listaHistoricoFretes.setAdapter(historyAdapter);
    }

    /**
     * Opening an empty list keeps it hidden and shows a toast instead; reloadList passes false for
     * empty lists, so the toast appears only when the user taps the header.
     */
    private void showFretesAtivos(boolean show) {
        if (show) {
            if (freightsAdapter.freights.size() > 0) {
                listaFretesAtivos.setVisibility(ListView.VISIBLE);
                ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowupgrey);
            }
            else {
                listaFretesAtivos.setVisibility(ListView.GONE);
                ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowdowngrey);
                Toast.makeText(getApplicationContext(), "Você não possui fretes ativos!", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            listaFretesAtivos.setVisibility(ListView.GONE);
            ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowdowngrey);
        }
    }

    /**
     * Same rules as showFretesAtivos, applied to the history list and adapter.
     */
    private void showFretesHistorico(boolean show) {
        if (show) {
            if (historyAdapter.freights.size() > 0) {
                listaHistoricoFretes.setVisibility(ListView.VISIBLE);
                ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowupgrey);
            }
            else {
                listaHistoricoFretes.setVisibility(ListView.GONE);
                ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowdowngrey);
                Toast.makeText(getApplicationContext(), "Você não possui fretes no histórico!", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            listaHistoricoFretes.setVisibility(ListView.GONE);
            ivArrowHistorico.setImageResource(R.drawable.meusfretes_arrowdowngrey);
        }
    }
    
    /**
     * Decides what each list shows. When both working lists are empty it restores the originals
     * and sets visibility by their size, ignoring the search text. Otherwise it filters the full
     * working lists, not what the adapters currently show, so each keystroke starts from the
     * complete data.
     */
    private void reloadList() {
        if ((fretesAtivos.size() <= 0) && (historicoFretes.size() <= 0)) {
            freightsAdapter.freights = fretesAtivosOriginal;
            freightsAdapter.notifyDataSetChanged();
            
            historyAdapter.freights = historicoFretesOriginal;
            historyAdapter.notifyDataSetChanged();

            if (fretesAtivosOriginal.size() > 0)
                showFretesAtivos(true);
            else showFretesAtivos(false);
            
            if (historicoFretesOriginal.size() > 0)
                showFretesHistorico(true);
            else
                showFretesHistorico(false);
            
            return;
        }

        // Matching is a case-insensitive substring test against origin city, destination city, the
        // long-form order date and the cargo type description, in that order; the else-if chain
        // adds a freight at most once. Example: typing "CAMP" becomes "camp", which is found in an
        // origin of "Campinas", so the freight is added and the remaining fields are not checked.
        if (!etBusca.getText().toString().equals("")) {
            ArrayList<Freight> fretesAtivosBusca = new ArrayList<Freight>();
            ArrayList<Freight> fretesHistoricoBusca = new ArrayList<Freight>();

            // Frete Ativos
            for (Freight freteAtivo : fretesAtivos) {
                // Any exception from this chain, such as a null link, is logged and counted as an
                // error hit, and that freight is left out of the results while the loop goes on.
                try {
                    if (freteAtivo.offer.ordem.lot.fromAdress.city.name.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Origem
                        fretesAtivosBusca.add(freteAtivo);    
                    }
                    else if (freteAtivo.offer.ordem.lot.toAddress.city.name.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Destino
                        fretesAtivosBusca.add(freteAtivo);
                    }
                    else if (DateUtils.getLongDate(freteAtivo.offer.ordem.date).toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Data
                        fretesAtivosBusca.add(freteAtivo);
                    }
                    else if (freteAtivo.offer.ordem.lot.cargo.cargoType.description.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Carga
                        fretesAtivosBusca.add(freteAtivo);
                    }
                } catch (Exception ex) {
                    Log.e("FreightsActivity", ex.getMessage() == null ? "" : ex.getMessage());
                    App.EnviaHit(context, "FreightsScreen - Carregar fretes ativos - Erro");
                }
            }
            // This success hit is sent after the loop whether or not some rows failed.
            App.EnviaHit(context, "FreightsScreen - Carregar fretes ativos - Sucesso");

            // Historico
            for (Freight freteHistorico : historicoFretes) {
                try {
                    if (freteHistorico.offer.ordem.lot.fromAdress.city.name.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Origem
                        fretesHistoricoBusca.add(freteHistorico);    
                    }
                    else if (freteHistorico.offer.ordem.lot.toAddress.city.name.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Destino
                        fretesHistoricoBusca.add(freteHistorico);
                    }
                    else if (DateUtils.getLongDate(freteHistorico.offer.ordem.date).toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Data
                        fretesHistoricoBusca.add(freteHistorico);
                    }
                    else if (freteHistorico.offer.ordem.lot.cargo.cargoType.description.toLowerCase().contains(etBusca.getText().toString().toLowerCase())) { // Carga
                        fretesHistoricoBusca.add(freteHistorico);
                    }
                } catch(Exception ex) {
                    Log.e("FreightsActivity", ex.getMessage() == null ? "" : ex.getMessage());
                    App.EnviaHit(context, "FreightsScreen - Carregar historico de fretes - Erro");
                }
            }
            App.EnviaHit(context, "FreightsScreen - Carregar historico de fretes - Sucesso");

            // Assigning the new list and notifying makes the ListView redraw from it; passing
            // false for an empty result hides the list without a toast.
            freightsAdapter.freights = fretesAtivosBusca;
            freightsAdapter.notifyDataSetChanged();
            if (fretesAtivosBusca.size() > 0)
                showFretesAtivos(true);
            else
                showFretesAtivos(false);
            
            historyAdapter.freights = fretesHistoricoBusca;
            historyAdapter.notifyDataSetChanged();
            if (fretesHistoricoBusca.size() > 0)
                showFretesHistorico(true);
            else
                showFretesHistorico(false);
        }
        else {
            if ((fretesAtivos.size() == 0) && (historicoFretes.size() == 0)) {
                new OKDialog(context).alertOK("Busca de Fretes", "Não existem itens nas listas");
            } else {
                // Clearing the search puts the full sorted lists back.
                freightsAdapter.freights = fretesAtivosOriginal;
                freightsAdapter.notifyDataSetChanged();
                
                historyAdapter.freights = historicoFretesOriginal;
                historyAdapter.notifyDataSetChanged();

                if (fretesAtivosOriginal.size() > 0)
                    showFretesAtivos(true);
                else
                    showFretesAtivos(false);
                
                if (historicoFretesOriginal.size() > 0)
                    showFretesHistorico(true);
                else
                    showFretesHistorico(false);
            }
        }
    }

    private void loadActions() {
        btnMenu.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
			    if (isMotorista) {
    				Intent intent = new Intent(context, LoginActivity.class);
    	            // These flags start the login screen as a task root above the home screen,
    	            // closing any activities stacked over an existing instance of it.
    	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
    	            startActivity(intent);
			    }
			    else {
			        // Without the extra, the menu button just closes this screen.
			        finish();
			    }
			}
        });
        
        btnFretesAtivos.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // The header toggles on current visibility; opening goes through showFretesAtivos,
                // so an empty list gives a toast instead.
                if (listaFretesAtivos.getVisibility() == ListView.VISIBLE)
                    showFretesAtivos(false);
                else
                    showFretesAtivos(true);
            }
        });
        
        btnFretesHistorico.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                if (listaHistoricoFretes.getVisibility() == ListView.VISIBLE)
                    showFretesHistorico(false);
                else
                    showFretesHistorico(true);
            }
        });
        
		etBusca.addTextChangedListener(new TextWatcher(){
			// Runs after every edit, deletions included, so the results follow the full text in
			// the box.
			public void afterTextChanged(Editable s) { reloadList(); }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Positions refer to the list currently shown by the adapter (possibly filtered)
		listaFretesAtivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Offline, a row opens only if its freight uuid is found in the offline store;
            	// online it opens without that check.
            	if (!NetworkUtils.isOnline(context) && !FreightOfflineModel.freightExists(freightsAdapter.freights.get(position).uuid)) {
            		new OKDialog(context).alert("Este detalhe de frete necessita ser carregado pelo menos uma vez com a internet para ser posteriormente acessado offline.");
            		return;
            	}
            	
                Intent intent = new Intent(context, OrdemCarregamentoActivity.class);
                // Only the uuid is passed, under the "frete" key.
                intent.putExtra("frete", freightsAdapter.freights.get(position).uuid);
	            startActivity(intent);
            }
        });
		
		listaHistoricoFretes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if (!NetworkUtils.isOnline(context) && !FreightOfflineModel.freightExists(historyAdapter.freights.get(position).uuid)) {
            		new OKDialog(context).alert("Este detalhe de frete necessita ser carregado pelo menos uma vez com a internet para ser posteriormente acessado offline.");
            		return;
            	}
            	
            	Intent intent = new Intent(context, OrdemCarregamentoActivity.class);
                intent.putExtra("frete", historyAdapter.freights.get(position).uuid);
	            startActivity(intent);
            }
        });

		// A long press on a row of either list opens the freight's detail.
		AdapterView.OnItemLongClickListener detalhe = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent = new Intent(context, DetalhesFreteActivity.class);
                // The row's item is read from the parent and cast to Freight, so one listener
                // serves both adapters; returning true consumes the long press so the short-click
                // handler does not also fire.
                intent.putExtra("frete", ((Freight) parent.getItemAtPosition(position)).uuid);
	            startActivity(intent);
	            return true;
            }
        };
		listaFretesAtivos.setOnItemLongClickListener(detalhe);
		listaHistoricoFretes.setOnItemLongClickListener(detalhe);
    }

    private void loadExpandableList() {
    	// Offline, the stored freights load only after the user dismisses the notice, through the
    	// dialog callback.
    	if (!NetworkUtils.isOnline(context)) {
        	new OKDialog(context).alert("Você está sem conectividade com a Internet. Serão exibidos somente os fretes salvos a última vez que você acessou o aplicativo com Internet.").then(new OKDialogCallback() {
				public void done() {
	        		loadFretesOffline();
				}
			});
        } else {
        	showProgress();
	        // The api call returns at once; the progress shown here is dismissed in both
	        // callbacks.
	        api.fretesBuscar("0", new ApiResponseHandler(){
				public void onSuccess(JSONObject response){
					dismissProgress();
					// Clearing first keeps a new load from appending to the freights of an earlier
					// one.
					fretesAtivos.clear();
	            	historicoFretes.clear();
	            	
	            	try {
            			// The raw response is stored before parsing, so it is kept even if
            			// processJson cannot read it; an exception here skips processJson and
            			// shows its message.
            			FreightOfflineModel.salvaFretes(response.toString());
            			processJson(response);
            		} catch(Exception ex) {
            			new OKDialog(context).alert(ex.getMessage());
            		}
				}
				
				public void onError(int errno, ArrayList<String> errmsg){
					dismissProgress();
					// Only the first error message is shown.
					new OKDialog(context).alert(errmsg.get(0));
				}
			});
        }
    }
    
    /**
     * Fills the working lists from an object holding a "freights" array. A missing or malformed
     * array makes getJSONArray or the parsing throw, and the empty catch then skips the rest,
     * reloadList included, so the screen is not refreshed.
     */
    private void processJson(JSONObject json) {
    	try {
    		JSONArray lista = json.getJSONArray("freights");
    		ArrayList<Freight> fretes = new ArrayList<Freight>();

	        if(lista != null) { 
	        	fretes = FreightModel.GetListJson(lista);
        		
	        	for (Freight freight : fretes) {
	        		// Fretes Ativos
	        		if (freight.status == 1) {
	        			fretesAtivos.add(freight);
	        		}
	        		// Histórico
	        		else {
	        			historicoFretes.add(freight);
	        		}
	        	}
	        	
	        	// Active freights are ordered earliest first and history latest first. Both calls
	        	// return the lists that replace the fields.
	        	fretesAtivos = FreightModel.orderFreight(fretesAtivos, true);
	        	historicoFretes = FreightModel.orderFreight(historicoFretes, false);

	        	// From here the originals and the working lists are the same objects; searching
	        	// never changes them, it builds new lists.
	        	fretesAtivosOriginal = fretesAtivos;
	        	historicoFretesOriginal = historicoFretes;
        	}

        	reloadList();
	    } catch(Exception ex) {}
    }
    
    private void loadFretesOffline() {
    	// Stored freights go through the same parsing as a live response, so if they cannot be
    	// read as a freights object, processJson's catch leaves the lists as they were.
    	processJson(FreightOfflineModel.obterFretes());
    	dismissProgress();
    }
}
