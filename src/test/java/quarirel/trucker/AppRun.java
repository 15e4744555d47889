/*
 * Sets up and drives the app under Robolectric for the tests. start gives each test's application
 * a fresh BackendServer on a loopback port and on port 80, points the app's "url" setting at it
 * and resets the app's Api statics. Requests go either through the app's own Api with call, ok and
 * error, or beside it with fetch and fetchApi. Every wait goes through waitFor, which idles the
 * main looper until a condition holds. The screen, dialog, list and service helpers build on
 * waitFor and on Robolectric's queues of started activities and services, and they drain those
 * queues as they read them.
 */
package quarirel.trucker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.model.CidadeEstadoModel;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.Progress;
import quarirel.trucker.services.CitiesService;
import quarirel.trucker.ui.LauncherActivity;
import quarirel.trucker.ui.LoginActivity;
import quarirel.trucker.ui.SplashActivity;

/**
 * Test helper: the replacement server on a loopback port, the app's "url" setting pointed at it,
 * and the waits and screen reading that runs of the app need.
 */
public class AppRun {

    /**
     * Shared by every test in the JVM and replaced when the application changes.
     */
    private static BackendServer server;
    /**
     * The application the current server was started for; a different application means a new
     * test.
     */
    private static Context serverApp;

    /**
     * Starts a fresh server for each test (each test has its own application), so no test sees
     * what another stored, and points this run's app at it.
     */
    public static BackendServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test its own application, so this branch runs once per test.
        // Later calls in the same test, such as loginToLauncher's, keep the server and its data.
        if (serverApp != context) {
            if (server != null) {
                server.stop();
            }
            // Port 0 lets the system choose a free port.
            server = BackendServer.start(0);
            // The tutorial images' host, http://s3.api.example/ (port 80), is this machine for the test JVM (jdk.net.hosts.file).
            server.alsoListen(80);
            serverApp = context;
        }
        // Runs on every call, not only when the server is new, so the Api is rebuilt against the
        // current application.
        resetApi();
        // The app reads its server address from this setting.
        App.setParam(context, "url", server.getBaseUrl());
        return server;
    }

    /** Clears the app's Api, which keeps its state in statics that outlive the application of an earlier test. */
    public static void resetApi() throws Exception {
        // All four statics are set to null; if a name is missing from Api, getDeclaredField
        // throws.
        for (String name : new String[]{"_instance", "context", "url", "sessionId"}) {
            Field f = Api.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // android-async-http gives all of a client's requests one HttpContext, and httpclient reads the
        // connection from it: requests run at once (a screen's several loads) can read another's released
        // connection and fail. The tests have the app's client run its requests one at a time.
        Api.getInstance();
        // A single-thread executor runs the requests in order: each one waits until the one before
        // it has finished.
        httpClient().setThreadPool(Executors.newSingleThreadExecutor());
    }

    /** The AsyncHttpClient the app's Api sends its requests with. */
    public static AsyncHttpClient httpClient() throws Exception {
        // The field is static, so it is read with a null target.
        Field client = Api.class.getDeclaredField("client");
        client.setAccessible(true);
        return (AsyncHttpClient) client.get(null);
    }

    // ---------------------------------------------------------------- accounts and the app's Api

    private static int accounts;
    /**
     * Seeded from the clock, so separate runs start from different numbers; within a run the
     * counter only grows.
     */
    private static final AtomicLong CPFS = new AtomicLong(System.nanoTime() % 100000000L);

    /** A valid CPF, digits only, different on each call. */
    public static String cpf() {
        // Each call takes the next number, e.g. 123456789 gives "12345678909".
        return maskedCpf(CPFS.incrementAndGet()).replaceAll("\\D", "");
    }

    /** The valid CPF made from the last nine digits of base, masked (000.000.000-00). */
    public static String maskedCpf(long base) {
        // Numbers longer than nine digits keep their last nine, and shorter ones are zero-padded,
        // e.g. 42 becomes 000000042.
        String s = String.format("%09d", base % 1000000000L);
        int[] d = new int[11];
        for (int i = 0; i < 9; i++) d[i] = s.charAt(i) - '0';
        // There are two check digits. The first weights the nine digits by 10 down to 2, and the
        // second weights the first ten digits by 11 down to 2. A remainder under 2 gives 0, and
        // any other remainder gives 11 minus it.
        for (int k = 9; k < 11; k++) {
            int sum = 0;
            for (int i = 0; i < k; i++) sum += d[i] * (k + 1 - i);
            // For 123456789 the first sum is 210, and 210 % 11 = 1 gives the digit 0. The second
            // sum is 255, and 255 % 11 = 2 gives the digit 9. The result is 123.456.789-09.
            d[k] = sum % 11 < 2 ? 0 : 11 - sum % 11;
        }
        StringBuilder b = new StringBuilder();
        // A dot goes before the 4th and 7th digits and a hyphen before the 10th.
        for (int i = 0; i < 11; i++) b.append(i == 3 || i == 6 ? "." : i == 9 ? "-" : "").append(d[i]);
        return b.toString();
    }

    /**
     * Creates a fresh account on the server and logs it in the way LoginActivity does
     * (Api.login, then LoginActivity.parseLoginSuccess). Returns the account's e-mail; its
     * password is "secret1".
     */
    public static String login(BackendServer server) throws Exception {
        // The counter together with the clock keeps each address unique across calls and runs.
        String email = "user" + (++accounts) + "_" + System.nanoTime() + "@example.com";
        // The account is made directly on the server, without going through the sign-up screen.
        server.addAccount(email, null, "secret1", "Test");
        login(server, email, "secret1");
        return email;
    }

    /** Logs an existing account in the way LoginActivity does. */
    public static void login(BackendServer server, String email, String password) throws Exception {
        JSONObject j = session(email, password);
        // parseLoginSuccess stores the login in the app the way the login screen does after its
        // own request.
        LoginActivity.parseLoginSuccess(RuntimeEnvironment.getApplication(), email, password, j, true, false);
    }

    /** Logs the account in through the app's Api alone (the app keeps no user), for requests made as it; returns the answer. */
    public static JSONObject session(String email, String password) throws Exception {
        // Fails through ok unless the server accepts the login.
        return ok(h -> api().login(email, password, h));
    }

    /** The app's Api, as its screens get it. */
    public static Api api() {
        return Api.getInstance(RuntimeEnvironment.getApplication());
    }

    /** One request through the app's Api, the looper idled until its answer: the JSON, or the error texts. */
    public static Object call(Consumer<ApiResponseHandler> request) throws Exception {
        // A one-slot array, because the anonymous handler can only write through an effectively
        // final variable.
        final Object[] out = new Object[1];
        // Whichever callback fires fills the slot: a JSONObject on success or the error list on
        // failure, and the type tells callers which one happened.
        request.accept(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject j) {
                out[0] = j;
            }

            @Override
            public void onError(int errno, ArrayList<String> errmsg) {
                // A null errmsg leaves the slot empty, so the wait ends in a timeout.
                out[0] = errmsg;
            }
        });
        // The answer arrives on the looper, so the looper is idled until the slot is filled or 10
        // s pass.
        waitFor(() -> out[0] != null);
        return out[0];
    }

    /** One request through the app's Api that must succeed: its JSON. */
    public static JSONObject ok(Consumer<ApiResponseHandler> request) throws Exception {
        Object o = call(request);
        // An error list, or any other object, fails the test with its text.
        if (!(o instanceof JSONObject)) {
            throw new AssertionError("expected success, got " + o);
        }
        return (JSONObject) o;
    }

    /** One request through the app's Api that must fail: its first error text. */
    public static String error(Consumer<ApiResponseHandler> request) throws Exception {
        Object o = call(request);
        if (!(o instanceof List)) {
            throw new AssertionError("expected an error, got " + o);
        }
        // Returns only the first message; an empty list throws IndexOutOfBoundsException.
        return ((List<?>) o).get(0).toString();
    }

    /** What the server answers a GET of this address with, read beside the app (its Api and looper untouched); sid: the session to send, or null. */
    public static String fetch(String url, String sid) throws Exception {
        // A plain URLConnection, so neither the app's HTTP client nor its looper is involved.
        URLConnection c = new URL(url).openConnection();
        if (sid != null) c.setRequestProperty("Session-Id", sid);
        // On an HTTP error status getInputStream throws, so the caller gets an IOException instead
        // of a body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A GET of the server's API (the path after /api/v1/) beside the app, in this session; fails unless it answers status 42. */
    public static JSONObject fetchApi(String path, String sid) throws Exception {
        // Uses the server from the last start call.
        JSONObject j = new JSONObject(fetch(server.getBaseUrl() + "/api/v1/" + path, sid));
        // optInt gives 0 when status is missing, so a body without a status also fails.
        if (j.optInt("status") != 42) throw new IllegalStateException(path + ": " + j);
        return j;
    }

    /** The device online (on Wi-Fi) or without any network. */
    public static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // When on, a connected Wi-Fi network; when off, a null active network, which reports no
        // connection at all.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // ---------------------------------------------------------------- waits and screens

    /** Runs the main looper (and the time it is given) until the condition holds or 10 s pass. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time deadline, checked only after the condition, so the condition is always
        // tried at least once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the main looper's pending tasks, which is where the app's callbacks
            // land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The pause gives worker threads, such as those sending HTTP requests, time to
            // progress between passes.
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another one, and opens it as Android would. */
    public static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        // Consumes the started intent, so a second call waits for a later start.
        return nextController(from, expected).get();
    }

    /** Waits until the activity starts another one, which must be of this class, and opens it as Android would, keeping its controller. */
    public static <T extends Activity> ActivityController<T> nextController(final Activity from, Class<T> expected) throws Exception {
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the first start is checked: if "from" started another class first, this fails
        // instead of looking further.
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** The next activity of this class that "from" starts (others, like the tutorial, are passed over). */
    public static Intent started(Activity from, Class<? extends Activity> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains the queue up to the first match; starts of other classes read on the way are
            // dropped for good.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens, as Android would, the next activity of this class that "from" starts (others are passed over). */
    public static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        return openController(from, cls).get();
    }

    /** Opens the next activity of this class that "from" starts through a controller, so the test can close it. */
    public static <T extends Activity> ActivityController<T> openController(Activity from, Class<T> cls) throws Exception {
        // Returns the controller, so the test can pause or destroy the activity itself.
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }

    /** Passes over the activities started so far (e.g. the launcher's first-run tutorial). */
    public static void skipStartedActivities() {
        // The loop body is empty: each call removes one start until the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The app's start: SplashActivity, its 1.5 s timer, and the screen it opens. */
    public static <T extends Activity> T startApp(Class<T> expected) throws Exception {
        return startApp(null, expected);
    }

    /** The app's start from this intent (a notification's tap): SplashActivity, its 1.5 s timer, and the screen it opens. */
    public static <T extends Activity> T startApp(Intent intent, Class<T> expected) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Advances the looper's clock by the splash delay, so its timer fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Fails unless the splash's first start is the expected class.
        return next(splash, expected);
    }

    /** Types the user and password on the login screen and taps Entrar, as a user does. */
    public static void enterLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        // setText fills both fields at once; no key-by-key typing takes place.
        login.findViewById(R.id.btnEntrar).performClick();
    }

    /** The login screen, opened by itself (not by the splash), with the user and password entered. */
    public static LoginActivity loginScreen(String user, String password) {
        // Built on its own, with no splash and no intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterLogin(login, user, password);
        return login;
    }

    /** Logs in through the login screen (opened by itself), as a user does, and waits for the app to head for its launcher; returns that start. */
    public static Intent loginThroughScreen(String user, String password) throws Exception {
        // Other starts, such as a tutorial, are passed over until the launcher's.
        return started(loginScreen(user, password), LauncherActivity.class);
    }

    /** Logs in through the login screen (opened by itself, the app's Api reset first), as a user does, and opens the launcher it starts. */
    public static LauncherActivity loginToLauncher(String user, String password) throws Exception {
        // Within one test start keeps the current server but resets the Api before the login.
        start();
        // The launcher is built from the login screen's own intent, so that intent's extras reach
        // it.
        return Robolectric.buildActivity(LauncherActivity.class, loginThroughScreen(user, password)).setup().get();
    }

    /** From the app's start, logs in through the login screen and opens the launcher. */
    public static LauncherActivity loginFromStart(String user, String password) throws Exception {
        LoginActivity login = startApp(LoginActivity.class);
        enterLogin(login, user, password);
        // The launcher must be the first activity the login screen starts.
        return next(login, LauncherActivity.class);
    }

    /** The text a TextView (or field) of the screen shows. */
    public static String text(Activity a, int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the text into a field of the screen. */
    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Hints are included, so empty fields read as their hints.
        collect(activity.getWindow().getDecorView(), out, true);
        return out;
    }

    /** Adds the texts the visible view and its children show, in view order; with hints, an empty field's hint too. */
    private static void collect(View v, List<String> out, boolean hints) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // With hints on, an empty TextView adds its hint; with hints off it adds its text,
            // which is skipped when empty.
            CharSequence t = tv.getText().length() > 0 || !hints ? tv.getText() : tv.getHint();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first, so texts come out in layout order.
                collect(g.getChildAt(i), out, hints);
            }
        }
    }

    // ---------------------------------------------------------------- dialogs

    /** The dialog shown last. */
    public static Dialog dialog() {
        // May be a dialog that was already dismissed, or null when no dialog was ever shown.
        return ShadowDialog.getLatestDialog();
    }

    /** The message dialog shown last and still showing (progress spinners left out); null when none. */
    public static Dialog shownDialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searched newest first; dismissed dialogs and Progress spinners are passed over.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing() && !(all.get(i) instanceof Progress)) return all.get(i);
        }
        return null;
    }

    /** The texts a dialog shows, in view order. */
    public static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out, true);
        return out;
    }

    /** The texts of the showing message dialog (none when no dialog shows). */
    public static List<String> shownDialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = shownDialog();
        // Hints are left out, so only the texts the dialog actually shows count.
        if (d != null) collect(d.getWindow().getDecorView(), out, false);
        return out;
    }

    /** The texts of the dialog on top ("" when none is showing), joined by " | ", non-breaking spaces made plain. */
    public static String dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = dialog();
        // Gives nothing when the last dialog is not showing, even if an earlier one still is.
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out, false);
        // Non-breaking spaces become plain ones, so callers can match ordinary text.
        return String.join(" | ", out).replace('\u00a0', ' ');
    }

    /** The message of the dialog on top (its subtitle); "" when it has none. */
    public static String dialogMessage() {
        // Throws NullPointerException when no dialog has been shown.
        TextView tv = dialog().findViewById(R.id.tvSubTitulo);
        return tv == null ? "" : tv.getText().toString();
    }

    /** Waits until the showing message dialog has a text containing this part; returns its texts. */
    public static String awaitDialog(String part) throws Exception {
        try {
            // Matched against the list's toString, so a part can also match across two texts
            // joined by ", ".
            waitFor(() -> shownDialogTexts().toString().contains(part));
        } catch (AssertionError e) {
            // Replaces the timeout's message with the texts actually shown, which tells why the
            // wait failed.
            throw new AssertionError("no " + part + " in " + shownDialogTexts());
        }
        return shownDialogTexts().toString();
    }

    /** Taps the view of the showing message dialog that shows this text, and lets the app answer. */
    public static void clickDialog(String label) {
        Dialog d = shownDialog();
        // Finds the first visible TextView whose text equals the label exactly, so "OK" and "Ok"
        // differ.
        View v = d == null ? null : find(d.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no " + label + " in " + shownDialogTexts());
        v.performClick();
        // One idle lets the app handle the tap before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        // isShown also requires every parent to be visible.
        if (v instanceof TextView && v.isShown() && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Waits for a dialog showing this text and presses its OK button. */
    public static void pressOk(String text) throws Exception {
        waitFor(() -> dialogTexts().contains(text));
        // Clicks the commons layout's btnCancelar, which in these dialogs is the OK button.
        dialog().findViewById(quarirel.commons.R.id.btnCancelar).performClick();
        // The condition is true at once, so this idles the looper a single time.
        waitFor(() -> true);
    }

    // ---------------------------------------------------------------- lists, pickers, maps

    /** Taps (or long-presses) the row of the list that shows this text, as a finger would. */
    public static void tapRow(ListView list, String text, boolean longPress) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter rather than taken from the screen, so rows
            // that are not laid out can still be found.
            View row = list.getAdapter().getView(i, null, list);
            List<String> t = new ArrayList<>();
            collect(row, t, true);
            // Matches one whole text of the row, hints included, not a part of a text.
            if (t.contains(text)) {
                long id = list.getAdapter().getItemId(i);
                if (longPress) {
                    // Calls the long-click listener directly; a list without one throws
                    // NullPointerException.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, id);
                } else {
                    // performItemClick calls the list's item-click listener with this row,
                    // position and id.
                    list.performItemClick(row, i, id);
                }
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the list");
    }

    /** Taps the row of the list at this position (its position passed as its id). */
    public static void tapRow(ListView list, int position) {
        // The position doubles as the id, whatever the adapter's getItemId returns.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The texts of each row of the list, joined by spaces (none while it has no adapter). */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on every pass, so a list without one gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), t, true);
            out.add(String.join(" ", t));
        }
        return out;
    }

    /** A finger lifted off the view (the touch the app's pickers open on). */
    public static void touch(View v) {
        // An up event at (0, 0) with no down event before it.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Chooses a city through the city search the field opens (touched), typing the search and tapping the row. */
    public static void chooseCity(Activity screen, int field, String search, String row) throws Exception {
        touch(screen.findViewById(field));
        // The search dialog is taken as the latest dialog, so the touch must have opened it.
        Dialog d = dialog();
        // Cities are loaded only when the local table is empty, and loading needs the cities
        // service to have been started.
        if (CidadeEstadoModel.count() == 0) {
            loadCities();
        }
        EditText et = d.findViewById(R.id.etAdicioneCidade);
        // Focus comes first and the search text second, so the field reacts as it would to a user.
        et.requestFocus();
        et.setText(search);
        // The row's text must match exactly.
        tapRow((ListView) d.findViewById(R.id.lvCidade), row, false);
    }

    /** Answers the picture request the activity made last, as the picker would (camera: a bitmap in "data"; gallery: a PNG file); returns its request code. */
    public static int answerPicture(Activity a, boolean camera) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Intent answer = new Intent();
        // The same 120×90 red bitmap serves as the picture on both paths.
        Bitmap bmp = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        if (camera) {
            // The camera request must be an image-capture action, and it gets the bitmap in
            // "data".
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
            answer.putExtra("data", bmp);
        } else {
            // The gallery request is a chooser wrapping a get-content intent in EXTRA_INTENT, and
            // it gets the URI of a temporary PNG file.
            Intent inner = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
            File f = File.createTempFile("galeria", ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            answer.setData(Uri.fromFile(f));
        }
        // Delivered as the result of the request, carrying the request's own intent.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        return asked.requestCode;
    }

    /** The screen's map, once the map is ready. */
    public static GoogleMap map(Activity screen) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    // ---------------------------------------------------------------- services

    /** Runs, as Android would, the last start of this service the app asked for. */
    public static <T extends android.app.Service> T runStartedService(Class<T> cls) {
        Intent i, found = null;
        // Drains every started service; for this class the last start wins, and all other starts
        // are lost.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                found = i;
            }
        }
        if (found == null) {
            throw new AssertionError("not started: " + cls.getName());
        }
        // Creates the service, then delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(cls, found).create().startCommand(0, 1).get();
    }

    /** Runs the cities service the app started (a city picker starts it) until the cities are stored. */
    public static void loadCities() throws Exception {
        android.app.Service s = runStartedService(CitiesService.class);
        // Waits, up to 10 s, until the table holds at least one city.
        waitFor(() -> CidadeEstadoModel.count() > 0);
        // The service is destroyed once the cities are stored.
        s.onDestroy();
    }

    /** The GPS requests the app has open. */
    public static int gpsRequests() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Counts only requests made to the GPS provider.
        return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }
}
