// Replacement for the app's backend (<url>/api/v1/...), which can't be had: offers, freights, messages, tracks, cities and CEPs.
package backend;

import backend.Model.*;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Market {
    static final double NEAR_KM = 350;

    final BackendServer s;
    final JSONObject params;
    final List<JSONObject> cities = new ArrayList<>();
    final JSONObject ceps;
    final List<Offer> offers = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();

    Market(BackendServer s) {
        this.s = s;
        try {
            params = new JSONObject(resource("params.json"));
            JSONArray c = new JSONArray(resource("cities.json"));
            for (int i = 0; i < c.length(); i++) cities.add(c.getJSONObject(i));
            ceps = new JSONObject(resource("cep.json"));
            loadOffers(new JSONObject(resource("offers.json")));
        } catch (Exception e) {
            throw new IllegalStateException("seed data: " + e, e);
        }
    }

    static String resource(String name) throws Exception {
        try (InputStream in = Market.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource /backend/" + name);
            return new String(Req.readAll(in), StandardCharsets.UTF_8);
        }
    }

    // ---------------------------------------------------------------- seed

    void loadOffers(JSONObject seed) throws Exception {
        Map<Long, JSONObject> carriers = byId(seed.getJSONArray("carriers")), lots = byId(seed.getJSONArray("lots")),
                orders = byId(seed.getJSONArray("orders"));
        JSONArray list = seed.getJSONArray("offers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject so = list.getJSONObject(i);
            Offer o = new Offer();
            o.id = so.getLong("id");
            o.uuid = so.getString("uuid");
            o.seed = so;
            o.order = orders.get(so.getLong("order"));
            o.lot = lots.get(o.order.getLong("lot"));
            o.carrier = carriers.get(o.lot.getLong("carrier"));
            o.date = LocalDate.now().plusDays(o.order.optInt("day")).toString();
            o.remaining = so.getDouble("quantity");
            o.types = Req.ids(o.lot.opt("types"));
            o.bodies = Req.ids(o.lot.opt("bodies"));
            o.risks = Req.ids(o.lot.opt("risk_managers"));
            o.attrs = Req.ids(o.lot.opt("attributes"));
            o.cargoType = o.lot.getJSONObject("cargo").getLong("cargo_type");
            o.toll = so.optBoolean("toll_included");
            if (so.optJSONArray("hours") != null) {
                o.hours = new ArrayList<>();
                for (Long h : Req.ids(so.getJSONArray("hours"))) o.hours.add(h.intValue());
            }
            o.fromCity = city(o.lot.getJSONObject("from").getString("city"));
            o.toCity = city(o.lot.getJSONObject("to").getString("city"));
            if (o.fromCity == null || o.toCity == null) throw new IllegalStateException("offer " + o.id + ": unknown city");
            offers.add(o);
        }
    }

    static Map<Long, JSONObject> byId(JSONArray a) {
        Map<Long, JSONObject> m = new HashMap<>();
        for (int i = 0; i < a.length(); i++) m.put(a.optJSONObject(i).optLong("id"), a.optJSONObject(i));
        return m;
    }

    JSONObject city(String id) {
        for (JSONObject c : cities) if (c.optString("id").equals(id)) return c;
        return null;
    }

    long price() {
        return params.optLong("quarirel_price");
    }

    JSONObject param(String list, long id) {
        JSONArray a = params.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i).optLong("id") == id) return a.optJSONObject(i);
        return null;
    }

    String names(String list, List<Long> ids) {
        StringBuilder b = new StringBuilder();
        for (Long id : ids) {
            JSONObject p = param(list, id);
            if (p != null) b.append(b.length() == 0 ? "" : ", ").append(p.has("name") ? p.optString("name") : p.optString("description"));
        }
        return b.toString();
    }

    /** The params block of login and profile: the seed lists, with the count of open offers for each item. */
    JSONObject params(Company c) {
        Query all = new Query();
        JSONObject out = new JSONObject();
        Accounts.put(out, "msg_type", Req.copy(params).optJSONArray("msg_type"));
        Accounts.put(out, "truck_type", facet("truck_type", all, "type", null));
        Accounts.put(out, "truck_body", facet("truck_body", all, "body", null));
        Accounts.put(out, "risk_manager", facet("risk_manager", all, "risk", null));
        Accounts.put(out, "attributes", facet("attributes", all, "attr", null));
        Accounts.put(out, "cargo_type", facet("cargo_type", all, "cargo", c));
        return out;
    }

    // ---------------------------------------------------------------- search

    /** What a search asks for. A place is {uf, city id or "", lat, lng}. */
    static class Query {
        JSONObject from, to;
        String date = "";
        Set<Long> types = new HashSet<>(), bodies = new HashSet<>(), cargo = new HashSet<>(), risk = new HashSet<>(),
                attr = new HashSet<>(), toll = new HashSet<>();
        boolean approx;
    }

    JSONObject searchPlace(JSONObject p) {
        if (p == null || p.isNull("name") || p.optString("name").isEmpty()) return null;
        String id = p.optString("id"), uf = p.optString("state_id").toUpperCase(Locale.ROOT);
        JSONObject c = Req.digits(id).isEmpty() || id.equals("0") ? null : city(id);
        if (c != null) return Req.obj("uf", c.optString("uf"), "city", c.optString("id"), "lat", c.optDouble("lat"), "lng", c.optDouble("lng"));
        double lat = 0, lng = 0;
        int n = 0;
        for (JSONObject x : cities) {
            if (x.optString("uf").equals(uf)) {
                lat += x.optDouble("lat");
                lng += x.optDouble("lng");
                n++;
            }
        }
        if (n == 0) throw new ApiError("Local de busca não encontrado.");
        return Req.obj("uf", uf, "city", "", "lat", lat / n, "lng", lng / n);
    }

    static boolean exactPlace(JSONObject q, JSONObject city) {
        if (q == null) return true;
        return q.optString("city").isEmpty() ? q.optString("uf").equals(city.optString("uf")) : q.optString("city").equals(city.optString("id"));
    }

    static boolean nearPlace(JSONObject q, JSONObject city) {
        if (q == null) return true;
        return q.optString("uf").equals(city.optString("uf"))
                || Req.km(q.optDouble("lat"), q.optDouble("lng"), city.optDouble("lat"), city.optDouble("lng")) <= NEAR_KM;
    }

    static boolean any(Set<Long> wanted, List<Long> has) {
        if (wanted.isEmpty() || has.isEmpty()) return true;
        for (Long w : wanted) if (has.contains(w)) return true;
        return false;
    }

    /** Whether an offer answers the query; "skip" leaves one facet's own filter out (for its counts). */
    boolean matches(Offer o, Query q, String skip) {
        if (o.remaining <= 0) return false;
        if (!q.date.isEmpty() && o.date.compareTo(q.date) < 0) return false;
        boolean exact = exactPlace(q.from, o.fromCity) && exactPlace(q.to, o.toCity);
        if (q.approx) {
            if (exact || !nearPlace(q.from, o.fromCity) || !nearPlace(q.to, o.toCity)) return false;
        } else if (!exact) {
            return false;
        }
        if (!"type".equals(skip) && !any(q.types, o.types)) return false;
        if (!"body".equals(skip) && !any(q.bodies, o.bodies)) return false;
        if (!"cargo".equals(skip) && !q.cargo.isEmpty() && !q.cargo.contains(o.cargoType)) return false;
        if (!"risk".equals(skip) && !q.risk.isEmpty() && Collections.disjoint(q.risk, o.risks)) return false;
        if (!"attr".equals(skip) && !q.attr.isEmpty() && Collections.disjoint(q.attr, o.attrs)) return false;
        return "toll".equals(skip) || q.toll.isEmpty() || q.toll.contains(o.toll ? 1L : 2L);
    }

    List<Long> facetValues(Offer o, String facet) {
        switch (facet) {
            case "type": return o.types;
            case "body": return o.bodies;
            case "cargo": return Collections.singletonList(o.cargoType);
            case "risk": return o.risks;
            case "attr": return o.attrs;
            default: return Collections.singletonList(o.toll ? 1L : 2L);
        }
    }

    /** A seed list with qty = open offers that answer the query (its own facet left out) and carry the item. */
    JSONArray facet(String list, Query q, String facet, Company c) {
        JSONArray src = params.optJSONArray(list), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject item = Req.copy(src.optJSONObject(i));
            long id = item.optLong("id");
            int qty = 0;
            for (Offer o : offers) {
                List<Long> v = facetValues(o, facet);
                boolean carries = v.contains(id) || (v.isEmpty() && (facet.equals("type") || facet.equals("body")));
                if (carries && matches(o, q, facet)) qty++;
            }
            Accounts.put(item, "qty", qty);
            if (!list.equals("risk_manager") && !list.equals("toll_included") && !list.equals("attributes")) Accounts.put(item, "active", true);
            if (list.equals("cargo_type")) Accounts.put(item, "favorite", c != null && c.favoriteCargo.contains(id));
            if (list.equals("attributes")) Accounts.put(item, "is_default", item.optInt("is_default"));
            out.put(item);
        }
        return out;
    }

    JSONObject search(Req r) {
        Account me = r.me();
        JSONObject j = r.json;
        Query q = new Query();
        q.from = searchPlace(j.optJSONObject("origin"));
        q.to = searchPlace(j.optJSONObject("destination"));
        String date = j.optString("date");
        q.date = date.length() >= 10 ? date.substring(0, 10) : "";
        for (String key : new String[]{"truck_type", "truck_body"}) {
            // The app sends type ids and body ids under either key; an id's own list tells which it is.
            for (Long id : Req.ids(j.opt(key))) {
                if (param("truck_type", id) != null) q.types.add(id);
                else if (param("truck_body", id) != null) q.bodies.add(id);
            }
        }
        q.cargo.addAll(Req.ids(j.opt("cargo_type")));
        q.risk.addAll(Req.ids(j.opt("risk_manager")));
        q.attr.addAll(Req.ids(j.opt("attribute")));
        q.toll.addAll(Req.ids(j.opt("toll_included")));
        boolean custom = q.from != null || q.to != null;
        int page = Math.max(0, j.optInt("page"));
        q.approx = custom && Req.truthy(j.opt("geo"));
        double[] coords = coords(j);
        List<Offer> found = sorted(find(q), j.optString("orderby"), coords, q);
        int size = Math.max(1, params.optInt("page_size", 5));
        if (!q.approx && custom && found.size() <= page * size) {
            // The exact results have run out: go on with the ones near the places asked for.
            q.approx = true;
            page = 0;
            found = sorted(find(q), j.optString("orderby"), coords, q);
        }
        JSONArray result = new JSONArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) result.put(offerJson(found.get(i), coords));
        JSONObject filters = Req.obj("cargos", facet("cargo_type", q, "cargo", me.company), "risk_managers", facet("risk_manager", q, "risk", null),
                "attributes", facet("attributes", q, "attr", null), "bodies", facet("truck_type", q, "type", null),
                "types", facet("truck_body", q, "body", null), "toll_included", facet("toll_included", q, "toll", null));
        return Req.obj("custom", custom, "geo", q.approx, "page", page, "total", found.size(), "filters", filters, "result", result);
    }

    List<Offer> find(Query q) {
        List<Offer> out = new ArrayList<>();
        for (Offer o : offers) if (matches(o, q, null)) out.add(o);
        return out;
    }

    static double[] coords(JSONObject j) {
        JSONObject c = j.optJSONObject("coords");
        if (c == null) return null;
        double lat = Accounts.parseDouble(c.optString("latitude")), lng = Accounts.parseDouble(c.optString("longitude"));
        return lat == 0 && lng == 0 ? null : new double[]{lat, lng};
    }

    /**
     * orderby: comma-separated keys; a key is a path in the offer ("order.date", "order.lot.distance", "price"),
     * "path=value" sorts by whether it equals value, a leading "!" sorts descending, "gps" by distance to coords.
     * "" puts featured offers first, then the nearest to the place asked for (approximate results), then the earliest date.
     */
    List<Offer> sorted(List<Offer> list, String orderby, double[] coords, Query q) {
        List<String> keys = new ArrayList<>();
        for (String k : orderby.split(",")) if (!k.trim().isEmpty()) keys.add(k.trim());
        if (keys.isEmpty()) {
            keys.add("!featured");
            if (q.approx) keys.add("near");
            keys.add("order.date");
        }
        keys.add("id");
        Map<Offer, JSONObject> shown = new HashMap<>();
        for (Offer o : list) shown.put(o, offerJson(o, coords));
        List<Offer> out = new ArrayList<>(list);
        out.sort((a, b) -> {
            for (String k : keys) {
                boolean desc = k.startsWith("!");
                String key = desc ? k.substring(1) : k;
                int c = compare(sortValue(a, shown.get(a), key, coords, q), sortValue(b, shown.get(b), key, coords, q));
                if (c != 0) return desc ? -c : c;
            }
            return 0;
        });
        return out;
    }

    Object sortValue(Offer o, JSONObject shown, String key, double[] coords, Query q) {
        if (key.equals("gps")) return coords == null ? 0.0 : Req.km(coords[0], coords[1], o.fromCity.optDouble("lat"), o.fromCity.optDouble("lng"));
        if (key.equals("near")) {
            JSONObject p = q.from != null ? q.from : q.to;
            JSONObject c = q.from != null ? o.fromCity : o.toCity;
            return p == null ? 0.0 : Req.km(p.optDouble("lat"), p.optDouble("lng"), c.optDouble("lat"), c.optDouble("lng"));
        }
        String[] eq = key.split("=", 2);
        Object v = shown;
        for (String part : eq[0].split("\\.")) v = v instanceof JSONObject ? ((JSONObject) v).opt(part) : null;
        if (eq.length == 2) return v != null && v.toString().equals(eq[1]) ? 1.0 : 0.0;
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        return v;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try {
            return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    // ---------------------------------------------------------------- offer shape

    Offer offer(String uuid) {
        for (Offer o : offers) if (o.uuid.equals(uuid) || String.valueOf(o.id).equals(uuid)) return o;
        throw new ApiError("Oferta não encontrada.");
    }

    static Object num(double d) {
        return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }

    int roadKm(Offer o) {
        double km = Req.km(o.fromCity.optDouble("lat"), o.fromCity.optDouble("lng"), o.toCity.optDouble("lat"), o.toCity.optDouble("lng"));
        return (int) Math.round(km * 1.25);
    }

    JSONObject carrierJson(Offer o) {
        JSONObject c = Req.copy(o.carrier);
        for (String k : Accounts.COMPANY_KEYS) if (!c.has(k)) Accounts.put(c, k, "");
        Accounts.put(c, "type", "T");
        Accounts.put(c, "notifiable", 1);
        Accounts.put(c, "completed", 1);
        return c;
    }

    JSONObject addressJson(Offer o, boolean from) {
        JSONObject a = o.lot.optJSONObject(from ? "from" : "to"), c = from ? o.fromCity : o.toCity;
        return Req.obj("id", o.lot.optLong("id") * 10 + (from ? 1 : 2), "number", a.optString("number"), "complement", "",
                "zipcode", a.optString("zipcode"), "alias", "", "address", a.optString("address"), "district", a.optString("district"),
                "lat", a.has("lat") ? a.optDouble("lat") : c.optDouble("lat"), "lng", a.has("lng") ? a.optDouble("lng") : c.optDouble("lng"),
                "city", Req.obj("id", Long.parseLong(c.optString("id")), "uf", c.optString("uf"), "name", c.optString("name"),
                        "latitude", c.optDouble("lat"), "longitude", c.optDouble("lng"), "flag", 0));
    }

    JSONObject offerJson(Offer o, double[] coords) {
        JSONObject lot = o.lot, cargo = lot.optJSONObject("cargo"), ct = param("cargo_type", o.cargoType);
        String start = o.date, end = o.date;
        for (Offer x : offers) {
            if (x.lot == lot) {
                if (x.date.compareTo(start) < 0) start = x.date;
                if (x.date.compareTo(end) > 0) end = x.date;
            }
        }
        JSONObject attrs = new JSONObject();
        for (Long a : o.attrs) Accounts.put(attrs, String.valueOf(a), Req.obj("id", a, "description", param("attributes", a).optString("description")));
        JSONObject lotJson = Req.obj("id", lot.optLong("id"), "uuid", lot.optString("uuid"), "company", carrierJson(o),
                "from_address", addressJson(o, true), "to_address", addressJson(o, false),
                "quantity", num(lot.optDouble("quantity")), "price", num(lot.optDouble("price")), "price_type_id", lot.optLong("price_type_id"),
                "observation", lot.optString("observation"), "active", true,
                "cargo", Req.obj("id", cargo.optLong("id"), "name", cargo.optString("name"), "active", true,
                        "cargo_type", Req.obj("id", o.cargoType, "description", ct.optString("description"), "active", true, "favorite", false, "qty", 0)),
                "distance", roadKm(o), "start_date", start, "end_date", end, "max_quantity", num(lot.optDouble("quantity")), "attributes", attrs);
        JSONObject order = Req.obj("id", o.order.optLong("id"), "uuid", o.order.optString("uuid"), "active", true,
                "lot", lotJson, "period_id", o.order.optInt("period_id"), "date", o.date);
        Object hours = JSONObject.NULL;
        if (o.hours != null) {
            JSONObject h = new JSONObject();
            for (Integer hour : o.hours) Accounts.put(h, String.valueOf(hour), hourTaken(o, hour) == null);
            hours = h;
        }
        double dist = coords == null ? 0 : Req.km(coords[0], coords[1], o.fromCity.optDouble("lat"), o.fromCity.optDouble("lng"));
        JSONObject carrier = carrierJson(o);
        return Req.obj("id", o.id, "uuid", o.uuid, "active", true, "available", o.remaining > 0, "featured", o.seed.optBoolean("featured"),
                "owner_name", lot.optString("owner"), "order", order, "quantity", num(o.remaining), "price", num(lot.optDouble("price")),
                "distance", Math.round(dist), "carrier", carrier, "restrictions", names("attributes", o.attrs),
                "risk_managers", names("risk_manager", o.risks), "hours", hours, "toll_included", o.toll,
                "trucks", names("truck_type", o.types), "bodies", names("truck_body", o.bodies), "observation", o.seed.optString("observation"));
    }

    Freight hourTaken(Offer o, int hour) {
        for (Company c : s.accounts.companies) {
            for (Freight f : c.freights) if (f.offer == o && f.period == hour && f.status == 1) return f;
        }
        return null;
    }

    boolean accepts(Offer o, Vehicle v) {
        return (o.types.isEmpty() || o.types.contains(v.typeId)) && (o.bodies.isEmpty() || o.bodies.contains(v.bodyId));
    }

    JSONObject ableTrucks(Req r) {
        Company c = r.me().company;
        Offer o = offer(r.arg(0));
        JSONArray out = new JSONArray();
        for (Vehicle v : c.vehicles) if (v.active && accepts(o, v)) out.put(s.accounts.vehicleJson(v, false));
        return Req.obj("trucks", out);
    }

    // ---------------------------------------------------------------- acceptance and freights

    JSONObject accept(Req r) {
        Account me = r.me();
        if (!me.owner() && !"3".equals(me.group())) throw new ApiError("Você não tem permissão para aceitar ofertas.");
        Company c = me.company;
        Offer o = offer(r.arg(0));
        if (o.remaining <= 0) throw new ApiError("Esta oferta não está mais disponível.");
        JSONObject j = r.json;
        Vehicle v = null;
        for (Vehicle x : c.vehicles) if (x.id == Accounts.parseLong(j.optString("company_truck_id"))) v = x;
        if (v == null) throw new ApiError("Escolha um dos seus veículos.");
        if (!v.active) throw new ApiError("Este veículo está desativado.");
        if (!accepts(o, v)) throw new ApiError("Este veículo não é aceito nesta oferta.");
        Account d = null;
        for (Account x : s.accounts.drivers(c)) if (x.id() == Accounts.parseLong(j.optString("driver_id"))) d = x;
        if (d == null) throw new ApiError("Escolha um dos seus motoristas.");
        if (!d.active()) throw new ApiError("Este motorista está desativado.");
        for (Freight f : c.freights) if (f.offer == o && f.vehicleId == v.id && f.status == 1) return Req.obj("freight", "-2");
        if (c.balance < price()) throw new ApiError("Você não possui créditos suficientes para aceitar este frete.");
        int period = j.optInt("period_id");
        if (o.hours != null) {
            if (period == 0) throw new ApiError("Escolha o horário de carregamento.");
            if (!o.hours.contains(period)) throw new ApiError("Horário inválido para esta oferta.");
            if (hourTaken(o, period) != null) throw new ApiError("Este horário já foi reservado. Escolha outro.");
        } else {
            period = 0;
        }
        double truckTons = v.capacity / 1000.0, qty;
        if (o.lot.optLong("price_type_id") == 2) {
            qty = Math.min(truckTons, o.remaining);
        } else {
            qty = Accounts.parseLong(Req.digits(j.optString("capacity"))) / 1000.0;
            if (qty <= 0) throw new ApiError("Informe quanto vai carregar.");
            if (qty > truckTons * 1.75) throw new ApiError("A quantidade passa da capacidade do veículo.");
            if (qty > o.remaining) throw new ApiError("Restam apenas " + num(o.remaining) + " nesta oferta.");
        }
        Freight f = new Freight();
        f.id = s.nextId();
        f.uuid = UUID.randomUUID().toString();
        f.offer = o;
        f.company = c;
        f.vehicleId = v.id;
        f.vehicleList = s.accounts.vehicleJson(v, false);
        f.vehicleFreight = s.accounts.vehicleJson(v, true);
        f.driver = d;
        f.quantity = qty;
        f.period = period;
        f.created = f.updated = System.currentTimeMillis();
        c.freights.add(f);
        o.remaining = Math.round((o.remaining - qty) * 1000) / 1000.0;
        c.balance -= price();
        c.unseenFreights++;
        return Req.obj("freight", freightJson(f));
    }

    JSONObject freightJson(Freight f) {
        return Req.obj("id", f.id, "uuid", f.uuid, "active", f.status == 1, "available", true, "cancel_reason_id", 0,
                "company_vehicle_id", f.vehicleId, "company_truck_id", f.vehicleId, "driver", s.accounts.userJson(f.driver),
                "driver_id", f.driver.id(), "offer_id", f.offer.id, "quantity", num(f.quantity), "period_id", f.period,
                "status", f.status, "created_at", f.created, "updated_at", f.updated, "offer", offerJson(f.offer, null),
                "company_vehicle", Req.copy(f.vehicleList), "company_truck", Req.copy(f.vehicleFreight), "contact_type", "freight");
    }

    /** The freights a user sees: the whole company's for its owner, a driver's own otherwise; newest first. */
    List<Freight> freightsOf(Account a) {
        List<Freight> out = new ArrayList<>();
        for (Freight f : a.company.freights) if (a.owner() || f.driver == a) out.add(f);
        out.sort(Comparator.comparingLong((Freight f) -> f.created).reversed());
        return out;
    }

    Freight freight(Account a, String uuid) {
        for (Freight f : freightsOf(a)) if (f.uuid.equals(uuid)) return f;
        throw new ApiError("Frete não encontrado.");
    }

    JSONObject freights(Req r) {
        Account a = r.me();
        JSONArray arr = new JSONArray();
        String type = r.p("type");
        for (Freight f : freightsOf(a)) {
            if (type.equals("1") && f.status != 1 || type.equals("2") && f.status == 1) continue;
            arr.put(freightJson(f));
        }
        if (a.owner()) a.company.unseenFreights = 0;
        return Req.obj("freights", arr);
    }

    JSONObject sendLoadingOrder(Req r) {
        Account a = r.me();
        Freight f = freight(a, r.arg(0));
        if (a.email().isEmpty()) throw new ApiError("Cadastre um e-mail no seu perfil para receber a ordem.");
        JSONObject truck = f.vehicleList.optJSONObject("truck");
        s.mail(a.email(), "Ordem de carregamento " + f.uuid.substring(0, 8).toUpperCase(Locale.ROOT),
                "Origem: " + o(f).fromCity.optString("name") + " - " + o(f).fromCity.optString("uf")
                        + "\nDestino: " + o(f).toCity.optString("name") + " - " + o(f).toCity.optString("uf")
                        + "\nData: " + f.offer.date + (f.period > 0 ? " às " + f.period + "h" : "")
                        + "\nQuantidade: " + num(f.quantity) + "\nVeículo: " + truck.optString("plate")
                        + "\nMotorista: " + f.driver.fullName() + "\nTransportadora: " + f.offer.carrier.optString("name"));
        return Req.obj("msg", "Ordem enviada para " + a.email() + ".");
    }

    static Offer o(Freight f) {
        return f.offer;
    }

    // ---------------------------------------------------------------- messages

    Chat chatOf(Freight f, boolean create) {
        for (Chat c : chats) if (c.freight == f) return c;
        if (!create) return null;
        Chat c = new Chat();
        c.id = s.nextId();
        c.uuid = UUID.randomUUID().toString();
        c.freight = f;
        chats.add(c);
        return c;
    }

    List<Chat> chatsOf(Account a) {
        List<Chat> out = new ArrayList<>();
        List<Freight> mine = freightsOf(a);
        for (Chat c : chats) if (mine.contains(c.freight)) out.add(c);
        return out;
    }

    int unreadThreads(Company c) {
        int n = 0;
        for (Chat ch : chats) if (ch.freight.company == c && ch.msgs.size() > Math.max(ch.seen.getOrDefault(c.id(), 0), ch.from(c.id()))) n++;
        return n;
    }

    JSONObject addMessage(Chat ch, JSONObject writer, JSONObject sender, long fromId, long toId, String body) {
        JSONObject m = Req.obj("id", s.nextId(), "uuid", UUID.randomUUID().toString(), "body", body, "created_at", Req.now(),
                "updated_at", Req.now(), "writer", writer, "writer_id", writer.optLong("id"), "sender", sender,
                "from_id", fromId, "to_id", toId, "freight_id", ch.freight.id, "offer_id", ch.freight.offer.id);
        ch.msgs.add(m);
        ch.seen.put(fromId, ch.msgs.size());
        return m;
    }

    JSONObject sendMessage(Req r) {
        Account a = r.me();
        String body = r.p("body");
        if (body.isEmpty()) throw new ApiError("Escreva a sua mensagem.");
        Chat ch = null;
        if (!r.p("message_uuid").isEmpty()) {
            for (Chat c : chatsOf(a)) if (c.uuid.equals(r.p("message_uuid"))) ch = c;
            if (ch == null) throw new ApiError("Conversa não encontrada.");
        } else {
            ch = chatOf(freight(a, r.p("freight_uuid")), true);
        }
        Company c = a.company;
        JSONObject m = addMessage(ch, s.accounts.userJson(a), s.accounts.companyJson(c), c.id(), ch.freight.offer.carrier.optLong("id"), body);
        return Req.obj("message", Req.obj("uuid", m.optString("uuid"), "chat", ch.uuid));
    }

    /** A carrier's answer in the conversation about a freight (carriers have no app here). */
    JSONObject carrierMessage(Freight f, String body) {
        Chat ch = chatOf(f, true);
        JSONObject master = f.offer.carrier.optJSONObject("master");
        JSONObject writer = Req.obj("id", master.optLong("id"), "username", master.optString("email"), "name", master.optString("name"),
                "photo", master.optString("photo"), "email", master.optString("email"));
        JSONObject sender = carrierJson(f.offer);
        sender.remove("master");
        return addMessage(ch, writer, sender, f.offer.carrier.optLong("id"), f.company.id(), body);
    }

    JSONObject messageSummary(Req r) {
        Account a = r.me();
        Company c = a.company;
        List<Chat> list = chatsOf(a);
        list.removeIf(ch -> ch.msgs.size() <= ch.from(c.id()));
        list.sort(Comparator.comparing((Chat ch) -> ch.msgs.get(ch.msgs.size() - 1).optLong("id")).reversed());
        JSONArray freightMsgs = new JSONArray();
        for (Chat ch : list) {
            JSONObject last = ch.msgs.get(ch.msgs.size() - 1);
            JSONObject master = ch.freight.offer.carrier.optJSONObject("master");
            String photo = master == null ? "" : master.optString("photo");
            freightMsgs.put(Req.obj("id", ch.id, "uuid", ch.uuid, "to", ch.freight.offer.carrier.optString("name"),
                    "subject", "Frete " + ch.freight.uuid.substring(0, 8).toUpperCase(Locale.ROOT), "body", last.optString("body"),
                    "created_at", last.optString("created_at"), "unread", ch.msgs.size() > ch.seen.getOrDefault(c.id(), 0),
                    "avatar", photo.isEmpty() ? "" : s.getBaseUrl() + "/uploads/" + photo,
                    "freight", freightJson(ch.freight), "freight_id", ch.freight.id, "offer_id", ch.freight.offer.id));
        }
        // A trucker company only talks with carriers about its freights: no offer or lot conversations.
        return Req.obj("titles", Req.obj("freight_messages", "Transportadoras", "offer_messages", "Caminhoneiros", "lot_messages", "Donos da carga"),
                "freight_messages", freightMsgs, "offer_messages", new JSONArray(), "lot_messages", new JSONArray());
    }

    JSONObject messageList(Req r, String uuid) {
        Account a = r.me();
        if (uuid.isEmpty()) return Req.obj("result", new JSONArray());
        for (Chat ch : chatsOf(a)) {
            if (!ch.uuid.equals(uuid)) continue;
            long cid = a.company.id();
            JSONArray out = new JSONArray();
            for (int i = ch.from(cid); i < ch.msgs.size(); i++) {
                JSONObject m = Req.copy(ch.msgs.get(i));
                Accounts.put(m, "me", m.optLong("from_id") == cid ? 1 : 0);
                Accounts.put(m, "unread", i >= ch.seen.getOrDefault(cid, 0));
                out.put(m);
            }
            ch.seen.put(cid, ch.msgs.size());
            return Req.obj("result", out, "freight", freightJson(ch.freight));
        }
        for (Freight f : freightsOf(a)) {
            // A freight's uuid names its conversation too (the screen opened from a loading order knows only that).
            if (!f.uuid.equals(uuid)) continue;
            Chat ch = chatOf(f, false);
            return ch == null ? Req.obj("result", new JSONArray(), "freight", freightJson(f)) : messageList(r, ch.uuid);
        }
        throw new ApiError("Conversa não encontrada.");
    }

    JSONObject deleteChat(Req r) {
        Account a = r.me();
        Freight f = freight(a, r.arg(0));
        Chat ch = chatOf(f, false);
        if (ch == null) throw new ApiError("Conversa não encontrada.");
        ch.clearedAt.put(a.company.id(), ch.msgs.size());
        ch.seen.put(a.company.id(), ch.msgs.size());
        return Req.obj("deleted", ch.uuid);
    }

    JSONObject contacts(Req r) {
        Account a = r.me();
        JSONArray out = new JSONArray();
        for (Freight f : freightsOf(a)) {
            JSONObject c = s.accounts.userJson(f.driver);
            c.remove("uuid");
            String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(f.updated));
            for (Object[] kv : new Object[][]{{"id", f.id}, {"uuid", f.uuid}, {"company_truck_id", f.vehicleId}, {"driver_id", f.driver.id()},
                    {"offer_id", f.offer.id}, {"quantity", (int) Math.round(f.quantity)}, {"status", f.status}, {"created_at", when},
                    {"updated_at", when}, {"status_date", when}, {"contact_type", "freight"},
                    {"description", o(f).fromCity.optString("name") + " - " + o(f).toCity.optString("name")},
                    {"company_truck", Req.copy(f.vehicleList.optJSONObject("truck"))}}) {
                Accounts.put(c, (String) kv[0], kv[1]);
            }
            Accounts.put(c.optJSONObject("company_truck"), "company", s.accounts.companyJson(f.company)); // the truck's owner
            out.put(c);
        }
        return Req.obj("contacts", out);
    }

    // ---------------------------------------------------------------- tracks, cities, CEP

    JSONObject track(Req r) {
        JSONArray list = r.json.optJSONArray("tracks");
        if (list == null) throw new ApiError("Nenhuma posição enviada.");
        Account me = r.session.account;
        int stored = 0, recognized = 0;
        Set<String> known = new LinkedHashSet<>();
        for (JSONObject t : s.tracks) known.add(t.optString("key"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            if (t == null) continue;
            Account a = t.optString("uuid").isEmpty() ? me : s.accounts.find(t.optString("uuid"));
            if (a == null) continue;
            recognized++;
            String key = a.uuid() + "|" + t.optString("lat") + "|" + t.optString("lng") + "|" + t.optString("date") + "|"
                    + t.optString("freight_uuid") + "|" + t.optString("checkin") + "|" + t.optString("origin");
            if (!known.add(key)) continue;
            JSONObject row = Req.copy(t);
            Accounts.put(row, "key", key);
            Accounts.put(row, "user", a.uuid());
            Accounts.put(row, "received_at", Req.now());
            s.tracks.add(row);
            stored++;
            if (!t.optString("freight_uuid").isEmpty() && t.has("checkin")) {
                for (Freight f : a.company.freights) {
                    if (!f.uuid.equals(t.optString("freight_uuid"))) continue;
                    f.events.add(row);
                    f.updated = System.currentTimeMillis();
                    // Arriving at the destination concludes the freight.
                    if (Req.truthy(t.opt("checkin")) && !Req.truthy(t.opt("origin"))) f.status = 2;
                }
            }
        }
        if (recognized == 0 && list.length() > 0) throw new ApiError("Sua sessão expirou. Faça o login novamente.");
        return Req.obj("received", list.length(), "stored", stored);
    }

    JSONObject cityList() {
        JSONArray out = new JSONArray();
        for (JSONObject c : cities) out.put(Req.obj("id", c.optString("id"), "name", c.optString("name"), "uf", c.optString("uf")));
        return Req.obj("result", out);
    }

    JSONObject cep(String cep) {
        JSONObject e = ceps.optJSONObject(Req.digits(cep));
        if (e == null) throw new ApiError("CEP não encontrado.");
        JSONObject c = city(e.optString("city"));
        String street = e.optString("logr");
        return Req.obj("cep", Req.fmtCep(cep), "city", c.optString("name"), "state", c.optString("uf"), "city_id", c.optString("id"),
                "r", Req.obj("logr", street, "LOG_NOME", street, "district", e.optString("district"), "BAI_NO", e.optString("district")));
    }
}
