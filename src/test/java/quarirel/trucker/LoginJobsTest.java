/*
 * Drives the trucker app's start-up and login screens under Robolectric against a local
 * BackendServer, which setUp obtains before every test. Each test makes its own owner account
 * through account(), which bumps the shared seq counter, so e-mails, CPFs and passwords never
 * repeat within a run. restart() clears the in-memory App fields to imitate a new process while
 * preferences and stored rows survive, so a test can log in once and then check what later starts
 * do. answer() stands in for the external sign-in screen by handing a result back to the activity
 * that asked for it.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarirel.trucker.AppRun.awaitDialog;
import static quarirel.trucker.AppRun.clickDialog;
import static quarirel.trucker.AppRun.enterLogin;
import static quarirel.trucker.AppRun.loginFromStart;
import static quarirel.trucker.AppRun.maskedCpf;
import static quarirel.trucker.AppRun.online;
import static quarirel.trucker.AppRun.shownDialog;
import static quarirel.trucker.AppRun.skipStartedActivities;
import static quarirel.trucker.AppRun.startApp;
import static quarirel.trucker.AppRun.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.User;
import quarirel.commons.model.UserModel;
import quarirel.commons.utils.Api;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.FreightsActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.SignupActivity;

/** Start-up and login jobs: splash, manual/offline/hidden-input login and Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The start lies in [700000000, 800000000) and varies from run to run; every helper
     * pre-increments it before use, so each account or driver gets a number no earlier one had.
     */
    static long seq = 700000000L + System.nanoTime() % 100000000L;
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.start();
    }

    /** A fresh owner account on the server: {e-mail, CPF, password, uuid, name}. */
    static String[] account(BackendServer s) {
        String cpf = maskedCpf(++seq), email = "i5-" + seq + "@example.com", name = "Nome" + seq;
        String uuid = s.addAccount(email, cpf, "pw" + seq, name, "Silva", "(11) 98765-4321");
        // The password is rebuilt from the same seq, so it matches what addAccount stored as long
        // as nothing changes seq in between.
        return new String[]{email, cpf, "pw" + seq, uuid, name};
    }

    static App app() {
        // The cast holds because the tests' Application is App; tests read and reset its user,
        // company and right fields through it.
        return (App) RuntimeEnvironment.getApplication();
    }

    /** A new start of the app's process: nothing kept in memory, the stored data kept. */
    static void restart() throws Exception {
        // Dropping user, company and right means the next screen must rebuild the session from
        // stored data or the server, as a new process would.
        app().user = null;
        app().company = null;
        app().right = null;
        skipStartedActivities();
        AppRun.start();
    }

    /** Items 1-2: a login (by e-mail; by CPF below) loads the account; then every start logs in by itself; offline, the login screen. */
    @Test
    public void splashLogsInByItselfOnEveryStart() throws Exception {
        String[] a = account(server);
        // Only create() runs; with no stored session the launcher finishes at once instead of
        // staying on screen.
        LauncherActivity loggedOut = Robolectric.buildActivity(LauncherActivity.class).create().get();
        assertTrue(loggedOut.isFinishing()); // it leaves for the login screen, not to be returned to
        // The launcher's first started intent must target the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        loginFromStart(a[0], a[2]);
        // The company name is the account name plus "Silva", the last name given to addAccount.
        assertEquals(a[4] + "|" + a[4] + " Silva", app().user.name + "|" + app().company.name);
        // Login loads more than the user: the rights and the truck and cargo type lists must be
        // filled too.
        assertTrue(app().right.panel_read && app().right.my_drivers_read && !app().truckTypes.isEmpty() && !app().cargoTypes.isEmpty());
        assertEquals(Api.getSessionId(), app().getSharedPreferences("quarirel", 0).getString("Session_ID", null)); // kept for the next start
        // Two rounds show the automatic login holds on each start, not just the first one after
        // the manual login.
        for (int i = 0; i < 2; i++) {
            restart();
            startApp(LauncherActivity.class);
            assertEquals(a[3], app().user.uuid);
        }
        restart();
        // Offline, the stored session alone does not log in: the start ends on the login screen.
        online(false);
        startApp(LoginActivity.class);
    }

    /** Item 2: a wrong password or empty fields get the server's refusal and the sign-up offer. */
    @Test
    public void refusedLoginOffersSignup() throws Exception {
        String[] a = account(server);
        LoginActivity login = startApp(LoginActivity.class);
        // Logs in by CPF (a[1]) with a wrong password.
        enterLogin(login, a[1], "wrong");
        assertTrue(awaitDialog("Usuário ou senha inválidos").contains("Cadastre-se"));
        clickDialog("Cadastre-se");
        Intent signup = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        // The sign-up screen is prefilled with the CPF and password that were refused.
        assertEquals(a[1], text(s, R.id.etCPF));
        assertEquals("wrong", text(s, R.id.etSenha));

        // Empty fields get the same refusal; this time OK is pressed, and afterwards no dialog
        // remains.
        enterLogin(login, "", "");
        awaitDialog("Usuário ou senha inválidos");
        clickDialog("OK");
        assertEquals(null, shownDialog());
    }

    /** Item 2: the server's forced-update answer shows its dialog, whose button opens the store. */
    @Test
    public void forcedUpdateShowsItsDialog() throws Exception {
        String[] a = account(server);
        // A minimum of "2.0" is above the app's version 1.0; finally resets it so later tests on
        // the same server are not forced to update.
        server.setMinVersion("2.0");
        try {
            LoginActivity login = startApp(LoginActivity.class);
            enterLogin(login, a[0], a[2]);
            assertTrue(awaitDialog("Atualização necessária").contains("Há uma nova versão do aplicativo. Atualize para continuar."));
            clickDialog("Ir para Google Play");
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals("market://details?id=quarirel.trucker", store.getDataString());
        } finally {
            server.setMinVersion(null);
        }
    }

    /** Item 3: offline, an account that logged in before enters from the stored copy (group 1: launcher, group 2: freights). */
    @Test
    public void offlineLoginUsesTheStoredCopy() throws Exception {
        String[] a = account(server);
        // An online login first, so an offline copy of this account exists.
        loginFromStart(a[0], a[2]);
        restart();
        online(false);
        LoginActivity login = startApp(LoginActivity.class);
        awaitDialog("Você não tem conectividade no momento");
        clickDialog("OK");
        // After OK the login screen moves on to the launcher with the stored user.
        AppRun.next(login, LauncherActivity.class);
        assertEquals(a[3], app().user.uuid);
        // The stored copy keeps no password text, and a new password replaces the old one.
        List<User> rows = User.find(User.class, "username = ?", a[0]);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).password.contains(a[2]));
        // Saving with a new password replaces the row, so the old password no longer matches.
        UserModel.saveUserOffline(a[0], "nova" + a[2], "1");
        assertFalse(UserModel.isUserOfflineExists(a[0], a[2]));

        String driverCpf = maskedCpf(++seq);
        // The driver's password "pw" + seq matches the one used at 161, since seq is not touched
        // in between.
        String driver = server.addDriver(a[0], "Motorista", driverCpf, "pw" + seq);
        Api.getInstance(app()).logout(); // the owner leaves (the account menu's Sair does this)
        restart();
        online(true);
        // The driver logs in online once by CPF so that an offline copy exists for it.
        loginFromStart(driverCpf, "pw" + seq);
        restart();
        online(false);
        login = startApp(LoginActivity.class);
        awaitDialog("Você não tem conectividade no momento");
        clickDialog("OK");
        Intent freights = shadowOf(login).getNextStartedActivity();
        // A driver's offline login skips the launcher and goes straight to the freights screen,
        // flagged by the "Motorista" extra "1".
        assertEquals(FreightsActivity.class.getName(), freights.getComponent().getClassName());
        assertEquals("1", freights.getStringExtra("Motorista"));
        assertEquals(driver, app().user.uuid); // the driver logged in by CPF

        // An account never logged in on this device is refused.
        String[] other = account(server);
        enterLogin(login, other[0], other[2]);
        // The connectivity notice comes first and is dismissed with OK before the refusal appears.
        clickDialog("OK");
        awaitDialog("Você não fez nenhum login online");
    }

    /** Item 4: ":dev", "@valida", ":prod" switch the API address; "@@clear" runs the debug command. */
    @Test
    public void hiddenInputsSwitchAddressAndRunCommands() throws Exception {
        LoginActivity login = startApp(LoginActivity.class);
        Context c = app();
        // Each row holds the hidden input, the API address it must select and the version label it
        // must show; ":prod" runs last, leaving the app on the production address.
        String[][] cases = {{":dev", Api.DEV_URL, "Versão 1.0 (Dev)"}, {"@valida", Api.VALIDA_URL, "Versão 1.0 (Valida)"},
                {":prod", Api.PROD_URL, "Versão 1.0"}};
        for (String[] k : cases) {
            enterLogin(login, k[0], "");
            assertEquals(k[1], App.getParam(c, "url"));
            assertEquals(k[2], text(login, R.id.tvVersao));
            assertEquals("", text(login, R.id.editTextEmail));
        }
        // Seeds one city and marks the cities as updated, so "@@clear" visibly empties both.
        new CidadeEstado(1, "3550308", "São Paulo", "SP", "sao paulo").save();
        App.setParam(c, "last_update_cities", "ok");
        // Drains services started earlier, so the next one read is the one "@@clear" starts.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        enterLogin(login, "@@clear", "");
        assertEquals(0, CidadeEstado.count(CidadeEstado.class, null, null));
        assertEquals("", App.getParam(c, "last_update_cities"));
        Intent cities = shadowOf(app()).getNextStartedService();
        assertEquals(CitiesService.class.getName(), cities.getComponent().getClassName());
        // The CitiesService intent carries "NOW" under the key "NOW".
        assertEquals("NOW", cities.getStringExtra("NOW"));
    }

    /** Item 5: the Facebook answer reaches users/login/fb and the linked account is logged in; an unknown id is refused. */
    @Test
    public void facebookSignInLogsTheLinkedAccountIn() throws Exception {
        String[] a = account(server);
        // Links the Facebook id "fb" + seq; the first answer below uses "other" + seq, which no
        // account has.
        server.linkFacebook(a[0], "fb" + seq);
        LoginActivity login = startApp(LoginActivity.class);
        login.findViewById(R.id.btnEntrarFacebook).performClick();
        answer(login, new Intent().putExtra("accessToken", "tok").putExtra("userId", "other" + seq));
        awaitDialog("Não encontramos um cadastro ligado a esta conta do Facebook");
        clickDialog("OK");
        login.findViewById(R.id.btnEntrarFacebook).performClick();
        answer(login, new Intent().putExtra("accessToken", "tok").putExtra("userId", "fb" + seq));
        AppRun.next(login, LauncherActivity.class);
        assertEquals(a[3], app().user.uuid);
    }

    /** Plays the sign-in service's screen: answers the activity's last request for a result. */
    static void answer(Activity a, Intent result) {
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(req);
        // Starting for a result also records the intent as a plain started activity; consuming it
        // here keeps it from being taken for the next screen.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result);
        // Runs on the main looper whatever handling of the result posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
