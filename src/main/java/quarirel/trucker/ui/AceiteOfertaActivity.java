/*
 * Lets a carrier accept a freight offer. It loads the offer, the active drivers, the trucks able
 * to take the offer and the credit balance from the API. The user then picks a truck, driver, load
 * capacity and time period through dialogs, and the choices are checked before the acceptance is
 * posted. onCreate builds the views and handlers and starts GPS and the offer request, and
 * onResume refreshes drivers, trucks and credits each time the screen comes back. The loaded offer
 * and the selections live in fields shared by the click handlers. A successful acceptance stores
 * the freight, sets its geofences and opens the loading order screen, while a toggle swaps the
 * form for a route map with a fuel cost calculator.
 */
package quarirel.trucker.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import quarirel.commons.App;
import quarirel.commons.bean.Driver;
import quarirel.commons.bean.Freight;
import quarirel.commons.bean.Offer;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.DriverModel;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.commons.model.MyGeoFenceModel;
import quarirel.commons.model.OfferModel;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.VehicleModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MapUtils;
import quarirel.trucker.R;
import quarirel.trucker.services.GeofencingService;
import quarirel.trucker.ui.custom.HourComparator;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.InputDialog;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also receives the GoogleMap through onMapReady, which arms the first route drawing.
 */
public class AceiteOfertaActivity extends BaseActivity implements OnMapReadyCallback {

	private static final String TAG = AceiteOfertaActivity.class.getSimpleName();
	/**
	 * Static handler whose every message calls drawMap on the instance that last ran
	 * loadComponents. It is handed to the directions request and signalled on the map's first
	 * camera change.
	 */
	private static Handler taskHandler;

	private GoogleMap map;
	private ImageView ivCaminhao;
	private ImageView ivCapacidade;
	private ImageView ivMotorista;
	private ImageView ivHorario;

	/**
	 * Current position, seeded from the stored latitude and longitude params (defaulting to -23.0
	 * and -46.0) and updated by the GPS listener.
	 */
	private double latitudeAtual;
	private double longitudeAtual;
	/**
	 * Balance and per-acceptance cost, both filled from the credits response and compared by
	 * aceitarOferta.
	 */
	private double meusCreditos;
	private double custoCreditos;

	private RelativeLayout secaoSaldo;
	private RelativeLayout secaoCustoViagem;
	private RelativeLayout layoutMapa;
	private RelativeLayout secaoCompletarCadastro;
	private RelativeLayout secaoCapacidadeCarga;

	private ScrollView rolador;
	private ScrollView roladorViagem;

	private TextView tvHorario;
	private TextView tvApelido;
	private TextView tvNomeMotorista;
	private TextView tvEscolhaHorario;
	private TextView tvCapacidadeCarga;
	private TextView tvCapacidadeCargaDetalhe;
	private TextView saldo;
	private TextView tvInstrucaoAviso;

	private EditText consumo;
	private EditText precoCombustivel;

	private ToggleButton tbMapaLista;
	private ToggleButton tbAmpliarReduzir;

	/**
	 * Trucks the API reports as able to take this offer. The truck dialog's checked index points
	 * into this list.
	 */
	private ArrayList<Vehicle> vehiclesAptos;
	private SupportMapFragment mapFragment;

	private LinearLayout botaoConfirmarFrete;

	private Button btnCalcular;
	private Button btnMenu;
	/**
	 * Offer, driver and truck used for the acceptance; each stays null until it is loaded or
	 * picked.
	 */
	private Offer offer;
	private Driver driver;
	private Vehicle vehicle;
	/**
	 * Chosen period number from offer.hours, where 0 means none is picked. It is sent as period_id
	 * only when non-zero.
	 */
	private int hour;
	/**
	 * Capacity exactly as typed, where an empty string means none. It is parsed as a double
	 * wherever it is checked or shown.
	 */
	private String capacity;
	/**
	 * GPS position marker, replaced on each location update and recreated by drawMap.
	 */
	private Marker me;
	/**
	 * Kept so onDestroy can unregister the GPS updates.
	 */
	private LocationListener gpsListener;

	/**
	 * Route points that MapUtils.getDirections fills for the offer and that drawMap draws.
	 */
	private final ArrayList<LatLng> directions = new ArrayList<LatLng>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The position comes from the last stored params until the GPS reports a fix.
		latitudeAtual = App.getParamDouble(context, "latitude", -23.0);
		longitudeAtual = App.getParamDouble(context, "longitude", -46.0);

		// Starting values meaning no balance loaded, no cost, no capacity and no eligible trucks
		// yet.
		meusCreditos = -1;
		custoCreditos = 0;
		capacity = "";
		vehiclesAptos = new ArrayList<>();

		setContentView(R.layout.activity_aceite_oferta);

		// loadComponents must run first, because loadActions, setMapPosition and the offer
		// callback all use the views it finds and the taskHandler it creates. formatarCapacidade
		// then shows the generic label unless the offer has already arrived.
		loadComponents();
		loadActions();
		setMapPosition();
		loadOffer(getIntent().getExtras());
		formatarCapacidade();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume hides the map section and shows the form.
		hideShowMap(false);

		// The lists are reloaded on every resume, so changes made on the screens opened from here
		// show up on return. The offer uuid extra also keys the eligible-truck request.
		loadMotoristas();
		loadCaminhoes(getIntent().getExtras().getString("offer"));
		loadCredits();
		mapFragment.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves the map view, the same as btnMenu, and only finishes from the form.
		if (tbMapaLista.isChecked()) {
			tbMapaLista.setChecked(false);
		} else {
			finish();
		}
	}

	/**
	 * Finds every view, clears their texts, hides the sections that need data, requests the map
	 * and creates taskHandler.
	 */
	private void loadComponents() {
		btnMenu = (Button) this.findViewById(R.id.btnMenu);
		btnCalcular = (Button) this.findViewById(R.id.btnCalcular);

		tbMapaLista = (ToggleButton) this.findViewById(R.id.tbMapaLista);
		tbAmpliarReduzir = (ToggleButton) this.findViewById(R.id.tbAmpliarReduzir);

		secaoSaldo = (RelativeLayout) this.findViewById(R.id.secaoSaldo);
		saldo = (TextView) this.findViewById(R.id.saldo);
		saldo.setText("");

		ivCaminhao = (ImageView) this.findViewById(R.id.ivCaminhao);
		ivCapacidade = (ImageView) this.findViewById(R.id.ivCapacidade);
		ivMotorista = (ImageView) this.findViewById(R.id.ivMotorista);
		ivHorario = (ImageView) this.findViewById(R.id.ivHorario);

		RelativeLayout secaoOpcoesFrete = (RelativeLayout) this.findViewById(R.id.secaoOpcoesFrete);
		secaoCustoViagem = (RelativeLayout) this.findViewById(R.id.secaoCustoViagem);

		layoutMapa = (RelativeLayout) this.findViewById(R.id.layoutMapa);

		rolador = (ScrollView) this.findViewById(R.id.rolador);
		roladorViagem = (ScrollView) this.findViewById(R.id.roladorViagem);

		botaoConfirmarFrete = (LinearLayout) this.findViewById(R.id.botaoConfirmarFrete);

		tvApelido = (TextView) this.findViewById(R.id.tvApelido);
		tvApelido.setText("");
		tvNomeMotorista = (TextView) this.findViewById(R.id.tvNomeMotorista);
		tvNomeMotorista.setText("");
		tvHorario = (TextView) this.findViewById(R.id.tvHorario);
		tvHorario.setText("");
		tvEscolhaHorario = (TextView) this.findViewById(R.id.tvEscolhaHorario);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later with the map. Until then map is null and drawMap does
		// nothing.
		mapFragment.getMapAsync(this);
		// A missing or outdated Play Services gets its error dialog shown.
		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (res != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(res, this, 1234).show();
		}

		consumo = (EditText) this.findViewById(R.id.consumo);
		precoCombustivel = (EditText) this.findViewById(R.id.precoCombustivel);

		tvCapacidadeCarga = (TextView) this.findViewById(R.id.tvCapacidadeCarga);
		tvCapacidadeCargaDetalhe = (TextView) this.findViewById(R.id.tvCapacidadeCargaDetalhe);

		// The trip cost scroller starts hidden and is shown only through the map toggle.
		roladorViagem.setVisibility(View.GONE);

		secaoCompletarCadastro = (RelativeLayout) this.findViewById(R.id.secaoCompletarCadastro);
		tvInstrucaoAviso = (TextView) this.findViewById(R.id.tvInstrucaoAviso);

		secaoCapacidadeCarga = (RelativeLayout) this.findViewById(R.id.secaoCapacidadeCarga);

		// The balance section appears only after loadCaminhoes finds eligible trucks and the user
		// has panel_accept.
		secaoSaldo.setVisibility(View.GONE);

		// When the rights object cannot be read, the exception is swallowed and the confirm button
		// and freight options stay visible.
		try {
			if (!app.right.panel_accept) {
				botaoConfirmarFrete.setVisibility(View.GONE);
				secaoOpcoesFrete.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		this.secaoCompletarCadastro.setVisibility(View.GONE);

		// The handler is created on the thread running onCreate, so drawMap runs on the UI thread.
		taskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				drawMap();
			}
		};
	}

	/**
	 * true shows the map layout, and false removes it from the layout with GONE.
	 */
	private void hideShowMap(boolean ligaDesliga) {
		if (ligaDesliga) {
			this.layoutMapa.setVisibility(View.VISIBLE);
		} else {
			this.layoutMapa.setVisibility(View.GONE);
		}
	}

	/**
	 * The checks run in order: a driver must be chosen, the balance must cover the cost, and a
	 * period must be chosen when the offer has hours. The acceptance is posted only when all three
	 * pass.
	 */
	private void aceitarOferta() {
		if (driver == null) {
			new OKDialog(context).carregarFormFailEscolherMotoristaFrete();
		} else if (meusCreditos < custoCreditos) {
			App.EnviaHit(context, "DetalhesOfertaScreen - Creditos insuficientes");
			if (app.right.cc_write) {
				final CancelarConfirmarDialog dialog1 = new CancelarConfirmarDialog(context);
				dialog1.carregarCreditosNaoSuficientes().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The dialog's buttons are told apart by their tags: negativo cancels and
						// positivo confirms.
						if (view.getTag().equals("negativo")) {
							dialog1.dismiss();
							AceiteOfertaActivity.this.dismissProgress();
						} else if (view.getTag().equals("positivo")) {
							AceiteOfertaActivity.this.dismissProgress();
							dialog1.dismiss();
							Intent intent = new Intent(AceiteOfertaActivity.this.context, CreditosActivity.class);
							AceiteOfertaActivity.this.startActivity(intent);
						}
					}
				}).show();
			} else {
				App.EnviaHit(context, "DetalhesOfertaScreen - Verificar creditos - Erro");
				new OKDialog(context).carregarFaltaCreditos();
			}
		} else if (offer.hours != null && hour == 0) {
			new OKDialog(context).carregarFaltaHorario();
		} else {
			// The payload holds the capacity as typed, the truck and driver ids as strings, and
			// period_id only when a period was chosen. If building it fails, json stays empty and
			// is still sent.
			String json = "";
			JSONObject object = new JSONObject();

			try {
				object.put("capacity", capacity);
				object.put("company_truck_id", String.valueOf(vehicle.id));
				object.put("driver_id", String.valueOf(driver.id));
				if (hour != 0) {
					object.put("period_id", hour);
				}
				json = object.toString();
			} catch (Exception e) {
				Log.e("DetalheOfertasActivity", e.getMessage());
			}

			showProgress();
			// The offer uuid identifies the offer on the server, and the progress dialog is
			// dismissed in both callbacks.
			api.enviarDadosAceiteFrete(offer.uuid, json, new ApiResponseHandler() {
				@Override
				public void onSuccess(JSONObject j) {
					dismissProgress();
					try {
						App.EnviaHit(context, "DetalhesOfertaScreen - Aceite da oferta - Sucesso");

						// Only status 42 with a freight field is acted on. A freight value of -2
						// means this truck already accepted the offer, and anything else is parsed
						// as the new freight. Other responses leave the screen as it is.
						if (j.has("status")) {
							if (j.getString("status").equals("42")) {
								if (j.has("freight")) {
									try {
										if (j.getString("freight").equals("-2")) {
											new OKDialog(context).alert("Você já aceitou esta oferta com este caminhão");
										} else {
											// The freight is linked to the local offer and driver
											// before its geofences are set from it. A geofence
											// failure is only logged and does not stop the flow.
											JSONObject jsonFrete = j.getJSONObject("freight");
											Freight frete = FreightModel.GetObjectJson(jsonFrete);
											frete.offer = offer;
											frete.driver = driver;
											try {
												MyGeoFenceModel.setGeofencesForFreight(frete);
												GeofencingService.getNow(context);
											}
											catch(Exception ex) {
												Log.d(AceiteOfertaActivity.TAG, "cannot start geofences " + ex.getMessage());
											}

											// The raw freight JSON is saved through
											// FreightOfflineModel before the loading order screen
											// opens. That screen gets the freight, driver and
											// truck uuids, the three trailer ids in order and the
											// period, and this screen finishes so back does not
											// return to it.
											FreightOfflineModel.salvarFrete(jsonFrete.toString());
											String freightUuid = jsonFrete.getString("uuid");
											Intent intent = new Intent(context, OrdemCarregamentoActivity.class);
											intent.putExtra("frete", freightUuid);
											intent.putExtra("motorista", driver.uuid);
											intent.putExtra("veiculo", vehicle.truck.uuid);
											ArrayList<String> carretas = new ArrayList<>();
											carretas.add(vehicle.trailer1_id);
											carretas.add(vehicle.trailer2_id);
											carretas.add(vehicle.trailer3_id);
											intent.putExtra("carretas", carretas);
											intent.putExtra("horario", hour);
											startActivity(intent);
											finish();
										}
									}
									catch (JSONException ex) {
										new OKDialog(context).alert(ex.getMessage());
									}
								}
							}
						}

					} catch(Exception ex) {
						// Any other failure while handling the response shows its message.
						AceiteOfertaActivity.this.dismissProgress();
						new OKDialog(AceiteOfertaActivity.this.context).alert(ex.getMessage());
					}
				}

				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					dismissProgress();
					// Only the first error message is shown.
					new OKDialog(context).alert(errmsg.get(0));
				}
			});
		}
	}

	/**
	 * Warns about a capacity right after it is typed, using the same bands as verificarCapacidade
	 * but without going on to accept. The vehicle capacity has its dots removed before parsing.
	 * For a vehicle of 30.000 (30000): under 7500 is refused and cleared, under 22500 asks for
	 * confirmation, over 52500 is refused and cleared, over 30000 asks for confirmation, and 22500
	 * to 30000 passes silently.
	 */
	private void avisarCuidadoCapacidade() {
		if (vehicle != null && !capacity.isEmpty()) {
			final double digitado = Double.parseDouble(capacity);
			final double veiculo = Double.parseDouble(vehicle.capacity.replace(".", ""));
			final double minVeiculo = veiculo * 0.25;
			final double minAvisoVeiculo = veiculo * 0.75;
			final double maxVeiculo = veiculo * 1.75;

			// A refusal clears capacity once the dialog is dismissed, and formatarCapacidade then
			// blanks the typed part of the detail text.
			if (digitado < minVeiculo) {
				(new OKDialog(context)).carregarFormFailCapacidadeCargaBaixa().then(new OKDialogCallback() {
					@Override
					public void done() {
						capacity = "";
						formatarCapacidade();
					}
				});
			} else if (digitado < minAvisoVeiculo) {
				final CancelarConfirmarDialog dialog1 = new CancelarConfirmarDialog(context);
				dialog1.carregarFormFailCapacidadeCargaBaixaCuidado().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Cancelling a warning clears the capacity, and confirming keeps it.
						if (view.getTag().equals("negativo")) {
							capacity = "";
							formatarCapacidade();
							dialog1.dismiss();
						} else if (view.getTag().equals("positivo")) {
							dialog1.dismiss();
						}
					}
				}).show();
			} else if (digitado > maxVeiculo) {
				(new OKDialog(context)).carregarFormFailCapacidadeCargaAlta().then(new OKDialogCallback() {
					@Override
					public void done() {
						capacity = "";
						formatarCapacidade();
					}
				});
			} else if (digitado > veiculo) {
				final CancelarConfirmarDialog dialog1 = new CancelarConfirmarDialog(context);
				dialog1.carregarFormFailCapacidadeCargaAltaCuidado().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (view.getTag().equals("negativo")) {
							capacity = "";
							formatarCapacidade();
							dialog1.dismiss();
						} else if (view.getTag().equals("positivo")) {
							dialog1.dismiss();
						}
					}
				}).show();
			}
		}
	}

	/**
	 * Runs on confirm once a vehicle is set and, for price types other than 2, a capacity too.
	 * Price type 2 skips the capacity bands, matching loadOffer hiding the capacity section for
	 * it. A value inside the bands goes straight to aceitarOferta, a value in a warning band goes
	 * there only after confirmation, and a refused value clears capacity and stops.
	 */
	private void verificarCapacidade() {
		App.EnviaHit(context, "DetalhesOfertaScreen - Verificar capacidade", "DetalhesOfertaScreen - Verificar capacidade");
		if (vehicle != null) {

			if (offer.ordem.lot.price_type_id != 2) {
				final double digitado = Double.parseDouble(capacity);
				final double veiculo = Double.parseDouble(vehicle.capacity.replace(".", ""));
				final double minVeiculo = veiculo * 0.25;
				final double minAvisoVeiculo = veiculo * 0.75;
				final double maxVeiculo = veiculo * 1.75;

				// With a vehicle capacity of 30000, 20000 falls in the 7500 to 22500 warning band,
				// 40000 falls in the 30000 to 52500 band, and 25000 goes straight to
				// aceitarOferta.
				if (digitado < minVeiculo) {
					(new OKDialog(context)).carregarFormFailCapacidadeCargaBaixa().then(new OKDialogCallback() {
						@Override
						public void done() {
							capacity = "";
							formatarCapacidade();
						}
					});
				} else if (digitado < minAvisoVeiculo) {
					final CancelarConfirmarDialog dialog1 = new CancelarConfirmarDialog(context);
					dialog1.carregarFormFailCapacidadeCargaBaixaCuidado().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (view.getTag().equals("negativo")) {
								capacity = "";
								formatarCapacidade();
								dialog1.dismiss();
							} else if (view.getTag().equals("positivo")) {
								dialog1.dismiss();
								aceitarOferta();
							}
						}
					}).show();
				} else if (digitado > maxVeiculo) {
					(new OKDialog(context)).carregarFormFailCapacidadeCargaAlta().then(new OKDialogCallback() {
						@Override
						public void done() {
							capacity = "";
							formatarCapacidade();
						}
					});
				} else if (digitado > veiculo) {
					final CancelarConfirmarDialog dialog1 = new CancelarConfirmarDialog(context);
					dialog1.carregarFormFailCapacidadeCargaAltaCuidado().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (view.getTag().equals("negativo")) {
								capacity = "";
								formatarCapacidade();
								dialog1.dismiss();
							} else if (view.getTag().equals("positivo")) {
								dialog1.dismiss();
								aceitarOferta();
							}
						}
					}).show();
				} else {
					aceitarOferta();
				}
			} else {
				aceitarOferta();
			}

		}
	}

	/**
	 * Builds the capacity labels from the most specific source available: the chosen vehicle's
	 * truck model unit, then the offer's price type, then a generic label. Unit l or price type
	 * /m³ switches to litres, and anything else is kg. An empty capacity leaves only the vehicle
	 * maximum, or nothing when there is no vehicle.
	 */
	private void formatarCapacidade() {
		String stringCapacidade = this.capacity;

		if (vehicle != null) {
			String unit = "kg";
			TruckModel truckModel = TruckModelModel.GetTruckModelById(vehicle.truck_model_id);

			if (truckModel.unit.equalsIgnoreCase("l"))  {
				unit = " litros";
			}

			// The typed value gets the unit and a trailing space, and is followed by the vehicle
			// maximum in parentheses.
			String textoCapacidade = (stringCapacidade.isEmpty() ? "" : CurrencyUtils.getThousandNoDecimalStringFormatted(Double.parseDouble(stringCapacidade)) + unit + " ");
			// The dot in the vehicle capacity is a thousands separator, as in the capacity checks.
			tvCapacidadeCargaDetalhe.setText(textoCapacidade + "(máximo do seu veículo: " + CurrencyUtils.getThousandNoDecimalStringFormatted(Double.parseDouble(vehicle.capacity.replace(".", ""))) + unit + ")");

			tvCapacidadeCarga.setText("Capacidade de Carga, em " + unit + " (Informe o máximo de carga para este tipo de de produto transportado)");
		} else if (offer != null) {
			String unit = "kg";
			if (offer.ordem.lot.priceType.description.equalsIgnoreCase("/m³"))  {
				unit = " litros";
			}

			tvCapacidadeCargaDetalhe.setText(stringCapacidade.isEmpty() ? "" : CurrencyUtils.getThousandNoDecimalStringFormatted(Double.parseDouble(stringCapacidade)) + unit);
			tvCapacidadeCarga.setText("Capacidade de Carga, em " + unit + " (Informe o máximo de carga para este tipo de de produto transportado)");
		} else {
			tvCapacidadeCargaDetalhe.setText("");
			tvCapacidadeCarga.setText("Capacidade de Carga (Informe o máximo de carga para este tipo de de produto transportado)");
		}
	}

	/**
	 * Wires every button and toggle; the handlers read and write the shared selection fields.
	 */
	private void loadActions() {
		this.btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tbMapaLista.isChecked()) {
					tbMapaLista.setChecked(false);
				} else {
					finish();
				}
			}
		});

		// This section is shown when no truck is eligible, and it opens the vehicle list only for
		// users with my_trucks_write.
		this.secaoCompletarCadastro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.right.my_trucks_write) {
					Intent intent = new Intent(context, MyVehiclesActivity.class);
					App.EnviaHit(context, "DetalhesOfertaScreen - Completar Cadastro do veiculo", "DetalhesOfertaScreen - Completar Cadastro do veiculo");
					startActivity(intent);
				}
			}
		});

		// Checked shows the map, the trip cost section and its scroller and hides the form and
		// confirm button; unchecked restores the form.
		this.tbMapaLista.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					hideShowMap(true);
					secaoCustoViagem.setVisibility(View.VISIBLE);
					roladorViagem.setVisibility(View.VISIBLE);
					rolador.setVisibility(View.GONE);
					botaoConfirmarFrete.setVisibility(View.GONE);
				} else {
					hideShowMap(false);
					secaoCustoViagem.setVisibility(View.GONE);
					roladorViagem.setVisibility(View.GONE);
					rolador.setVisibility(View.VISIBLE);
					botaoConfirmarFrete.setVisibility(View.VISIBLE);
				}
			}
		});

		// Confirm requires a vehicle, then a capacity unless the price type is 2, before
		// verificarCapacidade runs.
		this.botaoConfirmarFrete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (vehicle == null) {
					(new OKDialog(context)).carregarFormFailEscolherVeiculoFrete();
				} else if (capacity.isEmpty() && offer.ordem.lot.price_type_id != 2) {
					(new OKDialog(context)).carregarFormFailCapacidadeCarga();
				} else {
					verificarCapacidade();
				}
			}
		});

		// offer.hours is sorted in place before the dialog is built, so the dialog's checked index
		// lines up with the same list when the period number is read. With nothing checked, the
		// choice is cleared to 0. Errors, such as no offer loaded yet, are only logged.
		this.ivHorario.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final OneChoiceDialog dialog = new OneChoiceDialog(context);
					Collections.sort(offer.hours, new HourComparator());
					dialog.carregarEscolhaHorarioOferta(hour, offer.hours);
					dialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog.getChekedId() != null) {
								hour = offer.hours.get(dialog.getChekedId()).number;
								String horaInicio = String.valueOf(hour);
								tvHorario.setText(DateUtils.getHourOffer(horaInicio));
								dialog.cancel();
							} else {
								hour = 0;
								tvHorario.setText("");
								dialog.cancel();
							}
						}

					});

					dialog.show();
				} catch (Exception ex) {
					Log.e("DetalheOferta", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		// With eligible trucks, the checked index selects from vehiclesAptos and the capacity
		// labels are rebuilt for that truck's unit, while nothing checked clears the truck. With
		// none, a dialog offers MyVehiclesActivity to users with my_trucks_write.
		this.ivCaminhao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (vehiclesAptos.size() > 0) {

					final OneChoiceDialog dialog = new OneChoiceDialog(context);
					dialog.carregarMeusCaminhoesAptos(vehicle, vehiclesAptos);
					dialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog.getChekedId() != null) {
								vehicle = vehiclesAptos.get(dialog.getChekedId());
								tvApelido.setText(vehicle.truck.alias);
								formatarCapacidade();

								dialog.cancel();
							} else {
								vehicle = null;
								tvApelido.setText("");
								formatarCapacidade();

								dialog.cancel();
							}
						}

					});

					dialog.show();
				} else {
					if (app.right.my_trucks_write) {
						final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
						dialog.carregarOfertaFaltaVeiculosAptos().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (view.getTag().equals("negativo")) {
									dialog.dismiss();
									AceiteOfertaActivity.this.dismissProgress();
								} else if (view.getTag().equals("positivo")) {
									AceiteOfertaActivity.this.dismissProgress();
									dialog.dismiss();
									Intent intent = new Intent(AceiteOfertaActivity.this.context, MyVehiclesActivity.class);
									AceiteOfertaActivity.this.startActivity(intent);
								}
							}
						}).show();
					} else {
						(new OKDialog(context)).carregarFaltaVeiculoApto();
					}
				}
			}
		});

		// Prompts in litres when the vehicle's model unit is l or the offer's price type is /m³,
		// and in kg otherwise, prefilled with the current capacity. The entered text replaces
		// capacity as it is, then the labels are redrawn and the range warnings run.
		this.ivCapacidade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String titulo = "Capacidade de carga";
				String descricao = "Entre com a capacidade de carga em kg:";
				String hint = "Capacidade de carga em kg";

				if (vehicle != null) {
					TruckModel truckModel = TruckModelModel.GetTruckModelById(vehicle.truck_model_id);

					if (truckModel.unit.equalsIgnoreCase("l") || offer.ordem.lot.priceType.description.equalsIgnoreCase("/m³")) {
						descricao = "Entre com a capacidade de carga em litros:";
						hint = "Capacidade de carga em litros";
					}
				} else if (offer != null && offer.ordem.lot.priceType.description.equalsIgnoreCase("/m³")) {
					descricao = "Entre com a capacidade de carga em litros:";
					hint = "Capacidade de carga em litros";
				}

				final InputDialog dialog = new InputDialog(context);
				dialog.carregarCapacidade(capacity, titulo, descricao, hint);
				dialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						capacity = dialog.etInput.getText().toString();
						formatarCapacidade();

						avisarCuidadoCapacidade();

						dialog.cancel();
					}

				});

				dialog.show();
			}
		});

		// The checked index is read against DriverModel.GetActives(). With no active driver, a
		// dialog offers MyDriversActivity to users with my_drivers_write.
		this.ivMotorista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (DriverModel.GetActives().size() > 0) {
					final OneChoiceDialog dialog = new OneChoiceDialog(context);
					dialog.carregarEscolhaMotorista(driver);
					dialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialog.getChekedId() != null) {
								driver = DriverModel.GetActives().get(dialog.getChekedId());
								tvNomeMotorista.setText(driver.name);

								dialog.cancel();
							} else {
								driver = null;
								tvNomeMotorista.setText("");

								dialog.cancel();
							}
						}
					});

					dialog.show();
				} else {
					if (app.right.my_drivers_write) {
						final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
						dialog.carregarOfertaFaltaMotoristaAtivos().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (view.getTag().equals("negativo")) {
									dialog.dismiss();
									AceiteOfertaActivity.this.dismissProgress();
								} else if (view.getTag().equals("positivo")) {
									AceiteOfertaActivity.this.dismissProgress();
									dialog.dismiss();
									Intent intent = new Intent(AceiteOfertaActivity.this.context, MyDriversActivity.class);
									AceiteOfertaActivity.this.startActivity(intent);
								}
							}
						}).show();
					} else {
						(new OKDialog(context)).carregarFaltaMotoristaApto();
					}
				}
			}
		});

		// Checked collapses the trip cost scroller to give the map more room, and unchecked shows
		// it again.
		this.tbAmpliarReduzir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					roladorViagem.setVisibility(View.GONE);
				} else {
					roladorViagem.setVisibility(View.VISIBLE);
				}
			}
		});

		// Cost per km is consumption (litres per km, a comma or a dot before the decimals) times
		// fuel price, and the trip's fuel cost is that times the offer's distance. For example, 0,5
		// and 6 give 3 per km, over 1044 km shown as "R$ 3132,00". The first value is always the
		// format of 1, and the third adds 0 to the fuel cost.
		this.btnCalcular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double precoPorKm;

				// Empty fields are reported before any parsing, and each parse failure has its own
				// message.
				if (consumo.getText().toString().equals("")) {
					new OKDialog(context).alertOK("Custo da viagem", "Informe a taxa de consumo de combustível");
				} else if (precoCombustivel.getText().toString().equals("")) {
					new OKDialog(context).alertOK("Custo da viagem", "Informe o preço do combustível");
				} else {
					try {
						double cons = Double.parseDouble(consumo.getText().toString().replace(",", "."));
						try {
							double pCombustivel = Double.parseDouble(precoCombustivel.getText().toString().replace(",", "."));
							// Zero or negative inputs are refused instead of showing a zero or
							// negative cost; the distance is known once the offer has loaded.
							if (offer != null && cons > 0 && pCombustivel > 0) {
								precoPorKm = cons * pCombustivel;

								DecimalFormat df = new DecimalFormat("R$ #.00");
								new OKDialog(context).carregarCustoViagem(df.format(1).replaceAll(Pattern.quote("."), ","), df.format(precoPorKm * offer.ordem.lot.distance).replaceAll(Pattern.quote("."), ","), df.format(0 + precoPorKm * offer.ordem.lot.distance).replaceAll(Pattern.quote("."), ","));
							} else {
								new OKDialog(context).alertOK("Custo da viagem", "Não foi possível realizar o cálculo com os dados informados");
							}
						} catch (Exception e) {
							new OKDialog(context).alertOK("Custo da viagem", "Preço do combustível inválido. Digite apenas números e vírgula para indicar casas decimais");
						}
					} catch (Exception e) {
						new OKDialog(context).alertOK("Custo da viagem", "Consumo inválido. Digite apenas números e vírgula para indicar casas decimais");
					}
				}
			}
		});
		this.saldo.setText("");
	}

	/**
	 * Fetches the balance and the per-acceptance price, shows both in the balance text and stores
	 * them for aceitarOferta. The progress dialog is dismissed before the fields are read, and a
	 * missing field is only logged, which keeps the earlier values.
	 */
	private void loadCredits() {
		showProgress();
		api.creditosBuscar(new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				try {
					App.EnviaHit(context, "DetalhesOfertaScreen - Consultar creditos - Sucesso", "DetalhesOfertaScreen - Consultar creditos - Sucesso");
					dismissProgress();
					double balance = j.getDouble("balance");
					double coupon = j.getDouble("quarirel_price");
					saldo.setText(Html.fromHtml("Seu saldo é de <b><font color=#fecc00>R$ " + CurrencyUtils.getThousandWithDecimalStringFormatted(balance) + "</font></b>.<br>Esta operação irá descontar<br><b><font color=#fecc00>R$ " + CurrencyUtils.getCurrencyStringFormatted(coupon, 2) + "</font></b> dos seus créditos."), TextView.BufferType.SPANNABLE);
					meusCreditos = balance;
					custoCreditos = coupon;
				} catch (Exception e) {
					Log.e("DetalhesOfertaActivity", e.getMessage());
				}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				AceiteOfertaActivity.this.dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**
	 * Replaces app.drivers with the response and picks the driver automatically when exactly one
	 * is active. No progress dialog is shown for this request.
	 */
	private void loadMotoristas() {
		api.motoristasBuscar(new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				try {
					JSONArray array = j.getJSONArray("drivers");
					app.drivers = DriverModel.GetListJson(array);

					if (DriverModel.GetActives().size() == 1) {
						driver = DriverModel.GetActives().get(0);
						tvNomeMotorista.setText(driver.name);
					}
					App.EnviaHit(context, "DetalhesOfertaScreen - Carregar motoristas - Sucesso", "DetalhesOfertaScreen - Carregar motoristas - Sucesso");
				} catch (JSONException e) {
					Log.e("DetalhesOfertaActivity", e.getMessage());
				}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**
	 * Fetches the trucks able to carry the offer with the given uuid. With at least one, the
	 * complete-registration section hides, the balance appears for users with panel_accept, and a
	 * single truck is chosen automatically. With none, the section explains that an eligible truck
	 * is needed and, with my_trucks_write, invites a tap to add one.
	 */
	private void loadCaminhoes(String uuid) {
		api.veiculosBuscarAptos(uuid, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject j) {
				try {
					JSONArray array = j.getJSONArray("trucks");
					vehiclesAptos = VehicleModel.GetListJson(array);

					if (vehiclesAptos.size() > 0) {
						secaoCompletarCadastro.setVisibility(View.GONE);

						if (app.right.panel_accept) {
							secaoSaldo.setVisibility(View.VISIBLE);
						}

						if (vehiclesAptos.size() == 1) {
							vehicle = vehiclesAptos.get(0);
							tvApelido.setText(vehicle.truck.alias);
							formatarCapacidade();
						}
					} else {
						secaoCompletarCadastro.setVisibility(View.VISIBLE);
						secaoSaldo.setVisibility(View.GONE);

						if (!app.right.my_trucks_write) {
							tvInstrucaoAviso.setText("Você precisa possuir um veículo apto para aceitar um frete.");
						} else {
							tvInstrucaoAviso.setText("Você precisa possuir um veículo apto para aceitar um frete. Clique aqui para adicionar um veículo!");
						}
					}

					App.EnviaHit(context, "DetalhesOfertaScreen - Carregar veiculos - Sucesso", "DetalhesOfertaScreen - Carregar veiculos - Sucesso");
				} catch (JSONException e) {
					Log.e("DetalhesOfertaActivity", e.getMessage());
				}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**
	 * Sends a request only when the extras hold an offer uuid. The offer is rebuilt from the
	 * result object, and a parse failure leaves it null and the screen unchanged.
	 */
	private void loadOffer(Bundle extras) {
		if (extras != null) {
			if (extras.containsKey("offer")) {
				showProgress();
				api.offers(extras.getString("offer"), new ApiResponseHandler() {
					@Override
					public void onSuccess(JSONObject j) {
						dismissProgress();
							offer = null;

							try {
								offer = OfferModel.GetObjectJson(j.getJSONObject("result"));
							} catch(JSONException ex) {

							}

							if (offer != null) {
								// Without hours the period picker is hidden, which also lets
								// aceitarOferta skip its period check.
								if (offer.hours == null) {
									ivHorario.setVisibility(View.GONE);
									tvHorario.setVisibility(View.GONE);
									tvEscolhaHorario.setVisibility(View.GONE);
								}

								// Price type 2 needs no capacity, so its section is hidden; the
								// same value skips the capacity checks on confirm.
								if (offer.ordem.lot.price_type_id == 2) {
									secaoCapacidadeCarga.setVisibility(View.GONE);
								} else {
									secaoCapacidadeCarga.setVisibility(View.VISIBLE);
								}

								formatarCapacidade();

								// Requests the route between pickup and delivery into directions,
								// passing taskHandler so that drawMap can run.
								MapUtils.getDirections(directions, offer.ordem.lot.fromAdress.latitude, offer.ordem.lot.fromAdress.longitude, offer.ordem.lot.toAddress.latitude, offer.ordem.lot.toAddress.longitude, taskHandler);
							}
						}

					@Override
					public void onError(int errno, ArrayList<String> errmsg) {
						dismissProgress();
						new OKDialog(context).alert(errmsg.get(0));
					}
				});
			}
		}
	}

	/**
	 * The user is asked to turn on GPS, but the listener is registered either way. It starts
	 * delivering once the provider is enabled, and onDestroy removes it. Any exception, such as a
	 * SecurityException without location permission, is only logged.
	 */
	private void setMapPosition() {
		try {
			final LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarLigarGPS().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag().equals("positivo")) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							dialog.cancel();
						} else if (v.getTag().equals("negativo")) {
							dialog.cancel();
						}
					}
				}).show();
			}

			ligaGPSMarcaLocal(locationManager);
		} catch (Exception ex) {
			Log.e("MapDetalhe", (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}

	/**
	 * Requests GPS fixes no more often than every 5000 ms and only after at least 10 m of
	 * movement.
	 */
	private void ligaGPSMarcaLocal(LocationManager locationManager) {
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				5000,
				10,
				gpsListener = new LocationListener() {
					public void onLocationChanged(Location location) {

						// Each fix updates the shared position and moves the marker; placeMarker
						// gets the old marker so it can be replaced.
						latitudeAtual = location.getLatitude();
						longitudeAtual = location.getLongitude();

						me = MapUtils.placeMarker(map, latitudeAtual, longitudeAtual, me);
					}

					public void onStatusChanged(String someProvider, int status, Bundle extras) { }

					// When GPS is turned on, the marker is placed at the last known position and
					// the camera zooms to level 15. Errors, such as the map not being ready yet,
					// are ignored.
					public void onProviderEnabled(String provider) {
						try {
							me = MapUtils.placeMarker(map, latitudeAtual, longitudeAtual, me);
						} catch (Exception ex) {  }

						try {
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudeAtual, longitudeAtual), 15));
						} catch (Exception ex2) {  }
					}

					public void onProviderDisabled(String provider) {

					}
				}
		);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause and destroy are forwarded to the map fragment, and destroy also stops the GPS
		// updates. Failures are ignored so the lifecycle call always completes.
		try {
			if (mapFragment != null) {
				mapFragment.onPause();
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (gpsListener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
			if (mapFragment != null) {
				mapFragment.onDestroy();
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onLowMemory() {
		// Forwards low memory to the map fragment before the activity's own handling.
		mapFragment.onLowMemory();
		super.onLowMemory();
	}

	/**
	 * Redraws from scratch: it clears the map, places a new position marker, centres on it, then
	 * draws the route between the offer's addresses in purple. Nothing happens until onMapReady
	 * has set map, and the route is drawn only once the offer has loaded. A drawing error
	 * re-centres on the position.
	 */
	private void drawMap() {
		if (map != null) {
			map.clear();

			me = MapUtils.placeMarker(map, latitudeAtual, longitudeAtual, null);

			MapUtils.moveCamera(map, latitudeAtual, longitudeAtual);

			if (offer != null && directions != null) {
				try {
					MapUtils.drawDirection(map, getResources().getColor(R.color.purple), directions, offer.ordem.lot.fromAdress.latitude, offer.ordem.lot.fromAdress.longitude, offer.ordem.lot.toAddress.latitude, offer.ordem.lot.toAddress.longitude, me);
				} catch (Exception ex) {
					MapUtils.moveCamera(map, latitudeAtual, longitudeAtual);

					Log.e("DetalhesOfertaActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The stored position overwrites any GPS fix received before the map was ready.
		map = googleMap;

		latitudeAtual = App.getParamDouble(context, "latitude", -23.0);
		longitudeAtual = App.getParamDouble(context, "longitude", -46.0);

		// The listener removes itself on the first camera change, so this path triggers drawMap
		// only once, through taskHandler.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition arg0) {
				map.setOnCameraChangeListener(null);
				taskHandler.sendMessage(new Message());
			}
		});

		map.getUiSettings().setZoomControlsEnabled(true);
		// the map's zoom controls are looked up by view id 1 and moved to the top left
		try {
			View zoomControls = mapFragment.getView().findViewById(1);

			if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();

				p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				// Converts 10 dp to pixels for the current screen density.
				int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
				p.setMargins(margin, margin, margin, margin);
			}

		} catch (Exception ex) {
			Log.e("MapDetalhe", (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}
}
