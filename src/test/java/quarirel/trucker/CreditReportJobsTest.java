/*
 * Drives the credits screen, the promo-code screen and the report form in Robolectric against a
 * local BackendServer, checking both what the screens show and what the server ends up holding.
 * Each test starts the server, builds an owner company with FreightJobsTest.fleet, logs in through
 * AppRun and reaches its screen by clicking the same buttons a user would; open then builds the
 * activity that click started. The credit tests compare the balance text with the value set on the
 * server and prove that a refused or empty coupon changes nothing. The report test walks the
 * form's checks in their fixed order before the report is stored.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quarirel.trucker.AppRun.loginToLauncher;
import static quarirel.trucker.AppRun.open;
import static quarirel.trucker.AppRun.pressOk;
import static quarirel.trucker.AppRun.tapRow;
import static quarirel.trucker.FreightJobsTest.fleet;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;
import quarirel.trucker.FreightJobsTest.Fleet;
import quarirel.trucker.ui.CreditosActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.ReportActivity;
import quarirel.trucker.ui.ValidarCreditosActivity;

/** Issue 7: credits (CreditosActivity), promo code (ValidarCreditosActivity) and the report form (ReportActivity). */
@RunWith(RobolectricTestRunner.class)
public class CreditReportJobsTest {

    /** The credits screen as the "my" menu opens it. */
    static CreditosActivity credits(String email, String pass) throws Exception {
        // Each open builds the activity started by the click just before it, so the clicks must
        // come first: launcher, then the "my" menu, then credits.
        LauncherActivity launcher = loginToLauncher(email, pass);
        launcher.findViewById(R.id.btnMy).performClick();
        MyActivity my = open(launcher, MyActivity.class);
        my.findViewById(R.id.botaoCreditos).performClick();
        CreditosActivity screen = open(my, CreditosActivity.class);
        // The balance panel turns visible only once the server's answer has arrived, so callers
        // can read tvCredito as soon as this returns.
        AppRun.waitFor(() -> screen.findViewById(R.id.llCreditos).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Jobs 6 and 7: the server's balance; "buy" says it is not there yet; "coupon" opens the promo code, which the server refuses. */
    @Test
    public void creditsBuyAndRefusedCoupon() throws Exception {
        BackendServer server = AppRun.start();
        Fleet f = fleet(0, "3");
        // The balance is set on the owner's account, and 45 shows as "R$ 45,00", with a comma
        // before the cents.
        server.setBalance(f.email, 45);
        CreditosActivity screen = credits(f.email, f.pass);
        assertEquals("R$ 45,00", ((TextView) screen.findViewById(R.id.tvCredito)).getText().toString());
        screen.findViewById(R.id.btnComprar).performClick();
        // "Buy" only opens a dialog; pressing OK closes it so the coupon button can be reached.
        pressOk("Você poderá comprar créditos em breve!");
        screen.findViewById(R.id.btnCupom).performClick();
        ValidarCreditosActivity coupon = open(screen, ValidarCreditosActivity.class);
        TextView balance = coupon.findViewById(R.id.tvCredito);
        // The coupon screen loads its own copy of the balance from the server, so it is waited for
        // rather than read at once.
        AppRun.waitFor(() -> balance.getText().toString().equals("R$ 45,00"));

        EditText code = coupon.findViewById(R.id.etCupom);
        // The server refuses this code, so validating it only brings up the refusal dialog.
        code.setText("FRETE10");
        coupon.findViewById(R.id.btnValidar).performClick();
        pressOk("Cupom inválido ou já utilizado.");
        // An empty code sent with the Enter key is answered with its own prompt, which shows the
        // key takes the same path as the button.
        code.setText("");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pressOk("Digite o código do cupom.");
        // After both refusals the balance is still 45, both on the screen and on the server.
        assertEquals("R$ 45,00", balance.getText().toString());
        assertEquals(45, server.getBalance(f.email));
    }

    /** Job 6 rights: a driver of group 3 sees the company's balance but neither "buy" nor "coupon". */
    @Test
    public void creditsWithoutWriteRightHideButtons() throws Exception {
        BackendServer server = AppRun.start();
        Fleet f = fleet(0, "3");
        server.setBalance(f.email, 30);
        // The driver was created through the Api without a chosen password, so its login uses the
        // one the server generated; the balance it sees is the one set on the owner's e-mail.
        CreditosActivity screen = credits(f.driverEmail, server.getPassword(f.driverEmail));
        assertEquals("R$ 30,00", ((TextView) screen.findViewById(R.id.tvCredito)).getText().toString());
        // Neither button exists for this driver; GONE, not INVISIBLE, so they take no room either.
        assertEquals(View.GONE, screen.findViewById(R.id.btnComprar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnCupom).getVisibility());
    }

    /** Job 8: the report form refuses each empty field in turn, then stores the report and closes after its dialog. */
    @Test
    public void reportChecksFieldsAndIsStored() throws Exception {
        BackendServer server = AppRun.start();
        // The fleet's driver group ("2") plays no part here; only the owner logs in.
        Fleet f = fleet(0, "2");
        LauncherActivity launcher = loginToLauncher(f.email, f.pass);
        launcher.findViewById(R.id.btnReport).performClick();
        ReportActivity screen = open(launcher, ReportActivity.class);
        View send = screen.findViewById(R.id.btnEnviar);
        EditText subject = screen.findViewById(R.id.etAssunto), message = screen.findViewById(R.id.etMensagem);

        // With nothing filled in, the message type is the first thing refused.
        send.performClick();
        pressOk("Por favor, selecione um tipo de mensagem!");
        Spinner type = screen.findViewById(R.id.tipoMensagens);
        // Touching the spinner opens a choice dialog; its list is then taken from the most recent
        // dialog.
        AppRun.touch(type);
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lvChoice);
        List<String> rows = AppRun.rows(choices);
        assertEquals(4, rows.size());
        // endsWith leaves room for anything the row puts in front of the label; the full row list
        // is the failure message.
        assertTrue(rows.toString(), rows.get(1).endsWith("Sugestão"));
        tapRow(choices, 1);
        assertEquals("Sugestão", type.getSelectedItem().toString());

        send.performClick();
        pressOk("Por favor, digite o assunto!");
        // Each refusal moves focus to the field it names, so the user lands on it.
        assertTrue(subject.hasFocus());
        subject.setText("Filtro por data");
        send.performClick();
        pressOk("Por favor, digite a mensagem!");
        assertTrue(message.hasFocus());
        message.setText("Poderiam ordenar as ofertas pela data de carregamento?");
        send.performClick();
        pressOk("Sua mensagem foi reportada com sucesso");
        // After the success dialog's OK the form closes itself.
        assertTrue(screen.isFinishing());

        JSONObject stored = null;
        // Every stored report is scanned and the last one with the owner's e-mail is kept; if none
        // matches, stored stays null and the next line fails the test.
        for (JSONObject r : server.getReports()) if (r.getString("email").equals(f.email)) stored = r;
        assertEquals("Sugestão", stored.getString("type_description"));
        assertEquals("Filtro por data", stored.getString("subject"));
        assertEquals("Poderiam ordenar as ofertas pela data de carregamento?", stored.getString("msg"));
    }
}
