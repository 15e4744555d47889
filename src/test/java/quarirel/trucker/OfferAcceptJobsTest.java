/*
 * Drives the offer-details, acceptance and loading-order screens under Robolectric, each test
 * starting from a login against the BackendServer that AppRun starts, then checking screen texts,
 * dialogs and the freights, balances and mails the server stored. The helpers chain as a user
 * would: owner seeds an account, details opens the details screen, accept taps through to the
 * acceptance screen and waits for its asynchronous lists, and acceptWithOneOfEach fills capacity
 * and hour and lands on the loading order. The server field is assigned only by owner, so owner
 * must run before any helper that reads it.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.clickDialog;
import static quarirel.trucker.AppRun.dialogTexts;
import static quarirel.trucker.AppRun.loginThroughScreen;
import static quarirel.trucker.AppRun.map;
import static quarirel.trucker.AppRun.nextController;
import static quarirel.trucker.AppRun.tapRow;
import static quarirel.trucker.AppRun.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.model.DriverModel;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.trucker.services.GeofencingService;
import quarirel.trucker.ui.AceiteOfertaActivity;
import quarirel.trucker.ui.CreditosActivity;
import quarirel.trucker.ui.DetalhesOfertaActivity;
import quarirel.trucker.ui.MessagesDetailActivity;
import quarirel.trucker.ui.OrdemCarregamentoActivity;
import quarirel.trucker.ui.OrdemCarregamentoViewerActivity;

/**
 * Offer details, acceptance and the loading order (issue 6, jobs 6-8), each run from the login
 * screen against the replacement server and its seed offers. The server lives for the whole JVM,
 * so each test uses its own account and accepts at an hour no other test here takes.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferAcceptJobsTest {

    /** Rio Verde-GO to Santos-SP, R$ 185/ton, lot 1, carreta/bitrem/rodotrem, graneleiro, hours 6-10, 14, 15. */
    static final String OFFER_1 = "0f000001-9c8b-4a7d-b600-000000000001";
    /** The same lot on another day, without hours. */
    static final String OFFER_2 = "0f000002-9c8b-4a7d-b600-000000000002";
    /** Cascavel-PR to Paranaguá-PR, R$ 95/ton, graneleiro, hours 5-12. */
    static final String OFFER_8 = "0f000008-9c8b-4a7d-b600-000000000008";
    /**
     * Every account that owner creates uses this password, and each test hands it to
     * loginThroughScreen.
     */
    static final String PASSWORD = "segredo1";
    /**
     * Seeded from System.nanoTime() modulo ten million, and pre-incremented by every owner call,
     * so two calls in one run never reuse an e-mail address; its last two digits also go into the
     * plates, so consecutive accounts get different plates.
     */
    private static long seq = System.nanoTime() % 10000000L;

    /**
     * Assigned only in owner from AppRun.start(); a test that never calls owner leaves it null.
     */
    BackendServer server;

    /** A fresh owner account with the given number of drivers and graneleiro carretas (30 t). */
    String owner(int drivers, int trucks) throws Exception {
        // The server returned here is the one that the later setBalance, getFreights, getBalance
        // and getMails calls query.
        server = AppRun.start();
        String email = "i6b" + (++seq) + "@teste.example";
        server.addAccount(email, AppRun.cpf(), PASSWORD, "Ana");
        for (int i = 1; i <= drivers; i++) server.addDriver(email, "Motorista " + i, AppRun.cpf(), "x");
        // Every truck gets the same 30000 kg maximum that the acceptance screen shows as 30.000kg;
        // the 13 is the body id that the last loading-order test removes from App.truckModels.
        for (int i = 1; i <= trucks; i++) server.addVehicle(email, 5, 13, 30000, "ABC" + i + "D" + seq % 100, "Azulão " + i, "XYZ" + i + "K" + seq % 100);
        return email;
    }

    /** The details screen, opened as the panel opens it, once the offer is in. */
    static DetalhesOfertaActivity details(String offerUuid) throws Exception {
        // Opens the screen as the panel does, with the offer UUID in the "offer" extra, the same
        // key that the accept-button check reads back from the next Intent.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalhesOfertaActivity.class).putExtra("offer", offerUuid);
        DetalhesOfertaActivity d = Robolectric.buildActivity(DetalhesOfertaActivity.class, i).setup().get();
        // The origin field stays empty until the offer's data arrives, so non-empty origin text
        // marks the end of the load.
        AppRun.waitFor(() -> text(d, R.id.origemFrete).length() > 0);
        return d;
    }

    /** The acceptance screen, reached through the details screen's accept button, once its lists are in. */
    static ActivityController<AceiteOfertaActivity> accept(String offerUuid) throws Exception {
        DetalhesOfertaActivity d = details(offerUuid);
        d.findViewById(R.id.botaoConfirmarFrete).performClick();
        // nextController returns a controller for the screen the tap started, which lets callers
        // pause and resume it later; the driver part of the wait below accepts either more than
        // one active driver, where the screen picks none, or a filled driver name once only one is
        // active.
        ActivityController<AceiteOfertaActivity> c = nextController(d, AceiteOfertaActivity.class);
        // credits, the able trucks (their section shows), the drivers (a single one is picked) and the offer (its route is on the map) are in
        AppRun.waitFor(() -> text(c.get(), R.id.saldo).length() > 0 && c.get().findViewById(R.id.secaoSaldo).isShown()
                && App.getInstance().drivers != null && (DriverModel.GetActives().size() > 1 || text(c.get(), R.id.tvNomeMotorista).length() > 0)
                && !map(c.get()).getPolylines().isEmpty());
        return c;
    }

    /** Types the capacity in the screen's input dialog and confirms it. */
    static void capacity(Activity a, String value) {
        // The icon opens an input dialog, and getLatestDialog takes the newest one, so no other
        // dialog may open between the tap and the typing.
        a.findViewById(R.id.ivCapacidade).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etInput)).setText(value);
        // Confirming runs the screen's capacity checks, which can open a further refusal or
        // warning dialog for the caller to answer.
        d.findViewById(R.id.btnConfirmar).performClick();
    }

    /** Taps the confirm button and returns the texts of the dialog it opens. */
    static String confirm(Activity a) {
        // Returns the texts of whatever dialog the tap opened; callers close it with clickDialog
        // before the next tap.
        a.findViewById(R.id.botaoConfirmarFrete).performClick();
        return dialogTexts();
    }

    /** The owner with one driver and one truck, both picked by the screen itself, accepts; returns the loading order. */
    ActivityController<OrdemCarregamentoActivity> acceptWithOneOfEach(String email, String offer, int hourPosition) throws Exception {
        // A balance of 100 covers the charge for accepting, which the tests later see as a drop to
        // 85.
        server.setBalance(email, 100);
        loginThroughScreen(email, PASSWORD);
        AceiteOfertaActivity a = accept(offer).get();
        // 25000 of 30000 is about 83 %, above the 75 % warning threshold and below the truck's
        // maximum, so no warning dialog opens.
        capacity(a, "25000");
        a.findViewById(R.id.ivHorario).performClick();
        // hourPosition is a zero-based row of the hour dialog: with offer 8's hours starting at 5,
        // position 2 is 7 h and position 4 is the 9 h the loading order shows.
        choose(hourPosition);
        a.findViewById(R.id.botaoConfirmarFrete).performClick();
        ActivityController<OrdemCarregamentoActivity> c = nextController(a, OrdemCarregamentoActivity.class);
        // The congratulations title is filled only after the freight loads, so its text marks the
        // loading order as ready.
        AppRun.waitFor(() -> text(c.get(), R.id.tvResultadoParabens).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the trailer rows show after 1 s
        return c;
    }

    /** Taps the row at this position in the one-choice dialog on top. */
    static void choose(int position) {
        // AppRun.dialog() is the dialog on top; its lvChoice list holds the choices, and position
        // counts from zero.
        tapRow((ListView) AppRun.dialog().findViewById(R.id.lvChoice), position);
    }

    // ---------------------------------------------------------------- job 6: offer details

    @Test
    public void detailsShowOfferRouteBalanceTripCostAndOpenAcceptance() throws Exception {
        // An account with no drivers, no trucks and no balance is enough to view details, and the
        // empty balance is why the screen quotes R$ 0,00.
        loginThroughScreen(owner(0, 0), PASSWORD);
        DetalhesOfertaActivity d = details(OFFER_1);
        AppRun.waitFor(() -> text(d, R.id.saldo).length() > 0);
        List<String> texts = AppRun.texts(d);
        for (String t : new String[]{"Rio Verde - GO", "Santos - SP", "1.044 km", "R$ 185,00/ton", "Carreta, Bitrem, Rodotrem", "Graneleiro",
                "Granel sólido / Soja em grão", "Lona, Seguro de carga", "GR Alfa", "Sim", "Pagamento em 48 h após a descarga."}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        // The expected date is today plus one day, with any month name accepted between the day
        // and the year.
        LocalDate day = LocalDate.now().plusDays(1);
        assertTrue(text(d, R.id.dataFrete), text(d, R.id.dataFrete).matches(day.getDayOfMonth() + " de \\p{L}+ de " + day.getYear()));
        // Beyond the R$ 0,00 balance, the text must quote R$ 15,00, the amount by which 100 drops
        // to 85 when an offer is accepted in the other tests.
        assertTrue(text(d, R.id.saldo), text(d, R.id.saldo).startsWith("Seu saldo é de R$ 0,00.") && text(d, R.id.saldo).contains("R$ 15,00"));

        // The toggle switches from the list to the map, and the route polyline is drawn only after
        // the map is shown.
        d.findViewById(R.id.tbMapaLista).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMapa).getVisibility());
        AppRun.waitFor(() -> !map(d).getPolylines().isEmpty());
        List<Polyline> lines = map(d).getPolylines();
        assertEquals(1, lines.size());
        List<LatLng> route = lines.get(0).getPoints();
        // Only the first point's latitude and the last point's longitude are compared, within
        // 1e-6.
        assertEquals(-17.7923, route.get(0).latitude, 1e-6);
        assertEquals(-46.3336, route.get(route.size() - 1).longitude, 1e-6);

        tripCost(d);
        clickDialog("OK");

        // The accept tap must start the acceptance screen with the same offer UUID, the hand-off
        // that accept() relies on.
        d.findViewById(R.id.tbMapaLista).performClick();
        d.findViewById(R.id.botaoConfirmarFrete).performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(AceiteOfertaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(OFFER_1, next.getStringExtra("offer"));
    }

    @Test
    public void tripCostRefusesMissingOrBadFigures() throws Exception {
        loginThroughScreen(owner(0, 0), PASSWORD);
        DetalhesOfertaActivity d = details(OFFER_1);
        d.findViewById(R.id.tbMapaLista).performClick();
        // Each row holds consumption, fuel price and the expected message: an empty field or a
        // non-number is refused one field at a time, and a zero consumption parses but gives no
        // result.
        String[][] cases = {{"", "6", "Informe a taxa de consumo de combustível"}, {"0.5", "", "Informe o preço do combustível"},
                {"meio", "6", "Consumo inválido"}, {"0.5", "seis", "Preço do combustível inválido"},
                {"0", "6", "Não foi possível realizar o cálculo com os dados informados"}};
        // The same screen serves every case, so each dialog must be closed with OK before the next
        // calculation.
        for (String[] c : cases) {
            ((EditText) d.findViewById(R.id.consumo)).setText(c[0]);
            ((EditText) d.findViewById(R.id.precoCombustivel)).setText(c[1]);
            d.findViewById(R.id.btnCalcular).performClick();
            assertTrue(c[2] + " in " + dialogTexts(), dialogTexts().contains(c[2]));
            clickDialog("OK");
        }
    }

    @Test
    public void acceptStaysHiddenWithoutPanelAcceptRight() throws Exception {
        // The driver is a second login on the owner's account, made with its own CPF and password.
        String owner = owner(0, 0), driverCpf = AppRun.cpf();
        server.addDriver(owner, "Caio", driverCpf, "senha9");
        loginThroughScreen(driverCpf, "senha9");
        DetalhesOfertaActivity d = details(OFFER_1);
        View accept = d.findViewById(R.id.botaoConfirmarFrete);
        // A driver login lacks the panel's accept right, so the button is GONE rather than merely
        // disabled.
        assertEquals(View.GONE, accept.getVisibility());
        d.findViewById(R.id.tbMapaLista).performClick(); // to the map and back to the list
        // Switching views must not bring the button back.
        d.findViewById(R.id.tbMapaLista).performClick();
        assertEquals(View.GONE, accept.getVisibility());
    }

    // ---------------------------------------------------------------- job 7: acceptance

    @Test
    public void acceptRefusesEachMissingChoiceThenCreatesFreight() throws Exception {
        String email = owner(2, 2); // two of each: the screen picks neither
        loginThroughScreen(email, PASSWORD);
        ActivityController<AceiteOfertaActivity> c = accept(OFFER_1);
        AceiteOfertaActivity a = c.get();
        // The checks run in a fixed order (vehicle, capacity, driver, credits, hour), and each
        // step below satisfies only the choice just refused, so that the next refusal can show.
        assertTrue(confirm(a).contains("Por favor, escolha o veículo que fará o frete!"));
        clickDialog("OK");
        a.findViewById(R.id.ivCaminhao).performClick();
        // Row 1 is the second truck, which the alias check below confirms.
        choose(1);
        assertEquals("Azulão 2", text(a, R.id.tvApelido));
        assertTrue(confirm(a).contains("Por favor, digite a capacidade de carga!"));
        clickDialog("OK");
        capacity(a, "25000");
        // The typed 25000 is shown with a thousands dot, next to the truck's 30.000kg maximum.
        assertEquals("25.000kg (máximo do seu veículo: 30.000kg)", text(a, R.id.tvCapacidadeCargaDetalhe));
        assertTrue(confirm(a).contains("Por favor, escolha o motorista que fará o frete!"));
        clickDialog("OK");
        a.findViewById(R.id.ivMotorista).performClick();
        choose(0);
        assertEquals("Motorista 1", text(a, R.id.tvNomeMotorista));

        // The fresh account has no balance, so the credit check refuses and offers the credits
        // screen.
        assertTrue(confirm(a).contains("Você não possui créditos suficientes"));
        clickDialog("Adicionar");
        assertEquals(CreditosActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Being sent to the credits screen created no freight on the server.
        assertTrue(server.getFreights(email).isEmpty());
        server.setBalance(email, 100);
        c.pause().resume(); // back from the credits screen
        // The resume reloads the balance, and the R$ 100,00 text shows that it did.
        AppRun.waitFor(() -> text(a, R.id.saldo).startsWith("Seu saldo é de R$ 100,00"));

        // With credits in, the hour is the only choice still missing.
        assertTrue(confirm(a).contains("Escola um horário!"));
        clickDialog("OK");
        a.findViewById(R.id.ivHorario).performClick();
        choose(1);
        assertEquals("7:00 - 7:59", text(a, R.id.tvHorario));
        a.findViewById(R.id.ivHorario).performClick(); // opened again and confirmed as it is: the hour stays
        AppRun.dialog().findViewById(R.id.btnConfirmar).performClick();
        assertEquals("7:00 - 7:59", text(a, R.id.tvHorario));
        a.findViewById(R.id.botaoConfirmarFrete).performClick();
        // Moving to the loading order finishes the acceptance screen, which isFinishing confirms.
        AppRun.next(a, OrdemCarregamentoActivity.class);
        assertTrue(a.isFinishing());
        List<JSONObject> freights = server.getFreights(email);
        assertEquals(1, freights.size());
        JSONObject f = freights.get(0);
        // The quantity is stored in tonnes, so the 25000 kg typed arrives as 25.
        assertEquals(25, f.getInt("quantity"));
        // period_id 7 matches the 7:00 - 7:59 row chosen.
        assertEquals(7, f.getInt("period_id"));
        assertEquals("Azulão 2", f.getJSONObject("company_truck").getJSONObject("truck").getString("alias"));
        assertEquals("Motorista 1", f.getJSONObject("driver").getString("name"));
        // 100 minus the R$ 15,00 quoted on the details screen leaves 85.
        assertEquals(85, server.getBalance(email));
    }

    @Test
    public void capacityOutsideVehicleLimitsIsRefusedOrWarned() throws Exception {
        loginThroughScreen(owner(1, 1), PASSWORD);
        AceiteOfertaActivity a = accept(OFFER_2).get();
        assertEquals(View.GONE, a.findViewById(R.id.ivHorario).getVisibility()); // an offer without hours
        // 7000 is about 23 % of 30000 and 53000 about 177 %, so both are refused and closed with
        // OK; 20000 is about 67 %, so it is only warned about, and Não declines it.
        String[][] cases = {{"7000", "muito baixa!", "OK"}, {"53000", "muito alta!", "OK"}, {"20000", "Cuidado", "Não"}};
        for (String[] c : cases) { // 30 t truck: below 25 % or above 175 % refused, between 25 % and 75 % a warning
            capacity(a, c[0]);
            assertTrue(c[1] + " in " + dialogTexts(), dialogTexts().contains(c[1]));
            clickDialog(c[2]);
            // After every refusal or declined warning, the detail shows only the maximum, which
            // proves that no capacity was kept.
            assertEquals("(máximo do seu veículo: 30.000kg)", text(a, R.id.tvCapacidadeCargaDetalhe));
        }
        capacity(a, "32000"); // above the truck, within 175 %: warned, kept when confirmed
        assertTrue(dialogTexts().contains("capacidade máxima muito alta. Tem certeza"));
        clickDialog("Sim");
        assertEquals("32.000kg (máximo do seu veículo: 30.000kg)", text(a, R.id.tvCapacidadeCargaDetalhe));

        a.findViewById(R.id.tbMapaLista).performClick(); // the trip cost here too
        tripCost(a);
    }

    /** The screen's trip cost for 0,5 litres per km (the decimal comma the screen asks for) at R$ 6, over the offer's 1044 km. */
    private static void tripCost(Activity screen) {
        ((EditText) screen.findViewById(R.id.consumo)).setText("0,5");
        ((EditText) screen.findViewById(R.id.precoCombustivel)).setText("6");
        screen.findViewById(R.id.btnCalcular).performClick();
        // 0,5 l/km over 1044 km is 522 l, and 522 l at R$ 6 is R$ 3132,00; with no other cost
        // entered, the total equals the fuel cost.
        assertTrue(dialogTexts(), dialogTexts().contains("Combustível: R$ 3132,00") && dialogTexts().contains("TOTAL: R$ 3132,00"));
    }

    @Test
    public void detailsAndAcceptanceStopGpsWhenClosed() throws Exception {
        loginThroughScreen(owner(1, 1), PASSWORD);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetalhesOfertaActivity.class).putExtra("offer", OFFER_2);
        ActivityController<DetalhesOfertaActivity> d = Robolectric.buildActivity(DetalhesOfertaActivity.class, i).setup();
        AppRun.waitFor(() -> text(d.get(), R.id.origemFrete).length() > 0);
        d.get().findViewById(R.id.botaoConfirmarFrete).performClick();
        ActivityController<AceiteOfertaActivity> a = nextController(d.get(), AceiteOfertaActivity.class);
        AppRun.waitFor(() -> text(a.get(), R.id.saldo).length() > 0);
        // Each of the two open screens holds one GPS request, so the count is two while both are
        // up and zero once both are destroyed.
        assertEquals(2, AppRun.gpsRequests());
        a.pause().stop().destroy();
        d.pause().stop().destroy();
        assertEquals(0, AppRun.gpsRequests());
    }

    @Test
    public void acceptingSameOfferWithSameTruckAgainShowsMessage() throws Exception {
        String email = owner(1, 1);
        // The first acceptance takes position 2; the second attempt below takes position 3, a
        // different hour with the same truck, which the server still refuses.
        acceptWithOneOfEach(email, OFFER_8, 2);
        AceiteOfertaActivity again = accept(OFFER_8).get();
        capacity(again, "25000");
        again.findViewById(R.id.ivHorario).performClick();
        choose(3);
        again.findViewById(R.id.botaoConfirmarFrete).performClick();
        // The refusal comes back from the server, so the test waits for the dialog instead of
        // reading it at once.
        AppRun.waitFor(() -> dialogTexts().contains("Você já aceitou esta oferta com este caminhão"));
        // Neither a second freight nor a second charge was made, so the balance stays at 85.
        assertEquals(1, server.getFreights(email).size());
        assertEquals(85, server.getBalance(email));
    }

    // ---------------------------------------------------------------- job 8: loading order

    @Test
    public void loadingOrderOnlineAndOfflineMailSaveAndChat() throws Exception {
        String email = owner(1, 1);
        // Position 4 of offer 8's hours is the 9 h slot that the order's date line shows.
        OrdemCarregamentoActivity o = acceptWithOneOfEach(email, OFFER_8, 4).get();
        JSONObject f = server.getFreights(email).get(0);
        String uuid = f.getString("uuid");
        // LocalDate.toString() gives yyyy-MM-dd, so the substrings below rebuild it as dd/MM/yyyy.
        String day = LocalDate.now().plusDays(1).toString();
        List<String> texts = AppRun.texts(o);
        for (String t : new String[]{"PARABÉNS! O FRETE " + uuid.substring(0, 8).toUpperCase() + " É SEU!", "Não Concluído", "Cascavel - PR",
                "Paranaguá - PR", day.substring(8, 10) + "/" + day.substring(5, 7) + "/" + day.substring(0, 4) + " às 9h", "25.000 kg", "R$ 95,00/ton",
                "Rota Sul Transportes", "Azulão 1", "Motorista 1"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }

        o.findViewById(R.id.botaoEnviarMensagem).performClick();
        AppRun.waitFor(() -> dialogTexts().contains("Ordem de carregamento enviada para " + email));
        clickDialog("OK");
        // The mail goes to the account's own address, and its subject ends with the same
        // eight-character uppercase code as the title.
        assertTrue(server.getMails(email).get(0).getString("subject").endsWith(uuid.substring(0, 8).toUpperCase()));

        o.findViewById(R.id.ibActionMenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The action menu is a popup window whose content is a ListView, and row 0 of that list
        // saves the order.
        ListView items = (ListView) popup.getContentView();
        tapRow(items, 0); // "save"
        assertTrue(dialogTexts(), dialogTexts().contains("Ordem de carregamento salva com sucesso"));
        // Answering Sim opens the viewer on the saved file, whose path comes in the
        // OrdemCarregamento extra.
        clickDialog("Sim");
        OrdemCarregamentoViewerActivity viewer = AppRun.next(o, OrdemCarregamentoViewerActivity.class);
        assertTrue(new File(viewer.getIntent().getStringExtra("OrdemCarregamento")).length() > 0);
        ImageView image = viewer.findViewById(R.id.imagem);
        assertNotNull(image.getDrawable());
        View frame = viewer.findViewById(R.id.layout);
        // Idling first lets the viewer lay out the image before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t0 = SystemClock.uptimeMillis();
        // A 300-pixel upward drag, from y 400 to y 100, must move the image up, which shows as a
        // negative vertical translation in its matrix.
        frame.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        assertTrue("panned up: " + m[Matrix.MTRANS_Y], m[Matrix.MTRANS_Y] < 0);

        o.findViewById(R.id.botaoNovaMensagem).performClick();
        Intent chat = shadowOf(o).getNextStartedActivity();
        assertEquals(MessagesDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uuid, chat.getStringExtra("freight_uuid"));

        // A freight the server doesn't know: the load fails, and the send-by-e-mail button then sends nothing.
        OrdemCarregamentoActivity none = Robolectric.buildActivity(OrdemCarregamentoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrdemCarregamentoActivity.class).putExtra("frete", "nao-existe")).setup().get();
        AppRun.waitFor(() -> dialogTexts().contains("Frete não encontrado."));
        none.findViewById(R.id.botaoEnviarMensagem).performClick();
        // The count is still one mail, because the failed load left nothing to send.
        assertEquals(1, server.getMails(email).size());

        // Offline: the copy kept by the background freight service (started by every screen, and at once by the acceptance) is shown.
        Intent service;
        // Drains the started-service queue until the geofencing service's Intent comes up; the
        // loop body is empty because the assignment in the condition does the work.
        while (!(service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()
                .equals(GeofencingService.class.getName())) {
        }
        // Running one start command stores the freight for offline use, and the wait below polls
        // FreightOfflineModel until the copy appears.
        ServiceController<GeofencingService> sc = Robolectric.buildService(GeofencingService.class, service).create().startCommand(0, 1);
        AppRun.waitFor(() -> FreightOfflineModel.obterFrete(uuid) != null);
        sc.destroy();
        // With the network off, the screen can show only the stored copy, and its texts must equal
        // the online ones collected earlier.
        AppRun.online(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdemCarregamentoActivity.class).putExtra("frete", uuid);
        OrdemCarregamentoActivity off = Robolectric.buildActivity(OrdemCarregamentoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(texts, AppRun.texts(off));
        // The truck's body not in the app's list (one the server added after this login): the rest of the order still shows.
        App.getInstance().truckModels.removeIf(b -> b.id == 13);
        OrdemCarregamentoActivity noBody = Robolectric.buildActivity(OrdemCarregamentoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only texts that do not depend on the removed body are checked.
        assertTrue(AppRun.texts(noBody).containsAll(List.of("Cavalo", "Azulão 1", "Motorista 1")));
    }
}
