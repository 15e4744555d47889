/*
 * Feeds hand-written JSON to the model readers and checks the beans they fill. The tests cover
 * number and text conversions, defaults for null, absent or unreadable values, freight ordering,
 * stored offline freights and cities, keyed preference addresses, and removing an id from a JSON
 * array. Robolectric lets the Android classes they use run on the JVM.
 */
package quarirel.commons.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quarirel.commons.bean.CompanyTruck;
import quarirel.commons.bean.Freight;
import quarirel.commons.bean.Local;
import quarirel.commons.bean.LotCarriers;
import quarirel.commons.bean.Mensagem;
import quarirel.commons.bean.Offer;
import quarirel.commons.bean.User;
import quarirel.commons.utils.MyFunctions;

/** The JSON readers, through the models that read the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class JsonReadersTest {

    /**
     * Mixes a numeric id, a boolean, a quoted "1", a 0, a null rg and no city key; the two login
     * tests read each of them.
     */
    private static final String LOGIN_USER = "{\"id\":10,\"uuid\":\"u-10\",\"username\":\"joao@x.com\","
            + "\"cellphone_validated_at\":1464700000,\"rg\":null,\"validated\":true,\"is_driver\":\"1\",\"active\":0}";

    @Test
    public void loginUser_numbersReadAsText_nullAndAbsentGiveDefault() throws Exception {
        User user = UserModel.GetObjectJson(new JSONObject(LOGIN_USER));
        assertEquals(10L, user.id);
        // The seconds value is read unchanged into a long.
        assertEquals(1464700000L, user.cellphone_validated_at);
        assertEquals("joao@x.com", user.username);
        // A JSON null and a missing key both come out as "".
        assertEquals("", user.rg);
        assertEquals("", user.city);
    }

    @Test
    public void loginUser_flagsAcceptBooleanAndOneZero() throws Exception {
        User user = UserModel.GetObjectJson(new JSONObject(LOGIN_USER));
        assertTrue(user.validated);
        // is_driver arrives as the string "1" and still reads as true, while active 0 reads as
        // false.
        assertTrue(user.isDriver);
        assertFalse(user.active);
    }

    @Test
    public void message_readsDateTimeAndNumericString() throws Exception {
        Mensagem msg = MensagemModel.getMensagem(new JSONObject(
                "{\"from_id\":\"3\",\"created_at\":\"2016-05-31 14:02:11\"}"));
        // from_id is the string "3" in the JSON, yet it lands as the int 3.
        assertEquals(3, msg.from_id);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2016-05-31 14:02:11"), msg.created_at);
    }

    @Test
    public void message_unreadableDateGivesDefault() throws Exception {
        // An unreadable date falls back to the current time, so its value is at least the clock
        // reading taken before the call.
        long before = System.currentTimeMillis();
        Mensagem msg = MensagemModel.getMensagem(new JSONObject("{\"created_at\":\"ontem\"}"));
        assertTrue(msg.created_at.getTime() >= before);
    }

    @Test
    public void companyTruckAndLotCarrier_readTheirOwnKeys() throws Exception {
        CompanyTruck truck = CompanyTruckModel.GetObjectJson(new JSONObject("{\"id\":\"77\",\"capacity\":\"30000\"}"));
        assertEquals(77L, truck.id);
        assertEquals("30000", truck.capacity); // no total_length
        // The nested carrier object is empty, yet the lot carrier's own id and carrier_id are
        // still read.
        LotCarriers carrier = LotCarriersModel.GetFromJsonArray(new JSONArray("[{\"id\":5,\"carrier_id\":9,\"carrier\":{}}]")).get(0);
        assertEquals(5, carrier.id);
        assertEquals(9, carrier.carrier_id);
    }

    @Test
    public void freights_orderedByLoadingDate() throws Exception {
        ArrayList<Freight> freights = new ArrayList<>();
        for (long day : new long[]{3, 1, 2}) {
            Freight f = new Freight();
            f.offer = new Offer();
            // Day n is n × 86400000 ms after the epoch; for example, day 3 is 259200000.
            f.offer.ordem.date = new Date(day * 86400000L);
            freights.add(f);
        }
        // Ascending puts day 1 first and descending puts day 3 first; both calls start from the
        // same 3, 1, 2 list.
        assertEquals(86400000L, FreightModel.orderFreight(freights, true).get(0).offer.ordem.date.getTime());
        assertEquals(3 * 86400000L, FreightModel.orderFreight(freights, false).get(0).offer.ordem.date.getTime());
    }

    @Test
    public void offlineFreights_acceptedFreightJoinsTheStoredList() throws Exception {
        // A stored list from salvaFretes and a single freight from salvarFrete must both be found
        // by uuid afterwards.
        FreightOfflineModel.salvaFretes("{\"freights\":[{\"uuid\":\"f-1\",\"quantity\":\"2\"}]}");
        FreightOfflineModel.salvarFrete("{\"uuid\":\"f-2\",\"quantity\":\"3\"}");
        assertTrue(FreightOfflineModel.freightExists("f-1"));
        // quantity stays the string "3" as sent.
        assertEquals("3", FreightOfflineModel.obterFrete("f-2").getString("quantity"));
    }

    @Test
    public void cities_storedTableAndFileReadBack() throws Exception {
        JSONObject cities = new JSONObject("{\"result\":[{\"id\":\"3550308\",\"name\":\"São Paulo\",\"uf\":\"SP\"}]}");
        CidadeEstadoModel.GetListJsonAndSave("test", cities);
        // After GetListJsonAndSave, VerificarDadosBanco must report this same JSON as already
        // stored.
        assertTrue(CidadeEstadoModel.VerificarDadosBanco(cities));
        CidadeEstadoModel.SalvarJson(RuntimeEnvironment.getApplication(), cities);
        // Saved through the application context and read back, the JSON must print the same text.
        assertEquals(cities.toString(), CidadeEstadoModel.getObjectJsonCidades(RuntimeEnvironment.getApplication()).toString());
    }

    @Test
    public void preferences_keyedAddressesKeepKeyOrder() throws Exception {
        // The addresses object is keyed by id, with "9" before "3". The list follows that key
        // order, not numeric order, and an entry may hold a uf alone or a nested city.
        ArrayList<Local> locals = LocalModel.GetListJson(new JSONObject("{\"routes\":{},\"addresses\":{"
                + "\"9\":{\"id\":9,\"uf\":\"SP\",\"origin\":1},"
                + "\"3\":{\"id\":3,\"city\":{\"id\":\"3550308\",\"name\":\"São Paulo\",\"uf\":\"SP\"}}}}"));
        assertEquals(2, locals.size());
        assertEquals(9L, locals.get(0).id);
        // origin 1 reads as isOrigin true.
        assertTrue(locals.get(0).isOrigin);
        assertEquals("São Paulo", locals.get(1).city.name);
    }

    @Test
    public void filter_removesTheUncheckedId() throws Exception {
        // FilterActivity's form: remove(asList(array).indexOf(id), array) with ids put as long.
        JSONArray checked = new JSONArray().put(4L).put(7L).put(9L);
        long id = 7;
        // indexOf(id) boxes the long to a Long, which equals the Long values put into the array;
        // removing index 1 leaves [4,9].
        JSONArray left = MyFunctions.remove(MyFunctions.asList(checked).indexOf(id), checked);
        assertEquals("[4,9]", left.toString());
    }
}
