/*
 * Drives the account screens end to end under Robolectric against a BackendServer that each test
 * gets fresh from AppRun.start. Tests move between screens through AppRun.next, which waits for
 * the started intent and builds the next activity from it, and they answer dialogs with
 * awaitDialog and clickDialog. Each test then checks both what the screens show and what the
 * server stored. The account, answer, app and restart helpers and the CPF counter seq come from
 * LoginJobsTest. maskedCpf(++LoginJobsTest.seq) gives each test its own valid CPF, so accounts
 * made in one run don't collide.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.awaitDialog;
import static quarirel.trucker.AppRun.clickDialog;
import static quarirel.trucker.AppRun.loginFromStart;
import static quarirel.trucker.AppRun.maskedCpf;
import static quarirel.trucker.AppRun.online;
import static quarirel.trucker.AppRun.shownDialog;
import static quarirel.trucker.AppRun.skipStartedActivities;
import static quarirel.trucker.AppRun.startApp;
import static quarirel.trucker.AppRun.text;
import static quarirel.trucker.AppRun.type;
import static quarirel.trucker.LoginJobsTest.account;
import static quarirel.trucker.LoginJobsTest.answer;
import static quarirel.trucker.LoginJobsTest.app;
import static quarirel.trucker.LoginJobsTest.restart;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.trucker.services.FlushLocationService;
import quarirel.trucker.services.FusedLocationService;
import quarirel.trucker.services.GcmNotificationIntentService;
import quarirel.trucker.services.GeofencingService;
import quarirel.trucker.ui.FreightsActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.MessagesActivity;
import quarirel.trucker.ui.MyActivity;
import quarirel.trucker.ui.MyProfileActivity;
import quarirel.trucker.ui.PanelActivity;
import quarirel.trucker.ui.PasswordRecoverActivity;
import quarirel.trucker.ui.ReportActivity;
import quarirel.trucker.ui.SMSActivity;
import quarirel.trucker.ui.SignupActivity;
import quarirel.trucker.ui.TermosUsoActivity;
import quarirel.trucker.ui.TutorialActivity;
import quarirel.trucker.ui.TutorialViewerActivity;
import quarirel.trucker.ui.custom.BadgeView;
import quarirel.trucker.ui.dialogs.AlterarSenhaDialog;

/** Account jobs: sign-up, password recovery, SMS check, launcher, tutorial, terms, account menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The offer id accepted as a freight in the launcher test and sent in the push test; the
     * panel's "offer" extra must equal it.
     */
    static final String OFFER = "0f000009-9c8b-4a7d-b600-000000000009"; // per ton, no loading hours
    /**
     * This test's server, also used to read back users, mails, SMS codes and passwords.
     */
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        // start also points the app's "url" setting at this server and resets the app's Api, so it
        // runs before any screen is built.
        server = AppRun.start();
    }

    static String digits(String s) {
        // Removes every non-digit, e.g. "123.456.789-09" becomes "12345678909", so the digits can
        // be typed into a field whose mask adds the separators.
        return s.replaceAll("\\D", "");
    }

    static SignupActivity openSignup() throws Exception {
        // The sign-up screen is reached from the login screen's link, so the splash runs first.
        LoginActivity login = startApp(LoginActivity.class);
        login.findViewById(R.id.txtSignup).performClick();
        return AppRun.next(login, SignupActivity.class);
    }

    /** Presses Cadastrar and dismisses the screen's answer, which must contain this text. */
    static void refused(SignupActivity s, String answer) throws Exception {
        // The dialog text is matched as a part of what is shown, and OK must dismiss the dialog
        // before the next press.
        s.findViewById(R.id.btnRegistrar).performClick();
        awaitDialog(answer);
        clickDialog("OK");
    }

    /** Types the CPF, cellphone and password (the names are typed or come from a sign-in's pre-fill). */
    static void fill(SignupActivity s, String cpf) {
        // Masked fields get digits only; the mask adds the separators.
        type(s, R.id.etCPF, digits(cpf));
        type(s, R.id.etCelular, "11912345678");
        type(s, R.id.etSenha, "senha1");
    }

    /** Signs up through the screen; returns the SMS check the launcher sends the new account to. */
    static SMSActivity signUp(String cpf) throws Exception {
        SignupActivity s = openSignup();
        type(s, R.id.etNome, "Ana");
        type(s, R.id.etSobrenome, "Souza");
        fill(s, cpf);
        s.findViewById(R.id.btnRegistrar).performClick();
        // The sign-up screen starts the launcher, and the launcher then starts the SMS check; each
        // start is waited for in turn.
        return AppRun.next(AppRun.next(s, LauncherActivity.class), SMSActivity.class);
    }

    /** Item 6: each check refuses its field, the server refuses a bad CPF; success logs in and asks for the SMS code. */
    @Test
    public void signupChecksFieldsThenLogsInToTheSmsCheck() throws Exception {
        String cpf = maskedCpf(++LoginJobsTest.seq);
        // A new CPF for this test, so the sign-up at the end creates a fresh account.
        SignupActivity s = openSignup();
        // Index 0 types nothing, so the first press has every field empty. Each later pass fills
        // one more field, so each refusal comes from the first field still empty. For example,
        // after Nome alone the answer is still "digite o nome completo" because Sobrenome is
        // empty. The last pass, with every field filled, reaches the server.
        int[] fields = {0, R.id.etNome, R.id.etSobrenome, R.id.etCPF, R.id.etSenha};
        // 12345678900 has the right length, but the check digits of 123456789 are 09, so the
        // server answers "CPF inválido.".
        String[] typed = {"", "Ana", "Souza", "12345678900", "senha1"};
        String[] answers = {"digite o nome completo", "digite o nome completo", "digite o número do documento", "digite a senha", "CPF inválido."};
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) type(s, fields[i], typed[i]);
            refused(s, answers[i]);
        }
        // The mask also formats text set with setText, not only text typed key by key.
        assertEquals("123.456.789-00", text(s, R.id.etCPF));
        // Replaces the refused CPF with a valid one; the names and password stay from the loop.
        type(s, R.id.etCPF, digits(cpf));
        type(s, R.id.etCelular, "11912345678");
        assertEquals("(11) 91234-5678", text(s, R.id.etCelular));
        s.findViewById(R.id.btnRegistrar).performClick();
        SMSActivity sms = AppRun.next(AppRun.next(s, LauncherActivity.class), SMSActivity.class);
        // The SMS screen shows the cellphone in its masked form.
        assertEquals("(11) 91234-5678", text(sms, R.id.txtCellPhone));
        JSONObject u = server.getUser(cpf);
        // Joining the four values into one string makes a single assertion report every mismatch
        // at once. The app's logged-in user must carry the uuid the server gave the new account.
        assertEquals("Ana Souza " + cpf + " " + u.getString("uuid"), u.getString("name") + " " + u.getString("lastname") + " " + u.getString("cpf") + " " + app().user.uuid);
    }

    /** Item 5: Facebook's answer pre-fills the names and e-mail and sends the sign-up at once. */
    @Test
    public void signupPrefilledFromFacebook() throws Exception {
        String cpf = maskedCpf(++LoginJobsTest.seq);
        SignupActivity s = openSignup();
        // No names are typed: the Facebook answer must supply them.
        fill(s, cpf);
        s.findViewById(R.id.btnEntrarFacebook).performClick();
        // The user id and e-mail are built from the CPF, so each run signs up a new Facebook
        // identity.
        answer(s, new Intent().putExtra("accessToken", "tok").putExtra("userId", "fb" + cpf)
                .putExtra("firstName", "Bia").putExtra("lastName", "Lima").putExtra("email", "bia" + digits(cpf) + "@example.com"));
        // No SMS check is awaited here; the launcher's start alone shows that the sign-up went
        // through.
        AppRun.next(s, LauncherActivity.class);
        assertEquals("Bia Lima", text(s, R.id.etNome) + " " + text(s, R.id.etSobrenome));
        JSONObject u = server.getUser(cpf);
        assertEquals("Bia Lima bia" + digits(cpf) + "@example.com", u.getString("name") + " " + u.getString("lastname") + " " + u.getString("email"));
    }

    /** Item 5: Google's answer pre-fills and signs up; after leaving, a later Google sign-in logs that account in. */
    @Test
    public void signupPrefilledFromGoogleThenGoogleSignIn() throws Exception {
        // The Google id is built from the CPF digits, so each run signs up a new Google identity.
        String cpf = maskedCpf(++LoginJobsTest.seq), gid = "g" + digits(cpf);
        SignupActivity s = openSignup();
        fill(s, cpf);
        s.findViewById(R.id.btnSignInGoogle).performClick();
        // The token's subject is gid, the same value as the "id" extra.
        answer(s, new Intent().putExtra("idToken", idToken(gid, 1)).putExtra("id", gid)
                .putExtra("email", gid + "@example.com").putExtra("displayName", "Carlos Alberto Dias"));
        SMSActivity sms = AppRun.next(AppRun.next(s, LauncherActivity.class), SMSActivity.class);
        // The display name is split at its last space: the last word becomes the surname and the
        // rest becomes the first name.
        assertEquals("Carlos Alberto|Dias", text(s, R.id.etNome) + "|" + text(s, R.id.etSobrenome));
        String uuid = server.getUser(cpf).getString("uuid");

        // Logging out from the SMS screen must clear the stored username and return to the login
        // screen.
        sms.findViewById(R.id.txtLogout).performClick();
        assertEquals("", app().getSharedPreferences("quarirel", 0).getString("username", ""));
        LoginActivity login = AppRun.next(sms, LoginActivity.class);
        login.findViewById(R.id.btnSignInGoogle).performClick();
        // This time only a token is given, with iat 2 so it differs from the first token; the
        // account is found through the token's subject.
        answer(login, new Intent().putExtra("idToken", idToken(gid, 2)));
        AppRun.next(login, LauncherActivity.class);
        // The logged-in user must be the account the sign-up created, not a new one.
        assertEquals(uuid, app().user.uuid);
    }

    /** An ID token as Google issues them: a JWT whose subject is the account's id. */
    static String idToken(String sub, int n) {
        // URL-safe Base64 without padding, which is how JWT parts are written.
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // Joins a header, a payload holding sub and iat, and the fixed text "sig" with dots. n
        // sets iat, so two calls for one subject give different tokens.
        return b.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "." + b.encodeToString(("{\"sub\":\"" + sub + "\",\"iat\":" + n + "}").getBytes()) + ".sig";
    }

    /** Item 7: an invalid e-mail is refused, an unknown one gets the server's answer, a known one is sent. */
    @Test
    public void passwordRecoverySendsAndReturnsToLogin() throws Exception {
        // Across these tests a[0] is used as the e-mail and login, a[2] as the password and a[4]
        // as the name the menu shows.
        String[] a = account(server);
        LoginActivity login = startApp(LoginActivity.class);
        login.findViewById(R.id.txtEsqueci).performClick();
        PasswordRecoverActivity p = AppRun.next(login, PasswordRecoverActivity.class);
        // Each pair is the text typed and part of the expected refusal: "ana@" fails the screen's
        // e-mail check, while the prefixed address reaches the server, which does not know it.
        String[][] refusals = {{"ana@", "Email inválido!"}, {"nobody" + a[0], "Não encontramos um cadastro com este e-mail."}};
        for (String[] r : refusals) {
            type(p, R.id.editTextEmail, r[0]);
            p.findViewById(R.id.btnEntrar).performClick();
            awaitDialog(r[1]);
            clickDialog("OK");
        }
        // A known address with spaces around it must still get the mail sent, so the typed text is
        // trimmed before it is used.
        type(p, R.id.editTextEmail, " " + a[0] + " ");
        p.findViewById(R.id.btnEntrar).performClick();
        awaitDialog("Por favor, vá até seu e-mail");
        clickDialog("OK");
        // After OK the screen opens the login screen and finishes itself.
        AppRun.next(p, LoginActivity.class);
        assertTrue(p.isFinishing());
        assertEquals(1, server.getMails(a[0]).size());
        // Exactly one mail is sent, and its body contains the password the server holds for the
        // account.
        assertTrue(server.getMails(a[0]).get(0).getString("body").contains(server.getPassword(a[0])));
    }

    /** Item 8: a wrong code is refused, resend and call-me reach the server, the recorded code validates. */
    @Test
    public void smsCheckValidatesThePhone() throws Exception {
        String cpf = maskedCpf(++LoginJobsTest.seq);
        SMSActivity sms = signUp(cpf);
        String code = server.getSmsCode(cpf);
        // A code that cannot equal the real one: 000000, or 111111 when the real code is 000000.
        enterCode(sms, code.equals("000000") ? "111111" : "000000");
        awaitDialog("Código inválido. Confira o SMS e tente novamente.");
        clickDialog("OK");

        sms.findViewById(R.id.txtResend).performClick();
        awaitDialog("Enviamos um novo código por SMS para (11) 91234-5678.");
        clickDialog("OK");
        // Resending replaces the code, so it is read again before it is entered.
        code = server.getSmsCode(cpf);

        // The log's size before the call-me presses, so the call's entry can be found at index
        // calls.
        int calls = server.getSmsLog().size();
        sms.findViewById(R.id.btnCallMe).performClick(); // not before the 120 s countdown ends
        // Moves the main looper's clock past the 120 s countdown without waiting in real time. The
        // label must be back to "Ligue-me", and the early press must have left the log unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("Ligue-me", text(sms, R.id.btnCallMe));
        assertEquals(calls, server.getSmsLog().size());
        sms.findViewById(R.id.btnCallMe).performClick();
        awaitDialog("Você receberá uma ligação no (11) 91234-5678 com o seu código.");
        clickDialog("OK");
        // Only the press after the countdown adds an entry, of kind "call".
        assertEquals("call", server.getSmsLog().get(calls).getString("kind"));

        enterCode(sms, code);
        awaitDialog("Seu celular (11) 91234-5678 foi validado!");
        clickDialog("OK");
        AppRun.next(sms, LauncherActivity.class);
        assertTrue(app().user.isCellphoneValidated());
        // Both the app's user and the server's record must hold the validation.
        assertTrue(server.getUser(cpf).getLong("cellphone_validated_at") > 0);
    }

    static void enterCode(SMSActivity sms, String code) {
        // One digit goes into each box; a code shorter than six characters makes substring throw.
        int[] boxes = {R.id.etCode1, R.id.etCode2, R.id.etCode3, R.id.etCode4, R.id.etCode5, R.id.etCode6};
        for (int i = 0; i < 6; i++) type(sms, boxes[i], code.substring(i, i + 1));
    }

    /** Item 9: buttons open their screens, badges show the server's counts, the ticker's tap asks for the e-mail. */
    @Test
    public void launcherButtonsBadgesAndTicker() throws Exception {
        String[] a = account(server);
        // The balance, vehicle, driver and accepted freight give the launcher something to count.
        server.setBalance(a[0], 1000);
        long truck = server.addVehicle(a[0], 5, 13, 30000, "AAA1A11", "Cavalo", "BBB2B22");
        // The value addDriver returns is looked up with getUser, and its "id" is what the accept
        // request sends.
        long driver = server.getUser(server.addDriver(a[0], "Motorista", maskedCpf(++LoginJobsTest.seq), "x1234")).getLong("id");
        // Logs in through the Api alone, so the accept request below runs as this account before
        // any screen exists.
        AppRun.session(a[0], a[2]);
        String freight = AppRun.ok(h -> AppRun.api().enviarDadosAceiteFrete(OFFER,
                "{\"company_truck_id\":" + truck + ",\"driver_id\":" + driver + ",\"capacity\":\"1000\"}", h)).getJSONObject("freight").getString("uuid");
        // A carrier message on the freight, which makes the messages badge show 1.
        server.carrierReply(freight, "Confirme o horário, por favor.");

        LauncherActivity l = loginFromStart(a[0], a[2]);
        // On this first login the launcher opens the tutorial before anything else.
        assertEquals(TutorialActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        // The badges fill in from server answers, so they are waited for instead of read at once.
        AppRun.waitFor(() -> badge(l, R.id.btnFreights).getVisibility() == View.VISIBLE && badge(l, R.id.btnMessages).getVisibility() == View.VISIBLE);
        assertEquals("1 1", badge(l, R.id.btnFreights).getText() + " " + badge(l, R.id.btnMessages).getText());

        int[] buttons = {R.id.btnPanel, R.id.btnFreights, R.id.btnMy, R.id.btnMessages, R.id.btnReport};
        Class<?>[] screens = {PanelActivity.class, FreightsActivity.class, MyActivity.class, MessagesActivity.class, ReportActivity.class};
        // Drops the tutorial's start, so each getNextStartedActivity below returns the screen the
        // button opened.
        skipStartedActivities();
        // buttons[i] must open screens[i]; the two arrays are kept in the same order.
        for (int i = 0; i < buttons.length; i++) {
            l.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
        }
        // With no network the report button shows the no-connection message and starts nothing.
        online(false);
        l.findViewById(R.id.btnReport).performClick();
        awaitDialog("Desculpe, você não tem conexão a Internet.");
        clickDialog("OK");
        assertNull(shadowOf(l).getNextStartedActivity());
        online(true);

        assertEquals("Você precisa confirmar seu email. Clique aqui para enviarmos novo email de confirmação.", text(l, R.id.botaoMensagens));
        // Dialogs shown before the tap are counted, so only the dialogs the tap raised are checked
        // below.
        int shown = ShadowDialog.getShownDialogs().size();
        l.findViewById(R.id.botaoMensagens).performClick();
        awaitDialog("E-mail enviado com sucesso. Verifique sua caixa de entrada.");
        assertEquals("Confirme seu e-mail", server.getMails(a[0]).get(0).getString("subject"));
        clickDialog("OK");
        // Every dialog the tap raised, spinners included, must be closed by now.
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertTrue("a spinner is left up", !d.isShowing());
        }

        // With the e-mail confirmed, the incomplete registration's ticker shows and opens the profile.
        String mail = server.getMails(a[0]).get(0).getString("body");
        // The confirmation link runs from the first "http" to the end of the body; fetching it
        // confirms the e-mail on the server without involving the app.
        AppRun.fetch(mail.substring(mail.indexOf("http")), null);
        // After restart the splash logs in with the stored login and skips the login screen.
        restart();
        LauncherActivity again = startApp(LauncherActivity.class); // the splash logs in by itself
        assertEquals(View.VISIBLE, again.findViewById(R.id.botaoMensagens).getVisibility());
        assertEquals("Seu cadastro está incompleto. Complete para poder realizar realizar transações", text(again, R.id.botaoMensagens));
        skipStartedActivities();
        again.findViewById(R.id.botaoMensagens).performClick();
        // With the e-mail confirmed, tapping the ticker opens the profile instead of sending a
        // mail.
        assertEquals(MyProfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    static BadgeView badge(Activity a, int button) {
        // The badge is taken as the second child of the button's parent, so this depends on that
        // layout order.
        return (BadgeView) ((ViewGroup) a.findViewById(button).getParent()).getChildAt(1);
    }

    /** Item 9: a pushed offer's notification opens the app, which logs in by itself and opens the panel on it. */
    @Test
    public void pushedOfferOpensThePanel() throws Exception {
        String[] a = account(server);
        // The first login stores the credentials that let the splash log in by itself later.
        loginFromStart(a[0], a[2]);
        Bundle push = new Bundle();
        push.putString("title", "Nova oferta");
        push.putString("message", "Soja de Cascavel para Paranaguá");
        push.putString("offer_uuid", OFFER);
        // The service is built and handed the push directly, as if the message had been received.
        Robolectric.setupService(GcmNotificationIntentService.class).onMessageReceived("gcm", push);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 37388; the intent saved in its content intent is
        // the one a tap would start.
        Intent tap = shadowOf(shadowOf(nm).getNotification(37388).contentIntent).getSavedIntent();
        // After restart the tap's intent goes through the splash as it would at a cold start.
        restart();
        LauncherActivity l = startApp(tap, LauncherActivity.class);
        Intent panel = shadowOf(l).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), panel.getComponent().getClassName());
        // The launcher passes the offer id on in the "offer" extra.
        assertEquals(OFFER, panel.getStringExtra("offer"));
        // Once used, the pushed offer is cleared from the "oferta_push" setting.
        assertEquals("", App.getParam(app(), "oferta_push"));
    }

    /** Item 10: the first run opens the tutorial; a topic's pages and titles; the terms page comes from the server. */
    @Test
    public void tutorialPagesAndTermsOfUse() throws Exception {
        String[] a = account(server);
        LauncherActivity l = loginFromStart(a[0], a[2]);
        TutorialActivity t = AppRun.next(l, TutorialActivity.class);
        t.findViewById(R.id.btnMeusFretes).performClick();
        TutorialViewerActivity v = AppRun.next(t, TutorialViewerActivity.class);
        // The title is the topic followed by the page number over the page count.
        assertEquals("Meus Fretes 1/2", text(v, R.id.tvTutorial));
        ViewPager pager = v.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        View busy = v.findViewById(R.id.llBusy);
        // Both pages' images come from the image host, which the test JVM resolves to the replacement.
        AppRun.waitFor(() -> pager.getChildCount() == 2 && pixel(pager, 0) != 0 && pixel(pager, 1) != 0);
        assertEquals(View.GONE, busy.getVisibility());
        // A set, so the two pages may load in either order but must show different images.
        assertEquals(Set.of(0xFF1565C0, 0xFFEF6C00), Set.of(pixel(pager, 0), pixel(pager, 1)));
        // Turning the page updates the page number in the title.
        pager.setCurrentItem(1);
        assertEquals("Meus Fretes 2/2", text(v, R.id.tvTutorial));
        t.findViewById(R.id.botaoFechar).performClick();
        // The close button finishes the tutorial.
        assertTrue(t.isFinishing());

        // Drops the starts the launcher made earlier, so the next one read is the menu's.
        skipStartedActivities();
        l.findViewById(R.id.btnMy).performClick();
        MyActivity m = AppRun.next(l, MyActivity.class);
        m.findViewById(R.id.botaoTermosUso).performClick();
        TermosUsoActivity terms = AppRun.next(m, TermosUsoActivity.class);
        String url = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
        // The WebView loads exactly this address built from the server's base URL, and fetching
        // that address must return the terms page.
        assertEquals(server.getBaseUrl() + "/api/v1//termos/flat", url);
        assertTrue(AppRun.fetch(url, null).contains("<h1>Termos de uso</h1>"));

        // A file the host doesn't have: the busy view goes and the page stays empty.
        TutorialViewerActivity missing = Robolectric.buildActivity(TutorialViewerActivity.class, new Intent(app(), TutorialViewerActivity.class)
                .putExtra("arrayImagens", new String[]{"tutorial_nao_existe.png"}).putExtra("titulo", "Teste")).setup().get();
        // The viewer above is built straight from an intent that names a file the image host
        // lacks; its busy view must still hide.
        View missingBusy = missing.findViewById(R.id.llBusy);
        AppRun.waitFor(() -> missingBusy.getVisibility() == View.GONE);
        // The single page ends up with no drawable.
        assertNull(((ImageView) ((ViewPager) missing.findViewById(R.id.viewPager)).getChildAt(0)).getDrawable());
    }

    /** The colour in the middle of a tutorial page's image (0 while it has none). */
    static int pixel(ViewPager pager, int page) {
        // Returns 0 when the page has no bitmap yet, which is how a loaded page is told apart from
        // one still waiting.
        Drawable d = ((ImageView) pager.getChildAt(page)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(45, 80) : 0;
    }

    /** Item 11: name and photo, entries by rights, the notification toggle saved on the server, logout. */
    @Test
    public void accountMenu() throws Exception {
        String[] a = account(server);
        LauncherActivity l = loginFromStart(a[0], a[2]);
        skipStartedActivities();
        l.findViewById(R.id.btnMy).performClick();
        MyActivity my = AppRun.next(l, MyActivity.class);
        // The menu shows the account's name, a[4].
        assertEquals(a[4], text(my, R.id.tvNomeUsuario));
        ImageView photo = my.findViewById(R.id.ivPerfil);
        // A new account shows the placeholder resource as its photo.
        assertEquals(R.drawable.meusdados_placeholderperfil, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // The owner account made by account sees all five entries.
        for (int id : new int[]{R.id.botaoMeusDados, R.id.botaoMinhasPreferencias, R.id.botaoMotoristas, R.id.botaoVeiculos, R.id.botaoCreditos}) {
            assertEquals(View.VISIBLE, my.findViewById(id).getVisibility());
        }

        ToggleButton notify = my.findViewById(R.id.tbNotificarFrete);
        // Notifications start enabled; one tap turns them off both on the server and in
        // app().company.
        assertTrue(notify.isChecked());
        notify.performClick();
        awaitDialog("Sua configuração de notificação foi salva com sucesso");
        clickDialog("OK");
        assertEquals(0, server.getCompany(a[0]).getInt("notifiable"));
        assertTrue(!app().company.notifiable);

        // The three location services are registered as running, so the services that logout stops
        // can be read back afterwards.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> c : new Class<?>[]{FlushLocationService.class, GeofencingService.class, FusedLocationService.class}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), c);
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        // Logout must clear the user and every stored preference and return to the login screen.
        my.findViewById(R.id.botaoSair).performClick();
        AppRun.next(my, LoginActivity.class);
        assertNull(app().user);
        assertTrue(app().getSharedPreferences("quarirel", 0).getAll().isEmpty());
        // Each registered service must be stopped, in the order listed.
        for (ActivityManager.RunningServiceInfo info : running) {
            assertEquals(info.service.getClassName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        }

        // A driver's menu shows only the entries its rights allow.
        String driverCpf = maskedCpf(++LoginJobsTest.seq);
        // A driver of the same company, logged in after a restart.
        server.addDriver(a[0], "Motorista", driverCpf, "x1234");
        restart();
        l = loginFromStart(driverCpf, "x1234");
        skipStartedActivities();
        l.findViewById(R.id.btnMy).performClick();
        my = AppRun.next(l, MyActivity.class);
        // The rights are read from what the app holds after the driver's login, so the menu is
        // compared with those rights rather than fixed values.
        boolean[] rights = {app().right.my_profile_read, app().right.my_preferences_read, app().right.my_drivers_read,
                app().right.my_trucks_read, app().right.cc_read};
        int[] entries = {R.id.botaoMeusDados, R.id.botaoMinhasPreferencias, R.id.botaoMotoristas, R.id.botaoVeiculos, R.id.botaoCreditos};
        for (int i = 0; i < entries.length; i++) {
            assertEquals(rights[i] ? View.VISIBLE : View.GONE, my.findViewById(entries[i]).getVisibility());
        }
        // The drivers entry must be hidden for a driver.
        assertEquals(View.GONE, my.findViewById(R.id.botaoMotoristas).getVisibility());
    }

    /** Item 11: change password: a mismatch is refused, a wrong current password gets the server's message, success is stored. */
    @Test
    public void changePassword() throws Exception {
        String[] a = account(server);
        LauncherActivity l = loginFromStart(a[0], a[2]);
        skipStartedActivities();
        l.findViewById(R.id.btnMy).performClick();
        MyActivity my = AppRun.next(l, MyActivity.class);
        my.findViewById(R.id.botaoMeusDados).performClick();
        // The profile screen holds the password field that opens the change dialog.
        MyProfileActivity profile = AppRun.next(my, MyProfileActivity.class);

        // Each row holds the current, new and repeated password and the expected answer. The
        // mismatch is refused first, the server then refuses the wrong current password, and the
        // last try succeeds with nova12.
        String[][] tries = {{a[2], "nova12", "nova13", "Repetição de senha não confere!"},
                {"errada", "nova12", "nova12", "A senha atual não confere."}, {a[2], "nova12", "nova12", "Sua senha foi alterada com sucesso!"}};
        for (String[] t : tries) {
            // Clearing focus before requesting it makes the field gain focus anew on each pass,
            // which opens the dialog again.
            profile.findViewById(R.id.etSenha).clearFocus();
            profile.findViewById(R.id.etSenha).requestFocus();
            // shownDialog skips spinners, so this is the change dialog.
            AlterarSenhaDialog d = (AlterarSenhaDialog) shownDialog();
            d.etAtual.setText(t[0]);
            d.etNova.setText(t[1]);
            d.etRepetir.setText(t[2]);
            d.findViewById(R.id.btnConfirmar).performClick();
            awaitDialog(t[3]);
            // The change dialog must already be closed when the answer shows.
            assertTrue(!d.isShowing());
            // The dialog with the server's message has an "Ok" button and the others have "OK";
            // clickDialog matches the text exactly.
            clickDialog(t[3].startsWith("A senha") ? "Ok" : "OK");
            if (t[3].startsWith("A senha")) {
                // After the wrong current password the dialog comes back holding what was typed,
                // and it is closed before the next try.
                assertEquals("errada", ((AlterarSenhaDialog) shownDialog()).etAtual.getText().toString()); // reopened as typed
                shownDialog().dismiss();
            }
        }
        // Only the last try changed the stored password.
        assertEquals("nova12", server.getPassword(a[0]));
    }
}
