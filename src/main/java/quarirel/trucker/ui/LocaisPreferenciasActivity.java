/*
 * Screen for managing the user's preferred origin and destination places. It binds two lists to
 * adapters, then loads preferences from the api. The load, add and remove responses all go through
 * parseSuccessResult, which rebuilds the cargo type lists and the place lists and hands them to
 * the adapters. Adding uses LocaisPreferidosDialog. When an entry fails validation, the dialog
 * closes, a notice is shown and the dialog reopens with the entered place. A long press asks for
 * confirmation, then removes the place from the side given by "origin" or "destination". Without
 * my_preferences_write the add button is hidden.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import quarirel.commons.App;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.Local;
import quarirel.commons.model.CargoTypeModel;
import quarirel.commons.model.LocalModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.Progress;
import quarirel.trucker.R;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.adapters.PreferenciasLocalAdapter;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.LocaisPreferidosDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocaisPreferenciasActivity extends BaseActivity {

	private Button btnMenu;
	private LinearLayout btnAdicionarLocal;


	private ArrayList<Local> origensPreferidas;
	private ArrayList<Local> destinosPreferidos;
	private ArrayList<CargoType> todasCargas;
	private ArrayList<CargoType> cargasPreferidas;

	private PreferenciasLocalAdapter origemAdapter;
	private PreferenciasLocalAdapter destinoAdapter;

	private CancelarConfirmarDialog removerDialog;
	private LocaisPreferidosDialog locaisDialog;
	private ListView lvOrigem;
	private ListView lvDestino;
	Progress progress;
	/**
	 * Makes the automatic opening of the add dialog for an empty preference set happen at most
	 * once per screen instance.
	 */
	private boolean isFirstTimeEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		origensPreferidas = new ArrayList<>();
		destinosPreferidos = new ArrayList<>();
		todasCargas = new ArrayList<>();
		cargasPreferidas = new ArrayList<>();		
		isFirstTimeEmpty = true;
		setContentView(R.layout.activity_preferencias_locais);
		loadComponents();
		loadActions();
		loadPreferences();
		
		if(!app.right.my_preferences_write){
			btnAdicionarLocal.setVisibility(View.GONE);
		}
	}

	private void parseSuccessResult(JSONObject j) {

		// Limpa os locais antes de preenchê-los novamente
		origensPreferidas.clear();
		// The lists are cleared before refilling, so a response that fails to parse leaves them
		// empty or partly filled rather than holding stale places.
		destinosPreferidos.clear();

		try {
			// Cargas
			todasCargas = CargoTypeModel.GetListJsonWithFavorite(j
					.getJSONArray("cargo_type"));
			// todasCargas carries every cargo type from "cargo_type" with its favorite flag; the
			// add button reads it to tell whether preferences were loaded.
			cargasPreferidas = CargoTypeModel.GetOnlyFavoritesListCargos(todasCargas);
			
			// Locais
			ArrayList<Local> todosLocais = LocalModel.GetListJson(j);
			for (Local local : todosLocais) {
				// Routes are left out of both lists. A place marked both origin and destination
				// appears in each, e.g. isOrigin and isDestiny true adds it to both adapters.
				if (!local.isRoute) {
					if (local.isOrigin)
						origensPreferidas.add(local);
					if (local.isDestiny)
						destinosPreferidos.add(local);
				}
			}
			
			// With no places yet and write permission, the add dialog opens on the first load
			// only.
			if(origensPreferidas.isEmpty() && destinosPreferidos.isEmpty() && isFirstTimeEmpty && app.right.my_preferences_write){
				isFirstTimeEmpty = false;
				btnAdicionarLocal.performClick();
			}

		} catch (Exception e) {
			Log.e("PreferenciasActivity", e.getMessage());
		}
		// Runs even after a parse exception, so the lists always show whatever the lists hold now.
		origemAdapter.locais = origensPreferidas;
		origemAdapter.notifyDataSetChanged();

		destinoAdapter.locais = destinosPreferidos;
		destinoAdapter.notifyDataSetChanged();
	}

	private void loadPreferences() {

		showProgress();
		// On failure a connection dialog offers to cancel, which closes the screen, or to retry,
		// which calls this method again with a new progress indicator.
		api.preferencesBuscar(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				parseSuccessResult(j);
				dismissProgress();
				App.EnviaHit(context, "LocaisPreferenciasScreen - Carregar preferencias - Sucesso", "LocaisPreferenciasScreen - Carregar preferencias - Sucesso");
				
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				App.EnviaHit(context, "LocaisPreferenciasScreen - Carregar preferencias - Erro", "LocaisPreferenciasScreen - Carregar preferencias - Erro");
				dismissProgress();

				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarProblemasConexao().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						if (view.getTag().equals("negativo")) {
							// Cancelar
							dialog.dismiss();
							LocaisPreferenciasActivity.this.finish();
						} else if (view.getTag().equals("positivo")) {
		
							LocaisPreferenciasActivity.this.dismissProgress();
							dialog.dismiss();
							loadPreferences();
						}
					}
				}).show();
			}
		});
	}

	private void addLocalPreferido(Local local) {
		App.EnviaHit(context, "LocaisPreferenciasScreen - Adicionar local preferido - Sucesso", "LocaisPreferenciasScreen - Adicionar local preferido - Sucesso");
		showProgress();

		// The add response is parsed the same way as a full load. The dialog is closed only on
		// success, so after an error the user's entry stays open for correction.
		api.preferencesAddLocal(local, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				parseSuccessResult(j);
				dismissProgress();
				locaisDialog.dismiss();

			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				App.EnviaHit(context, "LocaisPreferenciasScreen - Adicionar local preferido - Erro", "LocaisPreferenciasScreen - Adicionar local preferido - Erro");
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void removerLocalPreferido(Local local, String tail) {

		showProgress();

		// The tail value tells the api which side to remove the place from: "origin" or
		// "destination".
		api.preferencesRemoverLocal(local, tail, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				parseSuccessResult(j);
				dismissProgress();
				App.EnviaHit(context, "LocaisPreferenciasScreen - Remover local preferido - Sucesso", "LocaisPreferenciasScreen - Remover local preferido - Sucesso");
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {

				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void loadComponents() {

		btnMenu = (Button) findViewById(R.id.btnMenu);
		btnAdicionarLocal = (LinearLayout) findViewById(R.id.btnAdicionarLocal);


		lvOrigem = (ListView) findViewById(R.id.lvOrigem);
		lvDestino = (ListView) findViewById(R.id.lvDestino);

		origemAdapter = new PreferenciasLocalAdapter(context, origensPreferidas);
		lvOrigem.setAdapter(origemAdapter);

		destinoAdapter = new PreferenciasLocalAdapter(context, destinosPreferidos);
		lvDestino.setAdapter(destinoAdapter);

	}

	private void carregarLocaisPreferidos(Local local) {

		locaisDialog = new LocaisPreferidosDialog(context, this);

		// A null place opens an empty add form; a given place reopens the form filled with it
		// after a validation notice.
		if (local == null) {
			locaisDialog.carregarAdicionarLocalPreferidos()
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					handlerLocaisPreferidos(view);
				}
			}).show();

		} else {
			locaisDialog.carregarLocaisPreferidos(local)
			.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					handlerLocaisPreferidos(view);
				}
			}).show();
		}
	}

	private void handlerLocaisPreferidos(View view) {

		if (view.getTag().equals("positivo")) {

			final Local localObj = locaisDialog.GetLocalFavorito();

			// A place without a chosen city is rejected; the notice's callback reopens the dialog
			// with the same entry.
			if (localObj.city.city_id == null) {
				locaisDialog.dismiss();

				new OKDialog(context).carregarPreferenciasSemCidade().then(new OKDialogCallback() {

					@Override
					public void done() {
						carregarLocaisPreferidos(localObj);
					}
				});

				// Local sem origem, destino ou rota marcado
			} else if (localObj.isOrigin == false && localObj.isDestiny == false && localObj.isRoute == false) {
				locaisDialog.dismiss();

				new OKDialog(context).carregarPreferenciasSemCheckOrigemDestino().then(new OKDialogCallback() {

					@Override
					public void done() {
						carregarLocaisPreferidos(localObj);
					}
				});

			}

			else {
				addLocalPreferido(locaisDialog.GetLocalFavorito());
			}

		} else {
			// Cancelling with no saved places closes the whole screen, because there is nothing to
			// show.
			locaisDialog.dismiss();
			if(origensPreferidas.isEmpty() && destinosPreferidos.isEmpty()){
				finish();
			}
		}
	}

	private void loadActions() {

		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				LocaisPreferenciasActivity.this.finish();
			}
		});

		btnAdicionarLocal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CitiesService.verificaCargaServico(getApplicationContext());
				// An empty cargo list means preferences have not loaded yet, so it reloads instead
				// of opening the dialog; that reload may open the dialog itself on the first empty
				// result.
				if(todasCargas.isEmpty()){
					loadPreferences();
				}else{
					carregarLocaisPreferidos(null);
				}
			}
		});

		// Origens
		if(app.right.my_preferences_write){
			lvOrigem.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
	
					// The position indexes the list last given to the adapter by
					// parseSuccessResult.
					final Local local = origemAdapter.locais.get(position);
	
					removerDialog = new CancelarConfirmarDialog(context);
					removerDialog.carregarRemoverLocalPreferido()
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							if (view.getTag().equals("positivo")) {
								removerLocalPreferido(local, "origin");
							}
							removerDialog.dismiss();
						}
					}).show();
	
					// Returning true consumes the long press, so no normal item click follows it.
					return true;
				}
			});
		}

		// Destinos
		lvDestino.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {

				final Local local = destinoAdapter.locais.get(position);

				removerDialog = new CancelarConfirmarDialog(context);
				removerDialog.carregarRemoverLocalPreferido()
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						if (view.getTag().equals("positivo")) {
							removerLocalPreferido(local, "destination");
						}
						removerDialog.dismiss();
					}
				}).show();

				return true;
			}
		});
	}
}
