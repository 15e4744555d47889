/*
 * Wraps one async and one synchronous loopj HTTP client in a process-wide singleton, and offers
 * one method per server endpoint. Each request method first calls getSessionId so both clients
 * carry the current Session-Id header, then prefixes relative paths with the base URL chosen by
 * setBaseUrl. getInstance(Context) must run before anything that needs the context, cookies or
 * URLs. parseLogin copies a login response into fields of the shared App object and into the
 * "quarirel" SharedPreferences file, from which getOfflineUser can rebuild the same state, and
 * logout wipes both. The image helpers read a file cache first and download into that same cache
 * when it misses.
 */
package quarirel.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import quarirel.commons.App;
import quarirel.commons.R;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.Driver;
import quarirel.commons.bean.Local;
import quarirel.commons.bean.MessageType;
import quarirel.commons.bean.User;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.AttributeModel;
import quarirel.commons.model.CargoTypeModel;
import quarirel.commons.model.CompanyModel;
import quarirel.commons.model.LocalModel;
import quarirel.commons.model.MessageTypeModel;
import quarirel.commons.model.MyGeoFenceModel;
import quarirel.commons.model.RightModel;
import quarirel.commons.model.RiskManagerModel;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.model.UserModel;
import quarirel.commons.model.VehicleModel;
import quarirel.commons.utils.LazyImage.FileCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field except isGettingParams is static, so the clients, cookie store, session id and URLs
 * are shared by the whole process no matter which reference is used.
 */
public class Api {

    private static final String TAG = "Api";

    /**
     * Created lazily by getInstance() and kept for the rest of the process.
     */
    private static Api _instance;
    /**
     * Bound only by the first getInstance(Context) call that finds it null. Later calls with other
     * contexts are ignored, so every preference read and request uses that first context.
     */
    private static Context context;
    private static App app;

    /**
     * The three server roots that setBaseUrl chooses among. It matches them by equals() to set the
     * "ambiente" param.
     */
    public static final String PROD_URL = "http://api.example";
    public static final String DEV_URL = "http://dev.api.example";
    public static final String VALIDA_URL = "http://valida.api.example";
    /**
     * The chosen server root. setBaseUrl also stores it under the "url" app param, so later starts
     * reuse it.
     */
    public static String url;
    public static final String BASE_URL_EXTENSION = "/api/v1/";
    public static final String UPLOADS_URL_EXTENSION = "/uploads/";

    /**
     * Stops getParams from firing a second params request while one is pending. The login methods
     * set it true, and readParams and the params error path set it back to false.
     */
    private boolean isGettingParams = false;
    /**
     * In-memory copy of the server session id. When it is null, getSessionId lazily reloads it
     * from the "Session_ID" preference.
     */
    private static String sessionId;

    /**
     * Both clients are given the same cookie store, so cookies set by async and sync calls are
     * seen by each other.
     */
    private static AsyncHttpClient client;
    private static SyncHttpClient sClient;
    private static PersistentCookieStore myCookieStore;

    /**
     * Both are derived from url in setBaseUrl and stay null until it runs. getInstance(Context)
     * must therefore come before any URL building.
     */
    private static String baseUrl;
    private static String uploadsUrl;

    /**
     * Creates both clients with logging off and grabs the App singleton. It sets no context,
     * cookie store or URL; getInstance(Context) adds those.
     */
    public static Api getInstance() {
        if (_instance == null) {
            _instance = new Api();
            _instance.isGettingParams = false;
            client = new AsyncHttpClient();
            client.setLoggingEnabled(false);
            sClient = new SyncHttpClient();
            sClient.setLoggingEnabled(false);
            app = App.getInstance();
        }
        return _instance;
    }

    /**
     * Runs the no-arg version first, so the clients exist before the cookie store is attached to
     * both of them. The base URL is resolved once per process, on the first call that finds url
     * null.
     */
    public static Api getInstance(Context ctx) {
        Api.getInstance();
        if (context == null) {
            context = ctx;
            myCookieStore = new PersistentCookieStore(context);
            client.setCookieStore(myCookieStore);
            sClient.setCookieStore(myCookieStore);
        }

        // setBaseUrl reads and writes app params through context, so it can only run after the
        // context is bound above.
        if (url == null) {
            _instance.setBaseUrl();
        }

        return _instance;

    }


    /**
     * Lazily loads the id from preferences, then rewrites the header on both clients. Removing
     * before adding leaves exactly one Session-Id header rather than stacking copies. When no id
     * is found, the headers are left as they are.
     */
    public static String getSessionId() {

        if (sessionId == null && context != null) {
            SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
            // SharedPreferences.getString throws ClassCastException if the key holds a non-string
            // value; the empty catch then leaves the id null.
            try {
                sessionId = preferences.getString("Session_ID", null);
            }
            catch (Exception ex) {
            }
        }
        if (sessionId != null) {
            sClient.removeHeader("Session-Id");
            sClient.addHeader("Session-Id", sessionId);
            client.removeHeader("Session-Id");
            client.addHeader("Session-Id", sessionId);
        }

        return sessionId;
    }

    /**
     * Persists the new id only when it differs from the current one, an old id already existed,
     * and a user is logged in. In every other case it only updates memory. The id also reaches
     * disk through the Session_ID write in parseLogin.
     */
    public void setSessionId(String sid) {
        try {
            if (sessionId == null || !sessionId.equals(sid)) {
                if (context != null && sessionId != null && app.user != null) {
                    Log.d("API", "setSessionId");
                    SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
                    preferences.edit().putString("Session_ID", sid).commit();
                }
            }
            // Assigned whether or not it was persisted. The getSessionId call below then pushes it
            // into both clients' headers.
            sessionId = sid;
            getSessionId();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Sends the file as multipart field "file", always labelled image/png. If the file is missing,
     * the exception is only logged and the post still goes out without that part.
     */
    public static void postFile(File file, String fileName, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        try {
            params.put("file", file, "image/png");
        }
        catch (FileNotFoundException e) {
            Log.e("File", e.getMessage());
        }
        Api.getSessionId();
        client.post(context, getAbsoluteUrl("upload"), params, responseHandler);
    }

    /**
     * Sends the JSON text as a raw UTF-8 body with an application/json content type. If building
     * the entity throws, for example on a null json, the request is not sent and the handler is
     * never called.
     */
    public static void postJson(String url, String json, AsyncHttpResponseHandler responseHandler) {
        try {
            Api.getSessionId();
            ByteArrayEntity entity = new ByteArrayEntity(json.getBytes("UTF-8"));
            client.post(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);

        }
        catch (Exception e) {
            Log.e("PostJson", e.getMessage());
        }
    }

    /**
     * Same as postJson but issues a PUT.
     */
    public static void putJson(String url, String json, AsyncHttpResponseHandler responseHandler) {
        try {
            Api.getSessionId();
            ByteArrayEntity entity = new ByteArrayEntity(json.getBytes("UTF-8"));
            client.put(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);

        }
        catch (Exception e) {
            Log.e("putJson", e.getMessage());
        }
    }


    /**
     * Paths that already start with "http" pass through unchanged; all others get baseUrl
     * prepended. For example, "users/login" becomes url + "/api/v1/users/login". A leading slash
     * is kept, so "/termos/flat" ends up with two slashes after "v1".
     */
    public static String getAbsoluteUrl(String relativeUrl) {
        return (!relativeUrl.startsWith("http") ? baseUrl : "") + relativeUrl;
    }

    /**
     * The contains check stops an already-prefixed photo URL from being prefixed twice. A bare
     * "a.png" becomes uploadsUrl + "a.png".
     */
    public static String getPhotoUrl(String fileName) {
        return (!fileName.contains(uploadsUrl) ? uploadsUrl : "") + fileName;
    }

    /**
     * Builds the thumbnail name from the result of MyFunctions.removeExtension, then "_80.", then
     * the result of MyFunctions.getExtension, prefixing uploadsUrl in the same way as getPhotoUrl.
     */
    public static String getThumbPhotoUrl(String fileName) {
        return (!fileName.contains(uploadsUrl) ? uploadsUrl : "") + MyFunctions.removeExtension(fileName) + "_80." + MyFunctions.getExtension(fileName);
    }

    public static String getTermosUso() {
        return getAbsoluteUrl("/termos/flat");
    }

    /**
     * Writes under "jsonUser", the key that getCurrentUserUUID and getOfflineUser parse back.
     */
    public static void saveLogin(JSONObject user) {
        SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
        preferences.edit()
                        .putString("jsonUser", user.toString()).commit();
    }

    /**
     * Runs only while the "mac-address" param is empty. It uses a fresh client with no session
     * header or cookie store and fetches the public httpbin IP echo. A failed call stores nothing,
     * so a later call tries again.
     */
    public static void tryToGetMacAddressByHotSpotRedir(App app) {
        if (App.getParam(app, "mac-address", "").equals("")) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get("http://httpbin.org/ip", null, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                    // look for a MAC address in the response body
                    Pattern p = Pattern.compile("(?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}|" +
                            "(?:[0-9a-fA-F]{2}-){5}[0-9a-fA-F]{2}|" +
                            "(?:[0-9a-fA-F]{2}){5}[0-9a-fA-F]{2}");
                    // The pattern accepts six hex pairs joined by colons, by dashes, or by
                    // nothing. Only the first match is stored.
                    Matcher m = p.matcher(responseString);
                    if (m.find()) {
                        App.setParam(app, "mac-address", m.group(0));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, final String responseString, final Throwable throwable) {
                }
            });
        }
    }


    /**
     * Asynchronous: the call returns at once and the handler receives the response later.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        client.get(context, getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * SyncHttpClient runs the request on the calling thread. Android refuses network access on the
     * main thread, so the s-prefixed methods must be called from a background thread.
     */
    public void sGet(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        sClient.get(context, getAbsoluteUrl(url), params, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        client.post(context, getAbsoluteUrl(url), params, responseHandler);
    }

    public void sPost(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        sClient.post(context, getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Unlike get, post and delete, this calls the client overload that takes no context.
     */
    public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    public void delete(String url, AsyncHttpResponseHandler responseHandler) {
        Api.getSessionId();
        client.delete(context, getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Synchronous. The empty anonymous handler discards the response, and the device registration
     * id is appended as the last path segment.
     */
    public void pingBack(String uuid) {
        Log.d(TAG, "pingback gcm " + uuid);
        sClient.get(context, getAbsoluteUrl("ping/gcm/" + uuid + "/" + App.getRegistrationID()), new ApiResponseHandler() {
        });
    }

    /**
     * Prefers the user held in memory. Otherwise it parses the stored "jsonUser"; when that key is
     * missing, the "" default fails to parse and the method returns null.
     */
    public String getCurrentUserUUID() {
        String ret = null;
        if (app.user != null) {
            ret = app.user.uuid;
        } else {
            SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
            try {
                User user = UserModel.GetObjectJson(
                        new JSONObject(
                                context.getSharedPreferences("quarirel", 0)
                                        .getString("jsonUser", "")
                        )
                );

                ret = user.uuid;

            } catch (Exception ex) {
            }
        }

        return ret;
    }

    /**
     * Expects details.user, details.company, company_truck_qty, rights and params in the response.
     * App fields are filled first, then two preference batches are committed. A missing key throws
     * midway: fields assigned before that point stay set, and the batches that follow are skipped.
     * company_truck_qty falls back to "", which parseInt rejects, so a missing count also aborts
     * here.
     */
    public void parseLogin(String username, String password, JSONObject response, Boolean saveUser, Boolean isAutomatic) {
        SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
        try {
            JSONObject detalhes = response.getJSONObject("details");
            JSONObject params = response.getJSONObject("params");
            app.user = UserModel.GetObjectJson(detalhes.getJSONObject("user"));
            app.company = CompanyModel.GetObjectJson(detalhes.getJSONObject("company"));
            app.company.truck_quantity = Integer.parseInt(
                    MyFunctions.parseStringJsonObject(response, "company_truck_qty", ""));
            app.right = RightModel.GetObjectJson(response.getJSONObject("rights"));
            // Fills the catalog lists and clears isGettingParams, which the login methods had set
            // true.
            readParams(params);
            preferences.edit()
                    .putString("jsonUser", detalhes.getJSONObject("user").toString())
                    .putString("jsonCompany", detalhes.getJSONObject("company").toString())
                    .putString("jsonCompanyTruckQuantity", MyFunctions.parseStringJsonObject(response, "company_truck_qty", ""))
                    .putString("jsonRight", response.getJSONObject("rights").toString())
                    .putString("jsonMsgType", params.getJSONArray("msg_type").toString())
                    .putString("jsonTruckType", params.getJSONArray("truck_type").toString())
                    .putString("jsonTruckBody", params.getJSONArray("truck_body").toString())
                    .putString("jsonRiskManager", params.getJSONArray("risk_manager").toString())
                    .putString("jsonAttributes", params.getJSONArray("attributes").toString())
                    .putString("jsonCargoType", params.getJSONArray("cargo_type").toString())
                    .commit();
            // Session_ID comes from the in-memory sessionId, so the server's id must already be
            // set before this runs, or a stale or null id is saved.
            preferences.edit()
                    .putString("uuid", app.user.uuid)
                    .putString("username", username)
                    .putString("password", password)
                    .putString("grupo", app.user.grupo)
                    .putString("Session_ID", sessionId)
                    .commit();
            // The offline copy is kept only for manual logins where the caller asked to save the
            // user. An automatic re-login never rewrites it.
            if (!isAutomatic && saveUser) {
                UserModel.saveUserOffline(username, password, app.user.grupo);
            }

        } catch (Exception ex) {
            // Commits an empty editor, so nothing more is written for this failed attempt.
            preferences.edit().commit();
            Log.e("Login", ex.getMessage());
        }
    }

    /**
     * Works only after an earlier successful parseLogin, with no logout since, because logout
     * clears every key read here. A missing key parses "" and throws. The method then returns
     * false, while the App fields assigned before the failure keep their new values.
     */
    public Boolean getOfflineUser(String username, String password) {
        if (UserModel.isUserOfflineExists(username, password)) {
            Boolean ret = false;
            SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
            try {
                app.user = UserModel.GetObjectJson(new JSONObject(preferences.getString("jsonUser", "")));
                app.company = CompanyModel.GetObjectJson(new JSONObject(preferences.getString("jsonCompany", "")));
                app.company.truck_quantity = Integer.parseInt(preferences.getString("jsonCompanyTruckQuantity", ""));
                app.right = RightModel.GetObjectJson(new JSONObject(preferences.getString("jsonRight", "")));

                app.messageTypes = MessageTypeModel.GetListJson(new JSONArray(preferences.getString("jsonMsgType", "")));
                app.truckTypes = TruckTypeModel.GetListJson(new JSONArray(preferences.getString("jsonTruckType", "")));
                app.truckModels = TruckModelModel.GetListJson(new JSONArray(preferences.getString("jsonTruckBody", "")));
                app.riskManagers = RiskManagerModel.GetListJson(new JSONArray(preferences.getString("jsonRiskManager", "")));
                app.attributes = AttributeModel.GetListJson(new JSONArray(preferences.getString("jsonAttributes", "")));
                app.cargoTypes = CargoTypeModel.GetListJson(new JSONArray(preferences.getString("jsonCargoType", "")));

                ret = true;

            } catch (Exception ex) {
                Log.e("LoginActivity", ex.getMessage());
            }
            // ret turns true only after every field and list has been restored.
            return ret;

        } else {
            return false;
        }

    }

    /**
     * An empty source carries no environment tag, so the stored "url" param, or PROD_URL, is kept.
     */
    public void setBaseUrl() {
        setBaseUrl("");
    }

    /**
     * A tag in the source picks the environment, checked in the order dev, valida, prod. For
     * example, "joe@dev" selects DEV_URL, sets ambiente to "Dev", and makes baseUrl DEV_URL +
     * "/api/v1/". Without a tag, the previously stored URL stays.
     */
    public void setBaseUrl(String source) {
        url = App.getParam(context, "url", PROD_URL);
        if (source.contains(":dev") || source.contains("@dev")) {
            url = DEV_URL;
        } else if (source.contains(":valida") || source.contains("@valida")) {
            url = VALIDA_URL;
        } else if (source.contains(":prod") || source.contains("@prod")) {
            url = PROD_URL;
        } else {
            // Covers App.getParam returning null despite its default.
            if (url == null) {
                url = PROD_URL;
            }
        }
        // A stored URL that matches none of the three constants leaves "ambiente" as it was.
        if (url.equals(DEV_URL)) {
            App.setParam(context, "ambiente", "Dev");
        }
        if (url.equals(VALIDA_URL)) {
            App.setParam(context, "ambiente", "Valida");
        }
        if (url.equals(PROD_URL)) {
            App.setParam(context, "ambiente", "Prod");
        }

        baseUrl = url + BASE_URL_EXTENSION;
        uploadsUrl = url + UPLOADS_URL_EXTENSION;

        // Persisted so the next start, which calls setBaseUrl with no tag, reuses this
        // environment.
        App.setParam(context, "url", url);
    }

    /**
     * Builds an absolute URL under the fixed resource root; for example, "xhdpi" and "logo.png"
     * give ".../res/drawable-xhdpi/logo.png". Because it starts with http, getAbsoluteUrl leaves
     * it unchanged.
     */
    public void getResourceByDensity(String densityFolder, String fileName, ImageView iv, LinearLayout busy) {
        String urlS3 = "http://s3.api.example/res/";
        String urlToGet = urlS3 + "drawable-" + densityFolder + "/" + fileName;

        getThumbnail(urlToGet, iv, 0, false, busy);
    }

    /**
     * Plain image: no placeholder and no rounding.
     */
    public void getImage(String url, ImageView iv) {
        getThumbnail(url, iv, 0, false);
    }

    public void getImage(String url, ImageView iv, LinearLayout busy) {
        getThumbnail(url, iv, 0, false, busy);
    }

    /**
     * This overload defaults to a rounded image.
     */
    public void getThumbnail(String url, final ImageView iv, final int Res) {
        getThumbnail(url, iv, Res, true);
    }

    public void getThumbnail(String url, final ImageView iv, final int Res, final Boolean rounded) {
        getThumbnail(url, iv, Res, rounded, null);
    }

    /**
     * Shows the placeholder when Res is non-zero, otherwise the busy view. It then serves the
     * cached file when present and returns. When the file is missing or decoding throws, it
     * downloads into that same cache file, so the next call for this URL hits the cache.
     */
    public void getThumbnail(final String url, final ImageView iv, final int Res, final Boolean rounded, final LinearLayout busy) {
        if (Res != 0) {
            iv.setImageResource(Res);
        } else if (busy != null) {
            busy.setVisibility(View.VISIBLE);
        }
        // The cache file is keyed by the URL, so the same URL always maps to the same file.
        FileCache fileCache = new FileCache(context);
        final File f = fileCache.getFile(url);
        if (iv != null && f.exists()) {
            try {
                // BitmapFactory.decodeFile returns null rather than throwing for an unreadable
                // file. Only exceptions from the rounding helper or the view reach the catch and
                // fall through to a download.
                Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (rounded) {
                    // Rounded images get a 2-pixel border in the app's purple colour.
                    iv.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(bmp, 2, context.getResources().getColor(R.color.purple)));
                } else {
                    iv.setImageBitmap(bmp);
                }
                if (busy != null) {
                    busy.setVisibility(View.GONE);
                }
                return;
            } catch (Exception e) {
            }
        }

        // get() re-applies getAbsoluteUrl. An already absolute url passes through unchanged, and a
        // relative one gets baseUrl.
        Log.d(TAG, "getThumbnail for " + url);
        get(getAbsoluteUrl(url), null, new FileAsyncHttpResponseHandler(f) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
                // On failure the placeholder is restored and the busy view hidden. The target file
                // is not deleted.
                if (Res != 0) {
                    iv.setImageResource(Res);
                }
                if (busy != null) {
                    busy.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    // The handler has written the downloaded body into f, so decoding the file
                    // returned here also fills the cache.
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (rounded) {
                        iv.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(bmp, 2, context.getResources().getColor(R.color.purple)));
                    } else {
                        iv.setImageBitmap(bmp);
                    }
                    if (busy != null) {
                        busy.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Log.e("Api", "getThumbnail bitmap failed for" + url);
                }
            }
        });
    }


    /**
     * Clears isGettingParams first, so a malformed payload cannot leave the guard stuck. Lists are
     * replaced in order; a missing key stops the sequence, leaving earlier lists replaced and
     * later ones unchanged.
     */
    public void readParams(JSONObject params) {
        isGettingParams = false;
        try {
            app.messageTypes = MessageTypeModel.GetListJson(params.getJSONArray("msg_type"));
            app.truckTypes = TruckTypeModel.GetListJson(params.getJSONArray("truck_type"));
            app.truckModels = TruckModelModel.GetListJson(params.getJSONArray("truck_body"));
            app.riskManagers = RiskManagerModel.GetListJson(params.getJSONArray("risk_manager"));
            app.attributes = AttributeModel.GetListJson(params.getJSONArray("attributes"));
            app.cargoTypes = CargoTypeModel.GetListJson(params.getJSONArray("cargo_type"));
        } catch (Exception ex) {
            Log.e("ReadParams", ex.getMessage());
        }
    }

    /**
     * Fetches catalogs only when truck types are absent or empty and no fetch is pending. The
     * guard is cleared again by readParams on success or by onError.
     */
    private void getParams() {
        if ((app.truckTypes == null || app.truckTypes.isEmpty()) && !isGettingParams) {
            isGettingParams = true;

            params(new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    readParams(response);
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    isGettingParams = false;
                }
            });
        }
    }


    //ApiRequests
    public void params(ApiResponseHandler responseHandler) {
        // POST with no parameters; the server returns the catalog arrays that readParams consumes.
        post("params", null, responseHandler);
    }

    /**
     * Writes the bitmap to a file through MyFunctions.savebitmap, then uploads it with postFile.
     * If saving throws, the exception is logged and the handler is never called.
     */
    public void enviarFoto(final Bitmap foto, final String fileName, final ApiResponseHandler responseHandler) {
        try {

            File file = MyFunctions.savebitmap(fileName, foto);
            postFile(file, fileName, responseHandler);
        } catch (Exception ex) {
            Log.e("API", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    /**
     * Synchronous, so it must run off the main thread. It sends the global params, the ping
     * command echoed back, the count of stored geofences, and the registration token. "token" is
     * put here unconditionally, even when setTokenParam skipped it for a null or empty id.
     */
    public void pong(String pingCmd) {
        RequestParams params = new RequestParams();
        addGlobalParams(params);
        params.put("pong", pingCmd);
        params.put("fences_cnt", MyGeoFenceModel.GetGeoFences(context).size());
        params.put("token", App.getRegistrationID());
        addSharedParams(params);
        sPost("ping/pong", params, new ApiResponseHandler() {
        });
    }

    private void addSharedParams(RequestParams params) {
    }


    /**
     * Identifies the device state for the server. "realm" is the "ambiente" value written by
     * setBaseUrl. The client tag is "androidtrucker" when the package name contains "truck" and
     * "androidpro" otherwise. The city count is read from the local CidadeEstado table, and
     * position comes from the stored latitude and longitude params.
     */
    private void addGlobalParams(RequestParams params) {
        params.put("realm", App.getParam(context, "ambiente", ""));
        params.put("client", context.getPackageName().contains("truck") ? "androidtrucker" : "androidpro");
        params.put("last_update_cities", App.getParam(context, "last_update_cities", "-"));
        params.put("cities_cnt", CidadeEstado.count(CidadeEstado.class, null, null));
        params.put("lat", App.getParam(context, "latitude", ""));
        params.put("lng", App.getParam(context, "longitude", ""));
        params.put("wifimacaddr", App.getMacAddress(context));
        // When the package lookup fails, the version is logged and simply left out of the params.
        try {
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception ex) {
            Log.e("Login", ex.getMessage() == null ? "" : ex.getMessage());
        }
        setTokenParam(params);
    }


    /**
     * logout runs first, so the previous user's headers, cookies and every stored preference are
     * gone before this request. isGettingParams is raised because the login response carries the
     * catalogs, which parseLogin reads through readParams.
     */
    public void login(String email, String password, ApiResponseHandler responseHandler) {
        logout();
        isGettingParams = true;

        RequestParams params = new RequestParams();
        params.put("u", email);
        params.put("p", password);
        addGlobalParams(params);
        // Posts through client directly rather than post(). After logout has removed all headers,
        // no Session-Id is sent.
        client.post(context, getAbsoluteUrl("users/login"), params, responseHandler);
    }

    /**
     * Token-based login. It sends no global params, and adds "pro" only for packages whose name
     * lacks "truck".
     */
    public void login(String accessToken, String userID, long expiresIn, ApiResponseHandler responseHandler) {
        logout();
        isGettingParams = true;

        RequestParams params = new RequestParams();
        params.put("accessToken", accessToken);
        params.put("userID", userID);
        params.put("expiresIn", expiresIn);
        if (!context.getPackageName().contains("truck")) {
            params.put("pro", "true");
        }
        setTokenParam(params);

        client.post(context, getAbsoluteUrl("users/login/fb"), params, responseHandler);
    }

    /**
     * Sends client "androidtrucker" for every package. Non-truck packages are told apart only by
     * the extra "pro" flag.
     */
    public void googleSignIn(String googleplusId, ApiResponseHandler responseHandler) {
        logout();
        isGettingParams = true;

        RequestParams params = new RequestParams();
        params.put("idToken", googleplusId);
        params.put("client", "androidtrucker");
        if (!context.getPackageName().contains("truck")) {
            params.put("pro", "true");
        }
        setTokenParam(params);

        client.post(context, getAbsoluteUrl("users/login/googleplus"), params, responseHandler);
    }

    /**
     * Starts recovery for the given login name.
     */
    public void password_recover(
            String username,
            ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("u", username);
        post("users/recover", params, responseHandler);
    }

    /**
     * Recovery keyed by a user uuid in the path, with no body.
     */
    public void password_recover_user(
            String uuid,
            ApiResponseHandler responseHandler) {
        post("users/recover/" + uuid, null, responseHandler);
    }

    public void signup(String email, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("u", email);
        post("users/register", params, responseHandler);
    }

    /**
     * Full registration sent as a PUT. Several fields carry fixed values; email is added only when
     * it is non-empty.
     */
    public void signup(
            String name, String lastname, String cpf, String celular,
            String pass, String fbuserid, String googleplusId, String accessToken,
            String google_idToken, String email, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("new", "1");
        params.put("sms", "true");  //SMS Verificação mobile
        params.put("accessToken", accessToken);  //Facebook
        params.put("idToken", google_idToken);  //Google
        params.put("userID", fbuserid);  //Facebook
        params.put("facebookID", fbuserid);  //Login do Facebook
        params.put("googleplusId", googleplusId);
        params.put("cpf", cpf);
        params.put("cellphone", celular);
        params.put("name", name);
        params.put("lastname", lastname);
        if (email != null && !email.isEmpty()) {
            params.put("email", email);
        }
        params.put("pass", 1);
        params.put("password", pass); //senha
        params.put("pfpj", "F");
        params.put("photo", "null");
        params.put("type", "C");
        params.put("uuid", "sdjfhsdfj");

        put("users/signup", params, responseHandler);
    }

    /**
     * Fetches one offer by its uuid.
     */
    public void offers(String uuid, ApiResponseHandler responseHandler) {
        get("offers/" + uuid, null, responseHandler);
    }


    /**
     * Builds the search as a JSON body. The tonnage and length filters are skipped when -1 and are
     * sent as strings under truck_type and truck_body. The array filters are parsed from JSON
     * array text such as "[1,2]"; a non-empty truck_type or truck_body string then replaces the
     * earlier numeric value, because JSONObject.put overwrites.
     */
    public void offers(
            JSONObject origem,
            JSONObject destino,
            String data,
            long tonelagem,
            long comprimento,
            String ordenar,
            int pagina,
            boolean isMobile,
            String cargo_type,
            String truck_type,
            String truck_body,
            String risk_manager,
            String attribute,
            String toll_included,
            ApiResponseHandler responseHandler
    ) {
        JSONObject object = null;
        try {
            object = new JSONObject();

            if (origem != null) {
                object.put("origin", origem);
            }

            if (destino != null) {
                object.put("destination", destino);
            }

            object.put("page", pagina);
            object.put("geo", isMobile ? 1 : 0);
            object.put("orderby", ordenar);
            // An empty date is skipped here but still sent as "" by the later non-null check.
            if (data != null && !data.equals("")) {
                object.put("date", data);
            }
            if (tonelagem != -1) {
                object.put("truck_type", String.valueOf(tonelagem));
            }
            if (comprimento != -1) {
                object.put("truck_body", String.valueOf(comprimento));
            }

            if (data != null)
                object.put("date", data);

            // With "gps" ordering, the stored latitude and longitude are sent as "coords".
            if (ordenar.equalsIgnoreCase("gps")) {
                JSONObject coordsObject = new JSONObject();
                coordsObject.put("latitude", App.getParam(context, "latitude"));
                coordsObject.put("longitude", App.getParam(context, "longitude"));
                object.put("coords", coordsObject);
            }

            if (cargo_type != null && !cargo_type.isEmpty()) {
                JSONArray array = new JSONArray(cargo_type);
                object.put("cargo_type", array);
            }
            if (truck_type != null && !truck_type.isEmpty()) {
                JSONArray array = new JSONArray(truck_type);
                object.put("truck_type", array);
            }
            if (truck_body != null && !truck_body.isEmpty()) {
                JSONArray array = new JSONArray(truck_body);
                object.put("truck_body", array);
            }
            if (risk_manager != null  && !risk_manager.isEmpty()) {
                JSONArray array = new JSONArray(risk_manager);
                object.put("risk_manager", array);
            }
            if (attribute != null && !attribute.isEmpty()) {
                JSONArray array = new JSONArray(attribute);
                object.put("attribute", array);
            }
            if (toll_included != null && !toll_included.isEmpty()) {
                JSONArray array = new JSONArray(toll_included);
                object.put("toll_included", array);
            }

        } catch (Exception ex) {
            Log.e("API", ex.getMessage());
        }


        postJson(
                "offers",
                object.toString(),
                responseHandler
        );

    }


    /**
     * Sends a message body addressed by uuid, as a PUT.
     */
    public void sendMessage(
            String uuid,
            String body,
            ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("body", body);
        params.put("uuid", uuid);
        put("messages", params, responseHandler);
    }

    /**
     * Picks the enable or disable path from the flag.
     */
    public void enviarMudarNotificacao(
            boolean enable,
            ApiResponseHandler responseHandler) {
        post("companies/me/notifications/" + (enable ? "enable" : "disable"), null, responseHandler);
    }

    public void buscarBullets(ApiResponseHandler responseHandler) {
        get("companies/me/bullets/", null, responseHandler);
    }

    public void meusDadosBuscar(ApiResponseHandler responseHandler) {
        get("companies/me/profile", null, responseHandler);
    }

    /**
     * Refreshes the in-memory user, company and catalogs from a profile response, like parseLogin.
     * It does not touch rights or preferences.
     */
    public void meusDadosBuscarCallback(JSONObject response) {
        try {
            JSONObject detalhes = response.getJSONObject("details");
            app.user = UserModel.GetObjectJson(detalhes.getJSONObject("user"));
            app.company = CompanyModel.GetObjectJson(detalhes.getJSONObject("company"));
            app.company.truck_quantity = Integer.parseInt(MyFunctions.parseStringJsonObject(response, "company_truck_qty", ""));
            JSONObject params = response.getJSONObject("params");
            readParams(params);
        } catch (Exception e) {
            Log.e("MeusDados", e.getMessage());
        }
    }

    /**
     * Profile updates go out as a PUT.
     */
    public void enviarMeusDados(RequestParams params, ApiResponseHandler responseHandler) {
        put("companies/me/profile", params, responseHandler);
    }

    public void dadosMotoristaBuscar(String uuid, ApiResponseHandler responseHandler) {
        get("companies/me/drivers/" + uuid, null, responseHandler);
    }

    /**
     * Updates an existing driver with a POST to its uuid; new drivers go through
     * enviarDadosNovoMotorista as a PUT.
     */
    public void enviarDadosMotorista(
            String id_driver,
            RequestParams rp,
            ApiResponseHandler responseHandler) {
        post("companies/me/drivers/" + id_driver, rp, responseHandler);
    }

    public void dadosMotorista(ApiResponseHandler responseHandler) {
        get("companies/me/drivers/", null, responseHandler);
    }


    /**
     * Accepting a freight offer is a JSON PUT to that offer's path.
     */
    public void enviarDadosAceiteFrete(
            String freight_uuid, String json,
            ApiResponseHandler responseHandler) {
        putJson("offers/" + freight_uuid, json, responseHandler);
    }

    public void enviarDadosNovoMotorista(RequestParams rp, ApiResponseHandler responseHandler) {
        put("companies/me/drivers", rp, responseHandler);
    }

    public void dadosVeiculoBuscar(String id, ApiResponseHandler responseHandler) {
        get("companies/me/trucks/" + id, null, responseHandler);
    }

    /**
     * Updates an existing truck with a POST to its uuid. enviarDadosNovoVeiculo creates one with a
     * PUT to the collection, the same POST-update, PUT-create split used for drivers.
     */
    public void enviarDadosVeiculo(
            Vehicle veiculo,
            ApiResponseHandler responseHandler) {
        String json = VehicleModel.GetVehicleJson(veiculo).toString();
        postJson(
                "companies/me/trucks/" + veiculo.truck.uuid,
                json,
                responseHandler);
    }

    public void enviarDadosNovoVeiculo(
            Vehicle veiculo,
            ApiResponseHandler responseHandler) {
        String json = VehicleModel.GetVehicleJson(veiculo).toString();
        putJson(
                "companies/me/trucks",
                json,
                responseHandler);
    }

    /**
     * Sends a tracking payload, already serialized by the caller.
     */
    public void sendTrack(String json, ApiResponseHandler responseHandler) {
        putJson("track", json, responseHandler);
    }

    public void trocarSenha(
            String oldpass,
            String newpass,
            ApiResponseHandler responseHandler
    ) {
        RequestParams params = new RequestParams();
        params.put("oldpass", oldpass);
        params.put("newpass", newpass);
        post("users/me/pass", params, responseHandler);
    }


    /**
     * "0" means no type filter, so no params are sent; any other value goes out as "type".
     */
    public void fretesBuscar(String tipo, ApiResponseHandler responseHandler) {
        if (tipo.equalsIgnoreCase("0")) {
            get("companies/me/freights", null, responseHandler);
        } else {
            RequestParams params = new RequestParams();
            params.put("type", tipo);
            get("companies/me/freights", params, responseHandler);
        }

    }

    public void fretesDetalheBuscar(String freight_uuid, ApiResponseHandler responseHandler) {
        get("companies/me/freights/" + freight_uuid, null, responseHandler);
    }

    /**
     * Same "0" means no filter rule as fretesBuscar, applied to orders.
     */
    public void ofertasBuscar(String tipo, ApiResponseHandler responseHandler) {
        if (tipo.equalsIgnoreCase("0")) {
            get("companies/me/orders", null, responseHandler);
        } else {
            RequestParams params = new RequestParams();
            params.put("type", tipo);
            get("companies/me/orders", params, responseHandler);
        }
    }

    public void ofertasDetalheBuscar(String offer_uuid, ApiResponseHandler responseHandler) {
        get("companies/me/orders/" + offer_uuid, null, responseHandler);
    }

    /**
     * Fetches the global schedule of an order.
     */
    public void ofertasDetalheAgendamentoBuscar(String offer_uuid, ApiResponseHandler responseHandler) {
        get("companies/me/orders/" + offer_uuid + "/schedule/global", null, responseHandler);
    }

    public void preferencesBuscar(ApiResponseHandler responseHandler) {
        get("companies/me/preferences", null, responseHandler);
    }

    /**
     * A local is added by posting its JSON to the preferences path. Errors are only logged and the
     * handler is not called.
     */
    public void preferencesAddLocal(Local local, ApiResponseHandler responseHandler) {
        try {
            String json = LocalModel.GetLocalJson(local).toString();
            postJson(
                    "companies/me/preferences",
                    json,
                    responseHandler
            );
        } catch (Exception ex) {
            Log.e("CargoTypeModel", ex.getMessage());
        }
    }

    /**
     * Routes are deleted by id alone. Places also need the preference segment in the path.
     */
    public void preferencesRemoverLocal(Local local, String preference, ApiResponseHandler responseHandler) {
        try {
            if (local.isRoute) {
                delete("companies/me/preferences/routes/" + local.id, responseHandler);
            } else {
                delete("companies/me/preferences/places/" + local.id + "/" + preference, responseHandler);
            }

        } catch (Exception ex) {
            Log.e("CargoTypeModel", ex.getMessage());
        }
    }

    /**
     * Sends only the ids of the given cargo types, as JSON built by CargoTypeModel.
     */
    public void preferencesUpdateListCargas(ArrayList<CargoType> preferencias, ApiResponseHandler responseHandler) {
        String json = CargoTypeModel.GetListIdsCargosJson(preferencias).toString();
        postJson(
                "companies/me/preferences",
                json,
                responseHandler
        );
    }


    /**
     * Downloads the full city list, adding the device token when one exists.
     */
    public void cidadeEstadoBuscarTodas(ApiResponseHandler responseHandler) {
        RequestParams rp = new RequestParams();
        setTokenParam(rp);
        get("cities", rp, responseHandler);
    }

    /**
     * Synchronous city check, so it must run off the main thread.
     */
    public void cidadeEstadoOK(ApiResponseHandler responseHandler) {
        RequestParams rp = new RequestParams();
        setTokenParam(rp);
        sGet("cities/ok", rp, responseHandler);
    }

    /**
     * Free-text city search sent as "s".
     */
    public void cidadeEstadoBuscar(String busca, ApiResponseHandler responseHandler) {
        RequestParams rp = new RequestParams();
        rp.put("s", busca);
        get("cep/city", rp, responseHandler);
    }

    public void enderecoByCEP(String cep, ApiResponseHandler responseHandler) {
        get("cep/" + cep, null, responseHandler);
    }

    public void cidadesByEstado(String estado, ApiResponseHandler responseHandler) {
        get("cep/cities/" + estado, null, responseHandler);
    }

    public void motoristasBuscar(ApiResponseHandler responseHandler) {
        get("companies/me/drivers", null, responseHandler);
    }

    /**
     * Builds the enable or disable path from the driver uuid and the flag.
     */
    public void motoristaAtivar(Driver driver, boolean status, ApiResponseHandler responseHandler) {
        post("companies/me/drivers/" + driver.uuid + "/" + (status ? "enable" : "disable"), null, responseHandler);
    }

    public void veiculosBuscar(ApiResponseHandler responseHandler) {
        get("companies/me/trucks", null, responseHandler);
    }

    public void veiculosBuscar(String uuid, ApiResponseHandler responseHandler) {
        get("companies/me/trucks/" + uuid, null, responseHandler);
    }

    public void veiculosBuscarAptos(String uuid, ApiResponseHandler responseHandler) {
        get("companies/me/trucks/able/" + uuid, null, responseHandler);
    }

    /**
     * Same as motoristaAtivar, but for the vehicle's truck uuid.
     */
    public void veiculoAtivar(Vehicle vehicle, boolean status, ApiResponseHandler responseHandler) {
        post("companies/me/trucks/" + vehicle.truck.uuid + "/" + (status ? "enable" : "disable"), null, responseHandler);
    }

    public void companyBuscar(String uuid, ApiResponseHandler responseHandler) {
        get("companies/" + uuid, null, responseHandler);
    }

    public void creditosBuscar(ApiResponseHandler responseHandler) {
        get("users/me/cc/", null, responseHandler);
    }

    /**
     * Redeems a promo code with a PUT.
     */
    public void validarCupom(String cupom, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("promocode", cupom);
        put("users/me/cc/promocode", params, responseHandler);
    }

    /**
     * Sends the message type id, subject and body as a PUT.
     */
    public void enviarReport(
            MessageType messageType,
            String assunto,
            String mensagem,
            ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("type", messageType.id);
        params.put("subject", assunto);
        params.put("msg", mensagem);
        put("users/me/report", params, responseHandler);
    }

    public void enviarOrdemPorEmail(String offer_uuid, ApiResponseHandler responseHandler) {
        get("companies/me/freights/" + offer_uuid + "/sendmail", null, responseHandler);
    }

    public void enviarValidarEmail(ApiResponseHandler responseHandler) {
        get("users/me/confirmation/email", null, responseHandler);
    }

    /**
     * setSessionId runs while app.user is still set, so its persistence condition sees the
     * logged-in user. Removing all headers also drops Session-Id. Both clients get a cleared
     * cookie store. Clearing the "quarirel" preferences deletes credentials, cached JSON,
     * Session_ID and uuid, which stops getOfflineUser until the next login.
     */
    public void logout() {
        setSessionId(null);
        app.company = null;
        app.user = null;
        app.attributes = null;
        app.cargoTypes = null;
        app.messageTypes = null;
        app.riskManagers = null;
        app.truckModels = null;
        app.truckTypes = null;
        app.offers = null;

        client.removeAllHeaders();
        sClient.removeAllHeaders();
        PersistentCookieStore cookieStore = new PersistentCookieStore(context);
        cookieStore.clear();
        client.setCookieStore(cookieStore);
        sClient.setCookieStore(cookieStore);
        SharedPreferences preferences = context.getSharedPreferences("quarirel", 0);
        preferences.edit()
                .clear()
                .commit();
        Log.d("API", "logout");
    }

    /**
     * The leading slash is kept by getAbsoluteUrl, so the built path has two slashes after "v1".
     */
    public void getSchedule(String uuid_freight, ApiResponseHandler responseHandler) {
        get("/companies/me/offers/" + uuid_freight + "/schedule", null, responseHandler);
    }

    /**
     * An empty company uuid drops the last path segment; otherwise it is appended.
     */
    public void getOrdemSchedule(String uuid_order, String date, String period, String uuid_company, ApiResponseHandler responseHandler) {
        get("/companies/me/offers/" + uuid_order + "/freights/" + date + "/" + period + (uuid_company.isEmpty() ? "" : "/" + uuid_company), null, responseHandler);
    }

    public void getOrdemSchedule(String uuid_order, String date, String period, ApiResponseHandler responseHandler) {
        get("/companies/me/offers/" + uuid_order + "/freights/" + date + "/" + period, null, responseHandler);
    }

    public void getSumarioMensagens(ApiResponseHandler responseHandler) {
        get("/messages/summary/", null, responseHandler);
    }

    /**
     * Synchronous version of getSumarioMensagens; must run off the main thread.
     */
    public void getSumarioMensagensSync(ApiResponseHandler responseHandler) {
        sGet("/messages/summary/", null, responseHandler);
    }

    /**
     * Lists messages for uuid_other when it is given, and for the freight when it is empty.
     */
    public void getConversaMensagensPro(String freight_uuid, String uuid_other, ApiResponseHandler responseHandler) {
        get("messages/" + (uuid_other.isEmpty() ? freight_uuid : uuid_other) + "/list", null, responseHandler);
    }

    public void getConversaMensagens(String uuid, ApiResponseHandler responseHandler) {
        get("messages/" + uuid + "/list", null, responseHandler);
    }

    public void getBulletsMensagens(ApiResponseHandler responseHandler) {
        get("companies/me/bullets", null, responseHandler);
    }

    public void deleteChatHistory(String freight_uuid, ApiResponseHandler responseHandler) {
        delete("messages/" + freight_uuid + "/delete", responseHandler);
    }

    /**
     * Sends with an empty message uuid, which the four-argument overload treats as a new message
     * rather than a reply.
     */
    public void enviaMensagem(String freight_uuid, String body, ApiResponseHandler responseHandler) {
        enviaMensagem(freight_uuid, body, "", responseHandler);
    }

    /**
     * A non-empty message uuid marks the post as a chat reply and sends "chat"=1 along with that
     * uuid.
     */
    public void enviaMensagem(String freight_uuid, String body, String uuid_message, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("freight_uuid", freight_uuid);
        params.put("body", body);
        if (!uuid_message.equalsIgnoreCase("")) {
            params.put("chat", "1");
            params.put("message_uuid", uuid_message);
        }

        put("messages", params, responseHandler);
    }

    public void buscaMeusPedidosPost(ApiResponseHandler responseHandler) {
        post("companies/me/orders", null, responseHandler);
    }

    /**
     * Fetches tracking data for one freight.
     */
    public void freteTrack(String freight_uuid, ApiResponseHandler responseHandler) {
        get("companies/me/freights/" + freight_uuid + "/track", null, responseHandler);
    }

    /**
     * Contacts are requested with a POST carrying the device token when available.
     */
    public void getContatos(ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        setTokenParam(params);
        post("messages/contacts/", params, responseHandler);
    }

    /**
     * Trims the code before placing it in the path.
     */
    public void checkSmsCode(String code, ApiResponseHandler responseHandler) {
        get("users/sms/check/" + code.trim(), null, responseHandler);
    }

    public void resendSmsCode(ApiResponseHandler responseHandler) {
        get("users/sms/resend", null, responseHandler);
    }

    public void callSmsCode(ApiResponseHandler responseHandler) {
        get("users/sms/call", null, responseHandler);
    }

    public void reenvioEmail(ApiResponseHandler responseHandler) {
        get("users/me/confirmation/email", null, responseHandler);
    }

    /**
     * Adds "token" only for a non-null, non-empty registration id; otherwise the params are left
     * unchanged.
     */
    private void setTokenParam(RequestParams params) {
        String regDevId = App.getRegistrationID();
        if (regDevId != null && !regDevId.isEmpty()) {
            params.put("token", regDevId);
        }
    }
}
