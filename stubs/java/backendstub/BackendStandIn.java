/*
 * Stand-in for the app's backend (payments.example and pay.example), which can't be had here: a
 * small HTTP server on this machine that keeps accounts, cards, sessions, devices and transactions
 * in memory, seeded from stubs/backend-seed.json, and does the real checks. Its answers follow the
 * app's services: JSON with "result" 1 on success, else an "error" code. The app's requests reach
 * it through the "stubs.backend" setting that the AndroidNetworking stand-in reads.
 * It also stands in for the export hosts (app.xml, web images, push registration), which the test
 * setting jdk.net.hosts.file (stubs/hosts) points at 127.0.0.1: HTTPS on port 443, with the key
 * that build-android.sh makes and the tests' trust store (javax.net.ssl.trustStore) holds, and
 * plain HTTP on port 80 for the menu images alone.
 */
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {
    static final int WRONG = 1, NOT_ACTIVATED = 2, UNKNOWN = 3, WRONG_PIN = 5, WRONG_CVC = 6, NO_SESSION = 100;

    private final JSONObject seed;
    public final Map<String, JSONObject> accounts = new HashMap<>();
    public final List<JSONObject> cards = new ArrayList<>();
    public final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private HttpServer exportServer;
    private HttpsServer tlsExportServer;
    /** The app.xml that ap.php hands out; null answers 304, nothing changed. */
    public String appXml;
    /** The Datamodif header sent with app.xml, "yyyy-MM-dd HH:mm:ss". */
    public String appXmlDate = "2019-10-31 18:30:00";
    /** The push tokens register.php has recorded. */
    public final List<String> pushTokens = new ArrayList<>();

    public BackendStandIn(String seedPath) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("email"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("cards");
        for (int i = 0; i < list.length(); i++) {
            cards.add(list.getJSONObject(i));
        }
    }

    /**
     * Starts on a free port of the loopback address and points the app's hosts at it.
     */
    public static BackendStandIn start() throws IOException, JSONException {
        BackendStandIn backend = new BackendStandIn("stubs/backend-seed.json");
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        System.setProperty("stubs.backend", "http://127.0.0.1:" + backend.server.getAddress().getPort());
        try {
            backend.exportServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            backend.exportServer.createContext("/export/webimg.php", backend::handleExport);
            backend.exportServer.start();
            backend.tlsExportServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            backend.tlsExportServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            backend.tlsExportServer.createContext("/", backend::handleExport);
            backend.tlsExportServer.start();
        } catch (IOException | GeneralSecurityException e) {
            System.out.println("backend stand-in: the export hosts need ports 80 and 443 of 127.0.0.1 and the trust store's key: " + e);
        }
        return backend;
    }

    /** Serves with the key in the trust store that the tests run with. */
    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
        if (exportServer != null) {
            exportServer.stop(0);
        }
        if (tlsExportServer != null) {
            tlsExportServer.stop(0);
        }
        System.clearProperty("stubs.backend");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * ap.php (the app.xml), webimg.php (a picture by id) and register.php (a push token).
     */
    private synchronized void handleExport(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.endsWith("/ap.php")) {
            if (appXml == null) {
                send(exchange, 304, "text/xml", new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Datamodif", appXmlDate);
                send(exchange, 200, "text/xml", appXml.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.endsWith("/webimg.php")) {
            String color = seed.optJSONObject("webimages").optString(String.valueOf(query.get("id")), null);
            if (color == null) {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png(Integer.parseInt(color.substring(1), 16)));
            }
        } else if (path.endsWith("/register.php") && query.containsKey("dtoken")) {
            pushTokens.add(query.get("dtoken"));
            send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        byte[] body;
        String type = "application/json";
        int status = 200;
        try {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
            if (name.equals("cardimage") || name.equals("merchantimage")) {
                String color = seed.getJSONObject(name + "s").optString(query.get(name.equals("cardimage") ? "usage" : "merchant"), null);
                body = color == null ? new byte[0] : png(Integer.parseInt(color.substring(1), 16));
                type = "image/png";
                status = color == null || account(query) == null ? 404 : 200;
            } else if (name.equals("terms") || name.equals("pay_login")) {
                body = ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else {
                body = answer(name, query).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        send(exchange, status, type, body);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 1);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("result", 0).put("error", code);
    }

    private JSONObject account(Map<String, String> query) {
        String email = sessions.get(query.get("sid"));
        return email == null ? null : accounts.get(email);
    }

    private JSONObject card(Map<String, String> query) {
        for (JSONObject card : cards) {
            if (query.containsKey("serial") ? card.optString("serial").equals(query.get("serial"))
                    : query.containsKey("cardno") ? card.optString("serial").equals(query.get("cardno"))
                    : card.optString("uid").equalsIgnoreCase(String.valueOf(query.get("uid")))) {
                return card;
            }
        }
        return null;
    }

    private String newSession(JSONObject account) throws JSONException {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, account.getString("email"));
        return sid;
    }

    synchronized JSONObject answer(String name, Map<String, String> query) throws JSONException {
        switch (name) {
            case "checkemail": {
                JSONObject account = accounts.get(query.get("email"));
                return ok().put("needsregister", account == null ? 1 : 0).put("hasnetworkid", account != null && account.has("networkid") ? 1 : 0);
            }
            case "login":
            case "loginnetwork": {
                JSONObject found = null;
                for (JSONObject account : accounts.values()) {
                    if (name.equals("login") ? account.getString("email").equals(query.get("email"))
                            : account.optString("networkid").equals(query.get("userid"))) {
                        found = account;
                    }
                }
                if (found == null) {
                    return error(UNKNOWN);
                }
                if (!found.getString("password").equals(query.get("password"))) {
                    return error(WRONG);
                }
                if (!found.getBoolean("activated")) {
                    return error(NOT_ACTIVATED);
                }
                return ok().put("sid", newSession(found)).put("email", found.getString("email")).put("hasnetworkid", found.has("networkid") ? 1 : 0);
            }
            case "register": {
                String email = query.get("email");
                if (accounts.containsKey(email)) {
                    return error(WRONG);
                }
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                accounts.put(email, new JSONObject().put("email", email).put("password", query.get("password")).put("activated", false)
                        .put("activationcode", code).put("name", email).put("devices", new JSONArray()));
                // The real backend e-mails the code; the stand-in prints it.
                System.out.println("backend stand-in: activation code for " + email + ": " + code);
                return ok();
            }
            case "activate": {
                JSONObject account = accounts.get(query.get("email"));
                if (account == null || !account.optString("activationcode").equals(query.get("code"))) {
                    return error(WRONG);
                }
                account.put("activated", true);
                return ok();
            }
            case "cardcheck":
                return cardCheck(query);
            default:
                break;
        }
        JSONObject account = account(query);
        if (account == null) {
            return error(NO_SESSION);
        }
        String email = account.getString("email");
        switch (name) {
            case "checksession":
                return ok();
            case "logout":
                sessions.remove(query.get("sid"));
                return ok();
            case "carddatas": {
                // The chosen card comes first (the app transfers onto the first card), the others in their order.
                List<JSONObject> own = new ArrayList<>();
                for (JSONObject card : cards) {
                    if (email.equals(card.optString("owner"))) {
                        own.add(card.getInt("selected") == 1 ? 0 : own.size(), cardJson(card, account));
                    }
                }
                return ok().put("cards", new JSONArray(own)).put("balancetypes", seed.getJSONArray("balancetypes"));
            }
            case "selectcard":
            case "cardstate":
            case "deletecard": {
                JSONObject card = card(query);
                if (card == null || !email.equals(card.optString("owner"))) {
                    return error(UNKNOWN);
                }
                if (name.equals("selectcard")) {
                    for (JSONObject other : cards) {
                        if (email.equals(other.optString("owner"))) {
                            other.put("selected", other == card ? 1 : 0);
                        }
                    }
                } else if (name.equals("cardstate")) {
                    if ("1".equals(query.get("state")) && !card.getString("cvc").equals(query.get("cvc"))) {
                        return error(UNKNOWN);
                    }
                    card.put("active", Integer.parseInt(query.get("state")));
                } else if (account.has("networkid") && total(card) != 0) {
                    return error(WRONG);
                } else {
                    card.remove("owner");
                    card.put("selected", 0);
                }
                return ok();
            }
            case "cardtransfer": {
                JSONObject from = card(map("cardno", query.get("from")));
                JSONObject to = card(map("cardno", query.get("to")));
                if (from == null || to == null || from == to || !email.equals(from.optString("owner")) || !email.equals(to.optString("owner"))) {
                    return error(UNKNOWN);
                }
                JSONObject source = from.getJSONObject("balances");
                JSONObject target = to.getJSONObject("balances");
                for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                    String type = it.next();
                    target.put(type, target.optInt(type) + source.getInt(type));
                }
                from.put("balances", new JSONObject());
                return ok();
            }
            case "cardregister": {
                JSONObject card = card(query);
                if (card == null || query.containsKey("serial") && !card.getString("cvc").equals(query.get("cvc"))) {
                    return error(UNKNOWN);
                }
                if (!card.getString("pin").equals(query.get("pin"))) {
                    return error(WRONG_PIN);
                }
                if (card.has("owner")) {
                    return error(email.equals(card.getString("owner")) ? 2 : 1);
                }
                card.put("owner", email).put("bearer", account.optString("name"));
                return ok();
            }
            case "pushdevices":
                return ok().put("devices", account.getJSONArray("devices"));
            case "pushdevice": {
                JSONArray devices = account.getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (devices.getJSONObject(i).getString("playerid").equals(query.get("playerid"))) {
                        devices.getJSONObject(i).put("enabled", Integer.parseInt(query.get("enabled")));
                        return ok();
                    }
                }
                return error(UNKNOWN);
            }
            case "userdata": {
                JSONObject userdata = new JSONObject(account.toString());
                userdata.remove("password");
                userdata.remove("activationcode");
                userdata.remove("devices");
                return ok().put("userdata", userdata);
            }
            case "transactions":
                return transactions(email, Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("count")));
            default:
                return error(UNKNOWN);
        }
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static int total(JSONObject card) throws JSONException {
        int total = 0;
        JSONObject balances = card.getJSONObject("balances");
        for (Iterator<String> it = balances.keys(); it.hasNext(); ) {
            total += balances.getInt(it.next());
        }
        return total;
    }

    /**
     * Without a PIN the card (and its CVC) is only checked; with the right PIN the card's data and
     * its owner's account come back.
     */
    private JSONObject cardCheck(Map<String, String> query) throws JSONException {
        JSONObject card = card(query);
        if (card == null) {
            return error(UNKNOWN);
        }
        if (query.containsKey("serial") && !card.getString("cvc").equals(query.get("cvc"))) {
            return error(WRONG_CVC);
        }
        if (!query.containsKey("pin")) {
            return ok();
        }
        if (!card.getString("pin").equals(query.get("pin"))) {
            return error(WRONG_PIN);
        }
        JSONObject owner = accounts.get(card.optString("owner"));
        return ok().put("bearer", card.getString("bearer")).put("cardno", card.getString("serial"))
                .put("cardtypename", card.getString("cardtypename")).put("uid", card.getString("uid"))
                .put("email", owner == null ? "" : owner.getString("email"))
                .put("userid", owner == null ? "" : owner.optString("networkid"))
                .put("hasnetworkid", owner != null && owner.has("networkid") ? 1 : 0)
                .put("isnetworklogin", owner != null && owner.has("networkid") ? 1 : 0)
                .put("free", owner == null ? 1 : 0);
    }

    private JSONObject cardJson(JSONObject card, JSONObject account) throws JSONException {
        JSONArray balances = new JSONArray();
        JSONObject values = card.getJSONObject("balances");
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String type = it.next();
            balances.put(new JSONObject().put("typeid", Integer.parseInt(type)).put("value", values.getInt(type)));
        }
        return new JSONObject().put("usage", card.getString("usage")).put("bearer", card.getString("bearer"))
                .put("cardno", card.getString("serial")).put("validuntil", card.getString("validuntil"))
                .put("usagestarted", card.getString("usagestarted")).put("registered", card.getString("registered"))
                .put("selected", card.getInt("selected")).put("active", card.getInt("active")).put("cantopup", card.getInt("cantopup"))
                .put("hasnetworkid", account.has("networkid") ? 1 : 0).put("balances", balances);
    }

    /**
     * The account's transactions, newest first: the seed's template repeated up to its count,
     * each with its own receipt id and a date one day earlier than the one before.
     */
    private JSONObject transactions(String email, int offset, int count) throws JSONException {
        JSONArray page = new JSONArray();
        JSONObject own = seed.getJSONObject("transactions").optJSONObject(email);
        int total = own == null ? 0 : own.getInt("count");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = offset; i < Math.min(total, offset + count); i++) {
            JSONArray template = own.getJSONArray("template");
            JSONObject purchase = new JSONObject(template.getJSONObject(i % template.length()).toString());
            Calendar date = Calendar.getInstance();
            date.set(2019, Calendar.OCTOBER, 31, 12, 30, 15);
            date.add(Calendar.DAY_OF_MONTH, -i);
            page.put(purchase.put("RECEIPTID", String.format(Locale.US, "R-%05d", i + 1)).put("DATE", format.format(date.getTime()))
                    .put("CURRENCY", "HUF").put("DISPCURRENCY", "Ft"));
        }
        return ok().put("units", seed.getJSONArray("units")).put("purchases", page);
    }

    /**
     * A 16x16 PNG of one colour.
     */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 16; y++) {
                    deflate.write(0);
                    for (int x = 0; x < 16; x++) {
                        deflate.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(data, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream data, String type, byte[] content) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        data.writeInt(content.length);
        data.writeBytes(type);
        data.write(content);
        data.writeInt((int) crc.getValue());
    }
}
