/*
 * Runs the app's Api against a local BackendServer that is started fresh for each test. setUp
 * registers one account, stores the server's base url and rebuilds the Api singleton, and tearDown
 * stops the server. The helpers ok and error run a call with a response handler h and return the
 * success JSON or the failure message. The tests cover login, session keeping, offer paging and
 * filters, freight acceptance against credit, the parameters parsed at login, and the profile
 * form.
 */
package quarirel.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quarirel.trucker.AppRun.error;
import static quarirel.trucker.AppRun.ok;

import com.loopj.android.http.RequestParams;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.trucker.AppRun;

/** The app's own Api against the replacement backend (stubs/backend), each test on a fresh server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ApiBackendTest {
    /**
     * The CPF is masked here; one test also logs in with its digits alone.
     */
    static final String EMAIL = "joao@example.com", CPF = "529.982.247-25", PASS = "segredo";
    BackendServer server;
    Api api;
    App app;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        server.addAccount(EMAIL, CPF, PASS, "João", "Silva", "(11) 91234-5678");
        app = (App) RuntimeEnvironment.getApplication();
        // commit writes at once, so the url is stored before the Api is rebuilt.
        app.getSharedPreferences("universal", 0).edit().putString("url", server.getBaseUrl()).commit();
        // resetApi comes before getInstance, so the instance is created after the new url is
        // stored.
        AppRun.resetApi();
        api = Api.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    JSONObject login() throws Exception {
        return ok(h -> api.login(EMAIL, PASS, h));
    }

    JSONObject search(int page, String cargoTypes) throws Exception {
        JSONObject anywhere = new JSONObject().put("name", JSONObject.NULL);
        // Only page and cargoTypes vary between calls; results come sorted by "order.date", which
        // offerSearchFilteredAndPaged checks.
        return ok(h -> api.offers(anywhere, anywhere, "", -1, -1, "order.date", page, false, cargoTypes,
                null, null, null, null, null, h));
    }

    @Test
    public void loginRefusedOnWrongPassword() throws Exception {
        // A wrong password and an unknown e-mail give the same message, containing "inválidos".
        assertTrue(error(h -> api.login(EMAIL, "errada", h)).contains("inválidos"));
        assertTrue(error(h -> api.login("ninguem@example.com", PASS, h)).contains("inválidos"));
        // The bare digits of CPF log in to the same account, whose email comes back under
        // details.user.
        JSONObject j = ok(h -> api.login("52998224725", PASS, h));
        assertEquals(EMAIL, j.getJSONObject("details").getJSONObject("user").getString("email"));
    }

    @Test
    public void sessionKeptAcrossCalls() throws Exception {
        String sid = login().getString("sid");
        JSONObject profile = ok(h -> api.meusDadosBuscar(h));
        assertEquals(sid, profile.getString("sid"));
        assertEquals(EMAIL, profile.getJSONObject("details").getJSONObject("user").getString("email"));
        ((CookieStore) AppRun.httpClient().getHttpContext().getAttribute("http.cookie-store")).clear();
        assertEquals(sid, ok(h -> api.meusDadosBuscar(h)).getString("sid")); // the Session-Id header alone
        api.logout();
        // After logout, both the async Api and the sync sGet path report a message containing
        // "sessão".
        assertTrue(error(h -> api.meusDadosBuscar(h)).contains("sessão"));
        assertTrue(error(h -> api.sGet("companies/me/profile", null, h)).contains("sessão")); // the sync client too
    }

    @Test
    public void failureWithoutBodyReachesTheCaller() throws Exception {
        // Calls the handler's failure path directly, with status 500 and no body; the generic
        // message must still come through error.
        assertTrue(error(h -> h.onFailure(500, null, null, (JSONObject) null)).contains("Problemas ao se comunicar"));
    }

    @Test
    public void offerSearchFilteredAndPaged() throws Exception {
        login();
        JSONObject first = search(0, null);
        // The first page's length is taken as the page size, and granel is the qty the filters
        // report for cargo type id 1.
        int pageSize = first.getJSONArray("result").length(), seen = 0, granel = 0;
        JSONArray cargos = first.getJSONObject("filters").getJSONArray("cargos");
        for (int i = 0; i < cargos.length(); i++) {
            if (cargos.getJSONObject(i).getLong("id") == 1) granel = cargos.getJSONObject(i).getInt("qty");
        }
        String last = "";
        // Walks pages until one comes back empty, checking that each is no larger than the first
        // and that dates, compared as strings, never go down across pages.
        for (int page = 0; ; page++) {
            JSONArray result = search(page, null).getJSONArray("result");
            if (result.length() == 0) break;
            assertTrue(result.length() <= pageSize);
            for (int i = 0; i < result.length(); i++) {
                String date = result.getJSONObject(i).getJSONObject("order").getString("date");
                assertTrue("sorted by date", date.compareTo(last) >= 0);
                last = date;
            }
            seen += result.length();
        }
        // Needs more than one page of offers, and cargo type 1 must cover some but not all of them
        // for the filter check to mean anything.
        assertTrue(seen > pageSize && granel > 0 && granel < seen);
        JSONArray only = search(0, "[\"1\"]").getJSONArray("result");
        // With the cargo filter ["1"], the first page holds min(granel, pageSize) offers, all of
        // cargo type 1; for example, 3 when granel is 3 and pages hold 10.
        assertEquals(Math.min(granel, pageSize), only.length());
        for (int i = 0; i < only.length(); i++) {
            assertEquals(1, only.getJSONObject(i).getJSONObject("order").getJSONObject("lot")
                    .getJSONObject("cargo").getJSONObject("cargo_type").getLong("id"));
        }
    }

    @Test
    public void acceptanceRefusedWithoutCredit() throws Exception {
        login();
        JSONObject anywhere = new JSONObject().put("name", JSONObject.NULL);
        // Graneleiro (body 13) on a Carreta (type 5), sent the way the search screen sends them.
        String uuid = ok(h -> api.offers(anywhere, anywhere, "", 13, 5, "", 0, false, null, null, null, null, null, null, h))
                .getJSONArray("result").getJSONObject(0).getString("uuid");
        RequestParams driver = new RequestParams();
        driver.put("name", "Pedro");
        driver.put("cpf", "111.444.777-35");
        driver.put("group", "3");
        // A driver and a truck of body 13 and type 5 are registered, so the offer has a fitting
        // truck and driver to accept with.
        ok(h -> api.enviarDadosNovoMotorista(driver, h));
        String truck = "{\"vehicle_type_id\":5,\"vehicle_body_id\":13,\"total_length\":\"18.60\",\"capacity\":\"30000\","
                + "\"truck\":{\"plate\":\"ABC-1234\"},\"trailers\":[{\"plate\":\"DEF-5678\"}]}";
        ok(h -> Api.putJson("companies/me/trucks", truck, h));
        // Takes the first truck the server lists as fit for this offer, and the first registered
        // driver.
        long truckId = ok(h -> api.veiculosBuscarAptos(uuid, h)).getJSONArray("trucks").getJSONObject(0).getLong("id");
        long driverId = ok(h -> api.motoristasBuscar(h)).getJSONArray("drivers").getJSONObject(0).getLong("id");
        String accept = new JSONObject().put("capacity", "25000").put("company_truck_id", String.valueOf(truckId))
                .put("driver_id", String.valueOf(driverId)).put("period_id", 8).toString();
        // With no balance, the acceptance fails with a message containing "créditos", and no
        // freight is stored.
        assertTrue(error(h -> api.enviarDadosAceiteFrete(uuid, accept, h)).contains("créditos"));
        assertTrue(server.getFreights(EMAIL).isEmpty());
        server.setBalance(EMAIL, 40);
        JSONObject freight = ok(h -> api.enviarDadosAceiteFrete(uuid, accept, h)).getJSONObject("freight");
        // Once the balance is 40, the acceptance goes through and the capacity of 25000 comes back
        // as quantity 25; the balance then drops by exactly quarirel_price.
        assertEquals(25, freight.getInt("quantity"));
        assertEquals(40 - ok(h -> api.creditosBuscar(h)).getDouble("quarirel_price"), server.getBalance(EMAIL), 0.001);
    }

    @Test
    public void paramsRead() throws Exception {
        JSONObject j = login();
        // parseLogin fills the app's lists and flags from the login answer, which the asserts
        // below read.
        api.parseLogin(EMAIL, PASS, j, false, true);
        assertEquals(7, app.truckTypes.size());
        assertTrue(app.truckTypes.get(4).icon.startsWith("truck_type_"));
        assertEquals(1, app.truckTypes.get(4).trailer_qty);
        assertEquals("kg", app.truckModels.get(0).unit);
        // No truck has been registered yet, so truck_quantity is 0.
        assertEquals(0, app.company.truck_quantity);
        assertTrue(app.right.panel_accept && app.right.my_trucks_write);
        assertTrue(app.cargoTypes.size() > 0 && app.messageTypes.size() > 0 && app.attributes.size() > 0 && app.riskManagers.size() > 0);
    }

    @Test
    public void profileSaved() throws Exception {
        // The company profile starts incomplete, and it must read 1 after the form is sent.
        assertEquals(0, login().getJSONObject("details").getJSONObject("company").getInt("completed"));
        RequestParams p = new RequestParams();
        String[][] form = {{"email", EMAIL}, {"pass", "2"}, {"type", "C"}, {"name", "João"}, {"lastname", "Souza"},
                {"cellphone", "(11) 91234-5678"}, {"cpf", "52998224725"}, {"pfpj", "F"}, {"rntrc", "12345678"},
                {"is_driver", "0"}, {"zipcode", "13010001"}, {"address", "Rua Barão de Jaguara"}, {"number", "10"},
                {"district", "Centro"}, {"city", "Campinas"}, {"state", "SP"}};
        for (String[] kv : form) p.put(kv[0], kv[1]);
        ok(h -> api.enviarMeusDados(p, h));
        JSONObject details = ok(h -> api.meusDadosBuscar(h)).getJSONObject("details");
        assertEquals("Souza", details.getJSONObject("user").getString("lastname"));
        // The server returns zipcode and cpf masked, even though the form sends bare digits.
        assertEquals("13010-001", details.getJSONObject("user").getString("zipcode"));
        assertEquals("529.982.247-25", details.getJSONObject("user").getString("cpf"));
        assertEquals(1, details.getJSONObject("company").getInt("completed"));
        // The company name joins the form's name and lastname.
        assertEquals("João Souza", server.getCompany(EMAIL).getString("name"));
    }
}
