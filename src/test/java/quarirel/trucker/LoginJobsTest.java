package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.Progress;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.FreightsActivity;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.SignupActivity;
import quarirel.trucker.ui.SplashActivity;

/** Start-up and login jobs: splash, manual/offline/hidden-input login and Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    static long seq = 700000000L + System.nanoTime() % 100000000L;
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.start();
    }

    /** A fresh owner account on the server: {e-mail, CPF, password, uuid, name}. */
    static String[] account(BackendServer s) {
        String cpf = cpf(++seq), email = "i5-" + seq + "@example.com", name = "Nome" + seq;
        String uuid = s.addAccount(email, cpf, "pw" + seq, name, "Silva", "(11) 98765-4321");
        return new String[]{email, cpf, "pw" + seq, uuid, name};
    }

    /** A valid CPF, masked, made from nine digits. */
    static String cpf(long base) {
        String s = String.format("%09d", base % 1000000000L);
        int[] d = new int[11];
        for (int i = 0; i < 9; i++) d[i] = s.charAt(i) - '0';
        for (int k = 9; k < 11; k++) {
            int sum = 0;
            for (int i = 0; i < k; i++) sum += d[i] * (k + 1 - i);
            d[k] = sum % 11 < 2 ? 0 : 11 - sum % 11;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 11; i++) b.append(i == 3 || i == 6 ? "." : i == 9 ? "-" : "").append(d[i]);
        return b.toString();
    }

    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The app's start: SplashActivity, its 1.5 s timer, and the screen it opens. */
    static <T extends Activity> T start(Class<T> expected) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return AppRun.next(splash, expected);
    }

    /** A new start of the app's process: nothing kept in memory, the stored data kept. */
    static void restart() throws Exception {
        app().user = null;
        app().company = null;
        app().right = null;
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        AppRun.start();
    }

    static void enter(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.btnEntrar).performClick();
    }

    /** From the app's start, logs in through the login screen and opens the launcher. */
    static LauncherActivity logIn(String user, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        enter(login, user, password);
        return AppRun.next(login, LauncherActivity.class);
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The message dialog shown last and still showing (progress spinners left out). */
    static Dialog shownDialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing() && !(all.get(i) instanceof Progress)) return all.get(i);
        }
        return null;
    }

    static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Waits until the showing dialog has a text containing this part; returns its texts. */
    static String awaitDialog(String part) throws Exception {
        AppRun.waitFor(() -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView(), new ArrayList<>()).toString().contains(part));
        return texts(shownDialog().getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    /** Clicks the view with this text in the showing dialog. */
    static void tap(String label) {
        View v = find(shownDialog().getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Items 1-2: a login (by e-mail; by CPF below) loads the account; then every start logs in by itself; offline, the login screen. */
    @Test
    public void splashLogsInByItselfOnEveryStart() throws Exception {
        String[] a = account(server);
        logIn(a[0], a[2]);
        assertEquals(a[4] + "|" + a[4] + " Silva", app().user.name + "|" + app().company.name);
        assertTrue(app().right.panel_read && app().right.my_drivers_read && !app().truckTypes.isEmpty() && !app().cargoTypes.isEmpty());
        for (int i = 0; i < 2; i++) {
            restart();
            start(LauncherActivity.class);
            assertEquals(a[3], app().user.uuid);
        }
        restart();
        online(false);
        start(LoginActivity.class);
    }

    /** Item 2: a wrong password or empty fields get the server's refusal and the sign-up offer. */
    @Test
    public void refusedLoginOffersSignup() throws Exception {
        String[] a = account(server);
        LoginActivity login = start(LoginActivity.class);
        enter(login, a[1], "wrong");
        assertTrue(awaitDialog("Usuário ou senha inválidos").contains("Cadastre-se"));
        tap("Cadastre-se");
        Intent signup = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), signup.getComponent().getClassName());
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class, signup).setup().get();
        assertEquals(a[1], text(s, R.id.etCPF));
        assertEquals("wrong", text(s, R.id.etSenha));

        enter(login, "", "");
        awaitDialog("Usuário ou senha inválidos");
        tap("OK");
        assertEquals(null, shownDialog());
    }

    /** Item 2: the server's forced-update answer shows its dialog, whose button opens the store. */
    @Test
    public void forcedUpdateShowsItsDialog() throws Exception {
        String[] a = account(server);
        server.setMinVersion("2.0");
        try {
            LoginActivity login = start(LoginActivity.class);
            enter(login, a[0], a[2]);
            assertTrue(awaitDialog("Atualização necessária").contains("Há uma nova versão do aplicativo. Atualize para continuar."));
            tap("Ir para Google Play");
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
        logIn(a[0], a[2]);
        restart();
        online(false);
        LoginActivity login = start(LoginActivity.class);
        awaitDialog("Você não tem conectividade no momento");
        tap("OK");
        AppRun.next(login, LauncherActivity.class);
        assertEquals(a[3], app().user.uuid);

        String driverCpf = cpf(++seq);
        String driver = server.addDriver(a[0], "Motorista", driverCpf, "pw" + seq);
        Api.getInstance(app()).logout(); // the owner leaves (the account menu's Sair does this)
        restart();
        online(true);
        logIn(driverCpf, "pw" + seq);
        restart();
        online(false);
        login = start(LoginActivity.class);
        awaitDialog("Você não tem conectividade no momento");
        tap("OK");
        Intent freights = shadowOf(login).getNextStartedActivity();
        assertEquals(FreightsActivity.class.getName(), freights.getComponent().getClassName());
        assertEquals("1", freights.getStringExtra("Motorista"));
        assertEquals(driver, app().user.uuid); // the driver logged in by CPF

        // An account never logged in on this device is refused.
        String[] other = account(server);
        enter(login, other[0], other[2]);
        tap("OK");
        awaitDialog("Você não fez nenhum login online");
    }

    /** Item 4: ":dev", "@valida", ":prod" switch the API address; "@@clear" runs the debug command. */
    @Test
    public void hiddenInputsSwitchAddressAndRunCommands() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        Context c = app();
        String[][] cases = {{":dev", Api.DEV_URL, "Versão 1.0 (Dev)"}, {"@valida", Api.VALIDA_URL, "Versão 1.0 (Valida)"},
                {":prod", Api.PROD_URL, "Versão 1.0"}};
        for (String[] k : cases) {
            enter(login, k[0], "");
            assertEquals(k[1], App.getParam(c, "url"));
            assertEquals(k[2], text(login, R.id.tvVersao));
            assertEquals("", text(login, R.id.editTextEmail));
        }
        new CidadeEstado(1, "3550308", "São Paulo", "SP", "sao paulo").save();
        App.setParam(c, "last_update_cities", "ok");
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        enter(login, "@@clear", "");
        assertEquals(0, CidadeEstado.count(CidadeEstado.class, null, null));
        assertEquals("", App.getParam(c, "last_update_cities"));
        Intent cities = shadowOf(app()).getNextStartedService();
        assertEquals(CitiesService.class.getName(), cities.getComponent().getClassName());
        assertEquals("NOW", cities.getStringExtra("NOW"));
    }

    /** Item 5: the Facebook answer reaches users/login/fb and the linked account is logged in; an unknown id is refused. */
    @Test
    public void facebookSignInLogsTheLinkedAccountIn() throws Exception {
        String[] a = account(server);
        server.linkFacebook(a[0], "fb" + seq);
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btnEntrarFacebook).performClick();
        answer(login, new Intent().putExtra("accessToken", "tok").putExtra("userId", "other" + seq));
        awaitDialog("Não encontramos um cadastro ligado a esta conta do Facebook");
        tap("OK");
        login.findViewById(R.id.btnEntrarFacebook).performClick();
        answer(login, new Intent().putExtra("accessToken", "tok").putExtra("userId", "fb" + seq));
        AppRun.next(login, LauncherActivity.class);
        assertEquals(a[3], app().user.uuid);
    }

    /** Plays the sign-in service's screen: answers the activity's last request for a result. */
    static void answer(Activity a, Intent result) {
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(req);
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

}
