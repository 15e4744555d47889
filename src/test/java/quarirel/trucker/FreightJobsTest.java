/*
 * Tests the owner's and the driver's freight lists and a freight's detail screen, and holds the
 * fleet set-up the other test classes import. fleet builds everything on the server and through
 * the app's Api: an account with a balance, a session, a truck, a driver of the given group and
 * one accepted freight per offer; conclude posts a check-in track that moves a freight from the
 * active list to history. The tests then log in through AppRun, click through the screens and
 * check list rows, search filtering, toasts and the Intents each click starts, which started reads
 * back from the activity.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.dialogTexts;
import static quarirel.trucker.AppRun.loginToLauncher;
import static quarirel.trucker.AppRun.online;
import static quarirel.trucker.AppRun.open;
import static quarirel.trucker.AppRun.pressOk;
import static quarirel.trucker.AppRun.rows;
import static quarirel.trucker.AppRun.started;
import static quarirel.trucker.AppRun.tapRow;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import backend.BackendServer;
import quarirel.commons.bean.FreightOffline;
import quarirel.commons.utils.Api;
import quarirel.trucker.ui.DadosMotoristaActivity;
import quarirel.trucker.ui.DadosTransportadoraActivity;
import quarirel.trucker.ui.DetalhesFreteActivity;
import quarirel.trucker.ui.FreightsActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.OrdemCarregamentoActivity;
import quarirel.trucker.ui.VehicleActivity;

/** Issue 7: my freights (FreightsActivity) and a freight's detail (DetalhesFreteActivity). */
@RunWith(RobolectricTestRunner.class)
public class FreightJobsTest {

    // ------------------------------------------------------------ shared set-up for issue 7 tests

    static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000000L);
    /** Offers a Truck (type 4) with a Baú body (11) may carry, sold by the truck's capacity (no hour). */
    static final String[] OFFERS = {"0f000005-9c8b-4a7d-b600-000000000005", "0f000012-9c8b-4a7d-b600-000000000012",
            "0f000011-9c8b-4a7d-b600-000000000011"};

    /** An owner company on the server with a truck, a driver and freights taken on offers. */
    static class Fleet {
        /**
         * The owner's password is fixed; the driver's is made by the server and read with
         * getPassword.
         */
        String email, pass = "senha123", sid, driverEmail, driverUuid;
        /**
         * Freight uuids in offer order, so index i is the freight taken on OFFERS[i].
         */
        final List<String> freights = new ArrayList<>();
    }

    /** A new owner with a truck, a driver of the given group and one freight on each of the first n offers, set up through the app's Api. */
    static Fleet fleet(int n, String driverGroup) throws Exception {
        BackendServer server = AppRun.start();
        Fleet f = new Fleet();
        long id = SEQ.incrementAndGet();
        f.email = "dono" + id + "@frete.example";
        f.driverEmail = "motorista" + id + "@frete.example";
        server.addAccount(f.email, AppRun.cpf(), f.pass, "Dono" + id);
        // The balance grows with the number of freights: 0 for n = 0, 45 for n = 3.
        server.setBalance(f.email, 15 * n);
        // The owner logs in here, before the truck, driver and freight calls that act for the
        // owner's company.
        f.sid = AppRun.session(f.email, f.pass).getString("sid");
        // The plate ends with the last four digits of id, so id 12345678 gives plate TST5678.
        long truck = AppRun.ok(h -> Api.putJson("companies/me/trucks", "{\"vehicle_type_id\":4,\"vehicle_body_id\":11,\"total_length\":\"8,5\","
                + "\"weight\":\"7000\",\"capacity\":\"1000\",\"truck\":{\"plate\":\"TST" + (id % 10000) + "\"}}", h)).getJSONObject("truck").getLong("id");
        RequestParams rp = new RequestParams();
        rp.put("name", "Joao");
        rp.put("cpf", AppRun.cpf());
        rp.put("email", f.driverEmail);
        rp.put("group", driverGroup);
        JSONObject driver = AppRun.ok(h -> AppRun.api().enviarDadosNovoMotorista(rp, h)).getJSONObject("driver");
        f.driverUuid = driver.getString("uuid");
        // n may be at most OFFERS.length (3); a larger n throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < n; i++) {
            // Each acceptance ties the freight to the new truck and driver, with the same capacity
            // the truck was given.
            String offer = OFFERS[i], accept = "{\"company_truck_id\":" + truck + ",\"driver_id\":" + driver.getLong("id") + ",\"capacity\":\"1000\"}";
            JSONObject fr = AppRun.ok(h -> AppRun.api().enviarDadosAceiteFrete(offer, accept, h)).getJSONObject("freight");
            f.freights.add(fr.getString("uuid"));
        }
        return f;
    }

    /** Arrival at the destination, as the tracking service reports it (through the Api, still the fleet's owner): the freight leaves the active list. */
    static void conclude(String freight) throws Exception {
        // One track with checkin 1 for the given freight, which is what moves it from the active
        // list to history.
        String tracks = new JSONObject().put("tracks", new JSONArray().put(new JSONObject().put("lat", "-23.5")
                .put("lng", "-46.6").put("date", "2030-01-01 10:00:00").put("freight_uuid", freight).put("checkin", 1).put("origin", 0))).toString();
        AppRun.ok(h -> AppRun.api().sendTrack(tracks, h));
    }

    // ------------------------------------------------------------ jobs

    /** Job 1: the launcher's "my freights": active and history lists, headers, search as typed, a row opening its loading order. */
    @Test
    public void myFreightsListsSearchesAndOpensLoadingOrder() throws Exception {
        Fleet f = fleet(3, "2");
        // Concluding the third freight leaves two active and one in history.
        conclude(f.freights.get(2));
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        launcher.findViewById(R.id.btnFreights).performClick();
        FreightsActivity screen = open(launcher, FreightsActivity.class);
        ListView active = screen.findViewById(R.id.listaFretesAtivos), history = screen.findViewById(R.id.listaHistoricoFretes);
        AppRun.waitFor(() -> active.getVisibility() == View.VISIBLE && history.getVisibility() == View.VISIBLE);
        List<String> rows = rows(active);
        assertEquals(rows.toString(), 2, rows.size());
        // Active rows follow the offer order, and each row text carries origin, destination and
        // cargo type.
        assertTrue(rows.get(0), rows.get(0).contains("São Paulo - SP") && rows.get(0).contains("Curitiba - PR") && rows.get(0).contains("Carga seca"));
        assertTrue(rows.get(1), rows.get(1).contains("Sorocaba - SP") && rows.get(1).contains("Maringá - PR"));
        assertEquals(1, rows(history).size());
        assertTrue(rows(history).get(0), rows(history).get(0).contains("Anápolis - GO") && rows(history).get(0).contains("Frágil"));

        // The active header button hides and shows its list in turn.
        screen.findViewById(R.id.btnFretesAtivos).performClick();
        assertEquals(View.GONE, active.getVisibility());
        screen.findViewById(R.id.btnFretesAtivos).performClick();
        assertEquals(View.VISIBLE, active.getVisibility());

        EditText search = screen.findViewById(R.id.etBusca);
        // Search filters both lists as typed, ignoring case: "anáp" and "SORO" match, and a list
        // left with no match is hidden.
        search.setText("anáp");
        assertEquals(View.GONE, active.getVisibility());
        assertEquals(1, rows(history).size());
        // Tapping the header of a list the search has emptied only shows a toast; the list stays
        // hidden.
        screen.findViewById(R.id.btnFretesAtivos).performClick();
        AppRun.waitFor(() -> "Você não possui fretes ativos!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, active.getVisibility());
        search.setText("SORO");
        assertEquals(View.GONE, history.getVisibility());
        screen.findViewById(R.id.btnFretesHistorico).performClick();
        AppRun.waitFor(() -> "Você não possui fretes no histórico!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, history.getVisibility());
        assertEquals(1, rows(active).size());
        // After the "SORO" search the only active row is the second freight, whose loading order
        // the tap opens.
        tapRow(active, 0);
        assertEquals(f.freights.get(1), started(screen, OrdemCarregamentoActivity.class).getStringExtra("frete"));
        // Clearing the search brings back both active rows and the history list.
        search.setText("");
        assertEquals(2, rows(active).size());
        assertEquals(View.VISIBLE, history.getVisibility());
    }

    /** Job 1 offline: a driver's offline login opens the stored copy in driver mode; a row not stored says so. */
    @Test
    public void driverOfflineSeesStoredFreights() throws Exception {
        Fleet f = fleet(2, "2");
        LauncherActivity launcher = loginToLauncher(f.driverEmail, AppRun.start().getPassword(f.driverEmail));
        launcher.findViewById(R.id.btnFreights).performClick();
        FreightsActivity online = open(launcher, FreightsActivity.class);
        ListView onlineList = online.findViewById(R.id.listaFretesAtivos);
        // The driver's freights are first loaded online, which is what later lets the offline
        // screen show the same rows.
        AppRun.waitFor(() -> rows(onlineList).size() == 2);
        online(false);
        // With no connectivity the login screen warns and starts the freight list in driver mode,
        // marked by the "Motorista" extra.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pressOk("Você não tem conectividade no momento");
        Intent driverMode = started(login, FreightsActivity.class);
        assertTrue(driverMode.hasExtra("Motorista"));
        FreightsActivity screen = Robolectric.buildActivity(FreightsActivity.class, driverMode).setup().get();
        pressOk("Você está sem conectividade com a Internet");
        ListView active = screen.findViewById(R.id.listaFretesAtivos);
        assertEquals(View.VISIBLE, active.getVisibility());
        // Offline, the list shows the same rows as online.
        assertEquals(rows(onlineList), rows(active));
        tapRow(active, 1);
        assertEquals(f.freights.get(1), started(screen, OrdemCarregamentoActivity.class).getStringExtra("frete"));

        // Deleting every stored copy makes a tapped row say it needs one online load, and no
        // loading order is started.
        FreightOffline.deleteAll(FreightOffline.class);
        tapRow(active, 0);
        assertTrue(dialogTexts(), dialogTexts().contains("Este detalhe de frete necessita ser carregado pelo menos uma vez com a internet"));
        // Every started activity left in the queue is drained, so a loading order started at any
        // point would fail the test.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), i.getComponent().getClassName().equals(OrdemCarregamentoActivity.class.getName()));
        }

        // The menu button in offline driver mode starts the login screen without closing the list.
        screen.findViewById(R.id.btnMenu).performClick();
        assertFalse(screen.isFinishing());
        started(screen, LoginActivity.class);
    }

    /** Job 2: a freight's detail from the server, and its links to driver, carrier, vehicle and loading order. */
    @Test
    public void freightDetailShowsDataAndLinks() throws Exception {
        Fleet f = fleet(1, "2");
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        String uuid = f.freights.get(0);
        launcher.findViewById(R.id.btnFreights).performClick();
        FreightsActivity freights = open(launcher, FreightsActivity.class);
        ListView active = freights.findViewById(R.id.listaFretesAtivos);
        AppRun.waitFor(() -> rows(active).size() == 1);
        AppRun.tapRow(active, "Carga seca", true); // a long press: a tap opens the loading order
        DetalhesFreteActivity screen = open(freights, DetalhesFreteActivity.class);
        TextView origin = screen.findViewById(R.id.tvOrigem);
        AppRun.waitFor(() -> origin.getText().length() > 0);
        List<String> texts = AppRun.texts(screen);
        for (String t : new String[]{"São Paulo - SP", "Curitiba - PR", "R$ 2.800,00", "Carga seca"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        // Vehicle type and body are two separate texts.
        assertEquals("Truck Baú", AppRun.text(screen, R.id.caminhaoCavalo) + " " + AppRun.text(screen, R.id.carroceria));

        screen.findViewById(R.id.dadosMotorista).performClick();
        // The driver link passes the driver's uuid, and the carrier link passes name, CNPJ and
        // address as extras.
        assertEquals(f.driverUuid, started(screen, DadosMotoristaActivity.class).getStringExtra("motorista"));
        screen.findViewById(R.id.dadosTransportadora).performClick();
        Intent carrier = started(screen, DadosTransportadoraActivity.class);
        assertEquals("Translog Paulista", carrier.getStringExtra("nome"));
        assertEquals("04.252.011/0001-10", carrier.getStringExtra("cnpj"));
        assertTrue(carrier.getStringExtra("endereco"), carrier.getStringExtra("endereco").startsWith("Rodovia Dom Pedro I, km 140"));
        screen.findViewById(R.id.dadosVeiculo).performClick();
        List<String> vehicle = AppRun.texts(open(screen, VehicleActivity.class));
        assertTrue(vehicle.toString(), vehicle.contains("Configuração do veículo:") && vehicle.contains("Tipo: Truck") && vehicle.contains("Carroceria: Baú"));
        screen.findViewById(R.id.botaoOrdemCarregamento).performClick();
        assertEquals(uuid, started(screen, OrdemCarregamentoActivity.class).getStringExtra("frete"));

        // A uuid the server does not know makes the screen show a not-found dialog.
        DetalhesFreteActivity unknown = Robolectric.buildActivity(DetalhesFreteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetalhesFreteActivity.class).putExtra("frete", "nao-existe")).setup().get();
        AppRun.waitFor(() -> dialogTexts().contains("Frete não encontrado."));
        // Nothing loaded: the driver, carrier and vehicle links open nothing.
        AppRun.skipStartedActivities();
        for (int id : new int[]{R.id.dadosMotorista, R.id.dadosTransportadora, R.id.dadosVeiculo}) unknown.findViewById(id).performClick();
        assertEquals(null, shadowOf(unknown).getNextStartedActivity());
        pressOk("Frete não encontrado.");
        // OK on the not-found dialog closes the screen.
        assertTrue(unknown.isFinishing());
    }
}
