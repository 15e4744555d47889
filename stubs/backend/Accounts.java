// Replacement for the app's backend (<url>/api/v1/...), which can't be had: accounts, sessions, company, drivers, trucks, preferences, credits.
package backend;

import backend.Model.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Accounts {
    static final String[] USER_KEYS = {"id", "phone", "photo", "username", "cnh", "cnh_photo", "email", "cellphone",
            "cellphone_validated_at", "name", "lastname", "cpf", "rg", "rg_emissor", "uuid", "group", "validated", "is_driver",
            "active", "address", "complement", "zipcode", "number", "district", "state", "city"};
    static final String[] COMPANY_KEYS = {"id", "avatar", "username", "razaosocial", "nickname", "zipcode", "state", "number",
            "rg", "type", "pfpj", "cpf", "city", "complement", "name", "uuid", "rntrc", "rntrc_photo", "address", "rg_emissor",
            "district", "notifiable", "completed"};
    static final String[] ADDRESS_KEYS = {"address", "number", "complement", "district", "city", "state"};

    final BackendServer s;
    final List<Account> all = new ArrayList<>();
    final List<Company> companies = new ArrayList<>();

    Accounts(BackendServer s) {
        this.s = s;
    }

    // ---------------------------------------------------------------- creation and look-up

    Company newCompany(String name, String cpf) {
        JSONObject d = new JSONObject();
        for (String k : COMPANY_KEYS) put(d, k, "");
        put(d, "id", s.nextId());
        put(d, "uuid", UUID.randomUUID().toString());
        put(d, "name", name);
        put(d, "type", "C");
        put(d, "pfpj", "F");
        put(d, "cpf", Req.fmtDoc(cpf));
        put(d, "notifiable", 1);
        put(d, "completed", 0);
        Company c = new Company(d);
        companies.add(c);
        return c;
    }

    Account newAccount(String group, Company c, String name, String lastname, String email, String cpf, String cellphone, String password) {
        JSONObject u = new JSONObject();
        for (String k : USER_KEYS) put(u, k, "");
        put(u, "id", s.nextId());
        put(u, "uuid", UUID.randomUUID().toString());
        put(u, "name", name);
        put(u, "lastname", lastname);
        put(u, "email", email.trim().toLowerCase(Locale.ROOT));
        put(u, "username", email.isEmpty() ? Req.fmtDoc(cpf) : email.trim().toLowerCase(Locale.ROOT));
        put(u, "cpf", Req.fmtDoc(cpf));
        put(u, "cellphone", Req.fmtPhone(cellphone));
        put(u, "cellphone_validated_at", 0);
        put(u, "group", group);
        put(u, "validated", false);
        put(u, "is_driver", !"1".equals(group));
        put(u, "active", true);
        Account a = new Account(u);
        a.password = password;
        a.company = c;
        c.members.add(a);
        if ("1".equals(group)) c.owner = a;
        all.add(a);
        return a;
    }

    /** By e-mail, CPF (masked or not), cellphone, uuid or username. */
    Account find(String who) {
        if (who == null || who.trim().isEmpty()) return null;
        String w = who.trim();
        String d = Req.digits(w);
        for (Account a : all) {
            if (w.contains("@") ? a.email().equalsIgnoreCase(w) : false) return a;
        }
        if (w.contains("@")) return null;
        for (Account a : all) {
            if (a.uuid().equals(w) || a.user.optString("username").equalsIgnoreCase(w)) return a;
            if (d.length() == 11 && Req.digits(a.user.optString("cpf")).equals(d)) return a;
        }
        for (Account a : all) {
            if (d.length() >= 10 && Req.digits(a.user.optString("cellphone")).equals(d)) return a;
        }
        return null;
    }

    Account byCpf(String cpf) {
        String d = Req.digits(cpf);
        for (Account a : all) if (!d.isEmpty() && Req.digits(a.user.optString("cpf")).equals(d)) return a;
        return null;
    }

    Account byEmail(String email) {
        for (Account a : all) if (!email.isEmpty() && a.email().equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- shapes

    JSONObject userJson(Account a) {
        return Req.copy(a.user);
    }

    JSONObject companyJson(Company c) {
        put(c.data, "completed", completed(c) ? 1 : 0);
        return Req.copy(c.data);
    }

    /** The company with its owner under master, as freights and chats show it. */
    JSONObject companyWithMaster(Company c) {
        JSONObject o = companyJson(c);
        Account m = c.owner;
        if (m != null) {
            put(o, "master", Req.obj("photo", m.user.optString("photo"), "phone", m.user.optString("phone"),
                    "cellphone", m.user.optString("cellphone"), "user", Req.obj("id", m.id(), "name", m.fullName(), "photo", m.user.optString("photo"))));
        }
        return o;
    }

    boolean completed(Company c) {
        Account o = c.owner;
        if (o == null) return false;
        JSONObject u = o.user, d = c.data;
        for (String k : new String[]{"zipcode", "address", "number", "city", "state", "cellphone", "name"}) {
            if (u.optString(k).trim().isEmpty()) return false;
        }
        if ("J".equals(d.optString("pfpj"))) return Req.validCnpj(d.optString("cpf")) && !d.optString("razaosocial").isEmpty();
        if (!Req.validCpf(u.optString("cpf"))) return false;
        if (d.optString("rntrc").isEmpty()) return false;
        return !Req.truthy(u.opt("is_driver")) || !u.optString("cnh").isEmpty();
    }

    JSONObject rights(Account a) {
        boolean o = a.owner(), g3 = "3".equals(a.group());
        return Req.obj("panel", Req.obj("read", true, "accept", o || g3),
                "my_preferences", rw(true, o), "freights", Req.obj("read", true), "my_drivers", rw(o, o), "my_trucks", rw(o, o),
                "my_profile", rw(true, o), "my", rw(true, o), "cc", rw(o || g3, o));
    }

    private static JSONObject rw(boolean read, boolean write) {
        return Req.obj("read", read, "write", write);
    }

    JSONObject details(Account a) {
        return Req.obj("details", Req.obj("user", userJson(a), "company", companyJson(a.company)),
                "company_truck_qty", a.company.vehicles.size(), "rights", rights(a), "params", s.market.params(a.company));
    }

    Account owner(Req r) {
        Account a = r.me();
        if (!a.owner()) throw new ApiError("Você não tem permissão para esta operação.");
        return a;
    }

    // ---------------------------------------------------------------- users/login, signup, sms, recover

    JSONObject login(Req r) {
        if (s.minVersion != null && r.has("version") && compareVersions(r.p("version"), s.minVersion) < 0) {
            throw new ApiError("Há uma nova versão do aplicativo. Atualize para continuar.", "update");
        }
        Account a = find(r.p("u"));
        if (a == null || !a.password.equals(r.p("p"))) throw new ApiError("Usuário ou senha inválidos");
        return startSession(r, a);
    }

    JSONObject loginFacebook(Req r) {
        String id = r.p("userID");
        if (id.isEmpty() || r.p("accessToken").isEmpty()) throw new ApiError("Não foi possível entrar com o Facebook.");
        for (Account a : all) if (a.facebookId.equals(id)) return startSession(r, a);
        throw new ApiError("Não encontramos um cadastro ligado a esta conta do Facebook. Cadastre-se.");
    }

    JSONObject loginGoogle(Req r) {
        String token = r.p("idToken");
        if (token.isEmpty()) throw new ApiError("Não foi possível entrar com o Google.");
        String sub = jwtSubject(token);
        for (Account a : all) {
            boolean byId = !a.googleId.isEmpty() && (a.googleId.equals(sub) || a.googleId.equals(token));
            if (byId || (!a.googleToken.isEmpty() && a.googleToken.equals(token))) return startSession(r, a);
        }
        throw new ApiError("Não encontramos um cadastro ligado a esta conta do Google. Cadastre-se.");
    }

    /** The "sub" claim when the id token is a JWT; "" otherwise. */
    static String jwtSubject(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return "";
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), "UTF-8")).optString("sub");
        } catch (Exception e) {
            return "";
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parseLong(Req.digits(x[i])) : 0, q = i < y.length ? parseLong(Req.digits(y[i])) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    JSONObject startSession(Req r, Account a) {
        if (!a.active()) throw new ApiError("Seu usuário está desativado. Fale com o responsável pela sua empresa.");
        for (String k : new String[]{"realm", "client", "last_update_cities", "cities_cnt", "lat", "lng", "wifimacaddr", "version", "token"}) {
            if (r.has(k)) put(a.device, k, r.p(k));
        }
        put(a.device, "last_login", Req.now());
        r.session = s.newSession(a);
        return details(a);
    }

    JSONObject signup(Req r) {
        String name = r.p("name"), lastname = r.p("lastname"), cpf = r.p("cpf"), cell = r.p("cellphone");
        String email = r.p("email"), pass = r.p("password");
        String fb = r.p("facebookID").isEmpty() ? r.p("userID") : r.p("facebookID");
        String google = r.p("googleplusId");
        if (name.isEmpty()) throw new ApiError("Informe o seu nome.");
        if (!Req.validCpf(cpf)) throw new ApiError("CPF inválido.");
        if (byCpf(cpf) != null) throw new ApiError("Este CPF já está cadastrado.");
        if (Req.digits(cell).length() < 10) throw new ApiError("Celular inválido.");
        if (!email.isEmpty() && !Req.validEmail(email)) throw new ApiError("E-mail inválido.");
        if (byEmail(email) != null) throw new ApiError("Este e-mail já está cadastrado.");
        if (pass.length() < 4) throw new ApiError("A senha deve ter ao menos 4 caracteres.");
        for (Account a : all) {
            if (!fb.isEmpty() && a.facebookId.equals(fb)) throw new ApiError("Esta conta do Facebook já está cadastrada.");
            if (!google.isEmpty() && a.googleId.equals(google)) throw new ApiError("Esta conta do Google já está cadastrada.");
        }
        Company c = newCompany((name + " " + lastname).trim(), cpf);
        Account a = newAccount("1", c, name, lastname, email, cpf, cell, pass);
        put(a.user, "is_driver", false);
        put(c.data, "city", "");
        a.facebookId = fb;
        a.googleId = google;
        a.googleToken = r.p("idToken");
        sendSms(a, "sms", true);
        return Req.obj("user", userJson(a));
    }

    void sendSms(Account a, String kind, boolean newCode) {
        if (newCode || a.smsCode.isEmpty()) a.smsCode = Req.code(6);
        s.sms.add(Req.obj("to", a.user.optString("cellphone"), "user", a.uuid(), "kind", kind, "code", a.smsCode,
                "text", "Quarirel: seu código de verificação é " + a.smsCode, "at", Req.now()));
    }

    JSONObject smsCheck(Req r) {
        Account a = r.me();
        String code = r.arg(0).trim();
        if (a.smsCode.isEmpty() || !a.smsCode.equals(code)) throw new ApiError("Código inválido. Confira o SMS e tente novamente.");
        put(a.user, "cellphone_validated_at", System.currentTimeMillis() / 1000);
        a.smsCode = "";
        return Req.obj("user", userJson(a), "msg", "Seu celular " + a.user.optString("cellphone") + " foi validado!");
    }

    JSONObject smsResend(Req r, boolean call) {
        Account a = r.me();
        if (a.user.optString("cellphone").isEmpty()) throw new ApiError("Cadastre um celular no seu perfil.");
        if (a.user.optLong("cellphone_validated_at") > 0) throw new ApiError("Seu celular já está validado.");
        sendSms(a, call ? "call" : "sms", !call);
        return Req.obj("msg", call ? "Você receberá uma ligação no " + a.user.optString("cellphone") + " com o seu código."
                : "Enviamos um novo código por SMS para " + a.user.optString("cellphone") + ".");
    }

    JSONObject recover(Req r) {
        Account a = find(r.p("u"));
        if (a == null) throw new ApiError("Não encontramos um cadastro com este e-mail.");
        if (a.email().isEmpty()) throw new ApiError("Este cadastro não tem e-mail. Fale com o nosso suporte.");
        a.password = Req.code(6);
        s.mail(a.email(), "Sua nova senha Quarirel", "Olá " + a.user.optString("name") + ", sua nova senha é " + a.password + ".");
        return Req.obj("msg", "Enviamos uma nova senha para " + a.email() + ".");
    }

    JSONObject recoverDriver(Req r) {
        Account me = owner(r);
        Account d = driverOf(me.company, r.arg(0));
        if (d.email().isEmpty()) throw new ApiError("Este motorista não tem e-mail cadastrado.");
        d.password = Req.code(6);
        s.mail(d.email(), "Sua senha Quarirel", "Olá " + d.user.optString("name") + ", " + me.company.data.optString("name")
                + " cadastrou você como motorista. Entre com o seu e-mail e a senha " + d.password + ".");
        return Req.obj("msg", "Enviamos a senha para " + d.email() + ".");
    }

    JSONObject changePassword(Req r) {
        Account a = r.me();
        if (!a.password.equals(r.p("oldpass"))) throw new ApiError("A senha atual não confere.");
        if (r.p("newpass").length() < 4) throw new ApiError("A nova senha deve ter ao menos 4 caracteres.");
        a.password = r.p("newpass");
        return details(a);
    }

    JSONObject confirmEmail(Req r) {
        Account a = r.me();
        if (a.email().isEmpty()) throw new ApiError("Cadastre um e-mail no seu perfil.");
        if (Req.truthy(a.user.opt("validated"))) throw new ApiError("Seu e-mail já está confirmado.");
        a.emailToken = UUID.randomUUID().toString().replace("-", "");
        s.mail(a.email(), "Confirme seu e-mail", "Para confirmar, abra " + s.getBaseUrl() + "/confirm/" + a.emailToken);
        return Req.obj("msg", "Enviamos a confirmação para " + a.email() + ".");
    }

    /** The link sent by confirmEmail: marks the e-mail as confirmed. */
    boolean confirmToken(String token) {
        for (Account a : all) {
            if (!token.isEmpty() && a.emailToken.equals(token)) {
                put(a.user, "validated", true);
                a.emailToken = "";
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- companies/me

    JSONObject saveProfile(Req r) {
        Account a = owner(r);
        Company c = a.company;
        JSONObject u = a.user, d = c.data;
        if (r.has("uuid") && !r.p("uuid").equals(a.uuid())) throw new ApiError("Dados de outro usuário.");
        String email = r.p("email").toLowerCase(Locale.ROOT);
        if (!email.isEmpty() && !Req.validEmail(email)) throw new ApiError("E-mail inválido.");
        Account other = byEmail(email);
        if (other != null && other != a) throw new ApiError("Este e-mail já está cadastrado.");
        String pfpj = "J".equals(r.p("pfpj")) ? "J" : "F";
        String doc = r.p("cpf");
        if (pfpj.equals("F")) {
            if (!Req.validCpf(doc)) throw new ApiError("CPF inválido.");
            Account o = byCpf(doc);
            if (o != null && o != a) throw new ApiError("Este CPF já está cadastrado.");
        } else if (!Req.validCnpj(doc)) {
            throw new ApiError("CNPJ inválido.");
        }
        if (r.p("name").isEmpty()) throw new ApiError("Informe o seu nome.");
        if (!email.equals(a.email())) {
            put(u, "validated", false);
            put(u, "email", email);
            if (u.optString("username").contains("@") || u.optString("username").isEmpty()) put(u, "username", email);
        }
        String cell = Req.fmtPhone(r.p("cellphone"));
        if (!Req.digits(cell).equals(Req.digits(u.optString("cellphone")))) {
            put(u, "cellphone", cell);
            put(u, "cellphone_validated_at", 0);
            if (!cell.isEmpty()) sendSms(a, "sms", true);
        }
        for (String k : new String[]{"name", "lastname", "photo", "rg", "rg_emissor", "cnh", "cnh_photo"}) if (r.has(k)) put(u, k, r.p(k));
        for (String k : ADDRESS_KEYS) {
            put(u, k, r.p(k));
            put(d, k, r.p(k));
        }
        put(u, "phone", Req.fmtPhone(r.p("phone")));
        put(u, "zipcode", Req.fmtCep(r.p("zipcode")));
        put(d, "zipcode", Req.fmtCep(r.p("zipcode")));
        put(d, "pfpj", pfpj);
        put(d, "cpf", Req.fmtDoc(doc));
        put(u, "cpf", Req.fmtDoc(doc)); // the app reads a company's CNPJ back from the user's cpf
        if (pfpj.equals("F")) {
            put(u, "is_driver", Req.truthy(r.p("is_driver")));
            put(d, "name", (r.p("name") + " " + r.p("lastname")).trim());
            put(d, "razaosocial", "");
            put(d, "rg", r.p("rg"));
            put(d, "rg_emissor", r.p("rg_emissor"));
            if (r.has("rntrc")) put(d, "rntrc", r.p("rntrc"));
            if (r.has("rntrc_photo")) put(d, "rntrc_photo", r.p("rntrc_photo"));
        } else {
            put(u, "is_driver", false);
            put(d, "razaosocial", r.p("razaosocial"));
            put(d, "name", r.p("razaosocial"));
        }
        return details(a);
    }

    JSONObject notifications(Req r, boolean enable) {
        Account a = owner(r);
        put(a.company.data, "notifiable", enable ? 1 : 0);
        return Req.obj("notifiable", enable ? 1 : 0);
    }

    JSONObject bullets(Req r) {
        Company c = r.me().company;
        return Req.obj("bullets", Req.obj("freights", c.unseenFreights, "messages", s.market.unreadThreads(c)));
    }

    JSONObject credits(Req r) {
        Account a = r.me();
        if (!a.owner() && !"3".equals(a.group())) throw new ApiError("Você não tem permissão para esta operação.");
        return Req.obj("balance", a.company.balance, "quarirel_price", s.market.price());
    }

    JSONObject report(Req r) {
        Account a = r.me();
        JSONObject type = s.market.param("msg_type", Req.ids(r.p("type")).isEmpty() ? -1 : Req.ids(r.p("type")).get(0));
        if (type == null) throw new ApiError("Escolha o assunto da mensagem.");
        if (r.p("msg").isEmpty()) throw new ApiError("Escreva a sua mensagem.");
        JSONObject rep = Req.obj("id", s.nextId(), "user", a.uuid(), "email", a.email(), "name", a.fullName(),
                "type", type.optLong("id"), "type_description", type.optString("description"),
                "subject", r.p("subject"), "msg", r.p("msg"), "created_at", Req.now());
        s.reports.add(rep);
        return Req.obj("report", Req.obj("id", rep.optLong("id")));
    }

    // ---------------------------------------------------------------- drivers

    List<Account> drivers(Company c) {
        List<Account> out = new ArrayList<>();
        for (Account a : c.members) if (!a.owner() || Req.truthy(a.user.opt("is_driver"))) out.add(a);
        return out;
    }

    JSONObject driverList(Company c) {
        JSONArray arr = new JSONArray();
        for (Account a : drivers(c)) arr.put(userJson(a));
        return Req.obj("drivers", arr);
    }

    Account driverOf(Company c, String uuid) {
        for (Account a : drivers(c)) if (a.uuid().equals(uuid) || String.valueOf(a.id()).equals(uuid)) return a;
        throw new ApiError("Motorista não encontrado.");
    }

    JSONObject driverSave(Req r, Account d) {
        Company c = owner(r).company;
        String name = r.p("name"), cpf = r.p("cpf"), email = r.p("email").toLowerCase(Locale.ROOT);
        if (name.isEmpty()) throw new ApiError("Informe o nome do motorista.");
        if (!Req.validCpf(cpf)) throw new ApiError("CPF inválido.");
        Account same = byCpf(cpf);
        if (same != null && same != d) throw new ApiError("Este CPF já está cadastrado.");
        if (!email.isEmpty() && !Req.validEmail(email)) throw new ApiError("E-mail inválido.");
        same = byEmail(email);
        if (same != null && same != d) throw new ApiError("Este e-mail já está cadastrado.");
        boolean created = d == null;
        if (created) {
            d = newAccount("3".equals(r.p("group")) ? "3" : "2", c, name, "", email, cpf, r.p("cellphone"), Req.code(6));
        }
        if (!d.owner()) put(d.user, "group", "3".equals(r.p("group")) ? "3" : "2");
        for (String k : new String[]{"name", "photo", "rg", "rg_emissor", "cnh", "cnh_photo", "address", "number", "complement", "district", "city", "state"}) {
            if (r.has(k)) put(d.user, k, r.p(k));
        }
        put(d.user, "cpf", Req.fmtDoc(cpf));
        put(d.user, "phone", Req.fmtPhone(r.p("phone")));
        put(d.user, "zipcode", Req.fmtCep(r.p("zipcode")));
        if (!email.equals(d.email())) {
            put(d.user, "email", email);
            put(d.user, "username", email.isEmpty() ? Req.fmtDoc(cpf) : email);
        }
        String cell = Req.fmtPhone(r.p("cellphone"));
        if (!Req.digits(cell).equals(Req.digits(d.user.optString("cellphone"))) || created) {
            put(d.user, "cellphone", cell);
            put(d.user, "cellphone_validated_at", 0);
            if (!cell.isEmpty()) sendSms(d, "sms", true);
        }
        if (created && !email.isEmpty()) {
            s.mail(email, "Sua senha Quarirel", "Olá " + name + ", " + c.data.optString("name")
                    + " cadastrou você como motorista. Entre com o seu e-mail e a senha " + d.password + ".");
        }
        return Req.obj("driver", userJson(d));
    }

    JSONObject driverActive(Req r, boolean on) {
        Company c = owner(r).company;
        Account d = driverOf(c, r.arg(0));
        if (d.owner()) throw new ApiError("O titular da conta não pode ser desativado.");
        put(d.user, "active", on);
        return driverList(c);
    }

    // ---------------------------------------------------------------- trucks

    Vehicle vehicleByTruck(Company c, String truckUuid) {
        for (Vehicle v : c.vehicles) {
            if (v.truck.optString("uuid").equals(truckUuid) || String.valueOf(v.id).equals(truckUuid)) return v;
        }
        throw new ApiError("Veículo não encontrado.");
    }

    JSONObject vehicleJson(Vehicle v, boolean forFreight) {
        JSONObject type = s.market.param("truck_type", v.typeId), body = s.market.param("truck_body", v.bodyId);
        String plate = v.truck.optString("plate");
        String desc = (type == null ? "" : type.optString("description")) + " " + (body == null ? "" : body.optString("description"))
                + (plate.isEmpty() ? "" : " - " + plate);
        JSONObject o = Req.obj("id", v.id, "description", desc.trim(),
                "vehicle", Req.obj("id", v.id, "vehicle_type_id", v.typeId, "vehicle_body_id", v.bodyId),
                "company_id", v.company.id(),
                "total_length", forFreight ? (Object) v.length : String.format(Locale.US, "%.2f", v.length).replace('.', ','),
                "weight", v.weight, "capacity", String.format(Locale.GERMANY, "%,d", v.capacity), "active", v.active,
                "truck", Req.copy(v.truck), "vehicle_id", v.id);
        put(o, type != null && type.optInt("truck_qty") > 0 ? "truck_id" : "tractor_id", v.truck.optLong("id"));
        for (int i = 1; i <= 3; i++) {
            JSONObject t = v.trailers.optJSONObject(i - 1);
            put(o, "trailer" + i + "_id", t == null ? 0 : t.optLong("id"));
            put(o, "trailer" + i, t == null ? JSONObject.NULL : Req.copy(t));
        }
        put(o, "company", forFreight ? companyWithMaster(v.company) : companyJson(v.company));
        return o;
    }

    JSONObject truckList(Company c) {
        JSONArray arr = new JSONArray();
        for (Vehicle v : c.vehicles) arr.put(vehicleJson(v, false));
        return Req.obj("trucks", arr);
    }

    static final String[] TRUCK_KEYS = {"photo", "alias", "brand", "brandmodel", "plate", "model_year", "build_year", "city", "color",
            "weight", "renavam", "renavam_photo", "insurance_description", "tracker_description", "chassis"};

    JSONObject truckSave(Req r, Vehicle v) {
        Company c = owner(r).company;
        JSONObject j = r.json, vj = j.optJSONObject("vehicle");
        long typeId = j.has("vehicle_type_id") ? j.optLong("vehicle_type_id") : (vj == null ? 0 : vj.optLong("vehicle_type_id"));
        long bodyId = j.has("vehicle_body_id") ? j.optLong("vehicle_body_id") : (vj == null ? 0 : vj.optLong("vehicle_body_id"));
        JSONObject type = s.market.param("truck_type", typeId);
        if (type == null) throw new ApiError("Escolha o tipo do veículo.");
        if (s.market.param("truck_body", bodyId) == null) throw new ApiError("Escolha a carroceria.");
        JSONObject truck = j.optJSONObject("truck");
        if (truck == null || truck.optString("plate").trim().isEmpty()) throw new ApiError("Informe a placa do veículo.");
        JSONArray trailers = j.optJSONArray("trailers") == null ? new JSONArray() : j.optJSONArray("trailers");
        int need = type.optInt("trailer_qty");
        if (trailers.length() < need) throw new ApiError("Informe os dados de " + need + (need == 1 ? " carreta." : " carretas."));
        List<String> plates = new ArrayList<>();
        plates.add(plateOf(truck));
        for (int i = 0; i < need; i++) {
            if (plateOf(trailers.optJSONObject(i)).isEmpty()) throw new ApiError("Informe a placa da carreta " + (i + 1) + ".");
            plates.add(plateOf(trailers.optJSONObject(i)));
        }
        for (Vehicle o : c.vehicles) {
            if (o == v) continue;
            if (plates.contains(plateOf(o.truck))) throw new ApiError("A placa " + plateOf(o.truck) + " já está cadastrada.");
            for (int i = 0; i < o.trailers.length(); i++) {
                if (plates.contains(plateOf(o.trailers.optJSONObject(i)))) throw new ApiError("A placa " + plateOf(o.trailers.optJSONObject(i)) + " já está cadastrada.");
            }
        }
        boolean created = v == null;
        if (created) v = new Vehicle(s.nextId(), c);
        v.typeId = typeId;
        v.bodyId = bodyId;
        v.length = parseDouble(j.optString("total_length"));
        v.weight = j.optString("weight");
        long capacity = parseLong(Req.digits(j.optString("capacity")));
        if (capacity <= 0) capacity = parseLong(Req.digits(type.optString("pbt"))) - parseLong(Req.digits(v.weight));
        if (capacity <= 0) throw new ApiError("Informe a capacidade de carga.");
        v.capacity = capacity;
        v.truck = part(truck, v.truck, true);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < need; i++) {
            JSONObject sent = trailers.optJSONObject(i), old = null;
            for (int k = 0; k < v.trailers.length(); k++) {
                if (v.trailers.optJSONObject(k).optString("uuid").equals(sent.optString("uuid", "-"))) old = v.trailers.optJSONObject(k);
            }
            kept.put(part(sent, old, false));
        }
        v.trailers = kept;
        if (created) c.vehicles.add(v);
        return Req.obj("truck", vehicleJson(v, false));
    }

    static String plateOf(JSONObject o) {
        return o == null ? "" : o.optString("plate").trim().toUpperCase(Locale.ROOT);
    }

    /** A truck or trailer as stored: the fields sent, keeping id and uuid when it already exists. */
    JSONObject part(JSONObject sent, JSONObject old, boolean powered) {
        JSONObject o = new JSONObject();
        boolean keep = old != null && old.has("id");
        put(o, "id", keep ? old.optLong("id") : s.nextId());
        put(o, "uuid", keep ? old.optString("uuid") : UUID.randomUUID().toString());
        for (String k : TRUCK_KEYS) {
            if (!powered && (k.equals("photo") || k.equals("alias") || k.equals("tracker_description"))) continue;
            String val = sent.has(k) && !sent.isNull(k) ? sent.optString(k) : (old == null ? "" : old.optString(k));
            put(o, k, k.equals("plate") ? val.trim().toUpperCase(Locale.ROOT) : val);
        }
        put(o, "has_insurance", Req.truthy(sent.opt("has_insurance")) ? "1" : "0");
        if (powered) put(o, "has_tracker", Req.truthy(sent.opt("has_tracker")) ? "1" : "0");
        return o;
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim().replace(",", "."));
        } catch (Exception e) {
            return 0;
        }
    }

    JSONObject truckActive(Req r, boolean on) {
        Company c = owner(r).company;
        vehicleByTruck(c, r.arg(0)).active = on;
        return truckList(c);
    }

    // ---------------------------------------------------------------- preferences

    JSONObject preferences(Company c) {
        JSONArray cargo = new JSONArray();
        JSONArray types = s.market.params.optJSONArray("cargo_type");
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.optJSONObject(i);
            cargo.put(Req.obj("id", t.optLong("id"), "description", t.optString("description"), "active", true,
                    "favorite", c.favoriteCargo.contains(t.optLong("id"))));
        }
        JSONObject routes = new JSONObject(), places = new JSONObject();
        for (Map.Entry<Long, JSONObject> e : c.routes.entrySet()) put(routes, String.valueOf(e.getKey()), Req.copy(e.getValue()));
        for (Map.Entry<Long, JSONObject> e : c.places.entrySet()) put(places, String.valueOf(e.getKey()), Req.copy(e.getValue()));
        return Req.obj("cargo_type", cargo, "routes", routes, "addresses", places);
    }

    /** A place sent by the app: a city id, or a state (its id is the UF, or the city id is "0"). Returns {uf, city|null}. */
    JSONObject place(JSONObject p) {
        if (p == null) throw new ApiError("Escolha a cidade ou o estado.");
        String id = p.optString("id"), uf = p.optString("state_id");
        if (id.isEmpty() || id.equals("0") || id.equalsIgnoreCase(uf) || Req.digits(id).isEmpty()) {
            String u = (uf.isEmpty() ? id : uf).toUpperCase(Locale.ROOT);
            if (u.length() != 2) throw new ApiError("Estado inválido.");
            return Req.obj("uf", u, "city", null);
        }
        JSONObject city = s.market.city(id);
        if (city == null) throw new ApiError("Cidade não encontrada.");
        return Req.obj("uf", city.optString("uf"), "city", Req.obj("id", city.optString("id"), "name", city.optString("name"), "uf", city.optString("uf")));
    }

    static String placeKey(JSONObject p) {
        return p.isNull("city") ? p.optString("uf") : p.optJSONObject("city").optString("id");
    }

    static String routeKey(JSONObject route) {
        String from = route.isNull("origin_uf") ? route.optJSONObject("origin").optString("id") : route.optString("origin_uf");
        String to = route.isNull("destination_uf") ? route.optJSONObject("destination").optString("id") : route.optString("destination_uf");
        return from + ">" + to;
    }

    JSONObject savePreferences(Req r) {
        Company c = r.me().company;
        if (!r.me().owner()) throw new ApiError("Você não tem permissão para esta operação.");
        JSONObject j = r.json;
        if (j.has("cargo_type_id")) {
            List<Long> ids = Req.ids(j.opt("cargo_type_id"));
            for (Long id : ids) if (s.market.param("cargo_type", id) == null) throw new ApiError("Tipo de carga inválido.");
            c.favoriteCargo.clear();
            c.favoriteCargo.addAll(ids);
        } else if (j.has("route")) {
            JSONObject rt = j.optJSONObject("route");
            JSONObject from = place(rt.optJSONObject("origin")), to = place(rt.optJSONObject("destination"));
            if (placeKey(from).equals(placeKey(to))) throw new ApiError("A origem e o destino devem ser diferentes.");
            for (JSONObject o : c.routes.values()) {
                if (routeKey(o).equals(placeKey(from) + ">" + placeKey(to))) throw new ApiError("Esta rota já está cadastrada.");
            }
            long id = s.nextId();
            c.routes.put(id, Req.obj("id", id, "bothdirection", Req.truthy(rt.opt("bothdirection")) ? 1 : 0,
                    "origin_uf", from.isNull("city") ? from.optString("uf") : null, "origin", from.opt("city"),
                    "destination_uf", to.isNull("city") ? to.optString("uf") : null, "destination", to.opt("city")));
        } else if (j.has("address")) {
            JSONObject ad = j.optJSONObject("address");
            boolean origin = Req.truthy(ad.opt("origin")), dest = Req.truthy(ad.opt("destination"));
            if (!origin && !dest) throw new ApiError("Marque origem e/ou destino.");
            JSONObject p = place(ad);
            JSONObject found = null;
            for (JSONObject o : c.places.values()) if (placeKey(o).equals(placeKey(p))) found = o;
            if (found == null) {
                long id = s.nextId();
                found = Req.obj("id", id, "origin", false, "destination", false, "city", p.opt("city"), "uf", p.optString("uf"));
                c.places.put(id, found);
            }
            put(found, "origin", found.optBoolean("origin") || origin);
            put(found, "destination", found.optBoolean("destination") || dest);
        } else {
            throw new ApiError("Nada para salvar.");
        }
        return preferences(c);
    }

    JSONObject removeRoute(Req r) {
        Company c = owner(r).company;
        if (c.routes.remove(parseLong(r.arg(0))) == null) throw new ApiError("Rota não encontrada.");
        return preferences(c);
    }

    JSONObject removePlace(Req r) {
        Company c = owner(r).company;
        JSONObject p = c.places.get(parseLong(r.arg(0)));
        String side = r.arg(1);
        if (p == null) throw new ApiError("Local não encontrado.");
        if (!side.equals("origin") && !side.equals("destination")) throw new ApiError("Escolha origem ou destino.");
        put(p, side, false);
        if (!p.optBoolean("origin") && !p.optBoolean("destination")) c.places.remove(p.optLong("id"));
        return preferences(c);
    }
}
