/*
 * Robolectric tests for MyProfileActivity, the personal and company data form reached from
 * MyActivity, and for the password dialog it opens. Every test creates its own account, logs in
 * through the login screen and the launcher, and then reaches the form. The instance fields
 * server, email and my carry that context between the helpers and the test bodies. The form loads
 * its values asynchronously, so tests wait for the name to read "Ana" before typing over it. Each
 * save, refusal or upload result is read from an alert found through AppRun's dialog helpers and,
 * where it matters, checked against what the server stored.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.awaitDialog;
import static quarirel.trucker.AppRun.clickDialog;
import static quarirel.trucker.AppRun.cpf;
import static quarirel.trucker.AppRun.shownDialog;
import static quarirel.trucker.AppRun.shownDialogTexts;
import static quarirel.trucker.AppRun.text;
import static quarirel.trucker.AppRun.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.Progress;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.MyProfileActivity;
import quarirel.trucker.ui.dialogs.AlterarSenhaDialog;

/** My data (MyProfileActivity) and the password change it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Set by loginToMy(String); the tests read the saved user, company, uploads and password back
     * from it.
     */
    BackendServer server;
    String email;

    /** A fresh owner account logged in through the login screen, then the launcher's "My" menu. */
    MyActivity loginToMy(String cpf) throws Exception {
        server = AppRun.start();
        // nanoTime makes the address different on every call, so each test's account is new.
        email = "perfil" + System.nanoTime() + "@teste.example";
        return loginToMy(email, cpf);
    }

    /**
     * Creates the account with password segredo1, name Ana Souza and a phone, logs in, and goes
     * from the launcher to My; reopen clicks from the MyActivity returned here.
     */
    static MyActivity loginToMy(String email, String cpf) throws Exception {
        AppRun.start().addAccount(email, cpf, "segredo1", "Ana", "Souza", "(11) 98765-4321");
        LauncherActivity launcher = AppRun.next(AppRun.loginScreen(email, "segredo1"), LauncherActivity.class);
        AppRun.skipStartedActivities(); // the tutorial on a first login
        launcher.findViewById(R.id.btnMy).performClick();
        return AppRun.next(launcher, MyActivity.class);
    }

    /**
     * MyActivity kept from the login, so reopen can open the form again without a new login.
     */
    MyActivity my;

    MyProfileActivity openProfile() throws Exception {
        my = loginToMy(cpf());
        return reopen();
    }

    /**
     * Returns as soon as the form starts, before its data has loaded; used where the load is
     * expected to fail.
     */
    MyProfileActivity reopenNoWait() throws Exception {
        my.findViewById(R.id.botaoMeusDados).performClick();
        return AppRun.next(my, MyProfileActivity.class);
    }

    MyProfileActivity reopen() throws Exception {
        final MyProfileActivity p = reopenNoWait();
        // Waiting for the loaded name means the form holds the server's data before the test types
        // over it.
        AppRun.waitFor(() -> text(p, R.id.etNome).equals("Ana"));
        return p;
    }

    /** The fields the loaded form of a new account lacks, filled without the look-ups. */
    static void fillRequired(Activity p) {
        type(p, R.id.etRG, "12.345.678-9");
        type(p, R.id.etExpedidor, "SSP");
        type(p, R.id.etCEP, "13010001");
        type(p, R.id.etEndereco, "Rua Barão de Jaguara");
        type(p, R.id.etNumero, "10");
        type(p, R.id.etAdicioneCidade, "Campinas - SP");
        type(p, R.id.etRNTRC, "1234567890123");
    }

    @Test
    public void myDataLoadsAndSaves() throws Exception {
        MyProfileActivity p = openProfile();
        assertEquals("Souza", text(p, R.id.etSobrenome));
        type(p, R.id.etCEP, "01310100");
        p.findViewById(R.id.etCEP).requestFocus();
        // Moving focus off the CEP starts the postcode look-up, which fills the street and city
        // asynchronously.
        p.findViewById(R.id.etNumero).requestFocus();
        AppRun.waitFor(() -> text(p, R.id.etEndereco).equals("Avenida Paulista"));
        assertEquals("São Paulo - SP", text(p, R.id.etAdicioneCidade));
        type(p, R.id.etNumero, "1000");
        type(p, R.id.etRG, "12.345.678-9");
        type(p, R.id.etExpedidor, "SSP");
        type(p, R.id.etRNTRC, "1234567890123");
        p.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Seus dados foram alterados com sucesso");
        JSONObject u = server.getUser(email);
        assertEquals("Avenida Paulista", u.getString("address"));
        assertEquals("São Paulo", u.getString("city"));
        assertEquals("SP", u.getString("state"));
        assertEquals("1234567890123", server.getCompany(email).getString("rntrc"));
        clickDialog("OK");
        // Closing the success alert finishes the form.
        assertTrue(p.isFinishing());
    }

    /** Opens the city search from the field, types, and picks the first city row. */
    static void pickCity(Activity a, int field, String typed) throws Exception {
        // Focusing the field opens the city search dialog.
        a.findViewById(field).requestFocus();
        AppRun.loadCities();
        Dialog d = shownDialog();
        ((EditText) d.findViewById(R.id.etAdicioneCidade)).setText(typed);
        ListView lv = d.findViewById(R.id.lvCidade);
        // The main looper is idled so the list filtered by setText is filled before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < lv.getCount(); i++) {
            // Only rows of view type 0 are taken as cities; other types are skipped, and the first
            // city row found is clicked.
            if (lv.getAdapter().getItemViewType(i) == 0) {
                lv.performItemClick(null, i, 0);
                return;
            }
        }
        // Reached only when no city row exists; the error names the text typed.
        throw new AssertionError("no city for " + typed);
    }

    @Test
    public void myDataCityFromSearch() throws Exception {
        MyProfileActivity p = openProfile();
        pickCity(p, R.id.etAdicioneCidade, "Campi");
        assertEquals("Campinas - SP", text(p, R.id.etAdicioneCidade));
        // A state's name typed plain finds no city: the state is not listed among them.
        AppRun.touch(p.findViewById(R.id.etAdicioneCidade));
        Dialog d = shownDialog();
        ((EditText) d.findViewById(R.id.etAdicioneCidade)).setText("Minas");
        // The list's rows print as "[]" when it is empty.
        assertEquals("[]", AppRun.rows((ListView) d.findViewById(R.id.lvCidade)).toString());
    }

    /** Picks Galeria or Camera in the chooser the button opens. */
    static void choose(Activity a, int button, boolean camera) {
        a.findViewById(button).performClick();
        ListView lv = shownDialog().findViewById(R.id.lvChoice);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is taken for Camera and 0 for Galeria.
        shadowOf(lv).performItemClick(camera ? 1 : 0);
    }

    /** Picks Galeria or Camera in the chooser the button opens, and answers the picture request as the picker would. */
    static int attach(Activity a, int button, boolean camera) throws Exception {
        choose(a, button, camera);
        return AppRun.answerPicture(a, camera);
    }

    /** The camera opened from this button gives back no picture: its alert shows, and no upload is left waiting. */
    static void noPicture(Activity a, int button) throws Exception {
        choose(a, button, true);
        // The camera result comes back RESULT_OK but with an empty Intent, so the app gets no
        // picture.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        awaitDialog("Não foi possível capturar a imagem");
        assertFalse(ShadowDialog.getLatestDialog() instanceof Progress); // shown after the alert only by an upload
        clickDialog("OK");
    }

    @Test
    public void myDataPhotosAttachedViewedRemoved() throws Exception {
        final MyProfileActivity p = openProfile();
        // The failed capture comes first, so the attaches that follow show a failure leaves the
        // photo buttons working.
        noPicture(p, R.id.ivPerfil);
        assertEquals(2, attach(p, R.id.ivPerfil, true));
        // Marks the account as a driver; the refusal test shows this brings in the CNH check, so
        // the CNH number is filled before saving.
        p.findViewById(R.id.tbMotorista).performClick();
        assertEquals(3, attach(p, R.id.btnAddCNH, false));
        assertEquals(6, attach(p, R.id.btnAddRNTRC, true));
        AppRun.waitFor(() -> p.findViewById(R.id.llVerCNH).getVisibility() == View.VISIBLE
                && p.findViewById(R.id.llVerRNTRC).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.tvVerCNH).performClick();
        final ImageView foto = shownDialog().findViewById(R.id.ivFoto);
        // The viewer loads the image asynchronously; a BitmapDrawable shows it has arrived.
        AppRun.waitFor(() -> foto.getDrawable() instanceof BitmapDrawable);
        clickDialog("Fechar");
        // Save needs the fields a new account lacks, plus the CNH now that driver is on.
        fillRequired(p);
        type(p, R.id.etCNH, "12345678901");
        p.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Seus dados foram alterados com sucesso");
        JSONObject u = server.getUser(email), c = server.getCompany(email);
        // Each photo field holds an upload key; a non-empty upload shows the picture's bytes
        // reached the server.
        assertTrue(server.getUpload(u.getString("photo")).length > 0);
        assertTrue(server.getUpload(u.getString("cnh_photo")).length > 0);
        assertTrue(server.getUpload(c.getString("rntrc_photo")).length > 0);
        clickDialog("OK");

        // Again: both document photos removed after their confirm dialog, then saved.
        final MyProfileActivity q = reopen();
        // The reloaded form shows the saved photos; the wait makes sure they are there before the
        // remove buttons are pressed.
        AppRun.waitFor(() -> q.findViewById(R.id.llVerRNTRC).getVisibility() == View.VISIBLE);
        q.findViewById(R.id.btnRemoveCNH).performClick();
        clickDialog("Sim");
        q.findViewById(R.id.btnRemoveRNTRC).performClick();
        clickDialog("Sim");
        assertEquals(View.GONE, q.findViewById(R.id.llVerRNTRC).getVisibility());
        q.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Seus dados foram alterados com sucesso");
        // Removed photos are saved as empty strings.
        assertEquals("", server.getUser(email).getString("cnh_photo"));
        assertEquals("", server.getCompany(email).getString("rntrc_photo"));
    }

    /** Clicks save and expects this alert, then closes it. */
    static void refused(Activity p, String message) throws Exception {
        p.findViewById(R.id.botaoSalvar).performClick();
        // If the texts lack the message, the assertion fails with what awaitDialog returned.
        assertTrue(awaitDialog(message).toString(), shownDialogTexts().contains(message));
        clickDialog("OK");
    }

    @Test
    public void myDataChecksRefuseEachField() throws Exception {
        MyProfileActivity p = openProfile();
        // The loaded CPF is kept so it can be restored after the invalid ones.
        String cpf = text(p, R.id.etCPF);
        // Each step fixes the field just refused and saves again, so the asserted order is the
        // order of the form's checks: email, name, phone, CPF, RG, issuer, CNH, CEP, address,
        // number, city, RNTRC.
        type(p, R.id.etEmail, "ana@");
        refused(p, "Por favor, digite um e-mail válido!");
        type(p, R.id.etEmail, email);
        // A name made only of a space is refused like an empty one.
        type(p, R.id.etNome, " ");
        refused(p, "Por favor, digite o nome e sobrenome!");
        type(p, R.id.etNome, "Ana");
        type(p, R.id.etCelular, "");
        refused(p, "Por favor, digite o celular!");
        type(p, R.id.etCelular, "11987654321");
        type(p, R.id.etCPF, "");
        refused(p, "Por favor, digite um CPF válido!");
        // A CPF with all its digits but not a valid one gets the same message as an empty field.
        type(p, R.id.etCPF, "12345678900");
        refused(p, "Por favor, digite um CPF válido!");
        type(p, R.id.etCPF, cpf);
        refused(p, "Por favor, digite o RG!");
        type(p, R.id.etRG, "12.345.678-9");
        refused(p, "Por favor, digite o emissor do RG!");
        type(p, R.id.etExpedidor, "SSP");
        p.findViewById(R.id.tbMotorista).performClick();
        refused(p, "Por favor, digite a CNH!");
        type(p, R.id.etCNH, "12345678901");
        refused(p, "Por favor, digite o CEP!");
        type(p, R.id.etCEP, "13010001");
        refused(p, "Por favor, digite o endereço!");
        type(p, R.id.etEndereco, "Rua Barão de Jaguara");
        refused(p, "Por favor, digite o número do endereço!");
        type(p, R.id.etNumero, "10");
        refused(p, "Por favor, escolha uma cidade!");
        type(p, R.id.etAdicioneCidade, "Campinas - SP");
        refused(p, "Por favor, escolha a RNTRC!");
        type(p, R.id.etRNTRC, "1234567890123");

        // The server's answer: a CPF another account holds.
        String other = cpf();
        server.addAccount("outro" + System.nanoTime() + "@teste.example", other, "segredo1", "Outro");
        type(p, R.id.etCPF, other);
        // This refusal comes from the server, once every check in the form has passed.
        refused(p, "Este CPF já está cadastrado.");

        // A company: CNPJ and razão social instead of the person's fields.
        p.findViewById(R.id.tbPJ).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.etCPF).getVisibility());
        refused(p, "Por favor, digite o CNPJ!");
        type(p, R.id.etCNPJ, "11222333000181");
        refused(p, "Por favor, digite a Razão Social!");
        type(p, R.id.etRazaoSocial, "Ana Transportes Ltda");
        p.findViewById(R.id.botaoSalvar).performClick();
        awaitDialog("Seus dados foram alterados com sucesso");
        JSONObject c = server.getCompany(email);
        assertEquals("J", c.getString("pfpj"));
        // The company's CNPJ is stored in the cpf field, formatted with dots, slash and hyphen
        // though it was typed as plain digits.
        assertEquals("11.222.333/0001-81", c.getString("cpf"));
        assertEquals("Ana Transportes Ltda", c.getString("razaosocial"));
        clickDialog("OK");
        // Loaded again: the company layout, with what was saved.
        MyProfileActivity q = reopen();
        assertEquals(View.VISIBLE, q.findViewById(R.id.etRazaoSocial).getVisibility());
        // In company mode the name label becomes "Nome Fantasia*:".
        assertEquals("Nome Fantasia*:", text(q, R.id.tvNome));
        assertEquals("Ana Transportes Ltda", text(q, R.id.etRazaoSocial));
        assertEquals("11.222.333/0001-81", text(q, R.id.etCNPJ));
    }

    @Test
    public void myDataConnectionErrorOffersRetry() throws Exception {
        my = loginToMy(cpf());
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String url = App.getParam(ctx, "url", "");
        int closed;
        // Binding port 0 gets a free port from the system; closing the socket at the end of the
        // try leaves nothing listening there, so requests to it fail to connect.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closed;
        App.setParam(ctx, "url", dead);
        // setBaseUrl follows every change of the url parameter so that Api uses the new address.
        Api.getInstance(ctx).setBaseUrl();
        my.findViewById(R.id.botaoMeusDados).performClick();
        final MyProfileActivity p = AppRun.next(my, MyProfileActivity.class);
        awaitDialog("Problemas na conexão");
        // The working url is restored before the retry, so "Carregar agora" loads successfully.
        App.setParam(ctx, "url", url);
        Api.getInstance(ctx).setBaseUrl();
        clickDialog("Carregar agora");
        AppRun.waitFor(() -> text(p, R.id.etNome).equals("Ana"));

        // "Tentar mais tarde" closes the screen.
        App.setParam(ctx, "url", dead);
        Api.getInstance(ctx).setBaseUrl();
        final MyProfileActivity q = reopenNoWait();
        awaitDialog("Problemas na conexão");
        clickDialog("Tentar mais tarde");
        // "Tentar mais tarde" finishes the form.
        assertTrue(q.isFinishing());
    }

    @Test
    public void changePasswordFromProfile() throws Exception {
        MyProfileActivity p = openProfile();
        // Focusing the password field opens the change dialog instead of editing in place.
        p.findViewById(R.id.etSenha).requestFocus();
        AlterarSenhaDialog d = (AlterarSenhaDialog) shownDialog();
        d.etAtual.setText("segredo1");
        d.etNova.setText("novaSenha1");
        // The repetition differs from the new password, so the first confirm is refused.
        d.etRepetir.setText("novaSenha2");
        clickDialog("Confirmar");
        awaitDialog("Repetição de senha não confere!");
        clickDialog("OK");
        // The dialog comes back with what was typed.
        d = (AlterarSenhaDialog) shownDialog();
        assertEquals("novaSenha2", d.etRepetir.getText().toString());
        d.etAtual.setText("errada");
        d.etRepetir.setText("novaSenha1");
        clickDialog("Confirmar");
        awaitDialog("A senha atual não confere.");
        // This alert's button is labelled "Ok", not "OK".
        clickDialog("Ok");
        d = (AlterarSenhaDialog) shownDialog();
        assertEquals("errada", d.etAtual.getText().toString());
        // A refused change leaves the stored password as it was.
        assertEquals("segredo1", server.getPassword(email));
        d.etAtual.setText("segredo1");
        clickDialog("Confirmar");
        awaitDialog("Sua senha foi alterada com sucesso!");
        // Only the confirm with the right current password and a matching repetition changes the
        // stored password.
        assertEquals("novaSenha1", server.getPassword(email));
    }
}
