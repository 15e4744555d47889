// Replacement for the app's backend (<url>/api/v1/...), which can't be had: what the server keeps in memory.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Model {
    private Model() {
    }

    /** A user: its public fields (as the app reads them) and what only the server keeps. */
    static class Account {
        final JSONObject user;
        String password = "";
        String facebookId = "";
        String googleId = "";
        String googleToken = "";
        String smsCode = "";
        String emailToken = "";
        Company company;
        final JSONObject device = new JSONObject();

        Account(JSONObject user) {
            this.user = user;
        }

        long id() {
            return user.optLong("id");
        }

        String uuid() {
            return user.optString("uuid");
        }

        String email() {
            return user.optString("email");
        }

        String group() {
            return user.optString("group");
        }

        boolean owner() {
            return "1".equals(group());
        }

        boolean active() {
            return Req.truthy(user.opt("active"));
        }

        String fullName() {
            return (user.optString("name") + " " + user.optString("lastname")).trim();
        }
    }

    /** A trucker company: its public fields and what belongs to it. */
    static class Company {
        final JSONObject data;
        long balance;
        Account owner;
        final List<Account> members = new ArrayList<>();
        final List<Vehicle> vehicles = new ArrayList<>();
        final List<Freight> freights = new ArrayList<>();
        final Set<Long> favoriteCargo = new TreeSet<>();
        final Map<Long, JSONObject> routes = new LinkedHashMap<>();
        final Map<Long, JSONObject> places = new LinkedHashMap<>();
        int unseenFreights;

        Company(JSONObject data) {
            this.data = data;
        }

        long id() {
            return data.optLong("id");
        }
    }

    /** A company vehicle: a truck or tractor with its trailers, a type and a body. */
    static class Vehicle {
        final long id;
        final Company company;
        boolean active = true;
        long typeId;
        long bodyId;
        double length;
        String weight = "";
        long capacity;
        JSONObject truck = new JSONObject();
        JSONArray trailers = new JSONArray();

        Vehicle(long id, Company company) {
            this.id = id;
            this.company = company;
        }
    }

    /** One offer of the seed: part of an order (a day of a lot) put on the market by a carrier. */
    static class Offer {
        long id;
        String uuid;
        JSONObject seed, order, lot, carrier;
        String date;
        double remaining;
        List<Long> types, bodies, risks, attrs;
        long cargoType;
        boolean toll;
        List<Integer> hours;
        JSONObject fromCity, toCity;
    }

    /** An accepted offer: one truck, one driver, a quantity and maybe an hour. */
    static class Freight {
        long id;
        String uuid;
        Offer offer;
        Company company;
        long vehicleId;
        JSONObject vehicleList, vehicleFreight;
        Account driver;
        double quantity;
        int period;
        int status = 1;
        long created, updated;
        final List<JSONObject> events = new ArrayList<>();
    }

    /** A conversation about a freight between the trucker company and the offer's carrier. */
    static class Chat {
        long id;
        String uuid;
        Freight freight;
        final List<JSONObject> msgs = new ArrayList<>();
        final Map<Long, Integer> seen = new HashMap<>();
        final Map<Long, Integer> clearedAt = new HashMap<>();

        int from(long companyId) {
            return clearedAt.getOrDefault(companyId, 0);
        }
    }

    /** An answer with the error envelope: status -1 and error.errmsg holding these texts. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String[] msgs;

        ApiError(String... msgs) {
            super(msgs[0]);
            this.msgs = msgs;
        }
    }

    /** A session: its id, and the account once logged in (null while anonymous). */
    static class Session {
        final String id;
        Account account;
        long lastSeen = System.currentTimeMillis();

        Session(String id, Account account) {
            this.id = id;
            this.account = account;
        }
    }
}
