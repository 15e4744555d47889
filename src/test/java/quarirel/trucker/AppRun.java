package quarirel.trucker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;

import backend.BackendServer;
import quarirel.commons.App;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.ui.LoginActivity;

/**
 * Test helper: the replacement server on a loopback port, the app's "url" setting pointed at it,
 * and the waits and screen reading that runs of the app need.
 */
public class AppRun {

    private static BackendServer server;
    private static Context serverApp;

    /**
     * Starts a fresh server for each test (each test has its own application), so no test sees
     * what another stored, and points this run's app at it.
     */
    public static BackendServer start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (serverApp != context) {
            if (server != null) {
                server.stop();
            }
            server = BackendServer.start(0);
            serverApp = context;
        }
        // Api keeps its state in statics, which outlive the application of an earlier test.
        for (String name : new String[]{"_instance", "context", "url", "sessionId"}) {
            Field f = Api.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        App.setParam(context, "url", server.getBaseUrl());
        return server;
    }

    /**
     * Creates a fresh account on the server and logs it in the way LoginActivity does
     * (Api.login, then LoginActivity.parseLoginSuccess). Returns the account's e-mail; its
     * password is "secret1".
     */
    public static String login(BackendServer server) throws Exception {
        String email = "user" + (++accounts) + "_" + System.nanoTime() + "@example.com";
        server.addAccount(email, null, "secret1", "Test");
        login(server, email, "secret1");
        return email;
    }

    /** Logs an existing account in the way LoginActivity does. */
    public static void login(BackendServer server, String email, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject j = ok(h -> Api.getInstance(context).login(email, password, h));
        LoginActivity.parseLoginSuccess(context, email, password, j, true, false);
    }

    /** One request through the app's Api, the looper idled until its answer: the JSON, or the error texts. */
    public static Object call(Consumer<ApiResponseHandler> request) throws Exception {
        final Object[] out = new Object[1];
        request.accept(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject j) {
                out[0] = j;
            }

            @Override
            public void onError(int errno, ArrayList<String> errmsg) {
                out[0] = errmsg;
            }
        });
        waitFor(() -> out[0] != null);
        return out[0];
    }

    public static JSONObject ok(Consumer<ApiResponseHandler> request) throws Exception {
        Object o = call(request);
        if (!(o instanceof JSONObject)) {
            throw new AssertionError("expected success, got " + o);
        }
        return (JSONObject) o;
    }

    public static String error(Consumer<ApiResponseHandler> request) throws Exception {
        Object o = call(request);
        if (!(o instanceof List)) {
            throw new AssertionError("expected an error, got " + o);
        }
        return ((List<?>) o).get(0).toString();
    }

    private static int accounts;

    /** Runs the main looper (and the time it is given) until the condition holds or 10 s pass. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another one, and opens it as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The texts the screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The dialog shown last. */
    public static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The texts a dialog shows, in view order. */
    public static List<String> texts(android.app.Dialog d) {
        List<String> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps (or long-presses) the row of the list that shows this text, as a finger would. */
    public static void tapRow(android.widget.ListView list, String text, boolean longPress) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> t = new ArrayList<>();
            collect(row, t);
            if (t.contains(text)) {
                long id = list.getAdapter().getItemId(i);
                if (longPress) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, i, id);
                } else {
                    list.performItemClick(row, i, id);
                }
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the list");
    }

    /** The texts of each row of the list, joined by spaces. */
    public static List<String> rows(android.widget.ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), t);
            out.add(String.join(" ", t));
        }
        return out;
    }

    /** A finger lifted off the view (the touch the app's pickers open on). */
    public static void touch(View v) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs, as Android would, the last start of this service the app asked for. */
    public static <T extends android.app.Service> T runStartedService(Class<T> cls) {
        Intent i, found = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) {
                found = i;
            }
        }
        if (found == null) {
            throw new AssertionError("not started: " + cls.getName());
        }
        return Robolectric.buildService(cls, found).create().startCommand(0, 1).get();
    }

    /** Runs the cities service the app started (a city picker starts it) until the cities are stored. */
    public static void loadCities() throws Exception {
        android.app.Service s = runStartedService(quarirel.trucker.services.CitiesService.class);
        waitFor(() -> quarirel.commons.model.CidadeEstadoModel.count() > 0);
        s.onDestroy();
    }
}
