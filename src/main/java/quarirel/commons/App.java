/*
 * Application class that stores itself in a static Context when it starts, so any code can reach
 * shared state through getInstance() and the static helpers. The helpers build version text, read
 * the Wi-Fi MAC address, send Google Analytics screen hits, look for running services and check
 * Google Play Services. They also keep a per-login tutorial flag and the push token as strings in
 * the "universal" SharedPreferences file. The public instance fields hold session data, such as
 * the user, the company, the vehicles and the offers, that other screens fill and read. Static
 * helpers that use the stored context only work after onCreate has run.
 */
package quarirel.commons;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.orm.SugarApp;

import quarirel.commons.bean.Attribute;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.Company;
import quarirel.commons.bean.Driver;
import quarirel.commons.bean.MessageType;
import quarirel.commons.bean.Offer;
import quarirel.commons.bean.Right;
import quarirel.commons.bean.RiskManager;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.bean.User;
import quarirel.commons.bean.Vehicle;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;

public class App extends SugarApp {

    /**
     * Set in onCreate and null until then. Every static method that uses this field instead of a
     * Context argument depends on that.
     */
    public static Context context;
    public static String TAG = "QUARIREL";

    public ArrayList<Attribute> attributes;
    public User user;
    public Company company;
    public ArrayList<CargoType> cargoTypes;
    public ArrayList<TruckType> truckTypes;
    public ArrayList<TruckModel> truckModels;
    /**
     * Unlike the other session fields, this one starts as an empty Right instead of null.
     */
    public Right right = new Right();
    public ArrayList<Vehicle> veiculos;
    public ArrayList<Driver> drivers;
    public ArrayList<MessageType> messageTypes;
    public ArrayList<RiskManager> riskManagers;
    public ArrayList<Offer> offers;

    @Override
    public void onCreate() {

        super.onCreate();
        // Assigned after super.onCreate(), so the Sugar setup in the parent runs before anything
        // can reach the static context.
        context = this;
        debugHashKey();
    }

    /**
     * The cast holds because context is only ever assigned this App. The method returns null if it
     * is called before onCreate.
     */
    public static App getInstance() {
        return (App) context;
    }

    /**
     * Returns the integer versionCode from the package manager, or -1 if the package's own name
     * cannot be found.
     */
    public static int getAppVersion(Context context) {
        int versionCode = -1;

        try {

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            versionCode = packageInfo.versionCode;

        }

        catch (PackageManager.NameNotFoundException nnfe) {

            Log.d(App.TAG, nnfe.getMessage());

        }

        return versionCode;

    }

    /**
     * Builds display text from versionName and the stored "ambiente" parameter. For versionName
     * 2.1 with Debug true, "Dev" gives "Versão 2.1 (Dev) - d" and "Prod" gives "Versão 2.1 (Prod)
     * - d". For "Prod" with Debug false the result is just "Versão 2.1". Any other ambiente value
     * gets no suffix in parentheses. Any exception leaves the result as "".
     */
    public static String getVersion(Context context, boolean Debug) {

        String version = "";

        try {

            PackageInfo pinfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            String ambiente = App.getParam(context, "ambiente", "");
            String txtVersion = "Versão " + pinfo.versionName;
            if (ambiente.equals("Dev")) {

                txtVersion += " (Dev)";

            }

            else if (ambiente.equals("Valida")) {

                txtVersion += " (Valida)";

            }

            else if (ambiente.equals("Prod")) {

                if (Debug) {

                    txtVersion += " (Prod)";

                }

            }

            version = txtVersion + (Debug ? " - d" : "");

        }

        catch (Exception e) {}

        return version;

    }

    /**
     * Tries three sources in order: the wlan0 sysfs file, then WifiManager, and the stored
     * "mac-address" parameter is kept only if both of those throw.
     */
    public static String getMacAddress(Context context) {

        String macAddress = App.getParam(context, "mac-address", "");
        try {

            BufferedReader br =
                    new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            macAddress = br.readLine();
            br.close();

        }

        catch (Exception e) {

            try {

                macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();

            }

            catch (Exception exc) {}

        }

        // readLine returns null for an empty file, and WifiManager may also return null. Both
        // cases come out as "".
        if (macAddress == null) {

            macAddress = "";

        }

        return macAddress;

    }

    /**
     * Logs, under the tag "hashkey", the Base64 of the SHA digest of each signing certificate.
     * Flag 0 is Base64.DEFAULT, which ends the text with a line break. Every failure is swallowed,
     * so startup goes on regardless.
     */
    private void debugHashKey() {

        try {

            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("hashkey", new String(Base64.encode(md.digest(), 0)));

            }

        }

        catch (Exception e) {}

    }

    /**
     * Uses the screen name as the origin too, so that both fields hold the same value.
     */
    public static void EnviaHit(Context context, String tela) {

        EnviaHit(context, tela, tela);

    }

    /**
     * Each call sets the logger to VERBOSE and creates a new tracker from the ga_trackingId string
     * resource. The origin goes into custom dimension index 1 of a screen-view hit.
     */
    public static void EnviaHit(Context context, String tela, String origem) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        analytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);

        Tracker tracker = analytics.newTracker(context.getResources().getString(R.string.ga_trackingId));
        tracker.setScreenName(tela);
        tracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, origem).build());

    }

    /**
     * Matches on the fully qualified class name. Integer.MAX_VALUE puts no limit on how many
     * running services are listed.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;

            }

        }

        return false;

    }

    /**
     * The "last_user_tutorial" key holds a comma-separated list of logins, and each new login is
     * appended. Only a whole login in the list counts as seen.
     */
    public static boolean isFirstTimeUser(Activity activity, String login) {

        // Uses the application context, so the preference read and write do not depend on the
        // activity's lifetime.
        Context context = activity.getApplicationContext();
        String lastUserTutorial = getParam(context, "last_user_tutorial", "");
        // Wrapping both sides in commas makes only whole entries match. With a stored "u1,u2",
        // login "u" checks ",u1,u2," for ",u,", finds nothing, stores "u1,u2,u" and returns true.
        if (!("," + lastUserTutorial + ",").contains("," + login + ",")) {

            // With an empty list no leading comma is added, so the first login is stored as just
            // "u1".
            setParam (context, "last_user_tutorial", lastUserTutorial
                    + (lastUserTutorial.isEmpty() ? "" : ",") + login);
            return true;

        }

        return false;

    }

    /**
     * All parameters are strings in one private preferences file named "universal". A missing key
     * returns vDef.
     */
    public static String getParam(Context ctx, String param, String vDef) {

        SharedPreferences sharedPref = ctx.getSharedPreferences("universal",
                Context.MODE_PRIVATE);
        return sharedPref.getString(param, vDef);

    }

    public static String getParam(Context ctx, String param) {

        return getParam(ctx, param, "");

    }

    /**
     * The default is "", so a missing key makes Double.parseDouble throw NumberFormatException
     * instead of returning a value.
     */
    public static Double getParamDouble(Context ctx, String param) {

        return getParamDouble(ctx, param, "");

    }

    public static Double getParamDouble(Context ctx, String param, Double vDef) {

        // The Double default goes through toString, so 0.0 becomes "0.0" and parses back to the
        // same number. A null vDef throws NullPointerException here.
        return getParamDouble(ctx, param, vDef.toString());

    }

    public static Double getParamDouble(Context ctx, String param, String vDef) {

        return Double.parseDouble(getParam(ctx, param, vDef));

    }

    /**
     * Both a missing key without a numeric default and a non-numeric stored value throw
     * NumberFormatException.
     */
    public static long getParamLong(Context ctx, String param, String vDef) {

        return Long.parseLong(getParam(ctx, param, vDef));

    }

    public static void setParam(Context ctx, String param, String value) {

        SharedPreferences sharedPref = ctx.getSharedPreferences("universal",
                Context.MODE_PRIVATE);
        // commit() writes synchronously, so a getParam that follows sees the value. Its success
        // flag is ignored.
        sharedPref.edit().putString(param, value).commit();

    }

    /**
     * Reads through the static context, so it needs onCreate to have run first.
     */
    public static String getRegistrationID() {

        return getParam(context, "GCM_TOKEN", "");

    }

    public static void setRegistrationID(String id) {

        setParam(context, "GCM_TOKEN", id);

    }

    /**
     * With no activity, the check only reports availability and shows no dialog.
     */
    protected boolean checkPlayServices() {

        return checkPlayServices(null);

    }

    /**
     * Returns false whenever Play Services is not SUCCESS. With an activity, an error the user can
     * resolve shows the system dialog with request code 9000, and any other error finishes that
     * activity.
     */
    protected boolean checkPlayServices(Activity activity) {

        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (activity != null) {

                if (apiAvailability.isUserResolvableError(resultCode)) {

                    apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();

                }

                else {

                    Log.i(App.TAG, "This device is not supported.");
                    activity.finish();

                }

            }

            return false;

        }

        return true;

    }

}
