package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CRM server the app signs in to ("obnodorDomain"): a small HTTP server on
 * 127.0.0.1. Requests are form POSTs with "login" and "password"; answers are JSON, and a wrong
 * login or password is refused (403) with a message.
 *   /api/auth                       {"status":"OK"}
 *   /api/settings                   {"status":"OK","settings":{name: value}} of the account
 *   /api/programs                   {"deal_schemes":[{"id","name"}]}
 *   /api/contacts type, program_id, name, number, comment
 *                                   {"status":"success","link"} ("error" and a message when refused)
 *   /api/errors name, content       kept as uploads "errors/<name>"
 *   /api/debug any fields           kept as uploads "debug/<field>"
 *   /api/version versionCode        {"isNewVersion","versionName","url"}, url serving the APK
 *   /apk                            the APK's bytes
 *   GET /contacts/<id>              the contact, the page a contact's link opens
 */
public class CrmServer {
    private final Map<String, String> accounts;
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> uploads = new ConcurrentHashMap<>();
    private final List<JSONObject> programs = new CopyOnWriteArrayList<>();
    private final List<JSONObject> contacts = new CopyOnWriteArrayList<>();
    private volatile byte[] apk;
    private volatile String apkVersionName;
    private volatile int apkVersionCode;
    private HttpServer http;

    /** accounts: login -> password. */
    public CrmServer(Map<String, String> accounts) {
        this.accounts = new HashMap<>(accounts);
        for (String login : accounts.keySet()) {
            settings.put(login, new ConcurrentHashMap<>());
            uploads.put(login, new ConcurrentHashMap<>());
        }
    }

    /** The account's settings (PREFERENCES names), to be changed in place. */
    public Map<String, Object> settings(String login) { return settings.get(login); }

    /** What the account uploaded, by "errors/<file>" or "debug/<field>". */
    public Map<String, String> uploads(String login) { return uploads.get(login); }

    public void addProgram(int id, String name) throws Exception {
        programs.add(new JSONObject().put("id", id).put("name", name));
    }

    public void setApk(String versionName, int versionCode, byte[] bytes) {
        apkVersionName = versionName;
        apkVersionCode = versionCode;
        apk = bytes;
    }

    /** Port 0 takes a free port. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/contacts/")) {
                int id = Integer.parseInt(path.substring("/contacts/".length()));
                reply(exchange, 200, contacts.get(id - 1).toString().getBytes("UTF-8"));
                return;
            }
            Map<String, String> p = form(exchange.getRequestBody());
            String login = p.get("login");
            if (login == null || !accounts.containsKey(login) || !accounts.get(login).equals(p.get("password"))) {
                reply(exchange, 403, new JSONObject().put("status", "error").put("message", "Wrong login or password"));
                return;
            }
            JSONObject answer = new JSONObject().put("status", "OK");
            switch (path) {
                case "/api/auth":
                    break;
                case "/api/settings":
                    answer.put("settings", new JSONObject(settings.get(login)));
                    break;
                case "/api/programs":
                    answer.put("deal_schemes", new JSONArray(programs));
                    break;
                case "/api/contacts":
                    answer = createContact(p, base);
                    break;
                case "/api/errors":
                    uploads.get(login).put("errors/" + p.get("name"), p.get("content"));
                    break;
                case "/api/debug":
                    for (Map.Entry<String, String> field : p.entrySet()) {
                        if (!field.getKey().equals("login") && !field.getKey().equals("password")) {
                            uploads.get(login).put("debug/" + field.getKey(), field.getValue());
                        }
                    }
                    break;
                case "/api/version":
                    answer.put("isNewVersion", apk != null && apkVersionCode > Integer.parseInt(p.get("versionCode")))
                            .put("versionName", apkVersionName).put("url", base + "/apk");
                    break;
                case "/apk":
                    if (apk == null) reply(exchange, 404, new JSONObject().put("status", "error").put("message", "No APK"));
                    else reply(exchange, 200, apk);
                    return;
                default:
                    reply(exchange, 404, new JSONObject().put("status", "error").put("message", "Unknown " + path));
                    return;
            }
            reply(exchange, 200, answer);
        } catch (Exception e) {
            try {
                reply(exchange, 400, new JSONObject().put("status", "error").put("message", String.valueOf(e)));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    /** A lead needs a known program; other types keep none. */
    private JSONObject createContact(Map<String, String> p, String base) throws Exception {
        String type = p.get("type");
        int programId = Integer.parseInt(p.get("program_id"));
        boolean known = false;
        for (JSONObject program : programs) known |= program.getInt("id") == programId;
        if (!type.equals("lead") && !type.equals("contact") && !type.equals("company")) {
            return new JSONObject().put("status", "error").put("message", "Unknown type " + type);
        }
        if (type.equals("lead") && !known) {
            return new JSONObject().put("status", "error").put("message", "Unknown program " + programId);
        }
        synchronized (contacts) {
            int id = contacts.size() + 1;
            contacts.add(new JSONObject().put("id", id).put("type", type).put("program_id", type.equals("lead") ? programId : 0)
                    .put("name", p.get("name")).put("number", p.get("number")).put("comment", p.get("comment")));
            return new JSONObject().put("status", "success").put("link", base + "/contacts/" + id);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, code, answer.toString().getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs on its own: CrmServer [port] [login=password ...] (needs org.json, e.g. android-all, on the class path). */
    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        CrmServer server = new CrmServer(accounts);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("CRM server stand-in on http://127.0.0.1:" + server.getPort());
    }
}
