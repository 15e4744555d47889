/*
 * Shows the offers held in memory on a Google map, grouped into numbered clusters, with a marker
 * for the device's own position that follows GPS updates. onCreate reads the last stored
 * coordinates, finds the views, requests the map asynchronously and wires the buttons. When the
 * map arrives, onMapReady centres the camera and schedules drawMap twice: once through taskHandler
 * after the first camera change, and once when the map finishes loading. drawMap redraws offers
 * and the own-position marker, then frames every entry of the shared markers list. The same GPS
 * listener field is replaced on each draw and removed in onDestroy.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import quarirel.commons.App;
import quarirel.commons.bean.MarkerCluster;
import quarirel.commons.model.MarkerClusterer;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.utils.MapUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.util.ArrayList;
import java.util.List;

public class PanelGeneralMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Same list object as app.offers, not a copy, so it reflects whatever that list holds when a
     * draw runs.
     */
    private List<quarirel.commons.bean.Offer> listaOfertas;
    private SupportMapFragment mapFragment;
    private Button btnMenu, btnLista, btnPesquisa;
    /**
     * Static, so each new instance replaces the handler that the map's first camera change posts
     * to.
     */
    private static Handler taskHandler;
    private GoogleMap map;
    /**
     * Every marker added for framing, across all draws, including own-position markers;
     * fittomarkers reads it, and only the own-position entry is ever removed.
     */
    private List<Marker> markers;
    /**
     * Current own-position marker; the location callbacks remove it from both the map and markers
     * before adding its replacement.
     */
    private Marker meMarker;
    private LocationListener locationListener;
    /**
     * Last known position: starts from stored parameters, defaulting to -23 and -46 when none are
     * stored, and is then overwritten by each GPS fix.
     */
    private double latitudeAtual, longitudeAtual;


    /**
     * Renders an inflated, unattached view to a bitmap for use as a marker icon. Measuring with
     * UNSPECIFIED lets the view take its natural size, and layout then applies that size. The copy
     * is taken before the drawing cache is disabled, because disabling it discards the cache. Any
     * exception is logged and null is returned.
     */
    private static Bitmap createDrawableFromView(View view) {

        Bitmap bitmap = null;
        try {
            view.setDrawingCacheEnabled(true);
            int specWidth = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
            view.measure(specWidth, specWidth);

            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            view.layout(0, 0, width, height);

            view.buildDrawingCache(true);
            bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);


        } catch (Exception ex) {
            Log.e("Bitmap", ex.getMessage() == null ? "" : ex.getMessage());
        }

        return bitmap;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_general_map);


        latitudeAtual = App.getParamDouble(context, "latitude", -23D);
        longitudeAtual = App.getParamDouble(context, "longitude", -46D);

        // loadComponents must run before loadActions, which sets listeners on the buttons it
        // finds.
        loadComponents();
        loadActions();
        loadData();
    }

    /**
     * Order matters: markOffersOnMap calls map.clear(), so it runs first and the marker that
     * markMeOnMap then draws stays. The markers list is not cleared, so fittomarkers still frames
     * every position added so far.
     */
    private void drawMap() {
        try {
            markOffersOnMap();
            markMeOnMap();
            MapUtils.fittomarkers(map, markers);
        } catch (Exception ex) {
            Log.e("Mapa", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    private void loadComponents() {

        btnMenu = (Button) findViewById(R.id.btnMenu);
        btnLista = (Button) findViewById(R.id.btnLista);
        btnPesquisa = (Button) findViewById(R.id.btnPesquisar);

        int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // Any result other than SUCCESS shows its error dialog and still falls through to loading
        // the map fragment below.
        if (res != ConnectionResult.SUCCESS) {
            // The same request code 1234 is used for the search screen, whose result
            // onActivityResult checks.
            GooglePlayServicesUtil.getErrorDialog(res, this, 1234).show();
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later with the map; until then map is null and markOffersOnMap does
        // nothing.
        mapFragment.getMapAsync(this);

        // Created here so the list exists before any draw or location callback can use it.
        markers = new ArrayList<Marker>();

        // carregar o mapa apos o termino do ciclo de eventos
        taskHandler = new Handler() {

            // The message content is ignored; any message triggers a full redraw on the thread
            // that created the handler.
            @Override
            public void handleMessage(Message msg) {
                // Update the UI
                drawMap();
            }
        };

    }

    private void loadActions() {

        // The menu and list buttons both just close this screen.
        btnMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        btnPesquisa.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PesquisarNovaOfertaActivity.class);
                // Request code 1234 makes onActivityResult show the returned origem extra.
                startActivityForResult(intent, 1234);
            }
        });

        btnLista.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        if (map != null) {
        }

    }


    /**
     * No loading is done here; offers are whatever the application already holds.
     */
    private void loadData() {

        // pegar as ofertas da memoria
        listaOfertas = app.offers;

    }


    private void markMeOnMap() {

        try {

            // The first own-position marker uses the stored coordinates, and is added only when a
            // latitude has been stored.
            if (!App.getParam(context, "latitude").isEmpty()) {

                meMarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(App.getParamDouble(context, "latitude"), App.getParamDouble(context, "longitude")))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.painel_maps_ondeestou))
                        .title("Eu"));

                markers.add(meMarker);

            }

            //  Verificar se o GPS está habilitado
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // If GPS is off, the dialog offers the system location settings, but the listener
            // below is registered either way.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                final quarirel.trucker.ui.dialogs.CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
                dialog.carregarLigarGPS().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The dialog buttons are told apart by their tags; positivo opens the
                        // settings screen and both tags close the dialog.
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

            // Define a listener that responds to location updates; the one an earlier draw
            // registered is removed first, and onDestroy removes the last one.
            if (locationListener != null) manager.removeUpdates(locationListener);
            // Registered below for GPS updates at most every 5000 ms and 10 m; each fix moves the
            // own-position marker and reframes the camera on all tracked markers.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {

                    try {

                        latitudeAtual = location.getLatitude();
                        longitudeAtual = location.getLongitude();

                        // The old position leaves both the list that fittomarkers uses and the map.
                        markers.remove(meMarker);
                        if (meMarker != null) meMarker.remove();

                        meMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(latitudeAtual, longitudeAtual))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.painel_maps_ondeestou))
                                .title("Eu"));

                        markers.add(meMarker);

                        // Reframes on every fix, so the camera follows the device together with
                        // all offer markers.
                        MapUtils.fittomarkers(map, markers);

                    } catch (Exception ex) {
                        Log.e("OffersMap", ex.getMessage() == null ? "" : ex.getMessage());
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                // Redraws the own marker at the last known position when GPS is switched on,
                // without reframing the camera.
                public void onProviderEnabled(String provider) {

                    markers.remove(meMarker);
                    if (meMarker != null) meMarker.remove();

                    meMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(latitudeAtual, longitudeAtual))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.painel_maps_ondeestou))
                            .title("Eu"));

                    markers.add(meMarker);

                }

                public void onProviderDisabled(String provider) {
                }
            };

            // Register the listener with the Location Manager to receive location updates
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);

        } catch (Exception ex) {
            Log.e("OffersMap", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }


    /**
     * <b>markOffersOnMap</b>
     * Marca todas as ofertas no mapa, agrupando-as em clusters.
     */

    private void markOffersOnMap() {

        try {

            if (map != null) {

                // Removes every marker from the map, including the own-position marker, but leaves
                // the markers list untouched.
                map.clear();


                // marcadores holds only this draw's offer markers, which are passed to the
                // clusterer; marcadoresClusterizados holds the cluster markers it yields.
                List<Marker> marcadores = new ArrayList<Marker>();
                List<Marker> marcadoresClusterizados = new ArrayList<Marker>();

                // With a null or empty offer list, the map stays empty after clear().
                if (listaOfertas != null && listaOfertas.size() > 0) {

                    for (quarirel.commons.bean.Offer offer : listaOfertas) {

                        // montar layout do marcador multiplo
                        LayoutInflater inflater = getLayoutInflater();
                        View layoutAgrupamento = inflater.inflate(R.layout.cluster_marker_view, null);

                        TextView lblAgrupamento = (TextView) layoutAgrupamento.findViewById(R.id.tvNumeroAgrupado);
                        lblAgrupamento.setText(String.valueOf(1));

                        // Each offer is placed at its lot's origin address and drawn as a visible
                        // marker labelled 1.
                        MarkerOptions mo = new MarkerOptions()
                                .position(new LatLng(offer.ordem.lot.fromAdress.latitude, offer.ordem.lot.fromAdress.longitude))
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(layoutAgrupamento)));

                        Marker marcador = map.addMarker(mo);

                        markers.add(marcador); // adiciona em todos os marcadores disponiveis
                        marcadores.add(marcador); // adiciona somente nos marcadores que farão parte de clusters

                    }

                    // definir um tamanho de pixel para colocar pontos no mapa
                    int gridSize = 100;
                    boolean multipleMerkers = false;
                    // The clusterer sees only this draw's offer markers, not the own position or
                    // markers from earlier draws.
                    MarkerClusterer mc = new MarkerClusterer(map, marcadores.toArray(new Marker[marcadores.size()]), gridSize, multipleMerkers);

                    List<MarkerCluster> clusters = mc.createMarkerClusters();

                    for (MarkerCluster mcluster : clusters) {

                        int quantMarcadoresNoCluster = mcluster.markers.size();

                        // Both branches build the same cluster marker at the cluster centre; only
                        // the label differs, for example a cluster of 3 markers shows "3" while a
                        // single one shows "1".
                        if (quantMarcadoresNoCluster == 1) {

                            // montar layout do marcador multiplo
                            LayoutInflater inflater = getLayoutInflater();
                            View layoutAgrupamento = inflater.inflate(R.layout.cluster_marker_view, null);

                            TextView lblAgrupamento = (TextView) layoutAgrupamento.findViewById(R.id.tvNumeroAgrupado);
                            lblAgrupamento.setText(String.valueOf(1));

                            // Added hidden; every cluster marker is shown together after the loop.
                            MarkerOptions mo = new MarkerOptions()
                                    .position(mcluster.center)
                                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(layoutAgrupamento)))
                                    .visible(false);

                            Marker clusterMarker = map.addMarker(mo);
                            marcadoresClusterizados.add(clusterMarker);

                        } else {

                            // montar layout do marcador multiplo
                            LayoutInflater inflater = getLayoutInflater();
                            View layoutAgrupamento = inflater.inflate(R.layout.cluster_marker_view, null);

                            TextView lblAgrupamento = (TextView) layoutAgrupamento.findViewById(R.id.tvNumeroAgrupado);
                            lblAgrupamento.setText(String.valueOf(quantMarcadoresNoCluster));

                            MarkerOptions mo = new MarkerOptions()
                                    .position(mcluster.center)
                                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(layoutAgrupamento)))
                                    .visible(false);

                            Marker clusterMarker = map.addMarker(mo);
                            marcadoresClusterizados.add(clusterMarker);

                        }


                    }//fim-loop:clusters gerados

                    // Shown only after all clusters have been built, so none appears while the
                    // loop is still adding them.
                    for (Marker marker : marcadoresClusterizados) {
                        marker.setVisible(true);
                    }

                }//fim-if:lista de ofertas

            }//fim-if:mapa carregado

        } catch (Exception ex) {

            Log.e("OffersMap", ex.getMessage() == null ? "" : ex.getMessage());

        }

    }// fim-marcar ofertas no mapa

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful return from the search screen; the origem extra is shown as a
        // toast.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {

            if (data != null && data.getExtras() != null && data.hasExtra("origem"))
                Toast.makeText(context, data.getStringExtra("origem"), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map fragment is resumed after the activity and paused before it, mirroring the
        // lifecycle order.
        mapFragment.onResume();

    }

    @Override
    protected void onPause() {

        mapFragment.onPause();

        super.onPause();

    }

    @Override
    protected void onDestroy() {

        // Any exception from the fragment's onDestroy is swallowed, and super.onDestroy is skipped
        // when one is thrown. The GPS listener of the last draw is removed.
        try {

            this.mapFragment.onDestroy();

            super.onDestroy();

            if (locationListener != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);

        } catch (Exception ex) {
        }

    }

    @Override
    public void onLowMemory() {

        mapFragment.onLowMemory();

        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        // Centres on the stored or default position before any offer is drawn.
        MapUtils.moveCamera(map, this.latitudeAtual, this.longitudeAtual); // centralizar mapa na posição atual

        map.setOnCameraChangeListener(new OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition arg0) {

                // Removing the listener first makes this a one-shot trigger, so later camera
                // moves, including the ones drawMap causes, do not redraw.
                map.setOnCameraChangeListener(null);

                // Posting through the handler defers drawMap until the current callback has
                // returned.
                taskHandler.sendMessage(new Message());

            }
        }); // desenhar o mapa apos a primeira mudanca de camera

        // habilitar os controles de zoom,
        // esconder a barra de ferramentas do mapa

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);


        // abrir a lista de ofertas na posicao do marcador clicado
        map.setOnMarkerClickListener(new OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                // Applies to any marker, including the own-position marker and cluster markers;
                // the list screen gets the marker's coordinates as double extras.
                Intent intent = new Intent(context, PanelListMapActivity.class);

                intent.putExtra("latitude", marker.getPosition().latitude);
                intent.putExtra("longitude", marker.getPosition().longitude);

                startActivity(intent);
                // Returning true consumes the click, so the map's default marker behaviour does
                // not run.
                return true;
            }
        });

        map.setOnMapLoadedCallback(new OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {

                // This can be the second draw after the camera-change one; drawMap clears the map
                // and redraws, so the offers are not drawn twice.
                drawMap();

            }
        });

    }
}
