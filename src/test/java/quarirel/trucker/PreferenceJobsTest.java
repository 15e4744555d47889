/*
 * Robolectric tests for the three preference screens that MyActivity's preferences button leads
 * to: favourite cargo types, preferred places and preferred routes. Before each test, setUp starts
 * a backend and logs in. Each test then drives the screen by clicking its views and uses
 * AppRun.waitFor for lists that update asynchronously. Finally it reads what the server stored
 * through server.getPreferences for the logged-in email. The helpers act on whichever dialog
 * AppRun reports as showing when they are called, so their order matters: refused, for example,
 * expects the place/route dialog to be on top.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import quarirel.trucker.ui.CargasPreferenciasActivity;
import quarirel.trucker.ui.LocaisPreferenciasActivity;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.PreferenciasActivity;
import quarirel.trucker.ui.RotasPreferenciasActivity;
import quarirel.trucker.ui.dialogs.LocaisPreferidosDialog;

/** Preferences: favourite cargo types, preferred places and routes, reached from the "my" menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceJobsTest {

    /**
     * Backend for the current test, replaced in every setUp; favourites and the place and route
     * checks read the saved preferences back from it.
     */
    private BackendServer server;
    /**
     * Email of the account logged in by setUp, the key under which server.getPreferences is read.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // The login is given the running server, so start has to come first.
        server = AppRun.start();
        email = AppRun.login(server);
    }

    /** My menu → Preferências → one of its three buttons. */
    private static <T extends Activity> T open(int button, Class<T> screen) throws Exception {
        // A fresh MyActivity is built on every call, so open does not depend on which screen an
        // earlier step left in front.
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        AppRun.skipStartedActivities(); // the screen the login opened
        my.findViewById(R.id.botaoMinhasPreferencias).performClick();
        // Takes the screen the click on my has just started; the button id passed to open then
        // picks which of the three preference screens comes next.
        PreferenciasActivity prefs = AppRun.next(my, PreferenciasActivity.class);
        prefs.findViewById(button).performClick();
        return AppRun.next(prefs, screen);
    }

    /** Confirms the place/route dialog and answers the alert it raises, which opens the dialog again. */
    private static void refused(String expected) {
        // Confirming an incomplete form must raise an alert instead of saving; its text is
        // compared exactly as the app spells it.
        AppRun.dialog().findViewById(R.id.btnConfirmar).performClick();
        assertEquals(expected, AppRun.dialogMessage());
        // btnCancelar is looked up on the alert now on top, not on the place/route dialog; after
        // it that dialog must be back on top, so the caller can keep filling the same form.
        AppRun.dialog().findViewById(R.id.btnCancelar).performClick();
        assertTrue(AppRun.dialog() instanceof LocaisPreferidosDialog);
    }

    /** Types into a search field of the place/route dialog and taps the row found. */
    private static void search(int field, int list, String text, String row) {
        // The dialog is fetched once so the field and the list come from the same dialog; tapRow
        // then looks for the row among what the typed text leaves listed.
        Dialog d = AppRun.dialog();
        ((EditText) d.findViewById(field)).setText(text);
        AppRun.tapRow((ListView) d.findViewById(list), row, false);
    }

    /**
     * tapRow with its flag set brings up the removal confirmation; the title is checked and
     * btnLeft accepts it. The removal finishes asynchronously, so callers wait on the list count
     * afterwards.
     */
    private static void confirmRemoval(ListView list, String row, String title) {
        AppRun.tapRow(list, row, true);
        assertTrue(AppRun.texts(AppRun.dialog()).contains(title));
        AppRun.dialog().findViewById(R.id.btnLeft).performClick();
    }

    /**
     * Keeps the ids whose favorite flag is true, in the order of the cargo_type array; after Carga
     * seca and Frágil are favourited it yields [2, 5].
     */
    private List<Long> favourites() throws Exception {
        List<Long> out = new ArrayList<>();
        JSONArray types = server.getPreferences(email).getJSONArray("cargo_type");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getBoolean("favorite")) {
                out.add(types.getJSONObject(i).getLong("id"));
            }
        }
        return out;
    }

    /**
     * The row view is built from the adapter rather than taken from the visible children, so the
     * state reflects the adapter's data at call time; callers poll it with waitFor.
     */
    private static boolean checked(ListView list, int position) {
        return ((ToggleButton) list.getAdapter().getView(position, null, list).findViewById(R.id.imgvCheck)).isChecked();
    }

    @Test
    public void favouriteCargoTypesAreToggledAndSaved() throws Exception {
        CargasPreferenciasActivity cargas = open(R.id.btnCarga, CargasPreferenciasActivity.class);
        ListView list = cargas.findViewById(R.id.lvCargas);
        // The list loads asynchronously; once all five rows are there, the fixed positions used
        // below (1 for Carga seca, 4 for Frágil) point at the right rows.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 5);

        AppRun.tapRow(list, "Carga seca", false);
        // Waiting on the toggle first means the server read below comes after the save.
        AppRun.waitFor(() -> checked(list, 1));
        assertEquals(Collections.singletonList(2L), favourites());
        AppRun.tapRow(list, "Frágil", false);
        AppRun.waitFor(() -> checked(list, 4));
        assertEquals(Arrays.asList(2L, 5L), favourites());
        // Tapping a favourite again unsets it: only id 5 remains, and Frágil's row stays checked,
        // so the toggles act independently.
        AppRun.tapRow(list, "Carga seca", false);
        AppRun.waitFor(() -> !checked(list, 1));
        assertEquals(Collections.singletonList(5L), favourites());
        assertTrue(checked(list, 4));
    }

    @Test
    public void withoutTheWriteRightCargoTypesAreRefused() throws Exception {
        // A second account is added as a driver under the owner's email and logged in instead; the
        // toggle below is made as that driver.
        String cpf = AppRun.cpf();
        server.addDriver(email, "Motorista", cpf.toString(), "senha7");
        AppRun.login(server, cpf.toString(), "senha7");

        CargasPreferenciasActivity cargas = open(R.id.btnCarga, CargasPreferenciasActivity.class);
        ListView list = cargas.findViewById(R.id.lvCargas);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 5);
        AppRun.tapRow(list, "Refrigerada", false);
        // The refusal alert shows, and the row at position 2 (Refrigerada) stays unchecked with
        // nothing saved on the server.
        assertEquals("Você não tem permissão para realizar esta ação!", AppRun.dialogMessage());
        assertFalse(checked(list, 2));
        assertTrue(favourites().isEmpty());
    }

    @Test
    public void preferredPlacesAreAddedAndRemoved() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger's screen: buttons take no focus
        LocaisPreferenciasActivity locais = open(R.id.btnLocal, LocaisPreferenciasActivity.class);
        // The place dialog opens by itself when the screen starts, so the test waits for it
        // instead of clicking add.
        AppRun.waitFor(() -> AppRun.dialog() instanceof LocaisPreferidosDialog);
        // Fills the city list that the search fields below filter.
        AppRun.loadCities();
        // Switching to a route hides the focused field and leaves nothing focused; a touch on the title still closes the keyboard.
        AppRun.dialog().findViewById(R.id.etAdicioneCidade).requestFocus();
        AppRun.dialog().findViewById(R.id.imgvCheckAddRota).performClick();
        AppRun.touch(AppRun.dialog().findViewById(R.id.tvTitulo));
        // The second click returns to the place form, whose confirm is then refused because no
        // city or state is chosen.
        AppRun.dialog().findViewById(R.id.imgvCheckAddRota).performClick();
        refused("Por favor, selecione uma cidade ou estado!");
        search(R.id.etAdicioneCidade, R.id.lvCidade, "Campinas", "Campinas - SP");
        // Even with a city chosen, confirm still needs origin and/or destination ticked.
        refused("Por favor, selecione pelo menos uma opcão de origem e/ou destino!");
        ((ToggleButton) AppRun.dialog().findViewById(R.id.imgvCheckOrigem)).setChecked(true);
        AppRun.dialog().findViewById(R.id.btnConfirmar).performClick();
        ListView origins = locais.findViewById(R.id.lvOrigem), destinations = locais.findViewById(R.id.lvDestino);
        // The saved row joins city and state with a bare hyphen, unlike the search row "Campinas -
        // SP".
        AppRun.waitFor(() -> AppRun.rows(origins).equals(Collections.singletonList("Campinas-SP")));

        locais.findViewById(R.id.btnAdicionarLocal).performClick();
        Dialog d = AppRun.dialog();
        ((EditText) d.findViewById(R.id.etAdicioneCidade)).setText("Minas");
        // Typing a state's name lists a row "Estado" before the state itself; picking the state
        // saves a place shown as "MG (Estado)".
        assertEquals(Arrays.asList("Estado", "Minas Gerais"), AppRun.rows((ListView) d.findViewById(R.id.lvCidade)));
        AppRun.tapRow((ListView) d.findViewById(R.id.lvCidade), "Minas Gerais", false);
        ((ToggleButton) d.findViewById(R.id.imgvCheckDestino)).setChecked(true);
        d.findViewById(R.id.btnConfirmar).performClick();
        AppRun.waitFor(() -> AppRun.rows(destinations).equals(Collections.singletonList("MG (Estado)")));
        // A confirm that succeeds closes the dialog, unlike the refused ones, which bring it back.
        assertFalse(d.isShowing());
        JSONObject places = server.getPreferences(email).getJSONObject("addresses");
        // One origin and one destination make two entries in the addresses object.
        assertEquals(2, places.length());

        confirmRemoval(origins, "Campinas-SP", "Remover local preferido?");
        AppRun.waitFor(() -> origins.getAdapter().getCount() == 0);
        confirmRemoval(destinations, "MG (Estado)", "Remover local preferido?");
        AppRun.waitFor(() -> destinations.getAdapter().getCount() == 0);
        assertEquals(0, server.getPreferences(email).getJSONObject("addresses").length());
    }

    @Test
    public void preferredRoutesAreAddedAndRemoved() throws Exception {
        RotasPreferenciasActivity rotas = open(R.id.btnRota, RotasPreferenciasActivity.class);
        AppRun.waitFor(() -> AppRun.dialog() instanceof LocaisPreferidosDialog);
        AppRun.loadCities();
        // The route dialog checks the origin before the destination, so the two refusals come in
        // this order.
        refused("Por favor, selecione uma cidade para a origem!");
        search(R.id.etAdicioneOrigem, R.id.lvOrigem, "Campinas", "Campinas - SP");
        refused("Por favor, selecione uma cidade para o destino!");
        search(R.id.etAdicioneDestino, R.id.lvDestino, "Paraná", "Paraná");
        ((ToggleButton) AppRun.dialog().findViewById(R.id.imgvCheckIdaVolta)).setChecked(true);
        AppRun.dialog().findViewById(R.id.btnConfirmar).performClick();
        ListView list = rotas.findViewById(R.id.lvRotas);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
        // The row joins origin and destination with " > " and marks the round trip; a state
        // destination shows as "PR (Estado)".
        assertEquals("Campinas-SP > PR (Estado) (ida e volta)", AppRun.rows(list).get(0));
        JSONObject routes = server.getPreferences(email).getJSONObject("routes");
        // Exactly one route exists, so the first key is that route.
        JSONObject route = routes.getJSONObject(routes.keys().next());
        assertEquals("3509502", route.getJSONObject("origin").getString("id"));
        // A state destination is stored by its UF alone, and the round-trip toggle as
        // bothdirection 1.
        assertEquals("PR", route.getString("destination_uf"));
        assertEquals(1, route.getInt("bothdirection"));

        // The row text is read back from the list rather than written out, so tapRow gets exactly
        // what the adapter shows.
        confirmRemoval(list, AppRun.rows(list).get(0), "Remover rota preferida?");
        AppRun.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, server.getPreferences(email).getJSONObject("routes").length());
    }
}
