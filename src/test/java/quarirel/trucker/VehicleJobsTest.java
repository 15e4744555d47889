/*
 * Runs the vehicle screens under Robolectric against the in-process BackendServer, and checks both
 * what the screens show and the trucks the server stores. Each test gets a new server and account
 * from setUp. It then builds MyActivity and follows clicks through MyVehiclesActivity,
 * TipoVeiculoActivity and VehicleActivity. AppRun.next returns the activity the given one started,
 * so each step has to follow the order in which the screens open. Server replies reach the views
 * later, so AppRun.waitFor polls for the expected dialog text, row count or visibility before the
 * test reads it. The private helpers wrap the steps the tests repeat: opening the list, picking
 * from a choice dialog, filling the type screen and closing message dialogs.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.chooseCity;
import static quarirel.trucker.AppRun.dialogMessage;
import static quarirel.trucker.AppRun.text;
import static quarirel.trucker.AppRun.type;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.MyVehiclesActivity;
import quarirel.trucker.ui.TipoVeiculoActivity;
import quarirel.trucker.ui.VehicleActivity;
import quarirel.trucker.ui.dialogs.VerFotoDialog;

/** Vehicles: the list, the type choice and the vehicle form, reached from the signed-in owner's "my" menu. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {

    /**
     * A new server per test. Tests seed vehicles into it and read saved trucks back from it with
     * the account's email.
     */
    private BackendServer server;
    /**
     * The key that getTrucks and addVehicle use to find the signed-in account's trucks.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // Must run before login, because login takes the server that start returns.
        server = AppRun.start();
        email = AppRun.login(server);
    }

    private MyVehiclesActivity openList() throws Exception {
        // setup() takes the activity through its lifecycle up to resumed, so its buttons are ready
        // before the click.
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        AppRun.skipStartedActivities(); // the launcher screen the login opened
        my.findViewById(R.id.botaoVeiculos).performClick();
        // With no vehicles the list goes on at once to TipoVeiculoActivity, and the first test
        // picks that up with another next call.
        return AppRun.next(my, MyVehiclesActivity.class);
    }

    /** Picks a row of the one-choice dialog a spinner or photo button opens. */
    private static void choose(View opener, String row) {
        // Some pickers react only to touch events and have no click listener, so they get a
        // synthetic touch instead of performClick.
        if (opener.hasOnClickListeners()) {
            opener.performClick();
        } else {
            AppRun.touch(opener);
        }
        // The dialog's list has the id lvChoice, and the row is matched by its text. false is the
        // plain tap that selects a row.
        AppRun.tapRow((ListView) AppRun.dialog().findViewById(R.id.lvChoice), row, false);
    }

    /**
     * Both the type and the body have to be chosen before Avançar is pressed; the second test
     * shows the message for each one that is missing.
     */
    private static VehicleActivity form(TipoVeiculoActivity tipo, String type, String body) throws Exception {
        choose(tipo.findViewById(R.id.caminhoes), type);
        choose(tipo.findViewById(R.id.carrocerias), body);
        tipo.findViewById(R.id.btnAvancar).performClick();
        return AppRun.next(tipo, VehicleActivity.class);
    }

    /**
     * Closes the current message dialog through its btnCancelar view, so the next click does not
     * start with an old dialog still open.
     */
    private static void ok() {
        AppRun.dialog().findViewById(R.id.btnCancelar).performClick();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both return false. An id not in the layout
     * makes findViewById return null, and this then throws.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void emptyListLeadsToTypeChoiceNewVehicleIsSavedThenEdited() throws Exception {
        // The new account has no vehicles, so opening the list goes straight to the type choice.
        TipoVeiculoActivity tipo = AppRun.next(openList(), TipoVeiculoActivity.class);
        // Carreta with Baú. The server stores these as vehicle_type_id 5 and vehicle_body_id 11,
        // as checked further down.
        VehicleActivity v = form(tipo, "Carreta", "Baú");

        ImageView icon = v.findViewById(R.id.ivIconeVeiculo);
        // The shadow records which drawable resource the icon was created from, so the icon is
        // checked by resource id.
        assertEquals(R.drawable.truck_type_carreta, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Tipo: Carreta", text(v, R.id.tvTipoVeiculo));
        assertEquals("Carroceria: Baú", text(v, R.id.tvTipoCarroceria));
        assertEquals("DADOS DO CAVALO", text(v, R.id.tvDadosCavaloCaminhao));
        // Carreta shows exactly one trailer section. The litres field stays hidden, because only
        // the Tanque body shows it.
        assertTrue(shown(v, R.id.secaoCarretaUm));
        assertFalse(shown(v, R.id.secaoCarretaDois));
        assertFalse(shown(v, R.id.etCapacidadeCargaLitros));

        type(v, R.id.etComprimentoVeiculo, "1850");
        type(v, R.id.etTaraConjunto, "15500");
        // The fields format while typing: 1850 becomes 18,50 with a comma decimal, and 15500
        // becomes 15.500 with a dot as thousands separator.
        assertEquals("18,50", text(v, R.id.etComprimentoVeiculo));
        assertEquals("15.500", text(v, R.id.etTaraConjunto));
        // Capacity is PBT minus tara: 41.500 - 15.500 = 26.000 kg.
        assertEquals("41.500 kg", text(v, R.id.tvPBTValor));
        assertEquals("26.000 kg", text(v, R.id.tvCapacidadeCargaValor));

        // The camera answer sets the truck photo. waitFor loops until the ImageView no longer
        // shows the placeholder drawable.
        choose(v.findViewById(R.id.ivPerfilCavaloCaminhao), "Camera");
        AppRun.answerPicture(v, true);
        ImageView photo = v.findViewById(R.id.ivPerfilCavaloCaminhao);
        AppRun.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.meusfretes_placeholderveiculo_caminhao);
        // A gallery pick for the renavam document shows the view row once the picture is loaded.
        choose(v.findViewById(R.id.btnAddRenavamCavaloCaminhao), "Galeria");
        AppRun.answerPicture(v, false);
        AppRun.waitFor(() -> shown(v, R.id.llVerRenavamCavaloCaminhao));
        // The view link opens the photo in a VerFotoDialog, which is then closed with btnCancelar.
        v.findViewById(R.id.tvVerRenavamCavaloCaminhao).performClick();
        assertTrue(AppRun.dialog() instanceof VerFotoDialog);
        AppRun.dialog().findViewById(R.id.btnCancelar).performClick();

        type(v, R.id.etApelidoCavaloCaminhao, "Azulão");
        type(v, R.id.etMarcaCavaloCaminhao, "Scania");
        type(v, R.id.etModeloCavaloCaminhao, "R440");
        // The fields cut over-long input and apply masks: 20155 keeps four digits as 2015, and
        // abc1d23 becomes ABC-1D23. The 12-digit renavam keeps 11 digits, and the chassis keeps 17
        // characters.
        type(v, R.id.etAnoModeloCavaloCaminhao, "20155");
        type(v, R.id.etCorPredominanteCavaloCaminhao, "Azul");
        type(v, R.id.etPlacaCavaloCaminhao, "abc1d23");
        type(v, R.id.etRenavamCavaloCaminhao, "123456789012");
        type(v, R.id.etChassiCavaloCaminhao, "9BWZZZ377VT004251XYZ");
        assertEquals("2015", text(v, R.id.etAnoModeloCavaloCaminhao));
        assertEquals("ABC-1D23", text(v, R.id.etPlacaCavaloCaminhao));
        assertEquals("12345678901", text(v, R.id.etRenavamCavaloCaminhao));
        assertEquals("9BWZZZ377VT004251", text(v, R.id.etChassiCavaloCaminhao));
        // Types Campinas and picks the suggestion Campinas - SP, which then becomes the field's
        // text.
        chooseCity(v, R.id.etAdicioneCidadeCavaloCaminhao, "Campinas", "Campinas - SP");
        assertEquals("Campinas - SP", text(v, R.id.etAdicioneCidadeCavaloCaminhao));
        type(v, R.id.etMarcaCarretaUm, "Randon");
        type(v, R.id.etModeloCarretaUm, "SR");
        type(v, R.id.etAnoModeloCarretaUm, "2012");
        type(v, R.id.etCorPredominanteCarretaUm, "Branca");
        type(v, R.id.etPlacaCarretaUm, "def4567");
        type(v, R.id.etRenavamCarretaUm, "98765432100");
        // A partial query is enough when the full name of the suggestion is chosen.
        chooseCity(v, R.id.etAdicioneCidadeCarretaUm, "Lond", "Londrina - PR");

        v.findViewById(R.id.botaoSalvar).performClick();
        // The success message appears only after the server has replied. Closing it then opens
        // MyVehiclesActivity.
        AppRun.waitFor(() -> "Os dados do veículo foram alterados com sucesso".equals(dialogMessage()));
        ok();
        MyVehiclesActivity list = AppRun.next(v, MyVehiclesActivity.class);
        ListView rows = list.findViewById(R.id.listaVeiculos);
        // Two rows: the Ativos section header and the new vehicle.
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 2);
        assertTrue(AppRun.texts(list).containsAll(Arrays.asList("Ativos", "Azulão", "ABC-1D23")));

        JSONArray trucks = server.getTrucks(email);
        assertEquals(1, trucks.length());
        JSONObject saved = trucks.getJSONObject(0), truck = saved.getJSONObject("truck");
        // The server keeps the strings the form showed. The upload keys in photo and renavam_photo
        // must lead to stored files through getUpload.
        assertEquals("18,50", saved.getString("total_length"));
        assertEquals("15.500", saved.getString("weight"));
        assertEquals("26.000", saved.getString("capacity"));
        assertEquals(5, saved.getJSONObject("vehicle").getInt("vehicle_type_id"));
        assertEquals(11, saved.getJSONObject("vehicle").getInt("vehicle_body_id"));
        assertEquals("Campinas - SP", truck.getString("city"));
        assertEquals("9BWZZZ377VT004251", truck.getString("chassis"));
        assertNotNull(server.getUpload(truck.getString("photo")));
        assertNotNull(server.getUpload(truck.getString("renavam_photo")));
        assertEquals("DEF-4567", saved.getJSONObject("trailer1").getString("plate"));
        assertEquals("Londrina - PR", saved.getJSONObject("trailer1").getString("city"));

        // The row opens the vehicle: the form filled from the server; the renavam photo is removed.
        AppRun.tapRow(rows, "Azulão", false);
        VehicleActivity edit = AppRun.next(list, VehicleActivity.class);
        // In edit mode the new-vehicle section is hidden and the instruction text changes.
        assertFalse(shown(edit, R.id.secaoNovoVeiculo));
        assertEquals("Configuração do veículo:", text(edit, R.id.tvInstrucaoTipoVeiculo));
        assertEquals("ABC-1D23", text(edit, R.id.etPlacaCavaloCaminhao));
        assertEquals("DEF-4567", text(edit, R.id.etPlacaCarretaUm));
        assertEquals("26.000 kg", text(edit, R.id.tvCapacidadeCargaValor));
        assertTrue(shown(edit, R.id.llVerRenavamCavaloCaminhao));
        // Removing the renavam photo asks first; btnLeft confirms, and the add button comes back
        // in place of the view row.
        edit.findViewById(R.id.btnRemoveRenavamCavaloCaminhao).performClick();
        AppRun.dialog().findViewById(R.id.btnLeft).performClick();
        assertTrue(shown(edit, R.id.btnAddRenavamCavaloCaminhao));
        ProfileJobsTest.noPicture(edit, R.id.ivPerfilCavaloCaminhao);
        type(edit, R.id.etApelidoCavaloCaminhao, "Azulão II");
        // A tara of 16.000 gives a capacity of 41.500 - 16.000 = 25.500. The tractor and
        // trailer-one tara fields are saved as their own weights.
        type(edit, R.id.etTaraConjunto, "16000");
        type(edit, R.id.etTaraCavaloCaminhao, "7000");
        type(edit, R.id.etTaraCarretaUm, "9000");
        edit.findViewById(R.id.botaoSalvar).performClick();
        AppRun.waitFor(() -> "Os dados do veículo foram alterados com sucesso".equals(dialogMessage()));
        ok();
        // After an edit, closing the message finishes the form. After the first save, closing it
        // opened the list.
        assertTrue(edit.isFinishing());
        trucks = server.getTrucks(email);
        assertEquals(1, trucks.length());
        JSONObject after = trucks.getJSONObject(0).getJSONObject("truck");
        // The id is the same, so the edit updated the stored truck in place and added no second
        // one.
        assertEquals(truck.getLong("id"), after.getLong("id"));
        assertEquals("Azulão II", after.getString("alias"));
        // The removed photo is saved as an empty string.
        assertEquals("", after.getString("renavam_photo"));
        assertEquals("25.500", trucks.getJSONObject(0).getString("capacity"));
        // Joined into one string so that a single assertion covers the tractor weight and the
        // trailer-one weight.
        assertEquals("7.000 9.000", after.getString("weight") + " " + trucks.getJSONObject(0).getJSONObject("trailer1").getString("weight"));
    }

    @Test
    public void typeAndFormRefuseEachMissingOrWrongField() throws Exception {
        // The seeded plate XYZ-9876 is the one the last save collides with. Because the list is
        // not empty, it does not open the type choice on its own, so the test clicks
        // btNovoVeiculo.
        server.addVehicle(email, 1, 11, 5000, "XYZ-9876", "Antigo");
        MyVehiclesActivity list = openList();
        list.findViewById(R.id.btNovoVeiculo).performClick();
        TipoVeiculoActivity tipo = AppRun.next(list, TipoVeiculoActivity.class);
        // Advancing with nothing chosen, then with only a type, gives the type message first and
        // then the body message.
        tipo.findViewById(R.id.btnAvancar).performClick();
        assertEquals("Por favor, escolha um tipo de veículo!", dialogMessage());
        ok();
        choose(tipo.findViewById(R.id.caminhoes), "Carreta");
        tipo.findViewById(R.id.btnAvancar).performClick();
        assertEquals("Por favor, escolha um tipo de carroceria!", dialogMessage());
        ok();
        // form chooses Carreta again. Tanque as the body makes the litres field visible.
        VehicleActivity v = form(tipo, "Carreta", "Tanque");
        assertTrue(shown(v, R.id.etCapacidadeCargaLitros));

        // Each row holds a field id, the value to enter and the message Salvar shows before that
        // value is entered. Rows follow the order in which the form checks its fields, so each
        // value entered moves the error to the next row. For each plate, a bad value comes first:
        // XY98 and 123ABCD lead to the "não está correto" row, and the next row replaces them with
        // a valid plate.
        Object[][] steps = {
                {R.id.etComprimentoVeiculo, "2500", "o campo Comprimento total do conjunto"},
                {R.id.etCapacidadeCargaLitros, "30000", "o campo Capacidade do tanque"},
                {R.id.etApelidoCavaloCaminhao, "Tanque 1", "o campo Apelido"},
                {R.id.etMarcaCavaloCaminhao, "Volvo", "o campo Marca"},
                {R.id.etModeloCavaloCaminhao, "FH", "o campo Modelo"},
                {R.id.etAnoModeloCavaloCaminhao, "2018", "o campo Ano"},
                {R.id.etCorPredominanteCavaloCaminhao, "Prata", "o campo Cor"},
                {R.id.etPlacaCavaloCaminhao, "XY98", "o campo Placa"},
                {R.id.etPlacaCavaloCaminhao, "XYZ9876", "O campo Placa não está correto!"},
                {R.id.etAdicioneCidadeCavaloCaminhao, null, "o campo Cidade"},
                {R.id.etRenavamCavaloCaminhao, "11111111111", "o campo Renavam"},
                {R.id.etMarcaCarretaUm, "Guerra", "o campo Marca para a carreta um"},
                {R.id.etModeloCarretaUm, "Tanque", "o campo Modelo para a carreta um"},
                {R.id.etAnoModeloCarretaUm, "2016", "o campo Ano para a carreta um"},
                {R.id.etCorPredominanteCarretaUm, "Prata", "o campo Cor para a carreta um"},
                {R.id.etPlacaCarretaUm, "123ABCD", "o campo Placa para a carreta um"},
                {R.id.etPlacaCarretaUm, "GHI1J11", "O campo Placa para a carreta um não está correto!"},
                {R.id.etAdicioneCidadeCarretaUm, null, "o campo Cidade para a carreta um"},
                {R.id.etRenavamCarretaUm, "22222222222", "o campo Renavam para a carreta um"},
                {R.id.etTaraConjunto, "14000", "o campo Tara total do conjunto"},
        };
        // The loop clicks Salvar, expects the message, closes it, then enters that row's value. It
        // never enters a value before seeing its message.
        for (Object[] step : steps) {
            v.findViewById(R.id.botaoSalvar).performClick();
            String expected = (String) step[2];
            // Messages that start with "O " are full sentences about a wrong value. The others
            // name an empty field and are wrapped into "Por favor, digite …!".
            assertEquals(expected.startsWith("O ") ? expected : "Por favor, digite " + expected + "!", dialogMessage());
            ok();
            // null marks a city field, which is filled by choosing the Santos suggestion instead
            // of typing.
            if (step[1] == null) {
                chooseCity(v, (Integer) step[0], "Santos", "Santos - SP");
            } else {
                type(v, (Integer) step[0], (String) step[1]);
            }
        }
        // Every field passes: the server refuses a plate the company already has.
        v.findViewById(R.id.botaoSalvar).performClick();
        // XYZ9876 in the plate field is sent as XYZ-9876, the same plate as the seeded vehicle, so
        // the server refuses it and waitFor waits for its reply.
        AppRun.waitFor(() -> "A placa XYZ-9876 já está cadastrada.".equals(dialogMessage()));
        // The refused save stored nothing, so only the seeded vehicle is there.
        assertEquals(1, server.getTrucks(email).length());
    }

    @Test
    public void listShowsSectionsTogglesAndOpensVehicles() throws Exception {
        server.addVehicle(email, 1, 11, 5000, "AAA-1111", "Baixinho");
        // The second vehicle is seeded with two more plates, which the form later shows as
        // trailers one and two.
        server.addVehicle(email, 6, 13, 37000, "BBB-2222", "Bitrenzão", "CCC-3333", "DDD-4444");
        MyVehiclesActivity list = openList();
        ListView rows = list.findViewById(R.id.listaVeiculos);
        // Three rows: the Ativos header and the two vehicles.
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals("Ativos", rows.getAdapter().getItem(0));

        // true brings up the activate or inactivate question instead of opening the vehicle.
        AppRun.tapRow(rows, "Baixinho", true);
        assertTrue(AppRun.texts(AppRun.dialog()).contains("Inativar veículo?"));
        AppRun.dialog().findViewById(R.id.btnLeft).performClick();
        // The inactivated vehicle moves under a new Inativos header: Ativos, Bitrenzão, Inativos,
        // Baixinho, which puts the header at index 2.
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 4);
        assertEquals("Inativos", rows.getAdapter().getItem(2));
        // Index 0 is Baixinho, the vehicle seeded first.
        assertFalse(server.getTrucks(email).getJSONObject(0).getBoolean("active"));

        AppRun.tapRow(rows, "Baixinho", true);
        // The same gesture on an inactive row offers to activate it. Confirming removes the
        // Inativos header again, so the count is back to three.
        assertTrue(AppRun.texts(AppRun.dialog()).contains("Ativar veículo?"));
        AppRun.dialog().findViewById(R.id.btnLeft).performClick();
        AppRun.waitFor(() -> rows.getAdapter().getCount() == 3);
        assertTrue(server.getTrucks(email).getJSONObject(0).getBoolean("active"));

        AppRun.tapRow(rows, "Bitrenzão", false);
        VehicleActivity v = AppRun.next(list, VehicleActivity.class);
        // Type 6 with body 13 shows the bitrem icon, Graneleiro and exactly two trailer sections.
        assertEquals(R.drawable.truck_type_bitrem, shadowOf(((ImageView) v.findViewById(R.id.ivIconeVeiculo)).getDrawable()).getCreatedFromResId());
        assertEquals("Carroceria: Graneleiro", text(v, R.id.tvTipoCarroceria));
        assertTrue(shown(v, R.id.secaoCarretaDois));
        assertFalse(shown(v, R.id.secaoCarretaTres));
        assertEquals("BBB-2222", text(v, R.id.etPlacaCavaloCaminhao));
        assertEquals("DDD-4444", text(v, R.id.etPlacaCarretaDois));

        // After a vehicle has been opened from the list, the list's new-vehicle button still leads
        // to the type choice.
        list.findViewById(R.id.btNovoVeiculo).performClick();
        AppRun.next(list, TipoVeiculoActivity.class);
    }
}
