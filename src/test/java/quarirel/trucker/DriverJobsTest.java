/*
 * Covers a company's driver list, the driver form for new and existing drivers, and the two
 * freight screens that show a freight's driver and carrier. Most tests call login first, which
 * starts the server, makes a unique owner e-mail and a fresh CPF and opens the "my" menu; the
 * shared fields it sets are null until then. openList clicks the drivers button and returns a
 * controller, so a test can pause and resume the list to make it reload from the server. Drivers
 * are created directly through the app's Api with addDriver, the screens are driven with clicks
 * and typing, and the results are read back from the server with getUser, getUpload and getMails.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.awaitDialog;
import static quarirel.trucker.AppRun.clickDialog;
import static quarirel.trucker.AppRun.cpf;
import static quarirel.trucker.AppRun.open;
import static quarirel.trucker.AppRun.openController;
import static quarirel.trucker.AppRun.text;
import static quarirel.trucker.AppRun.type;
import static quarirel.trucker.ProfileJobsTest.attach;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import quarirel.commons.bean.Driver;
import quarirel.trucker.ui.DadosMotoristaActivity;
import quarirel.trucker.ui.DadosTransportadoraActivity;
import quarirel.trucker.ui.DetalhesFreteActivity;
import quarirel.trucker.ui.DriverActivity;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.MyDriversActivity;
import quarirel.trucker.ui.MyProfileActivity;

/** Drivers (MyDriversActivity), the driver form (DriverActivity), a freight's driver and carrier data screens. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {

    /**
     * Set by login and shared by one test's helpers; each test gets a new instance, so nothing
     * carries over between tests.
     */
    BackendServer server;
    String email, cpf;
    MyActivity my;

    void login() throws Exception {
        server = AppRun.start();
        // nanoTime keeps the owner e-mail unique, since accounts from earlier tests stay on the
        // server.
        email = "frota" + System.nanoTime() + "@teste.example";
        cpf = cpf();
        my = ProfileJobsTest.loginToMy(email, cpf);
    }

    ActivityController<MyDriversActivity> openList() throws Exception {
        my.findViewById(R.id.botaoMotoristas).performClick();
        return openController(my, MyDriversActivity.class);
    }

    /**
     * Driver items give their name, and any other item, such as a section header, its toString, so
     * a list with one active driver reads like "[Ativos, <name>]".
     */
    static List<String> rows(Activity list) {
        ListView lv = list.findViewById(R.id.listaMotoristas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            out.add(o instanceof Driver ? ((Driver) o).name : o.toString());
        }
        return out;
    }

    static void longPress(Activity list, int pos) {
        ListView lv = list.findViewById(R.id.listaMotoristas);
        // The listener is called straight, with no row view and the position passed as the id too,
        // so the row need not be laid out.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
    }

    /** A driver added through the app's own Api call (as the form sends it). */
    String addDriver(String name, String group) throws Exception {
        // The lower-cased name plus nanoTime gives a unique e-mail, which is also what the caller
        // gets back to look the driver up later.
        String mail = name.toLowerCase() + System.nanoTime() + "@teste.example";
        RequestParams rp = new RequestParams();
        rp.put("name", name);
        rp.put("cpf", cpf());
        rp.put("cellphone", "(11) 91234-5678");
        rp.put("email", mail);
        rp.put("group", group);
        // The Api answer is not needed here; only the e-mail is returned.
        AppRun.ok(h -> AppRun.api().enviarDadosNovoMotorista(rp, h));
        return mail;
    }

    /** The form's fields, each with something the checks accept (city and address not from the look-ups). */
    static void fill(Activity f, String mail) {
        // A null mail leaves the e-mail field alone, for an existing driver whose e-mail field is
        // hidden.
        if (mail != null) type(f, R.id.etEmail, mail);
        type(f, R.id.etNome, "Carlos Lima");
        type(f, R.id.etCelular, "11912345678");
        type(f, R.id.etCPF, cpf());
        type(f, R.id.etRG, "22.333.444-5");
        type(f, R.id.etExpedidor, "SSP");
        type(f, R.id.etCNH, "98765432100");
        // This postcode is typed but focus never leaves the field, so the address and city stay as
        // typed below.
        type(f, R.id.etCEP, "99999999");
        type(f, R.id.etEndereco, "Rua Um");
        type(f, R.id.etNumero, "5");
        type(f, R.id.etAdicioneCidade, "Santos - SP");
    }

    @Test
    public void noDriverOpensTheFormThatCreatesOne() throws Exception {
        login();
        ActivityController<MyDriversActivity> list = openList();
        // With no driver yet, the list opens the form by itself, so the form is taken without
        // clicking anything.
        DriverActivity f = open(list.get(), DriverActivity.class);
        // The options button is hidden while the form creates a new driver.
        assertEquals(View.GONE, f.findViewById(R.id.btnOptions).getVisibility());
        ProfileJobsTest.noPicture(f, R.id.ivPerfil);
        assertEquals(2, attach(f, R.id.ivPerfil, true));
        assertEquals(3, attach(f, R.id.btnAddCNH, false));
        // The CNH preview appears only after the picture is attached, which is not at once.
        AppRun.waitFor(() -> f.findViewById(R.id.llVerCNH).getVisibility() == View.VISIBLE);
        String mail = "carlos" + System.nanoTime() + "@teste.example";
        fill(f, mail);
        // Typing a real postcode and then moving focus from the CEP field to the number field
        // triggers the address look-up, which overwrites street and city.
        type(f, R.id.etCEP, "13010001");
        f.findViewById(R.id.etCEP).requestFocus();
        f.findViewById(R.id.etNumero).requestFocus();
        AppRun.waitFor(() -> text(f, R.id.etEndereco).equals("Rua Barão de Jaguara"));
        assertEquals("Campinas - SP", text(f, R.id.etAdicioneCidade));
        // A city picked from the city look-up then replaces the one the postcode brought.
        ProfileJobsTest.pickCity(f, R.id.etAdicioneCidade, "Sant");
        assertEquals("Santos - SP", text(f, R.id.etAdicioneCidade));
        // The toggle flips the driver's group: a new driver ends up in group "3" here, while the
        // edit test turns a group "3" driver into "2".
        f.findViewById(R.id.tbPodeAceitar).performClick();
        f.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Os dados do motorista foram alterados com sucesso");
        clickDialog("OK");
        assertTrue(f.isFinishing());

        JSONObject d = server.getUser(mail);
        assertEquals("Carlos Lima", d.getString("name"));
        assertEquals("3", d.getString("group"));
        assertEquals("Rua Barão de Jaguara", d.getString("address"));
        // The city is stored without the state suffix shown in the form.
        assertEquals("Santos", d.getString("city"));
        assertTrue(server.getUpload(d.getString("photo")).length > 0);
        assertTrue(server.getUpload(d.getString("cnh_photo")).length > 0);
        // Creating the driver sends exactly one mail to its address.
        assertEquals(1, server.getMails(mail).size());

        // Pausing and resuming the list makes it reload, so it shows the driver just saved.
        list.pause().resume();
        AppRun.waitFor(() -> rows(list.get()).contains("Carlos Lima"));
        assertEquals("[Ativos, Carlos Lima]", rows(list.get()).toString());
    }

    @Test
    public void driversListedToggledAndOpened() throws Exception {
        login();
        // With is_driver "1" in the owner's own data, the owner gets a row of its own in the
        // driver list.
        RequestParams me = new RequestParams();
        me.put("name", "Ana");
        me.put("cpf", cpf);
        me.put("pfpj", "F");
        me.put("cellphone", "(11) 98765-4321");
        me.put("is_driver", "1");
        AppRun.ok(h -> AppRun.api().enviarMeusDados(me, h));
        String joao = addDriver("Joao", "2");
        addDriver("Maria", "3");
        ActivityController<MyDriversActivity> c = openList();
        MyDriversActivity list = c.get();
        AppRun.waitFor(() -> rows(list).size() == 4);
        // Row 0 is the header, row 1 the owner, then the added drivers in order, so the long press
        // on 2 below hits the first added one.
        assertEquals("[Ativos, Ana, Joao, Maria]", rows(list).toString());

        // Long press, then the confirm dialog: Joao goes inactive on the server and in the list.
        longPress(list, 2);
        clickDialog("Inativar");
        AppRun.waitFor(() -> rows(list).contains("Inativos"));
        // An inactive driver moves under a new "Inativos" header at the end, here at position 4,
        // which the next long presses use.
        assertEquals("[Ativos, Ana, Maria, Inativos, Joao]", rows(list).toString());
        assertFalse(server.getUser(joao).getBoolean("active"));
        longPress(list, 4);
        // Cancelling changes nothing, so the same long press is made again before activating.
        clickDialog("Cancelar");
        longPress(list, 4);
        clickDialog("Ativar");
        // Once the driver is active again the "Inativos" header goes away, which brings the row
        // count back to 4.
        AppRun.waitFor(() -> rows(list).size() == 4);
        assertTrue(server.getUser(joao).getBoolean("active"));
        // The own row has no such dialog.
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        longPress(list, 1);
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());

        // A row opens the driver; the own row opens the own profile as a driver's.
        ListView lv = list.findViewById(R.id.listaMotoristas);
        // Position 1 is the owner's row, which opens the owner's profile titled as a driver's
        // instead of the driver form.
        lv.performItemClick(null, 1, 1);
        MyProfileActivity own = open(list, MyProfileActivity.class);
        assertEquals("DADOS DO MOTORISTA", text(own, R.id.tvDadosPerfil));
        lv.performItemClick(null, 3, 3);
        DriverActivity maria = open(list, DriverActivity.class);
        assertEquals("Maria", text(maria, R.id.etNome));
        // A group "3" driver opens with the toggle checked.
        assertTrue(((android.widget.ToggleButton) maria.findViewById(R.id.tbPodeAceitar)).isChecked());
        list.findViewById(R.id.btNovoMotorista).performClick();
        // The new-driver button opens the form with no "Driver" extra, which is what makes it a
        // creation form.
        assertFalse(open(list, DriverActivity.class).getIntent().hasExtra("Driver"));
    }

    @Test
    public void driverEditedAndSentANewPassword() throws Exception {
        login();
        String mail = addDriver("Joao", "3");
        ActivityController<MyDriversActivity> c = openList();
        // Two rows: the header and the one driver.
        AppRun.waitFor(() -> rows(c.get()).size() == 2);
        ((ListView) c.get().findViewById(R.id.listaMotoristas)).performItemClick(null, 1, 1);
        DriverActivity f = open(c.get(), DriverActivity.class);
        // For an existing driver the e-mail cannot be edited; it is shown as text instead.
        assertEquals(View.GONE, f.findViewById(R.id.etEmail).getVisibility());
        assertEquals(mail, text(f, R.id.tvEmailExistente));
        assertEquals(3, attach(f, R.id.btnAddCNH, false));
        AppRun.waitFor(() -> f.findViewById(R.id.llVerCNH).getVisibility() == View.VISIBLE);
        // Removing the CNH asks first; after "Sim" the preview hides and, once saved, the server
        // holds an empty cnh_photo.
        f.findViewById(R.id.btnRemoveCNH).performClick();
        clickDialog("Sim");
        assertEquals(View.GONE, f.findViewById(R.id.llVerCNH).getVisibility());
        // A null mail, as the e-mail field is hidden for this driver.
        fill(f, null);
        type(f, R.id.etNome, "Joao Pedro");
        // Toggling a group "3" driver makes it group "2" on save.
        f.findViewById(R.id.tbPodeAceitar).performClick();
        f.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Os dados do motorista foram alterados com sucesso");
        JSONObject d = server.getUser(mail);
        assertEquals("Joao Pedro", d.getString("name"));
        assertEquals("2", d.getString("group"));
        assertEquals("", d.getString("cnh_photo"));
        // The success dialog is closed only after the server was checked, so the options button
        // can be used next.
        clickDialog("OK");

        // Options menu: send the driver a new password, after its confirm dialog.
        String before = server.getPassword(mail);
        f.findViewById(R.id.btnOptions).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either the list itself or a container holding the list as its
        // first child.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // Item 0 is the new-password action, which asks for confirmation before sending.
        shadowOf(items).performItemClick(0);
        clickDialog("Sim");
        awaitDialog("E-mail enviado!");
        assertFalse(before.equals(server.getPassword(mail)));
        // Two mails: the one from creation and the new-password one.
        assertEquals(2, server.getMails(mail).size());

        // Stored with a city and no state, the driver is saved again from the form.
        JSONObject u = server.getUser(mail);
        // Re-sending the driver through the Api with only these fields and an empty state leaves a
        // stored city with no state.
        RequestParams rp = new RequestParams();
        for (String k : new String[]{"name", "cpf", "email", "cellphone", "zipcode"}) rp.put(k, u.getString(k));
        rp.put("state", "");
        String uuid = u.getString("uuid");
        AppRun.ok(h -> AppRun.api().enviarDadosMotorista(uuid, rp, h));
        c.pause().resume();
        ListView lv = c.get().findViewById(R.id.listaMotoristas);
        // The wait ends only when the reloaded row has both the edited name and the empty state,
        // so the form below opens on that record.
        AppRun.waitFor(() -> {
            Driver reloaded = (Driver) lv.getAdapter().getItem(1);
            return reloaded.name.equals("Joao Pedro") && reloaded.state.isEmpty();
        });
        lv.performItemClick(null, 1, 1);
        DriverActivity again = open(c.get(), DriverActivity.class);
        // Saving the form untouched still stores the city the record already had.
        again.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Os dados do motorista foram alterados com sucesso");
        assertEquals("Santos", server.getUser(mail).getString("city"));
    }

    @Test
    public void driverFormChecksRefuseEachField() throws Exception {
        login();
        ActivityController<MyDriversActivity> c = openList();
        DriverActivity f = open(c.get(), DriverActivity.class);
        // Each pair holds a field's id name and the label its message uses, in the order the form
        // checks them; putting a field later would let an earlier one be refused first.
        String[][] steps = {{"etEmail", "E-mail"}, {"etNome", "Nome"}, {"etCelular", "Celular"}, {"etCPF", "CPF"},
                {"etRG", "RG"}, {"etExpedidor", "Órgão Expedidor"}, {"etCNH", "CNH"}, {"etCEP", "CEP"},
                {"etEndereco", "Endereço"}, {"etNumero", "Número"}, {"etAdicioneCidade", "Cidade"}};
        for (String[] step : steps) {
            // All fields are refilled with valid values each round, so only the field blanked
            // below can be refused.
            fill(f, "novo" + System.nanoTime() + "@teste.example");
            // The id is looked up by name because the steps list holds names, not R.id values.
            int id = f.getResources().getIdentifier(step[0], "id", f.getPackageName());
            // A single space counts as empty for the form's checks.
            type(f, id, " ");
            f.findViewById(R.id.botaoSalvar).performClick();
            awaitDialog("Por favor, digite o campo " + step[1] + "!");
            clickDialog("OK");
        }
        fill(f, "novo" + System.nanoTime() + "@teste.example");
        // A CPF in the right format but not valid gets its own message.
        type(f, R.id.etCPF, "123.456.789-00");
        f.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Por favor, digite um CPF válido!");
        clickDialog("OK");

        // The server's answer: an e-mail another account holds.
        fill(f, email);
        f.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Este e-mail já está cadastrado.");
        // Back with still no driver: the list closes.
        c.pause().resume();
        AppRun.waitFor(() -> c.get().isFinishing());
    }

    @Test
    public void freightDriverAndCarrierScreens() throws Exception {
        // An owner with one freight and a driver of group "3"; login is not called, so this test
        // reads no instance field.
        FreightJobsTest.Fleet fl = FreightJobsTest.fleet(1, "3");
        // A second driver added after the fleet, so the driver spinner later counts two.
        addDriver("Bruno", "3");
        AppRun.loginToLauncher(fl.email, fl.pass);
        // The detail screen is built directly with the freight's uuid as the "frete" extra rather
        // than reached from the list.
        DetalhesFreteActivity screen = Robolectric.buildActivity(DetalhesFreteActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), DetalhesFreteActivity.class).putExtra("frete", fl.freights.get(0))).setup().get();
        AppRun.waitFor(() -> text(screen, R.id.tvOrigem).length() > 0);

        screen.findViewById(R.id.dadosMotorista).performClick();
        DadosMotoristaActivity d = open(screen, DadosMotoristaActivity.class);
        Spinner drivers = d.findViewById(R.id.motoristas);
        // The spinner gets its adapter only when the driver list arrives.
        AppRun.waitFor(() -> drivers.getAdapter() != null);
        JSONObject driver = AppRun.start().getUser(fl.driverEmail);
        assertEquals(fl.driverEmail, text(d, R.id.email));
        assertEquals(driver.getString("cpf"), text(d, R.id.cpf));
        assertEquals(2, drivers.getCount());
        // The freight's own driver is the one preselected.
        assertEquals("Joao", ((Driver) drivers.getSelectedItem()).name);

        screen.findViewById(R.id.dadosTransportadora).performClick();
        List<String> carrier = AppRun.texts(open(screen, DadosTransportadoraActivity.class));
        // The carrier screen is checked by the texts it shows, with the full text list as the
        // failure message.
        assertTrue(carrier.toString(), carrier.contains("Translog Paulista") && carrier.contains("04.252.011/0001-10"));
    }
}
