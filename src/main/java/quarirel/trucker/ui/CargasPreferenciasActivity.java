/*
 * Shows the cargo types the server returns and lets the user toggle which ones are preferred,
 * sending each toggle to the server straight away. The fields todasCargas, cargasPreferidas,
 * choices and checkeds hold the last state the server confirmed, and parseSuccessResult is the
 * only place that replaces them from a response. A tap builds a candidate selection from a copy of
 * checkeds and sends it with updateCargasPreferidasTo. The adapter is only given new lists after a
 * success response, or given the old lists back after an error. Loading and updating both show the
 * progress indicator and report a success or error hit.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ToggleButton;

import quarirel.commons.App;
import quarirel.commons.bean.CargoType;
import quarirel.commons.model.CargoTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.PreferenciasCargasAdapter;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class CargasPreferenciasActivity extends BaseActivity {

	private Button btnMenu;
	private ListView lvCargas;
	
	private PreferenciasCargasAdapter cargasAdapter;
	private ArrayList<CargoType> todasCargas;
	private ArrayList<CargoType> cargasPreferidas;
	private ArrayList<String> choices;
	private ArrayList<Integer> checkeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferencias_cargas);
		
		// Inicializando variáveis
		todasCargas = new ArrayList<CargoType>();
		// Start with empty lists so that loadComponents can build the adapter before the server
		// responds; the list stays empty until loadPreferences succeeds.
		cargasPreferidas = new ArrayList<CargoType>();
		choices = CargoTypeModel.GetListStringFromArray(todasCargas);
		checkeds = CargoTypeModel.GetListIntegerFromArray(todasCargas, cargasPreferidas);
		
		loadComponents();
		loadActions();
		
		loadPreferences();
	}
	
	/**
	 * Rebuilds every list from the "cargo_type" array; if parsing throws, the previous lists stay
	 * in place and are handed to the adapter again, so the screen keeps its last confirmed state.
	 */
	private void parseSuccessResult(JSONObject response) {
		try {
			todasCargas = CargoTypeModel.GetListJsonWithFavorite(response.getJSONArray("cargo_type"));
			cargasPreferidas = CargoTypeModel.GetOnlyFavoritesListCargos(todasCargas);
			
			choices = CargoTypeModel.GetListStringFromArray(todasCargas);
			checkeds = CargoTypeModel.GetListIntegerFromArray(todasCargas, cargasPreferidas);
		} catch (Exception e) {
			Log.e("PreferenciasActivity", e.getMessage());
		}
		
		// The adapter reads these fields directly, so assigning them and then calling
		// notifyDataSetChanged is what redraws the rows.
		cargasAdapter.choices = choices;
		cargasAdapter.checkeds = checkeds;
		
		cargasAdapter.notifyDataSetChanged();
	}
	
	private void loadPreferences() {
		showProgress();
		api.preferencesBuscar(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				parseSuccessResult(response);
				dismissProgress();
				
				App.EnviaHit(context, "Preferencias da Carga - Carregar - Sucesso", "Preferencias da Carga - Carregar - Sucesso");
			}

			@Override
			public void onError(int errno, final ArrayList<String> errmsg) {
				App.EnviaHit(context, "Preferencias da Carga - Carregar - Erro", "Preferencias da Carga - Carregar - Erro");
				
				dismissProgress();
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarProblemasConexao().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The connection dialog marks its buttons by tag: "negativo" closes this
						// screen, and "positivo" retries the whole load, which shows the progress
						// indicator again.
						if (v.getTag().equals("negativo")) {
							dialog.dismiss();
							finish();
						} else if (v.getTag().equals("positivo")) {
							dismissProgress();
							dialog.dismiss();
							loadPreferences();
						}
					}
				}).show();
				
				
			}
		});
	}
	
	/**
	 * The parameter hides the field of the same name; the fields only change when
	 * parseSuccessResult handles the success response.
	 */
	private void updateCargasPreferidasTo(ArrayList<CargoType> cargasPreferidas) {
		showProgress();
		api.preferencesUpdateListCargas(cargasPreferidas, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				parseSuccessResult(response);
				dismissProgress();
				
				App.EnviaHit(context, "Preferencias da Carga - Atualizar - Sucesso", "Preferencias da Carga - Atualizar - Sucesso");
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				App.EnviaHit(context, "Preferencias da Carga - Atualizar - Erro", "Preferencias da Carga - Atualizar - Erro");
				
				dismissProgress();
				
				// retornar estado dos checkbox ao anterior
				cargasAdapter.choices = choices;
				cargasAdapter.checkeds = checkeds;
				cargasAdapter.notifyDataSetChanged();
				
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);
		lvCargas = (ListView) findViewById(R.id.lvCargas);
		
		cargasAdapter = new PreferenciasCargasAdapter(context, choices, checkeds);
		lvCargas.setAdapter(cargasAdapter);
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lvCargas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Without the preferences write right, a tap only shows the missing-permission
				// dialog and no toggle or request happens.
				if (app.right.my_preferences_write) {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.imgvCheck);
					check.setChecked(!check.isChecked());
					
					// The change goes into a copy, so checkeds still holds the confirmed selection
					// if the request fails.
					ArrayList<Integer> checkedsCopy = new ArrayList<Integer>(checkeds);
					
					if (check.isChecked()) {
						if (!checkedsCopy.contains(position))
							checkedsCopy.add(position);
					} else {
						// indexOf turns the position value into a list index; passing position
						// straight to remove(int) would remove by index instead. For example, with
						// checkeds [4, 1], unchecking row 1 removes index 1 and leaves [4].
						if (checkedsCopy.contains(position))
							checkedsCopy.remove(checkedsCopy.indexOf(position));
					}
					
					CargasPreferenciasActivity.this.updateCargasPreferidasTo(CargoTypeModel.GetListCargosWithIds(todasCargas, checkedsCopy));
					
				} else {
					new OKDialog(context).carregarFaltaPermissaoAcao();
				}
			}
		});

	}

}
