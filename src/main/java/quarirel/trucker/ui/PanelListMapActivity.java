/*
 * Shows the offers in app.offers one at a time on a Google map, with labels for the selected
 * offer's origin, destination, date, value and cargo, and previous/next buttons that move the
 * index ofertaSelecionada through the list. onCreate picks the starting index by matching the
 * latitude/longitude extras against each offer's origin, and loadData then fills the labels.
 * Drawing waits for the map: onMapReady moves the camera, and the first camera change sends a
 * message to taskHandler, which calls drawMap. The button handlers and drawMap share
 * ofertaSelecionada, listaOfertas, markers and the user's pin me.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import quarirel.commons.App;
import quarirel.commons.bean.Address;
import quarirel.commons.bean.Offer;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MapUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.util.ArrayList;
import java.util.List;

public class PanelListMapActivity extends BaseActivity implements OnMapReadyCallback
{
    private Button btnMenu, btnPesquisar, btnEscolherOferta, btnLista;
    private ImageButton ibPontoAnterior, ibProximoPonto;
    private TextView tvQuantidadeOfertas, tvOrigem, tvDestino, tvData, tvTipoCarga, tvValor;
    private GoogleMap map;
    /**
     * Index into listaOfertas of the offer on screen; the buttons keep it between 0 and size-1,
     * and it stays 0 when no origin matches the intent extras.
     */
    private int ofertaSelecionada;
    private ArrayList<Offer> listaOfertas;
    /**
     * Label template read from the layout once; loadData replaces its x and y letters with the
     * position and the count on every call.
     */
    private String textoOriginal;
    /**
     * Last known position, seeded from saved params (defaulting to -23.0, -46.0) and overwritten
     * by each GPS fix.
     */
    private double latitudeAtual, longitudeAtual;
    private SupportMapFragment mapFragment;
    /**
     * Markers the camera is fitted to: origin, destination and, when a position is stored, the
     * user's pin.
     */
    private List<Marker> markers;
    private Marker me;
    /**
     * Kept so the next markMeOnMap call and onDestroy can unregister it.
     */
    private LocationListener locationListener;
    /**
     * Lets the one-shot camera listener set in onMapReady trigger drawMap.
     */
    private static Handler taskHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onMapReady uses these for the first camera position; with nothing stored the camera
        // starts at -23.0, -46.0.
        latitudeAtual = App.getParamDouble(context, "latitude", -23.0);
        longitudeAtual = App.getParamDouble(context, "longitude", -46.0);

        setContentView(R.layout.activity_panel_list_map);

        loadComponents();

        //texto modelo com x (oferta atual) e y (total de ofertas)
        textoOriginal = tvQuantidadeOfertas.getText().toString();

        loadActions();

        // Starts at the offer whose origin is the tapped marker's position.
        for (int i = 0; app.offers != null && i < app.offers.size(); i++) {
            Address origem = app.offers.get(i).ordem.lot.fromAdress;
            // Exact double equality, so only an origin with identical coordinates matches. Without
            // extras both sides default to 0, and the index stays 0 unless some origin lies at
            // 0,0.
            if (origem.latitude == getIntent().getDoubleExtra("latitude", 0)
                    && origem.longitude == getIntent().getDoubleExtra("longitude", 0)) {
                ofertaSelecionada = i;
                break;
            }
        }

        // Runs after the index is chosen so the labels describe the matching offer; the map is
        // drawn later, once it is ready.
        loadData();

        // At index 0 there is nothing before the first offer. Next stays
        // enabled even with one offer; pressing it just steps back to the last index.
        if (ofertaSelecionada == 0) {
            ibPontoAnterior.setEnabled(false);
        }
    }

    private void loadComponents() {
        //componentes
        btnMenu = (Button) findViewById(R.id.btnMenu);
        btnPesquisar = (Button) findViewById(R.id.btnPesquisar);
        btnLista = (Button) findViewById(R.id.btnLista);
        btnEscolherOferta = (Button) findViewById(R.id.btnEscolherOferta);
        tvQuantidadeOfertas = (TextView) findViewById(R.id.tvQuantidadeOfertas);
        tvOrigem = (TextView) findViewById(R.id.tvOrigem);
        tvDestino = (TextView) findViewById(R.id.tvDestino);
        tvData = (TextView) findViewById(R.id.tvData);
        tvValor = (TextView) findViewById(R.id.tvValor);
        ibPontoAnterior = (ImageButton) findViewById(R.id.ibPontoAnterior);
        ibProximoPonto = (ImageButton) findViewById(R.id.ibProximoPonto);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Asynchronous: onMapReady arrives later, and map stays null until then.
        mapFragment.getMapAsync(this);

        markers = new ArrayList<>();

        tvTipoCarga = (TextView) findViewById(R.id.tvTipoCarga);

        // Any message sent here runs drawMap; the camera listener in onMapReady sends the only
        // one.
        taskHandler = new Handler() {
            public void handleMessage(Message msg) {
                drawMap();
            }
        };
    }

    private void loadActions() {
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PesquisarNovaOfertaActivity.class);
                App.EnviaHit(context, "PanelListMapScreen - Chamar tela nova oferta");
                startActivityForResult(i, 1234);
            }
        });
        btnLista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PanelActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                App.EnviaHit(context, "PanelListMapScreen - Chamar tela painel");
                startActivity(intent);
            }
        });
        btnEscolherOferta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //chama tela painel selecionando a oferta
                Intent intent = new Intent(context, PanelActivity.class);
                // Uses the index shown on screen, so PanelActivity receives the uuid of the offer
                // the labels describe; CLEAR_TOP finishes the activities above an existing
                // PanelActivity in the task.
                intent.putExtra("offer", listaOfertas.get(ofertaSelecionada).uuid);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                App.EnviaHit(context, "PanelListMapScreen - Escolher oferta");
                startActivity(intent);
            }
        });
        ibPontoAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from index 1 it becomes 0, so previous is disabled. Next is enabled in
                // every case because one step back always leaves a later offer.
                ofertaSelecionada--;
                if (ofertaSelecionada <= 0) {
                    ibPontoAnterior.setEnabled(false);
                    ibProximoPonto.setEnabled(true);
                }

                ibProximoPonto.setEnabled(true);

                loadData();
                //desenha mapa
                drawMap();
            }
        });
        ibProximoPonto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with 3 offers at index 2: it becomes 3, equal to size, so next is
                // disabled and the index steps back to 2. The labels and map are then redrawn for
                // the same offer.
                ofertaSelecionada++;
                if (ofertaSelecionada == listaOfertas.size()) {
                    ibProximoPonto.setEnabled(false);
                    ibPontoAnterior.setEnabled(true);
                    ofertaSelecionada--;
                }

                // Back at index 0 (a single offer) there is still nothing before it.
                ibPontoAnterior.setEnabled(ofertaSelecionada > 0);
                loadData();
                //desenha mapa
                drawMap();
            }
        });
    }

    private void loadData() {
        try {
            // Reads the shared list on each call, so changes to app.offers show up on the next
            // press. A null list or an out-of-range index throws, is only logged, and leaves the
            // earlier text.
            listaOfertas = app.offers;
            //quantidade ofertas
            String texto = textoOriginal;
            // Example: at index 2 with 5 offers, every letter x in the template becomes 3 and
            // every y becomes 5. replaceAll treats its first argument as a regex, and these are
            // plain letters.
            texto = texto.replaceAll("x", String.valueOf(ofertaSelecionada + 1));
            texto = texto.replaceAll("y", String.valueOf(listaOfertas.size()));
            tvQuantidadeOfertas.setText(texto);

            tvOrigem.setText(listaOfertas.get(ofertaSelecionada).ordem.lot.fromAdress.city.fullName());
            tvDestino.setText(listaOfertas.get(ofertaSelecionada).ordem.lot.toAddress.city.fullName());
            tvData.setText(DateUtils.getFormattedDateForOffer(listaOfertas.get(ofertaSelecionada).ordem.date));
            // Formatted price followed directly by the lot's price type description, with no
            // separator added.
            tvValor.setText(CurrencyUtils.getThousandWithDecimalStringFormatted(listaOfertas.get(ofertaSelecionada).price) + listaOfertas.get(ofertaSelecionada).ordem.lot.priceType.description);
            tvTipoCarga.setText(listaOfertas.get(ofertaSelecionada).ordem.lot.cargo.name + " / " + listaOfertas.get(ofertaSelecionada).ordem.lot.cargo.cargoType.description);
        }
        catch (Exception ex) {
            Log.e("ListMap", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    /**
     * Called once after the first camera move and again after each previous/next press. The route
     * clears the map, so it goes first and the pins placed after it stay.
     */
    private void drawMap() {
        //mapa rotas, carregar toda rota
        markOfferRoute();

        //marca no mapa ponto selecionado, ponto origem e destino
        markMeOnMap();
    }

    /**
     * Rebuilds the markers list each call from origin, destination and, when a position is stored,
     * the user's pin, then fits the camera to them. Each call also checks GPS and registers a
     * location listener in place of the one an earlier call registered; onDestroy removes it.
     */
    private void markMeOnMap() {
        try {
            //limpa lista markers
            markers.clear();

            //marcar origem
            Marker mOrigem =  map.addMarker(new MarkerOptions().position(new LatLng(listaOfertas.get(ofertaSelecionada).ordem.lot.fromAdress.latitude, listaOfertas.get(ofertaSelecionada).ordem.lot.fromAdress.longitude)).title(listaOfertas.get(ofertaSelecionada).ordem.lot.fromAdress.city.fullName()));
            //marcar destino
            Marker mDestino = map.addMarker(new MarkerOptions().position(new LatLng(listaOfertas.get(ofertaSelecionada).ordem.lot.toAddress.latitude, listaOfertas.get(ofertaSelecionada).ordem.lot.toAddress.longitude)).title(listaOfertas.get(ofertaSelecionada).ordem.lot.toAddress.city.fullName()));

            markers.add(mOrigem);
            markers.add(mDestino);

            // The user's pin is placed only when a latitude param is stored. Without one, the fit
            // covers only origin and destination.
            if(!App.getParam(context, "latitude").isEmpty()) {
                //marcar posição atual
                me = MapUtils.placeMarker(map, App.getParamDouble(context, "latitude"), App.getParamDouble(context, "longitude"), me);
                markers.add(me);
            }

            //centraliza mapa entre as posições origem e destino da oferta, e a posição atual do usuário
            MapUtils.fittomarkers(map, markers);

            LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            // When GPS is off, a dialog offers the location settings screen; the updates below are
            // requested either way.
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
                dialog.carregarLigarGPS().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pressed view's tag decides: positivo opens location settings and
                        // closes the dialog, negativo only closes it.
                        if (v.getTag().equals("positivo")) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.cancel();
                        }
                        else if (v.getTag().equals("negativo")) {
                            dialog.cancel();
                        }
                    }
                }).show();
            }
            // Removing the earlier listener first keeps a single registration, since every
            // previous/next press calls this method again.
            if (locationListener != null) manager.removeUpdates(locationListener);
            // GPS updates arrive no more often than every 5000 ms and only after at least 10 m of
            // movement.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix replaces the stored position, moves the pin and refits the camera
                    // to the markers list.
                    latitudeAtual = location.getLatitude();
                    longitudeAtual = location.getLongitude();

                    //remover pin atual
                    markers.remove(me);
                    //recolocar pin no mapa
                    me = MapUtils.placeMarker(map, latitudeAtual, longitudeAtual, me);
                    //centralizar pins
                    MapUtils.fittomarkers(map, markers);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                @Override
                public void onProviderEnabled(String provider) {
                    //remover pin atual
                    markers.remove(me);
                    //recolocar pin no mapa
                    me = MapUtils.placeMarker(map, latitudeAtual, longitudeAtual, me);
                    // The replaced pin is added back to markers so later fits include it.
                    markers.add(me);
                }
                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        }
        catch (Exception ex) {
            Log.e("ListMap", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    private void markOfferRoute() {
        try {
            // A null map, before onMapReady, throws here and is only logged.
            map.clear();

            if (listaOfertas.size() > 0 && listaOfertas.size() >= ofertaSelecionada) {
                Offer offer = listaOfertas.get(ofertaSelecionada);
                // Draws the route between the offer's origin and destination coordinates in purple
                // through MapUtils.
                MapUtils.setDirectionsOffer(map, null, R.color.purple, offer.ordem.lot.fromAdress.latitude, offer.ordem.lot.fromAdress.longitude, offer.ordem.lot.toAddress.latitude, offer.ordem.lot.toAddress.longitude);
            }
        }
        catch (Exception ex) {
            Log.e("OfferRoute", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1234 is the request code btnPesquisar uses. Only a RESULT_OK reply that carries an
        // origem extra shows a toast of that text.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            if (data != null && data.getExtras() != null && data.hasExtra("origem")) {
                Toast.makeText(context, data.getStringExtra("origem"), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's lifecycle calls to the map fragment.
        mapFragment.onResume();
    }

    @Override
    protected void onPause() {
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            mapFragment.onDestroy();
            super.onDestroy();
            // Unregisters GPS updates so the listener stops moving pins after the screen closes.
            // Any exception during teardown is ignored.
            if (locationListener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        catch (Exception ignore) { }
    }

    @Override
    public void onLowMemory() {
        mapFragment.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The first camera position is the stored or default location; the fit to the offer's
        // markers happens later, in drawMap.
        MapUtils.moveCamera(map, latitudeAtual, longitudeAtual);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Must run this only once
                map.setOnCameraChangeListener(null);

                // Sending through the handler runs drawMap from the message queue instead of
                // inside the camera callback.
                taskHandler.sendMessage(new Message());
            }
        });
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
    }
}
