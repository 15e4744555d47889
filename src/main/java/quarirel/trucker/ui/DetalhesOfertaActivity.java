/*
 * Shows a freight offer's details for a trucker. It loads the offer by the uuid from the launching
 * Intent, fills the text views, asks for the route between origin and destination, and lets the
 * user switch between a list view and a map view. It can estimate the trip's fuel cost and open
 * the acceptance screen. onCreate binds views (creating taskHandler and starting the async map
 * load), attaches listeners, starts GPS updates, then requests the offer. The fields map, offer,
 * directions, me and the current latitude/longitude are shared by the network, GPS and map
 * callbacks. Any message posted to taskHandler redraws the map through drawMap.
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
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import quarirel.commons.App;
import quarirel.commons.bean.Offer;
import quarirel.commons.model.OfferModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MapUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DetalhesOfertaActivity extends BaseActivity implements
		OnMapReadyCallback {

	/**
	 * Read from the "offer" Intent extra in onCreate. It stays null when the extras are missing,
	 * and then loadOffer does nothing.
	 */
	private String offerUuid;
	/**
	 * Null until the offer request succeeds. The confirm button, the cost calculation and drawMap
	 * all check it before using it.
	 */
	private Offer offer;

	/**
	 * Set only in onMapReady. Until then drawMap skips all drawing, and placeMarker calls from the
	 * GPS listener receive null.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * Route points filled by MapUtils.getDirections in loadOffer and read by drawMap. The
	 * reference is final, so the same list object is shared by both calls.
	 */
	private final ArrayList<LatLng> directions = new ArrayList<LatLng>();

	private EditText consumo;
	private EditText precoCombustivel;

	/**
	 * Marker for the user's position. It is returned by each MapUtils.placeMarker call and passed
	 * back in on the next call from the GPS listener.
	 */
	private Marker me;
	/**
	 * Starts from the stored "latitude" parameter, or -23.0 when none is stored, and is then
	 * overwritten by each GPS fix.
	 */
	private double latitudeAtual;
	private double longitudeAtual;

	private RelativeLayout secaoCompletarCadastro;
	private RelativeLayout secaoCustoViagem;
	private RelativeLayout layoutMapa;
	private ScrollView rolador;
	private ScrollView roladorViagem;
	private LinearLayout botaoConfirmarFrete;
	private TextView origemFrete;
	private TextView destinoFrete;
	private TextView distanciaFrete;
	private TextView dataFrete;
	private TextView valorFrete;

	private TextView carroceriasFrete;
	private TextView caminhaoCavaloFrete;
	private TextView cargaFrete;
	private TextView exigenciasFrete;
	private TextView gerRiscoFrete;
	private TextView obsFrete;
	private TextView incluirPedagioFrete;

	private TextView obsOffer;
	private TextView tvobsOffer;
	private View separadorObsOffer;

	private TextView saldo;
	private ToggleButton tbMapaLista;
	private ToggleButton tbAmpliarReduzir;
	private Button btnCalcular;
	private Button btnMenu;
	/**
	 * Created on the thread that runs onCreate. Whatever message it receives, it runs drawMap,
	 * whether posted by the first camera change or handed to MapUtils.getDirections.
	 */
	private static Handler taskHandler;
	/**
	 * Kept so that onDestroy can pass the same instance to removeUpdates.
	 */
	private LocationListener gpsListener;

	/**
	 * The order matters: views must be bound before listeners are attached, and taskHandler must
	 * exist before loadOffer hands it to getDirections.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalhes_oferta);

		// A missing extras Bundle throws here and is swallowed, which leaves offerUuid null.
		try {
			this.offerUuid = getIntent().getExtras().getString("offer");
		} catch (Exception ex) {
		}

		this.latitudeAtual = App.getParamDouble(this.context, "latitude", -23.0);
		this.longitudeAtual = App.getParamDouble(this.context,
				"longitude", -46.0);
		this.loadComponents();
		this.loadActions();
		this.setMapPosition();
        this.loadOffer(this.offerUuid);
	}

	/**
	 * Runs again each time the screen returns, for example from the acceptance screen. The map
	 * layout is hidden and the credit balance is fetched anew.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.hideShowMap(false);
		this.loadCredits();
		this.mapFragment.onResume();		
	}

	/**
	 * While the map view is checked, Back unchecks the toggle, and its listener restores the list
	 * view instead of closing the screen.
	 */
	@Override
	public void onBackPressed() {
		if (this.tbMapaLista.isChecked()) {
			this.tbMapaLista.setChecked(false);
		} else {
			this.finish();
		}
	}

	/**
	 * Binds every view and clears the placeholder texts. It also starts the async map load
	 * (onMapReady fires later), checks Play services, and applies the user's rights to the confirm
	 * controls.
	 */
	private void loadComponents() {
		this.btnMenu = (Button) findViewById(R.id.btnMenu);
		this.btnCalcular = (Button) findViewById(R.id.btnCalcular);
		this.tbMapaLista = (ToggleButton) findViewById(R.id.tbMapaLista);
		this.tbAmpliarReduzir = (ToggleButton) findViewById(R.id.tbAmpliarReduzir);
		RelativeLayout secaoSaldo = (RelativeLayout) findViewById(R.id.secaoSaldo);
		this.saldo = (TextView) findViewById(R.id.saldo);
		this.saldo.setText("");
		RelativeLayout secaoOpcoesFrete = (RelativeLayout) findViewById(R.id.secaoOpcoesFrete);
		this.secaoCustoViagem = (RelativeLayout) findViewById(R.id.secaoCustoViagem);
		this.layoutMapa = (RelativeLayout) findViewById(R.id.layoutMapa);
		this.rolador = (ScrollView) findViewById(R.id.rolador);
		this.roladorViagem = (ScrollView) findViewById(R.id.roladorViagem);
		this.botaoConfirmarFrete = (LinearLayout) findViewById(R.id.botaoConfirmarFrete);
		this.origemFrete = (TextView) findViewById(R.id.origemFrete);
		this.origemFrete.setText("");
		this.destinoFrete = (TextView) findViewById(R.id.destinoFrete);
		this.destinoFrete.setText("");
		this.distanciaFrete = (TextView) findViewById(R.id.distanciaFrete);
		this.distanciaFrete.setText("");
		this.dataFrete = (TextView) findViewById(R.id.dataFrete);
		this.dataFrete.setText("");
		this.valorFrete = (TextView) findViewById(R.id.valorFrete);
		this.valorFrete.setText("");

		this.carroceriasFrete = (TextView) findViewById(R.id.carroceriasFrete);
		this.carroceriasFrete.setText("");
		this.caminhaoCavaloFrete = (TextView) findViewById(R.id.caminhaoCavaloFrete);
		this.caminhaoCavaloFrete.setText("");
		this.cargaFrete = (TextView) findViewById(R.id.cargaFrete);
		this.cargaFrete.setText("");
		this.exigenciasFrete = (TextView) findViewById(R.id.exigenciasFrete);
		this.exigenciasFrete.setText("");
		this.gerRiscoFrete = (TextView) findViewById(R.id.gerRiscoFrete);
		this.gerRiscoFrete.setText("");
		this.obsFrete = (TextView) findViewById(R.id.obsFrete);

		this.obsOffer = (TextView) findViewById(R.id.obsOffer);
		this.tvobsOffer = (TextView) findViewById(R.id.tvObsOffer);
		this.separadorObsOffer = findViewById(R.id.separadorObsOffer);

		this.obsFrete.setText("");
		this.incluirPedagioFrete = (TextView) findViewById(R.id.incluirPedagioFrete);
		this.incluirPedagioFrete.setText("");

		// getMapAsync calls back onMapReady on this activity; map stays null until then.
		this.mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		this.mapFragment.getMapAsync(this);

		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this
				.getApplicationContext());
		// A result of 0 means Play services is available. Any other code is passed on to build the
		// error dialog, which is shown.
		if (res != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(res, this, 1234).show();
		}

		this.consumo = (EditText) findViewById(R.id.consumo);
		this.precoCombustivel = (EditText) findViewById(R.id.precoCombustivel);
		this.roladorViagem.setVisibility(View.GONE);

		this.secaoCompletarCadastro = (RelativeLayout) findViewById(R.id.secaoCompletarCadastro);
		this.secaoCompletarCadastro.setVisibility(View.GONE);

		// DESABILITA
		secaoSaldo.setVisibility(View.GONE);

		// Without a rights object nothing is hidden. Only an explicit panel_accept of false
		// removes the confirm button and the options section.
		if (this.app.right != null) {
			if (!this.app.right.panel_accept) {
				this.botaoConfirmarFrete.setVisibility(View.GONE);
				if (secaoOpcoesFrete != null)
					secaoOpcoesFrete.setVisibility(View.GONE);
			}
		}

		taskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				drawMap();
			}
		};
	}

	/**
	 * true shows the map container and false removes it from layout (GONE, not INVISIBLE).
	 */
	private void hideShowMap(boolean ligaDesliga) {
		if (ligaDesliga) {
			this.layoutMapa.setVisibility(View.VISIBLE);
		} else {
			this.layoutMapa.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the click and toggle listeners. Fields such as tbMapaLista and offer are read when a
	 * listener fires, not when it is attached.
	 */
	private void loadActions() {
		this.btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tbMapaLista.isChecked()) {
					tbMapaLista.setChecked(false);
				} else {
					finish();
				}
			}
		});

		this.secaoCompletarCadastro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the vehicle registration screen requires the my_trucks_write right;
				// otherwise the click does nothing.
				if (app.right.my_trucks_write == true) {
					Intent cadastro = new Intent(context, MyVehiclesActivity.class);
					App.EnviaHit(context, "DetalhesOfertaScreen - Completar Cadastro do veiculo");
					startActivity(cadastro);
				}
			}
		});

		// Checked means map mode: the map, cost section and trip scroller appear, and the details
		// list and confirm button are hidden. Unchecked reverses this.
		this.tbMapaLista.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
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
					// Re-applies the same rights rule used in loadComponents, so unchecking never
					// brings back a button the user may not use.
					botaoConfirmarFrete.setVisibility(app.right == null || app.right.panel_accept ? View.VISIBLE : View.GONE);
				}

			}
		});

		this.botaoConfirmarFrete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (offer != null) {
					Intent aceite = new Intent(context,
							AceiteOfertaActivity.class);
					aceite.putExtra("offer", offer.uuid);
					startActivity(aceite);
				}
			}
		});

		// Checked hides the trip scroller so the map gets the whole area; unchecked shows it
		// again.
		this.tbAmpliarReduzir
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							roladorViagem.setVisibility(View.GONE);
						} else {
							roladorViagem.setVisibility(View.VISIBLE);
						}
					}
				});

		// Both fields must be non-empty before parsing. Each parse failure has its own catch, so
		// the user is told which value is invalid.
		this.btnCalcular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (consumo.getText().toString().equals("")) {
					new OKDialog(context).alertOK("Custo da viagem",
							"Informe a taxa de consumo de combustível");
					return;
				}
				
				if (precoCombustivel.getText().toString().equals("")) {
					new OKDialog(context).alertOK("Custo da viagem",
							"Informe o preço do combustível");
					return;
				}		
				
				try {
					// Commas become dots so that "0,4" parses as 0.4.
					double cons = Double.parseDouble(consumo.getText()
							.toString().replace(",", "."));

					try {
						double pCombustivel = Double
								.parseDouble(precoCombustivel.getText()
										.toString().replace(",", "."));

						// Zero or negative inputs are refused rather than showing a zero or
						// negative cost. The consumption is in litres per km, so the fuel
						// cost takes the offer's distance, which is known once it has loaded.
						if (offer != null && cons > 0 && pCombustivel > 0) {
							// With consumption 0.4, price 5.5 and distance 1000, the product is
							// 2200. The pattern gives "R$ 2200.00" or "R$ 2200,00" depending on
							// the locale's separator, and the replaceAll turns any dot into a
							// comma.
							DecimalFormat df = new DecimalFormat("R$ #.00");
							new OKDialog(context).carregarCustoViagem(df
									.format(1).replaceAll(Pattern.quote("."), ","),
									df.format(cons * pCombustivel * offer.ordem.lot.distance)
											.replaceAll(Pattern.quote("."), ","),
									df.format(
											((consumo.getText().toString()
													.equals("") ? 0 : cons)
													* pCombustivel * offer.ordem.lot.distance))
											.replaceAll(Pattern.quote("."), ","));
						} else {
							new OKDialog(context)
									.alertOK("Custo da viagem",
											"Não foi possível realizar o cálculo com os dados informados");
						}

					} catch (Exception ex) {
						new OKDialog(
								context)
								.alertOK("Custo da viagem",
										"Preço do combustível inválido. Digite apenas números e vírgula para indicar casas decimais");
					}
				} catch (Exception ex) {
					new OKDialog(context)
							.alertOK("Custo da viagem",
									"Consumo inválido. Digite apenas números e vírgula para indicar casas decimais");
				}
			}
		});

		this.saldo.setText("");
	}

	/**
	 * Shows progress and asks the API for the credit balance and the price of this operation.
	 * Because secaoSaldo is set GONE in loadComponents, the formatted text is written but not
	 * shown.
	 */
	private void loadCredits() {
		this.showProgress();
		this.api.creditosBuscar(new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					App.EnviaHit(context, "DetalhesOfertaScreen - Consultar creditos - Sucesso");
					dismissProgress();

					// Both keys must be present; a missing key throws, and the catch only logs it.
					double saldoCorrente = result.getDouble("balance");
					double descontoQuarirel = result.getDouble("quarirel_price");

					saldo.setText(Html.fromHtml("Seu saldo é de "
							+ "<b><font color=#fecc00>R$ "
							+ CurrencyUtils
									.getThousandWithDecimalStringFormatted(saldoCorrente)
							+ "</font></b>." + "<br>"
							+ "Esta operação irá descontar" + "<br>"
							+ "<b><font color=#fecc00>R$ "
							+ CurrencyUtils.getCurrencyStringFormatted(
									descontoQuarirel, 2)
							+ "</font></b> dos seus créditos."),
							TextView.BufferType.SPANNABLE);
				} catch (Exception ex) {
					Log.e("DetalhesOfertaActivity", ex.getMessage());
				}
			}

			// Shows only the first error message from the list.
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**
	 * A null uuid skips the request entirely, so no progress dialog appears. On success the offer
	 * is parsed into the shared field, every detail view is filled, and the route request is
	 * started.
	 */
	private void loadOffer(String uuid) {
		if (uuid != null) {
			this.showProgress();
			this.api.offers(uuid, new ApiResponseHandler() {
				@Override
				public void onSuccess(JSONObject result) {
					dismissProgress();
					try {
						// The offer is stored before the views are filled, so a later exception
						// still leaves offer set for the confirm button and cost calculation.
						offer = OfferModel.GetObjectJson(result.getJSONObject("result"));
						origemFrete.setText(offer.ordem.lot.fromAdress.city
								.fullName());
						destinoFrete.setText(offer.ordem.lot.toAddress.city
								.fullName());
						distanciaFrete.setText(CurrencyUtils
								.getThousandNoDecimalStringFormatted(offer.ordem.lot.distance) + " km");
						dataFrete.setText(DateUtils.getLongDate(offer.ordem.date));
						valorFrete.setText("R$ "
								+ CurrencyUtils.getThousandWithDecimalStringFormatted(offer.ordem.lot.price)
								+ offer.ordem.lot.priceType.description);
						caminhaoCavaloFrete.setText(offer.trucks);
						carroceriasFrete.setText(offer.bodies);
						cargaFrete
								.setText(offer.ordem.lot.cargo.cargoType.description
										+ " / " + offer.ordem.lot.cargo.name);
						exigenciasFrete.setText(offer.restrictions);
						gerRiscoFrete.setText(offer.risk_managers);
						// An empty lot observation is shown as " - " so the row never appears
						// blank.
						obsFrete.setText(offer.ordem.lot.observation.isEmpty() ? " - "
								: offer.ordem.lot.observation);

						// The offer observation block stays hidden unless the text is non-null,
						// non-empty and not the literal string "null". All three views share one
						// visibility.
						int vis = View.GONE;
						if (offer.observation != null) {
							if (!offer.observation.isEmpty()) {
								if (!offer.observation.equals("null")) {
									obsOffer.setText(offer.observation);
									vis = View.VISIBLE;
								}
							}
						}

						obsOffer.setVisibility(vis);
						tvobsOffer.setVisibility(vis);
						separadorObsOffer.setVisibility(vis);

						incluirPedagioFrete
								.setText(offer.toll_included ? "Sim" : "Não");
						// The route is requested last, after offer is set, so drawMap can read the
						// addresses when taskHandler is triggered.
						MapUtils.getDirections(directions,
								offer.ordem.lot.fromAdress.latitude,
								offer.ordem.lot.fromAdress.longitude,
								offer.ordem.lot.toAddress.latitude,
								offer.ordem.lot.toAddress.longitude, taskHandler);

						App.EnviaHit(context, "DetalhesOfertaScreen - Carregar oferta - Sucesso");

					} catch (Exception ex) {
						new OKDialog(context).alert(ex.getMessage());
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

	/**
	 * If GPS is off, asks the user to open location settings. Updates are requested in either
	 * case, so turning GPS on later still reaches the listener. Any exception is only logged.
	 */
	private void setMapPosition() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarLigarGPS()
						.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The dialog's buttons are told apart by their tags. A tap
										// on another view with neither tag leaves the dialog open.
										if (v.getTag().equals("positivo")) {
											Intent dialogIntent = new Intent(
													android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivity(dialogIntent);
											dialog.cancel();
										} else if (v.getTag()
												.equals("negativo")) {
											dialog.cancel();
										}
									}
								}).show();
			}

			this.ligaGPSMarcaLocal(locationManager);

		} catch (Exception ex) {
			Log.e("MapDetalhe", (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}

	/**
	 * Asks for GPS fixes at most every 5000 ms and 10 m. Each fix updates the current position and
	 * moves the user marker.
	 */
	private void ligaGPSMarcaLocal(LocationManager locationManager) {
		// Define um listener que responderá as mudanças de status
		// The listener is kept so that onDestroy can remove it.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10,
						gpsListener = new LocationListener() {
							// A null location is ignored, so the last known position is kept.
							public void onLocationChanged(Location location) {
								if (location != null) {
									latitudeAtual = location.getLatitude();
									longitudeAtual = location.getLongitude();

									me = MapUtils.placeMarker(map, latitudeAtual,
											longitudeAtual, me);
								}
							}

							public void onStatusChanged(String provider, int status, Bundle extras) {
							}

							// When GPS comes back on, the marker is placed again at the last
							// stored position.
							public void onProviderEnabled(String provider) {
								me = MapUtils.placeMarker(map, latitudeAtual,
										longitudeAtual, me);
							}

							public void onProviderDisabled(String provider) {
							}
						});
	}

	@Override
	protected void onPause() {
		// The map fragment gets the lifecycle calls forwarded here, onPause before super and
		// onDestroy inside a catch so that teardown errors are ignored. onDestroy also stops the
		// GPS updates that onCreate asked for.
		this.mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			this.mapFragment.onDestroy();
			super.onDestroy();
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this.gpsListener);
		} catch (Exception ex) {

		}
	}

	/**
	 * Forwards the low-memory signal to the map fragment before the activity's own handling.
	 */
	@Override
    public void onLowMemory() {
        this.mapFragment.onLowMemory();
        super.onLowMemory();
    }

	/**
	 * Does nothing until onMapReady has set map. Otherwise it wipes the map, places the user
	 * marker, centers the camera on the user, and draws the route when the offer is loaded.
	 */
	private void drawMap() {
		if (this.map != null) {
			this.map.clear();
			// null is passed as the previous marker because clear() has just removed the old one.
			this.me = MapUtils.placeMarker(this.map, this.latitudeAtual,
					this.longitudeAtual, null);

			MapUtils.moveCamera(this.map, this.latitudeAtual, this.longitudeAtual);

			if (this.offer != null && this.directions != null) {
				try {
					MapUtils.drawDirection(this.map, getResources().getColor(R.color.purple),
							this.directions, this.offer.ordem.lot.fromAdress.latitude, 
							this.offer.ordem.lot.fromAdress.longitude, this.offer.ordem.lot.toAddress.latitude, 
							this.offer.ordem.lot.toAddress.longitude, this.me);
				} catch (Exception ex) {
					// If drawing the route fails, the camera is re-centered on the user so the map
					// still shows a sensible view.
					MapUtils.moveCamera(this.map, this.latitudeAtual, this.longitudeAtual);
					Log.e("DetalhesOfertaActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		}
	}

	/**
	 * Stores the map, triggers the first drawMap through the first camera change, enables zoom
	 * controls, and moves those controls to the top-left corner.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// The listener removes itself, so this path posts a single redraw; later camera
				// moves don't redraw.
				map.setOnCameraChangeListener(null);
				taskHandler.sendMessage(new Message());
			}
		});

		this.map.getUiSettings().setZoomControlsEnabled(true);

		try {
			// The view found under this id is repositioned only when it sits in a RelativeLayout;
			// otherwise nothing changes.
			View zoomControls = this.mapFragment.getView().findViewById(0x1);

			if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
                // ZoomControl is inside of RelativeLayout
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // Align it to - parent left|top
				int margin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

	            // The margin is 10 dp converted to pixels, so the spacing looks the same on every
	            // screen density.
	            params.setMargins(margin, margin, margin, margin);
			}
		} catch (Exception ex) {
			Log.e("MapDetalhe", (ex.getMessage() == null ? "" : ex.getMessage()));
		}
	}
}
