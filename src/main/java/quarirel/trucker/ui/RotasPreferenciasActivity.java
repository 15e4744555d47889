/*
 * Shows the user's preferred routes and lets them add or remove routes through the preferences
 * API. loadPreferences, addLocalPreferido and removerRotaPreferida each pass the server's full
 * response to parseSuccessResult. That method refills the cargo lists and the route list and
 * refreshes the adapter, so the screen always shows the server's latest state. The
 * my_preferences_write right controls three things: whether the add button is visible, whether a
 * long click offers removal, and whether an empty first load opens the add dialog on its own.
 * Adding a route goes through LocaisPreferidosDialog, and handlerLocaisPreferidos checks that both
 * origin and destination cities are set before anything is sent.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import quarirel.trucker.R;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.adapters.PreferenciasLocalAdapter;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.LocaisPreferidosDialog;

import java.util.ArrayList;

import org.json.JSONObject;

	public class RotasPreferenciasActivity extends BaseActivity {
		
		private Button btnMenu;
		private LinearLayout btnAdicionarRota;
		private ListView lvRotas;
		
		private ArrayList<CargoType> cargasPreferidas;
		private ArrayList<CargoType> todasCargas;
		private ArrayList<Local> rotasPreferidas;
		/**
		 * Makes the add dialog open by itself at most once per activity instance. It is cleared
		 * before performClick, so a later empty response cannot reopen the dialog.
		 */
		private boolean isFirstTimeEmpty;
		
		private CancelarConfirmarDialog removerDialog;
		private PreferenciasLocalAdapter localAdapter;
		private LocaisPreferidosDialog locaisDialog;
		
/**************************************************************************************************/

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_preferencias_rotas);
			
			// The lists are created before loadComponents, which hands rotasPreferidas to the
			// adapter, and before loadPreferences, whose response refills them.
			rotasPreferidas = new ArrayList<Local>();
			todasCargas = new ArrayList<CargoType>();
			cargasPreferidas = new ArrayList<CargoType>();
			isFirstTimeEmpty = true;
			
			loadComponents();
			loadActions();
			loadPreferences();
			// The click listener is still registered, but parseSuccessResult also checks the right
			// before calling performClick.
			if (!app.right.my_preferences_write) btnAdicionarRota.setVisibility(View.GONE);
		}
	
/**************************************************************************************************/
		
		private void parseSuccessResult(JSONObject json) {
			 // The same list object is emptied and refilled. If parsing throws partway, the
			 // adapter below still receives whatever was added before the failure.
			 rotasPreferidas.clear();
			try {
				// todasCargas is replaced here. The add button checks whether it is empty to
				// choose between reloading preferences and opening the dialog.
				todasCargas = CargoTypeModel.GetListJsonWithFavorite(json.getJSONArray("cargo_type"));
				cargasPreferidas = CargoTypeModel.GetOnlyFavoritesListCargos(todasCargas);
				
				ArrayList<Local> todosLocais = LocalModel.GetListJson(json);
				for (Local local: todosLocais) {
					// Only locals flagged isRoute are kept for this screen; the rest of the
					// response is dropped.
					if (local.isRoute)rotasPreferidas.add(local);
				}
				
				// Abre o dialogo de adicionar rota na primeira vez que a lista vem vazia
				if (rotasPreferidas.isEmpty() && isFirstTimeEmpty && app.right.my_preferences_write) {
					isFirstTimeEmpty = false;
					// This runs the add button's listener. If no cargo types arrived it calls
					// loadPreferences again; otherwise it opens the empty add dialog.
					btnAdicionarRota.performClick();
				}
				
			} catch (Exception e) {
				Log.e("PreferenciasActivity", e.getMessage());
			}

			// Points the adapter at the refilled list and redraws it, including when parsing
			// failed.
			localAdapter.locais = rotasPreferidas;
			localAdapter.notifyDataSetChanged();
		}

		/**************************************************************************************************/
		private void loadPreferences() {
			showProgress();
			api.preferencesBuscar(new ApiResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					parseSuccessResult(json);
					dismissProgress();
					App.EnviaHit(context, "RotasPreferenciasScreen - Carregar preferencias - Sucesso", "RotasPreferenciasScreen - Carregar preferencias - Sucesso");
				}

				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					App.EnviaHit(context, "RotasPreferenciasScreen - Carregar preferencias - Erro", "RotasPreferenciasScreen - Carregar preferencias - Erro");
					dismissProgress();
					// The retry dialog's negative button closes the screen, and its positive
					// button starts loadPreferences again.
					final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
					dialog.carregarProblemasConexao().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (view.getTag().equals("negativo")) {
								dialog.dismiss();
								finish();
							} else if (view.getTag().equals("positivo")) {
								dismissProgress();
								dialog.dismiss();
								loadPreferences();
							}
						}
					}).show();
				}
			});
		}

	private void addLocalPreferido(final Local local) {
		showProgress();
		api.preferencesAddLocal(local, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				parseSuccessResult(json);
				dismissProgress();
				// The dialog is dismissed only on success. On error it stays open and only the
				// first error message is shown.
				locaisDialog.dismiss();
				App.EnviaHit(context, "RotasPreferenciasScreen - Adicionar local preferido - Sucesso", "RotasPreferenciasScreen - Adicionar local preferido - Sucesso");
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void removerRotaPreferida(final Local local) {
		showProgress();
		api.preferencesRemoverLocal(local, null, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				parseSuccessResult(json);
				dismissProgress();
				App.EnviaHit(context, "RotasPreferenciasScreen - Remover rota preferida - Sucesso", "RotasPreferenciasScreen - Remover rota preferida - Sucesso");
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**************************************************************************************************/
		
		private void loadComponents() {
			btnMenu=(Button)findViewById(R.id.btnMenu);
			btnAdicionarRota=(LinearLayout)findViewById(R.id.btnAdicionarRota);
			lvRotas=(ListView)findViewById(R.id.lvRotas);
			localAdapter = new PreferenciasLocalAdapter(context, rotasPreferidas);
			lvRotas.setAdapter(localAdapter);		
		}
		
		private void carregarLocaisPreferidos(Local local) {
			 // Each call builds a new dialog and replaces locaisDialog, which
			 // handlerLocaisPreferidos reads from.
			 locaisDialog = new LocaisPreferidosDialog(context, this );
			 // A null local opens an empty add form. A non-null local reopens the form filled with
			 // the values the user entered before a validation warning.
			 if(local == null){
				 locaisDialog.carregarAdicionarRotasPreferidas().setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View view) {
						 handlerLocaisPreferidos(view);
					 }
				 }).show();
			 } else  {
				 locaisDialog.carregarRotasPreferidas(local).setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View view) {
						 handlerLocaisPreferidos(view);
					 }
				 }).show();
			 }
		 }

		private void handlerLocaisPreferidos(View view){
			if (view.getTag().equals("positivo")) {
				// Origin is checked before destination. If both cities are missing, only the
				// origin warning shows, and after it is acknowledged the dialog reopens with
				// localObj.
				final Local localObj = locaisDialog.GetLocalFavorito();
				if (localObj.origin.city_id == null) {

					locaisDialog.dismiss();
					new OKDialog(context).carregarPreferenciasSemOrigem(new OKDialogCallback() {
						@Override
						public void done() {
							carregarLocaisPreferidos(localObj);
						}
					});
				} else if (localObj.destination.city_id == null) {
					locaisDialog.dismiss();
					new OKDialog(context).carregarPreferenciasSemDestino(new OKDialogCallback() {
						@Override
						public void done() {
							carregarLocaisPreferidos(localObj);
						}
					});
				} else {
					// Reads the local from the dialog a second time instead of reusing localObj.
					addLocalPreferido(locaisDialog.GetLocalFavorito());
				}
			} else {
				locaisDialog.dismiss();
				// Cancelling while no routes exist leaves the screen entirely.
				if (rotasPreferidas.isEmpty()) finish();
			}
		}
		
		private void loadActions() {
			btnMenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			btnAdicionarRota.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CitiesService.verificaCargaServico(getApplicationContext());
					// An empty todasCargas means no cargo types have been loaded yet, so the click
					// reloads preferences instead of opening the dialog.
					if (todasCargas.isEmpty())
						loadPreferences();
					else
						carregarLocaisPreferidos(null);
				}
			});
			
			if (app.right.my_preferences_write) {
				lvRotas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> adapter, View view,
												   int position, long id) {
						// The position indexes the adapter's list, which is the same
						// rotasPreferidas object that parseSuccessResult refills.
						final Local local = localAdapter.locais.get(position);

						removerDialog = new CancelarConfirmarDialog(context);
						removerDialog.carregarRemoverRotaPreferida()
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (v.getTag().equals("positivo")) {
											removerRotaPreferida(local);
										}
										// The dialog is closed for either button, but only the
										// positive one sends the removal.
										removerDialog.dismiss();
									}
								}).show();
						// Returning true consumes the long click so it does not also count as a
						// normal item click.
						return true;
					}
				});
			}
		}
	}
