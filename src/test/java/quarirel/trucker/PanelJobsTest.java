/*
 * Exercises the offer panel under Robolectric: each test logs a fresh account in, opens the panel
 * from the launcher, then drives paging, sorting, the search and filter screens, and the two map
 * screens. Screens started for a result are finished by hand, and handBack delivers their result
 * to the panel, which then reloads. Progress is read from the panel's private loadingMore flag
 * through reflection, so every step that asks the server for a page waits until that flag is false
 * before reading the list's adapter. Other helpers also reach into WindowManagerGlobal and
 * Caldroid internals by reflection.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import hirondelle.date4j.DateTime;
import quarirel.commons.App;
import quarirel.commons.bean.Offer;
import quarirel.trucker.ui.DetalhesOfertaActivity;
import quarirel.trucker.ui.FilterActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.PanelActivity;
import quarirel.trucker.ui.PanelGeneralMapActivity;
import quarirel.trucker.ui.PanelListMapActivity;
import quarirel.trucker.ui.PesquisarNovaOfertaActivity;

/** Offer panel jobs: the list and its paging, ordering, new search, filter, maps. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

    /** A fresh owner account logged in the way the login screen does; the launcher's panel button opens the panel, which loads page 0. */
    private static PanelActivity openPanel() throws Exception {
        AppRun.login(AppRun.start());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Starting the panel only after the tutorial Intent is skipped keeps that Intent from
        // being taken for the panel's.
        AppRun.skipStartedActivities(); // the tutorial a first login opens
        launcher.findViewById(R.id.btnPanel).performClick();
        PanelActivity panel = AppRun.next(launcher, PanelActivity.class);
        // Returns only once loadingMore reads false, so page 0 is already in the adapter.
        AppRun.waitFor(() -> !loading(panel));
        return panel;
    }

    private static boolean loading(PanelActivity panel) throws Exception {
        // Reads the private field by reflection; renaming it makes getDeclaredField throw
        // NoSuchFieldException in every test.
        Field f = PanelActivity.class.getDeclaredField("loadingMore");
        f.setAccessible(true);
        return f.getBoolean(panel);
    }

    private static ListView items(Activity panel) {
        return panel.findViewById(R.id.items);
    }

    /** The offers the panel's list shows as offer rows, in order. */
    private static List<Offer> offers(Activity panel) {
        List<Offer> out = new ArrayList<>();
        for (int i = 0; i < items(panel).getAdapter().getCount(); i++) {
            // Rows of view type 0 are offers; rows of any other type are section headers, which
            // offers skips and rows turns into their text.
            if (items(panel).getAdapter().getItemViewType(i) == 0) out.add((Offer) items(panel).getAdapter().getItem(i));
        }
        return out;
    }

    /** The list's rows as the user reads them: a header's text, an offer row's origin city. */
    private static List<String> rows(Activity panel) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items(panel).getAdapter().getCount(); i++) {
            Object o = items(panel).getAdapter().getItem(i);
            // Offer rows are reduced to the origin city name, so the expected lists mix header
            // strings with city names.
            out.add(items(panel).getAdapter().getItemViewType(i) == 0 ? ((Offer) o).ordem.lot.fromAdress.city.name : String.valueOf(o));
        }
        return out;
    }

    /** Scrolls the list to its last row and waits for the answer to the page this may ask for. */
    private static void scrollToEnd(PanelActivity panel) throws Exception {
        // Selecting the last row is what can make the panel ask for the next page; if it asks for
        // none, the flag is already false and the wait returns at once.
        items(panel).setSelection(items(panel).getAdapter().getCount() - 1);
        AppRun.waitFor(() -> !loading(panel));
    }

    /** A tap on an item of the popup menu on screen (the last window added). */
    private static void popupItem(String title) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Popup menus live in their own window, outside the activity's views, so the menu is
        // looked up through WindowManagerGlobal's private mViews list, whose last entry is the
        // newest window.
        List<?> windows = (List<?>) views.get(global.getMethod("getInstance").invoke(null));
        ListView menu = find((View) windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (String.valueOf(menu.getAdapter().getItem(i)).equals(title)) {
                // performItemClick needs a row view, and a fresh one from getView is enough for
                // the menu's click listener.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that includes the view itself and returns the first match, or null
        // when the tree holds none.
        if (type.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the day, days from today, on the Caldroid calendar, going to the next month when it is there. */
    @SuppressWarnings("unchecked")
    private static void chooseDate(PesquisarNovaOfertaActivity search, int days) throws Exception {
        CaldroidFragment calendar = (CaldroidFragment) search.getSupportFragmentManager().findFragmentById(R.id.calendario);
        Calendar day = Calendar.getInstance();
        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, days);
        // When the target day falls in the next month, the calendar moves one month forward and
        // the looper is idled so the shown dates refresh; a single step is enough for the two-day
        // offset used here.
        if (day.get(Calendar.MONTH) != month) {
            calendar.getRightArrowButton().performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Field shown = CaldroidFragment.class.getDeclaredField("dateInMonthsList");
        shown.setAccessible(true);
        // Caldroid's dateInMonthsList is the full grid of the shown page, including days from
        // neighbouring months, which is why the search matches the month as well as the day.
        List<DateTime> dates = (List<DateTime>) shown.get(calendar);
        int at = 0;
        while (dates.get(at).getMonth() != day.get(Calendar.MONTH) + 1 || dates.get(at).getDay() != day.get(Calendar.DAY_OF_MONTH)) at++;
        for (DateGridFragment page : calendar.getFragments()) {
            GridView grid = page.getGridView();
            // Caldroid keeps several page fragments, and the right one is the page whose adapter
            // holds the same date list; the cell at the index found above is then clicked.
            if (grid != null && ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().equals(dates)) {
                grid.performItemClick(grid.getChildAt(at), at, at);
                return;
            }
        }
        throw new AssertionError("the day is not on the calendar");
    }

    /** The finished screen's result handed back to the screen that started it for a result, as Android does. */
    private static void handBack(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // Robolectric does not deliver results on its own, so the child must already be finishing,
        // and its result code and Intent are handed to the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The search screen opened from the panel. */
    private static PesquisarNovaOfertaActivity openSearch(PanelActivity panel) throws Exception {
        panel.findViewById(R.id.btnPesquisar).performClick();
        return AppRun.next(panel, PesquisarNovaOfertaActivity.class);
    }

    /** "Buscar ofertas" on the search screen, its result handed to the panel, and the panel's answer. */
    private static void search(PanelActivity panel, PesquisarNovaOfertaActivity search) throws Exception {
        search.findViewById(R.id.btnBuscarOfertas).performClick();
        handBack(panel, search);
        // The panel reloads on receiving the result, so the list can be read only after
        // loadingMore turns false.
        AppRun.waitFor(() -> !loading(panel));
    }

    @Test
    public void panelListsOffersPageByPage() throws Exception {
        PanelActivity panel = openPanel();
        List<Offer> first = offers(panel);
        // Page 0 holds five offers, and without a search there are no header rows, so the adapter
        // count equals the offer count.
        assertEquals(5, first.size());
        assertEquals("no search, no section header", 5, items(panel).getAdapter().getCount());
        assertTrue(AppRun.texts(panel).contains(first.get(0).ordem.lot.fromAdress.city.fullName()));
        int before;
        // Scrolls again while the last scroll added offers, and stops at the first scroll that
        // brings none.
        do {
            before = offers(panel).size();
            scrollToEnd(panel);
        } while (offers(panel).size() > before);
        List<Offer> all = offers(panel);
        // More than 10 offers at five per page means at least three pages were loaded.
        assertTrue(all.size() > 10);
        Set<String> uuids = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            assertTrue("no offer twice", uuids.add(all.get(i).uuid));
            assertFalse("by date", i > 0 && all.get(i).ordem.date.before(all.get(i - 1).ordem.date));
        }
    }

    @Test
    public void sortMenuReloadsInChosenOrder() throws Exception {
        PanelActivity panel = openPanel();
        // Scrolling first grows the list, so the reload after sorting can be seen to fall back to
        // one page.
        scrollToEnd(panel);
        panel.findViewById(R.id.btnFiltro).performClick();
        popupItem("Distância");
        AppRun.waitFor(() -> !loading(panel));
        List<Offer> list = offers(panel);
        assertEquals("back to page 0", 5, list.size());
        for (int i = 1; i < list.size(); i++) {
            assertTrue("by distance", list.get(i).ordem.lot.distance >= list.get(i - 1).ordem.lot.distance);
        }
        panel.findViewById(R.id.btnFiltro).performClick();
        popupItem("Preço por viagem");
        AppRun.waitFor(() -> !loading(panel));
        list = offers(panel);
        // The first offer must have price_type_id 2, and each later offer of that type must follow
        // another of type 2 with a price no lower than its own.
        assertEquals(2, list.get(0).ordem.lot.price_type_id);
        for (int i = 1; i < list.size(); i++) {
            Offer a = list.get(i - 1), b = list.get(i);
            assertTrue("per trip first, dearest first", b.ordem.lot.price_type_id != 2 || a.ordem.lot.price_type_id == 2 && a.price >= b.price);
        }
    }

    @Test
    public void newSearchByCityTruckAndDate() throws Exception {
        PanelActivity panel = openPanel();
        PesquisarNovaOfertaActivity search = openSearch(panel);
        // The calendar's month and day names follow the pt-BR locale, checked here before the
        // calendar is used.
        assertEquals("the calendar's locale", new Locale("pt", "BR"), search.getResources().getConfiguration().locale);
        AppRun.loadCities();
        AppRun.chooseCity(search, R.id.etAdicioneOrigem, "São Paulo", "São Paulo - SP");
        AppRun.touch(search.findViewById(R.id.caminhoes));
        // The truck chooser opens on touch, and the Truck row is tapped in the one-choice dialog.
        AppRun.tapRow(AppRun.dialog().findViewById(R.id.lvChoice), "Truck", false);
        chooseDate(search, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.texts(search).containsAll(Arrays.asList("São Paulo - SP", "Truck")));
        search(panel, search);
        scrollToEnd(panel);
        // Two scrolls make sure every page of results is in before the rows are compared.
        scrollToEnd(panel);
        // São Paulo itself, then near it: Sorocaba (Campinas loads the day before, Ribeirão Preto takes no Truck)
        assertEquals(Arrays.asList("Resultados exatos para sua busca", "São Paulo", "Resultados aproximados para sua busca", "Sorocaba"), rows(panel));

        search(panel, openSearch(panel)); // nothing chosen: search everything
        assertEquals(5, offers(panel).size());
        // A search with nothing chosen leaves no header rows, so the adapter count is back to the
        // five offers.
        assertEquals("no header left over", 5, items(panel).getAdapter().getCount());
    }

    @Test
    public void searchFindingNothingShowsNoOffers() throws Exception {
        PanelActivity panel = openPanel();
        PesquisarNovaOfertaActivity search = openSearch(panel);
        AppRun.loadCities();
        AppRun.chooseCity(search, R.id.etAdicioneOrigem, "Foz do Iguaçu", "Foz do Iguaçu - PR");
        AppRun.chooseCity(search, R.id.etAdicioneDestino, "Montes Claros", "Montes Claros - MG");
        // With no offer between the two cities, the panel hides its list and shows the empty-state
        // layout.
        search(panel, search);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.llSemOferta).getVisibility());
        assertEquals(View.GONE, items(panel).getVisibility());
        assertTrue(AppRun.texts(panel).contains("Nenhuma oferta encontrada"));
    }

    /** The count a filter list shows next to the item. */
    private static int count(FilterActivity filter, int list, String item) {
        for (String row : AppRun.rows(filter.findViewById(list))) {
            // A row such as "Frigorífico (3) " yields 3: the number starts two characters after
            // the item name, past the space and the parenthesis, and ends at the first ')'.
            if (row.startsWith(item + " (")) return Integer.parseInt(row.substring(item.length() + 2, row.indexOf(')')));
        }
        throw new AssertionError("no " + item);
    }

    /** Taps the item in the filter list and waits for the lists the server answers with. */
    private static void tapFilter(FilterActivity filter, int list, String item) throws Exception {
        Object before = ((ListView) filter.findViewById(list)).getAdapter();
        // The row label carries the current count and a trailing space; the server's answer
        // installs a new adapter, so a different adapter object marks the update.
        AppRun.tapRow(filter.findViewById(list), item + " (" + count(filter, list, item) + ") ", false);
        AppRun.waitFor(() -> ((ListView) filter.findViewById(list)).getAdapter() != before);
    }

    /** From the panel: the filter screen, one item of one list tapped, the filter applied and the panel reloaded. */
    private static void filterBy(PanelActivity panel, int list, String item) throws Exception {
        panel.findViewById(R.id.btnFiltroNovo).performClick();
        FilterActivity filter = AppRun.next(panel, FilterActivity.class);
        // Waits for the list's first adapter, which arrives with the server's counts.
        AppRun.waitFor(() -> ((ListView) filter.findViewById(list)).getAdapter() != null);
        tapFilter(filter, list, item);
        filter.findViewById(R.id.botaoFiltrarResultados).performClick();
        handBack(panel, filter);
        AppRun.waitFor(() -> !loading(panel));
    }

    @Test
    public void filterNarrowsCountsAndPanelShowsOnlyMatches() throws Exception {
        PanelActivity panel = openPanel();
        panel.findViewById(R.id.btnFiltroNovo).performClick();
        FilterActivity filter = AppRun.next(panel, FilterActivity.class);
        AppRun.waitFor(() -> ((ListView) filter.findViewById(R.id.listaCarrocerias)).getAdapter() != null);
        assertTrue(count(filter, R.id.listaCarrocerias, "Frigorífico") > 0);
        // The counts taken before any filter are kept for comparison later.
        int bulk = count(filter, R.id.listaTiposCarga, "Granel sólido"), beta = count(filter, R.id.listaGerenciadorasRisco, "GR Beta");
        assertTrue(beta > 0);

        tapFilter(filter, R.id.listaTiposCarga, "Granel sólido");
        // Choosing solid bulk removes the refrigerated body from the counts but leaves solid
        // bulk's own count unchanged.
        assertEquals(0, count(filter, R.id.listaCarrocerias, "Frigorífico"));
        assertEquals(bulk, count(filter, R.id.listaTiposCarga, "Granel sólido"));
        tapFilter(filter, R.id.listaTiposCarga, "Granel sólido"); // tapped again: off
        assertTrue(count(filter, R.id.listaCarrocerias, "Frigorífico") > 0);
        tapFilter(filter, R.id.listaTiposCarga, "Granel sólido");
        tapFilter(filter, R.id.listaVeiculos, "Rodotrem");
        assertEquals("grain on a road train goes with GR Alfa only", 0, count(filter, R.id.listaGerenciadorasRisco, "GR Beta"));
        // The Rodotrem count after both choices is the number of offers that the panel must then
        // show.
        int matching = count(filter, R.id.listaVeiculos, "Rodotrem");

        filter.findViewById(R.id.botaoFiltrarResultados).performClick();
        handBack(panel, filter);
        AppRun.waitFor(() -> !loading(panel));
        List<Offer> shown = offers(panel);
        assertEquals(matching, shown.size());
        for (Offer o : shown) {
            assertEquals("Granel sólido", o.ordem.lot.cargo.cargoType.description);
            assertTrue(o.trucks, o.trucks.contains("Rodotrem"));
        }

        // A second filter replaces the first: only GR Beta is left.
        filterBy(panel, R.id.listaGerenciadorasRisco, "GR Beta");
        // Only the GR Beta choice applies now, so the panel shows as many offers as GR Beta's
        // count before any filter.
        assertEquals(beta, offers(panel).size());
    }

    @Test
    public void mapsShowOffersAndHandTheChosenOneBack() throws Exception {
        PanelActivity panel = openPanel();
        List<Offer> loaded = offers(panel);
        LocationManager location = (LocationManager) panel.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the map opens, so that the map can ask for the user's position.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        panel.findViewById(R.id.btnMapa).performClick();
        PanelGeneralMapActivity general = AppRun.next(panel, PanelGeneralMapActivity.class);
        GoogleMap map = AppRun.map(general);
        // The map holds more markers than the loaded offers, because each origin gets a hidden
        // marker and the groups get visible ones.
        AppRun.waitFor(() -> map.getMarkers().size() > loaded.size());

        Set<LatLng> origins = new HashSet<>(), hidden = new HashSet<>();
        for (Offer o : loaded) origins.add(new LatLng(o.ordem.lot.fromAdress.latitude, o.ordem.lot.fromAdress.longitude));
        List<Marker> clusters = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            if (m.isVisible()) clusters.add(m);
            else hidden.add(m.getPosition());
        }
        // Hidden markers sit on every loaded origin; the visible group markers number at least two
        // and at most the offer count, each placed on one of those origins.
        assertEquals("each offer's origin, grouped", origins, hidden);
        assertTrue(clusters.size() >= 2 && clusters.size() <= loaded.size());
        for (Marker m : clusters) assertTrue(origins.contains(m.getPosition()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-22.9);
        fix.setLongitude(-47.06);
        fix.setTime(System.currentTimeMillis());
        // A simulated fix at -22.9, -47.06 must add a visible marker titled Eu at exactly that
        // point.
        shadowOf(location).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        boolean me = false;
        for (Marker m : map.getMarkers()) me |= "Eu".equals(m.getTitle()) && m.isVisible() && m.getPosition().equals(new LatLng(-22.9, -47.06));
        assertTrue("the user's own position", me);

        // the marker of an offer past the first one opens the one-offer map on that offer
        Marker tapped = null;
        int at = 0;
        // Walks the visible markers, moving at to a higher offer index whose origin lies under the
        // marker; because at starts at 0, the chosen offer is never the first one.
        for (Marker m : clusters) {
            for (int i = 0; i < loaded.size(); i++) {
                LatLng origin = new LatLng(loaded.get(i).ordem.lot.fromAdress.latitude, loaded.get(i).ordem.lot.fromAdress.longitude);
                if (origin.equals(m.getPosition()) && i > at) {
                    tapped = m;
                    at = i;
                    break;
                }
            }
        }
        assertTrue(map.clickMarker(tapped));
        PanelListMapActivity one = AppRun.next(general, PanelListMapActivity.class);
        GoogleMap oneMap = AppRun.map(one);
        showsOffer(one, oneMap, loaded, at);
        // Steps to a neighbour that exists: backwards from the last offer, otherwise forwards.
        if (at == loaded.size() - 1) {
            one.findViewById(R.id.ibPontoAnterior).performClick();
            at--;
        } else {
            one.findViewById(R.id.ibProximoPonto).performClick();
            at++;
        }
        showsOffer(one, oneMap, loaded, at);

        one.findViewById(R.id.btnEscolherOferta).performClick();
        // Choosing an offer hands it back to the panel, which then starts the details screen with
        // that offer's UUID.
        PanelActivity back = AppRun.next(one, PanelActivity.class);
        Intent details = shadowOf(back).getNextStartedActivity();
        while (details.getComponent() == null) details = shadowOf(back).getNextStartedActivity(); // the location permission's request
        assertEquals(DetalhesOfertaActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(loaded.get(at).uuid, details.getStringExtra("offer"));
    }

    /** The user's own markers on the map: their positions. */
    private static List<LatLng> own(GoogleMap map) {
        List<LatLng> out = new ArrayList<>();
        // Own markers are the ones titled Eu, as opposed to the offer markers.
        for (Marker m : map.getMarkers()) if ("Eu".equals(m.getTitle())) out.add(m.getPosition());
        return out;
    }

    @Test
    public void generalMapShowsOneOwnMarkerAndDropsItsGpsListener() throws Exception {
        PanelActivity panel = openPanel();
        // The saved position is stored as params before the map opens, so the own marker can be
        // drawn before any fix arrives.
        App.setParam(panel, "latitude", "-22.9");
        App.setParam(panel, "longitude", "-47.06");
        panel.findViewById(R.id.btnMapa).performClick();
        ActivityController<PanelGeneralMapActivity> c = AppRun.nextController(panel, PanelGeneralMapActivity.class);
        GoogleMap map = AppRun.map(c.get());
        AppRun.waitFor(() -> map.getMarkers().size() > offers(panel).size());
        assertEquals("the saved position, drawn twice", Arrays.asList(new LatLng(-22.9, -47.06)), own(map));
        // While it is open, the general map holds a single GPS request.
        assertEquals(1, AppRun.gpsRequests());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.1);
        fix.setLongitude(-47.2);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) panel.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A new fix moves the own marker to the new point instead of adding a second one.
        assertEquals(Arrays.asList(new LatLng(-23.1, -47.2)), own(map));
        c.pause().stop().destroy();
        // Destroying the map releases its request, which brings the count back to zero.
        assertEquals(0, AppRun.gpsRequests());
    }

    @Test
    public void oneOfferMapKeepsItsPinsAndDropsItsGpsListener() throws Exception {
        PanelActivity panel = openPanel();
        filterBy(panel, R.id.listaCarrocerias, "Frigorífico");
        // Filtering by the refrigerated body leaves a single offer.
        assertEquals(1, offers(panel).size());
        App.setParam(panel, "latitude", "-22.9");
        App.setParam(panel, "longitude", "-47.06");
        panel.findViewById(R.id.btnMapa).performClick();
        PanelGeneralMapActivity general = AppRun.next(panel, PanelGeneralMapActivity.class);
        GoogleMap generalMap = AppRun.map(general);
        AppRun.waitFor(() -> generalMap.getMarkers().size() > 1);
        Marker offer = null;
        // The offer's marker is the visible one not titled Eu.
        for (Marker m : generalMap.getMarkers()) if (m.isVisible() && !"Eu".equals(m.getTitle())) offer = m;
        assertTrue(generalMap.clickMarker(offer));
        // Counted before the one-offer map opens, so the difference below is that screen's own
        // request.
        int before = AppRun.gpsRequests();
        ActivityController<PanelListMapActivity> c = AppRun.nextController(general, PanelListMapActivity.class);
        GoogleMap map = AppRun.map(c.get());
        AppRun.waitFor(() -> !map.getPolylines().isEmpty());
        assertEquals("the user's pin stays with the route", Arrays.asList(new LatLng(-22.9, -47.06)), own(map));
        c.get().findViewById(R.id.ibProximoPonto).performClick(); // the only offer: stays on it
        // One offer gives a "1 de 1" position, and the next-point tap stays on it.
        assertTrue(AppRun.texts(c.get()).contains("1 de 1"));
        assertFalse("nothing before the only offer", c.get().findViewById(R.id.ibPontoAnterior).isEnabled());
        assertEquals(before + 1, AppRun.gpsRequests());
        c.pause().stop().destroy();
        // Destroying the one-offer map gives back only its own request.
        assertEquals(before, AppRun.gpsRequests());
    }

    /** The one-offer map shows the offer's place in the list, its data and its route. */
    private static void showsOffer(Activity one, GoogleMap map, List<Offer> loaded, int at) throws Exception {
        Offer o = loaded.get(at);
        // Waits for the route, since the texts and the polyline arrive with the offer's load.
        AppRun.waitFor(() -> !map.getPolylines().isEmpty());
        List<String> texts = AppRun.texts(one);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList((at + 1) + " de " + loaded.size(), o.ordem.lot.fromAdress.city.fullName(),
                o.ordem.lot.toAddress.city.fullName(), o.ordem.lot.cargo.name + " / " + o.ordem.lot.cargo.cargoType.description)));
        // The last polyline belongs to the offer on show, after any earlier routes, with its first
        // point at the origin and its last at the destination.
        List<LatLng> route = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
        assertEquals(new LatLng(o.ordem.lot.fromAdress.latitude, o.ordem.lot.fromAdress.longitude), route.get(0));
        assertEquals(new LatLng(o.ordem.lot.toAddress.latitude, o.ordem.lot.toAddress.longitude), route.get(route.size() - 1));
    }
}
