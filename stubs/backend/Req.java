// Replacement for the app's backend (<url>/api/v1/...), which can't be had: one request as the server reads it, plus shared helpers.
package backend;

import backend.Model.*;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** A parsed request: method, path below /api/v1/, parameters (query, form or multipart), JSON body and uploaded files. */
class Req {
    String method;
    String path;
    String[] seg;
    final List<String> args = new ArrayList<>();
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new LinkedHashMap<>();
    JSONObject json = new JSONObject();
    String sidHeader;
    String sidCookie;
    Session session;

    static Req read(HttpExchange ex, String path) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = path;
        r.seg = path.isEmpty() ? new String[0] : path.split("/");
        for (int i = 0; i < r.seg.length; i++) r.seg[i] = decode(r.seg[i]);
        r.sidHeader = ex.getRequestHeaders().getFirst("Session-Id");
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) r.sidCookie = kv[1];
            }
        }
        parseForm(r.params, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            r.parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.contains("json") || text.startsWith("{")) {
                try {
                    r.json = new JSONObject(text);
                } catch (Exception e) {
                    throw new ApiError("Os dados enviados não são um JSON válido.");
                }
            } else {
                parseForm(r.params, text);
            }
        }
        return r;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseForm(Map<String, String> into, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (Exception e) {
                into.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** multipart/form-data: text parts become parameters, parts with a filename become files. */
    void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new ApiError("Envio sem boundary.");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = headerAttr(head, "name");
            String fileName = headerAttr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, data);
                    fileNames.put(name, fileName);
                    for (String line : head.split("\r\n")) {
                        if (line.toLowerCase().startsWith("content-type:")) fileTypes.put(name, line.substring(13).trim());
                    }
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static String headerAttr(String head, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Matches "GET users/sms/check/*": '*' takes one segment, kept in args. */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) return false;
        String[] p = pattern.split("/");
        if (p.length != seg.length) return false;
        for (int i = 0; i < p.length; i++) if (!p[i].equals("*") && !p[i].equals(seg[i])) return false;
        args.clear();
        for (int i = 0; i < p.length; i++) if (p[i].equals("*")) args.add(seg[i]);
        return true;
    }

    String arg(int i) {
        return args.get(i);
    }

    /** A parameter from the query, form or JSON body, trimmed; "" when absent. */
    String p(String key) {
        String v = params.get(key);
        if (v == null && json.has(key) && !json.isNull(key)) v = json.opt(key).toString();
        return v == null ? "" : v.trim();
    }

    boolean has(String key) {
        return params.containsKey(key) || json.has(key);
    }

    Account me() {
        if (session == null || session.account == null) throw new ApiError("Sua sessão expirou. Faça o login novamente.");
        return session.account;
    }

    // ---------------------------------------------------------------- shared helpers

    static final Random RANDOM = new Random();

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** CPF (11 digits) or CNPJ (14 digits) in its usual mask; anything else as given. */
    static String fmtDoc(String s) {
        String d = digits(s);
        if (d.length() == 11) return d.replaceAll("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
        if (d.length() == 14) return d.replaceAll("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
        return s == null ? "" : s.trim();
    }

    static String fmtPhone(String s) {
        String d = digits(s);
        if (d.length() == 10) return d.replaceAll("(\\d{2})(\\d{4})(\\d{4})", "($1) $2-$3");
        if (d.length() == 11) return d.replaceAll("(\\d{2})(\\d{5})(\\d{4})", "($1) $2-$3");
        return s == null ? "" : s.trim();
    }

    static String fmtCep(String s) {
        String d = digits(s);
        return d.length() == 8 ? d.substring(0, 5) + "-" + d.substring(5) : (s == null ? "" : s.trim());
    }

    static boolean validCpf(String s) {
        String d = digits(s);
        if (d.length() != 11 || d.chars().distinct().count() == 1) return false;
        for (int n = 9; n <= 10; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) sum += (d.charAt(i) - '0') * (n + 1 - i);
            int check = (sum * 10) % 11 % 10;
            if (check != d.charAt(n) - '0') return false;
        }
        return true;
    }

    static boolean validCnpj(String s) {
        String d = digits(s);
        if (d.length() != 14 || d.chars().distinct().count() == 1) return false;
        int[] w = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        for (int n = 12; n <= 13; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) sum += (d.charAt(i) - '0') * w[i + 13 - n];
            int check = sum % 11 < 2 ? 0 : 11 - sum % 11;
            if (check != d.charAt(n) - '0') return false;
        }
        return true;
    }

    static boolean validEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean truthy(Object v) {
        if (v == null || v == JSONObject.NULL) return false;
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    static String code(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of a JSON array (numbers or strings), or of a scalar; empty list otherwise. */
    static List<Long> ids(Object v) {
        List<Long> out = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) addId(out, a.opt(i));
        } else {
            addId(out, v);
        }
        return out;
    }

    private static void addId(List<Long> out, Object v) {
        try {
            if (v != null && v != JSONObject.NULL) out.add(Long.parseLong(v.toString().trim()));
        } catch (NumberFormatException ignored) {
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
