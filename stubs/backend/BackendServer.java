// Replacement for the app's backend (<url>/api/v1/...), which can't be had: a small working server, in memory, on 127.0.0.1.
package backend;

import backend.Model.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every path the app reaches through its Api class under /api/v1/, the uploaded files under /uploads/, the terms
 * page and the tutorial images of the app's image host (/res/drawable-<density>/<file>.png, see alsoListen). Answers are
 * HTTP 200 with {"status":42,"sid":...} or {"status":-1,"sid":...,"error":{"errno":-1,"errmsg":[...]}}.
 * Tests drive it through the app and read or set its state with the public methods below.
 */
public class BackendServer {
    final HttpServer http;
    final List<HttpServer> more = new ArrayList<>();
    final ExecutorService pool;
    final Accounts accounts;
    final Market market;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    final List<JSONObject> tracks = new ArrayList<>();
    final List<JSONObject> pings = new ArrayList<>();
    final List<JSONObject> mails = new ArrayList<>();
    final List<JSONObject> sms = new ArrayList<>();
    String minVersion;
    private long lastId = 1000;

    public BackendServer(int port) throws IOException {
        accounts = new Accounts(this);
        market = new Market(this);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http = listen(port);
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        h.createContext("/", this::handle);
        h.setExecutor(pool);
        h.start();
        return h;
    }

    /** Starts a server on this port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** What the app's "url" setting must hold: http://127.0.0.1:port (the app adds /api/v1/). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Also answers on this port of 127.0.0.1: the image host's URL (http://s3.api.example/res/) implies port 80. */
    public void alsoListen(int port) throws IOException {
        more.add(listen(port));
    }

    public void stop() {
        http.stop(0);
        for (HttpServer h : more) h.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join(); // the server's threads are daemons: keep the process up
    }

    synchronized long nextId() {
        return ++lastId;
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("/uploads/")) {
                serveUpload(ex, Req.decode(path.substring(9)));
            } else if (path.matches("/res/drawable-\\w+/[\\w.-]+\\.png")) {
                serveTutorialImage(ex, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.equals("/termos/flat") || path.equals("/api/v1/termos/flat")) {
                send(ex, 200, "text/html; charset=utf-8", TERMS.getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/confirm/")) {
                boolean ok;
                synchronized (this) {
                    ok = accounts.confirmToken(path.substring(9));
                }
                String page = "<html><body><h1>" + (ok ? "E-mail confirmado." : "Link inválido ou já usado.") + "</h1></body></html>";
                send(ex, ok ? 200 : 404, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
            } else {
                String rel = path.startsWith("/api/v1/") ? path.substring(8) : path.equals("/api/v1") ? "" : null;
                JSONObject out;
                String sid;
                Req r;
                ApiError bad = null;
                try {
                    r = Req.read(ex, rel == null ? "" : rel);
                } catch (ApiError e) {
                    bad = e;
                    r = new Req();
                    r.method = ex.getRequestMethod();
                }
                synchronized (this) {
                    r.session = session(r);
                    try {
                        if (bad != null) throw bad;
                        if (rel == null) throw new ApiError("Endereço não encontrado: " + path);
                        out = route(r);
                        if (out == null) throw new ApiError("Endereço não encontrado: " + r.method + " " + path);
                        Accounts.put(out, "status", 42);
                    } catch (ApiError e) {
                        out = error(e.msgs);
                    }
                    r.session.lastSeen = System.currentTimeMillis();
                    sid = r.session.id;
                    Accounts.put(out, "sid", sid);
                }
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8), sid);
            }
        } catch (Throwable t) {
            JSONObject out = error(new String[]{"Erro no servidor: " + t});
            Accounts.put(out, "sid", "");
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    static JSONObject error(String[] msgs) {
        JSONArray a = new JSONArray();
        for (String m : msgs) a.put(m);
        return Req.obj("status", -1, "error", Req.obj("errno", -1, "errmsg", a));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, String sid) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (sid != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The session named by the Session-Id header, else by the sid cookie, else a new anonymous one. */
    Session session(Req r) {
        Session s = r.sidHeader == null ? null : sessions.get(r.sidHeader.trim());
        if (s == null && r.sidCookie != null) s = sessions.get(r.sidCookie.trim());
        return s != null ? s : newSession(null);
    }

    Session newSession(Account a) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), a);
        sessions.put(s.id, s);
        return s;
    }

    void mail(String to, String subject, String body) {
        mails.add(Req.obj("to", to, "subject", subject, "body", body, "at", Req.now()));
    }

    JSONObject route(Req r) {
        Accounts ac = accounts;
        Market mk = market;
        if (r.is("POST", "users/login")) return ac.login(r);
        if (r.is("POST", "users/login/fb")) return ac.loginFacebook(r);
        if (r.is("POST", "users/login/googleplus")) return ac.loginGoogle(r);
        if (r.is("PUT", "users/signup")) return ac.signup(r);
        if (r.is("POST", "users/recover")) return ac.recover(r);
        if (r.is("POST", "users/recover/*")) return ac.recoverDriver(r);
        if (r.is("GET", "users/sms/check/*")) return ac.smsCheck(r);
        if (r.is("GET", "users/sms/resend")) return ac.smsResend(r, false);
        if (r.is("GET", "users/sms/call")) return ac.smsResend(r, true);
        if (r.is("POST", "users/me/pass")) return ac.changePassword(r);
        if (r.is("GET", "users/me/confirmation/email")) return ac.confirmEmail(r);
        if (r.is("PUT", "users/me/report")) return ac.report(r);
        if (r.is("GET", "users/me/cc")) return ac.credits(r);
        if (r.is("PUT", "users/me/cc/promocode")) {
            r.me();
            throw new ApiError(r.p("promocode").isEmpty() ? "Digite o código do cupom." : "Cupom inválido ou já utilizado.");
        }
        if (r.is("GET", "companies/me/profile")) return ac.details(r.me());
        if (r.is("PUT", "companies/me/profile")) return ac.saveProfile(r);
        if (r.is("POST", "companies/me/notifications/enable")) return ac.notifications(r, true);
        if (r.is("POST", "companies/me/notifications/disable")) return ac.notifications(r, false);
        if (r.is("GET", "companies/me/bullets")) return ac.bullets(r);
        if (r.is("GET", "companies/me/drivers")) return ac.driverList(r.me().company);
        if (r.is("GET", "companies/me/drivers/*")) return Req.obj("driver", ac.userJson(ac.driverOf(r.me().company, r.arg(0))));
        if (r.is("PUT", "companies/me/drivers")) return ac.driverSave(r, null);
        if (r.is("POST", "companies/me/drivers/*")) return ac.driverSave(r, ac.driverOf(ac.owner(r).company, r.arg(0)));
        if (r.is("POST", "companies/me/drivers/*/enable")) return ac.driverActive(r, true);
        if (r.is("POST", "companies/me/drivers/*/disable")) return ac.driverActive(r, false);
        if (r.is("GET", "companies/me/trucks")) return ac.truckList(r.me().company);
        if (r.is("GET", "companies/me/trucks/able/*")) return mk.ableTrucks(r);
        if (r.is("PUT", "companies/me/trucks")) return ac.truckSave(r, null);
        if (r.is("POST", "companies/me/trucks/*")) return ac.truckSave(r, ac.vehicleByTruck(ac.owner(r).company, r.arg(0)));
        if (r.is("POST", "companies/me/trucks/*/enable")) return ac.truckActive(r, true);
        if (r.is("POST", "companies/me/trucks/*/disable")) return ac.truckActive(r, false);
        if (r.is("GET", "companies/me/preferences")) return ac.preferences(r.me().company);
        if (r.is("POST", "companies/me/preferences")) return ac.savePreferences(r);
        if (r.is("DELETE", "companies/me/preferences/routes/*")) return ac.removeRoute(r);
        if (r.is("DELETE", "companies/me/preferences/places/*/*")) return ac.removePlace(r);
        if (r.is("GET", "companies/me/freights")) return mk.freights(r);
        if (r.is("GET", "companies/me/freights/*")) return Req.obj("freight", mk.freightJson(mk.freight(r.me(), r.arg(0))));
        if (r.is("GET", "companies/me/freights/*/sendmail")) return mk.sendLoadingOrder(r);
        if (r.is("POST", "offers")) return mk.search(r);
        if (r.is("GET", "offers/*")) {
            r.me();
            return Req.obj("result", mk.offerJson(mk.offer(r.arg(0)), null));
        }
        if (r.is("PUT", "offers/*")) return mk.accept(r);
        if (r.is("GET", "messages/summary")) return mk.messageSummary(r);
        if (r.is("GET", "messages/list")) return mk.messageList(r, "");
        if (r.is("GET", "messages/*/list")) return mk.messageList(r, r.arg(0));
        if (r.is("PUT", "messages")) return mk.sendMessage(r);
        if (r.is("DELETE", "messages/*/delete")) return mk.deleteChat(r);
        if (r.is("POST", "messages/contacts")) return mk.contacts(r);
        if (r.is("PUT", "track")) return mk.track(r);
        if (r.is("POST", "upload")) return upload(r);
        if (r.is("GET", "cities")) return market.cityList();
        if (r.is("GET", "cities/ok")) return ping(r, "cities_ok");
        if (r.is("GET", "cep/*")) return mk.cep(r.arg(0));
        if (r.is("POST", "ping/pong")) return ping(r, "pong");
        if (r.is("GET", "ping/gcm/*/*") || r.is("GET", "ping/gcm/*")) return ping(r, "gcm");
        return null;
    }

    JSONObject ping(Req r, String kind) {
        JSONObject p = Req.obj("kind", kind, "at", Req.now(), "user", r.session.account == null ? "" : r.session.account.uuid());
        for (Map.Entry<String, String> e : r.params.entrySet()) Accounts.put(p, e.getKey(), e.getValue());
        if (kind.equals("gcm")) {
            Accounts.put(p, "message_uuid", r.arg(0));
            Accounts.put(p, "token", r.args.size() > 1 ? r.arg(1) : "");
        }
        pings.add(p);
        return Req.obj("pong", pings.size());
    }

    JSONObject upload(Req r) {
        r.me();
        byte[] data = r.files.get("file");
        if (data == null || data.length == 0) throw new ApiError("Nenhum arquivo enviado.");
        String type = r.fileTypes.getOrDefault("file", ""), name = r.fileNames.getOrDefault("file", "");
        String ext = type.contains("png") ? "png" : type.contains("jpeg") || type.contains("jpg") ? "jpg"
                : name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "bin";
        String id = UUID.randomUUID().toString().replace("-", "") + "." + ext;
        uploads.put(id, data);
        return Req.obj("up", Req.obj("uuid", id, "size", data.length));
    }

    void serveUpload(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = uploads.get(name);
            if (data == null && name.matches(".*_80\\.[A-Za-z0-9]+")) {
                String original = name.replaceFirst("_80\\.([A-Za-z0-9]+)$", ".$1");
                if (uploads.containsKey(original)) data = thumbnail(uploads.get(original), original);
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        send(ex, 200, ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg" : "application/octet-stream", data, null);
    }

    /** A tutorial page's placeholder image (the same for every density), from the files beside this class; 404 for any other. */
    void serveTutorialImage(HttpExchange ex, String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/res/" + name)) {
            if (in == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(ex, 200, "image/png", in.readAllBytes(), null);
            }
        }
    }

    /** An 80-pixel-wide copy of an image; the image itself when it can't be decoded. */
    static byte[] thumbnail(byte[] data, String name) {
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
            if (img == null || img.getWidth() <= 80) return data;
            int h = Math.max(1, img.getHeight() * 80 / img.getWidth());
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(80, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = small.createGraphics();
            g.drawImage(img.getScaledInstance(80, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(small, name.endsWith(".jpg") ? "jpg" : "png", out);
            return out.toByteArray();
        } catch (Throwable t) {
            return data;
        }
    }

    static final String TERMS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Termos de uso</title></head><body>"
            + "<h1>Termos de uso</h1><p>Ao usar o aplicativo você concorda em manter seus dados corretos e atualizados, "
            + "em aceitar apenas fretes que possa cumprir e em usar os créditos conforme as regras da plataforma.</p>"
            + "<p>Cada aceite de oferta desconta a tarifa de serviço do seu saldo de créditos.</p></body></html>";

    // ---------------------------------------------------------------- for tests and runs

    Account account(String who) {
        Account a = accounts.find(who);
        if (a == null) throw new IllegalArgumentException("no account " + who);
        return a;
    }

    /** Adds an owner account (group 1) with its company; its cellphone counts as validated. Returns the user's uuid. */
    public synchronized String addAccount(String email, String cpf, String password, String name, String lastname, String cellphone) {
        if (accounts.byEmail(email) != null || accounts.byCpf(cpf) != null) throw new IllegalArgumentException("account exists: " + email);
        Company c = accounts.newCompany((name + " " + lastname).trim(), cpf);
        Account a = accounts.newAccount("1", c, name, lastname, email, cpf, cellphone, password);
        Accounts.put(a.user, "is_driver", false);
        Accounts.put(a.user, "cellphone_validated_at", System.currentTimeMillis() / 1000);
        return a.uuid();
    }

    public synchronized String addAccount(String email, String cpf, String password, String name) {
        return addAccount(email, cpf, password, name, "", "(11) 98765-4321");
    }

    public synchronized void linkFacebook(String who, String facebookUserId) {
        account(who).facebookId = facebookUserId;
    }

    public synchronized void linkGoogle(String who, String googleId) {
        account(who).googleId = googleId;
    }

    /** The last SMS code sent to an account (by e-mail, CPF, cellphone or uuid); "" when none is pending. */
    public synchronized String getSmsCode(String who) {
        return account(who).smsCode;
    }

    /** Every SMS and voice call the server would have sent: {to, user, kind, code, text, at}. */
    public synchronized List<JSONObject> getSmsLog() {
        return copies(sms);
    }

    /** Sets the credit balance of the account's company (the only way credit is added). */
    public synchronized void setBalance(String who, long value) {
        account(who).company.balance = value;
    }

    public synchronized long getBalance(String who) {
        return account(who).company.balance;
    }

    /** Adds an active driver (group 2, no e-mail; logs in by CPF) to the account's company. Returns the driver's uuid. */
    public synchronized String addDriver(String who, String name, String cpf, String password) {
        if (accounts.byCpf(cpf) != null) throw new IllegalArgumentException("account exists: " + cpf);
        return accounts.newAccount("2", account(who).company, name, "", "", cpf, "", password).uuid();
    }

    /** Adds an active vehicle of this type and body to the account's company, one trailer plate per trailer the type needs. Returns its id. */
    public synchronized long addVehicle(String who, long typeId, long bodyId, long capacityKg, String plate, String alias, String... trailerPlates) {
        JSONObject type = market.param("truck_type", typeId);
        if (type == null || market.param("truck_body", bodyId) == null) throw new IllegalArgumentException("no type/body " + typeId + "/" + bodyId);
        if (trailerPlates.length != type.optInt("trailer_qty")) throw new IllegalArgumentException("type " + typeId + " needs " + type.optInt("trailer_qty") + " trailers");
        Company c = account(who).company;
        Vehicle v = new Vehicle(nextId(), c);
        v.typeId = typeId;
        v.bodyId = bodyId;
        v.capacity = capacityKg;
        v.truck = accounts.part(Req.obj("plate", plate, "alias", alias, "brand", "Scania", "brandmodel", "R440"), null, true);
        for (String p : trailerPlates) v.trailers.put(accounts.part(Req.obj("plate", p, "brand", "Randon"), null, false));
        c.vehicles.add(v);
        return v.id;
    }

    public synchronized JSONObject getUser(String who) {
        return accounts.userJson(account(who));
    }

    public synchronized JSONObject getCompany(String who) {
        return accounts.companyJson(account(who).company);
    }

    /** The account's password as the server holds it (changed by recover and users/me/pass). */
    public synchronized String getPassword(String who) {
        return account(who).password;
    }

    /** Device fields recorded at the account's last login (token, version, lat, lng, ...). */
    public synchronized JSONObject getDevice(String who) {
        return Req.copy(account(who).device);
    }

    public synchronized List<JSONObject> getFreights(String who) {
        List<JSONObject> out = new ArrayList<>();
        for (Freight f : account(who).company.freights) out.add(market.freightJson(f));
        return out;
    }

    /** The company's vehicles as companies/me/trucks answers them. */
    public synchronized JSONArray getTrucks(String who) {
        return accounts.truckList(account(who).company).optJSONArray("trucks");
    }

    /** The company's preferences as companies/me/preferences answers them. */
    public synchronized JSONObject getPreferences(String who) {
        return accounts.preferences(account(who).company);
    }

    /** E-mails the server would have sent to this address ({to, subject, body, at}); all when "who" is null. */
    public synchronized List<JSONObject> getMails(String to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : mails) if (to == null || m.optString("to").equalsIgnoreCase(to)) out.add(Req.copy(m));
        return out;
    }

    public synchronized List<JSONObject> getReports() {
        return copies(reports);
    }

    public synchronized List<JSONObject> getTracks() {
        return copies(tracks);
    }

    /** ping/pong, ping/gcm/... and cities/ok calls: {kind, at, user, ...the parameters sent}. */
    public synchronized List<JSONObject> getPings() {
        return copies(pings);
    }

    public synchronized byte[] getUpload(String name) {
        return uploads.get(name);
    }

    /** Posts the carrier's answer in the conversation about this freight. */
    public synchronized JSONObject carrierReply(String freightUuid, String body) {
        for (Company c : accounts.companies) {
            for (Freight f : c.freights) if (f.uuid.equals(freightUuid)) return Req.copy(market.carrierMessage(f, body));
        }
        throw new IllegalArgumentException("no freight " + freightUuid);
    }

    /** Logins from an app version below this one are refused with ["...", "update"]; null turns it off. */
    public synchronized void setMinVersion(String version) {
        minVersion = version;
    }

    static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) out.add(Req.copy(o));
        return out;
    }
}
