/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on 127.0.0.1
 * (the JDK's com.sun.net.httpserver) that speaks the app's protocol, with its state in memory,
 * loaded from data.json beside this file (Tilstand) and changed by the commands (Kommandoer).
 *
 *  - autoconfig:  GET /autoconfig?key=<configuration code> gives
 *                 {"status":1,"apikey","contract","username","password","url"}, status 0 for an
 *                 unknown code; "url" is the command endpoint below.
 *  - commands:    /api, as a form POST "json=<URL-encoded JSON>", a POST "json=<raw JSON>" (the
 *                 photo, audio and log uploads) or a GET "?json=<URL-encoded JSON>" (table sync,
 *                 document download). The JSON carries contract, apikey, username and password,
 *                 checked on every request, and "commands". The reply is one line of ASCII JSON:
 *                 {"status":1,"msg":"OK","date","time","results":[one result per command, in order]},
 *                 where date/time is the server's time before the commands ran (the sync watermark).
 *  - user page:   GET /m/?contractno&username&password, the user's web page that the app's
 *                 configuration notification opens.
 *
 * Runs in-process for tests and the start (Server.start()), or on its own:
 *   java -cp <test classes> stubserver.Server [port [data file]]
 * which prints the autoconfig URL to point the app's "autoconfigURL" setting at.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Server {

    /** Datafilen, regnet fra projektets rod */
    public static final String DATAFIL = "stubs/server/stubserver/data.json";

    private final HttpServer http;
    private final Tilstand tilstand;
    private final Kommandoer kommandoer;

    private Server(Tilstand tilstand, int port) throws IOException {
        this.tilstand = tilstand;
        this.kommandoer = new Kommandoer(tilstand);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/autoconfig", this::autoconfig);
        http.createContext("/api", this::kommandoer);
        http.createContext("/m/", this::brugerside);
        http.start();
    }

    /** Starter på en ledig port med standarddatafilen */
    public static Server start() throws IOException {
        return start(new File(DATAFIL), 0);
    }

    /** Starter med data fra datafil på port (0: en ledig port) */
    public static Server start(File datafil, int port) throws IOException {
        return new Server(new Tilstand(datafil), port);
    }

    public String autoconfigUrl() {
        return basis() + "/autoconfig";
    }

    /** Kommandoadressen, som autoconfig giver appen som "url" */
    public String commandUrl() {
        return basis() + "/api";
    }

    private String basis() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Kopier af en tabels nuværende rækker: de synkroniserede (customers, todos, products,
     * productuse, persons, relations, tools, users), datafilens øvrige (documents, notes, calls,
     * questionrequests, ...) og dem kommandoerne fylder: registrations, closeddays, plans,
     * checkins (aktive), checkouts, answers, toolevents, gpsfixes, qrscans, logs.
     */
    public List<Map<String, Object>> rows(String tabel) {
        synchronized (tilstand) {
            List<Map<String, Object>> res = new ArrayList<>();
            for (Map<String, Object> r : tilstand.tabel(tabel)) res.add(Tilstand.kopi(r));
            return res;
        }
    }

    /** Alle modtagne kommandoer i rækkefølge, hver som {"command":..., felter...} */
    public List<Map<String, Object>> received() {
        synchronized (tilstand) {
            List<Map<String, Object>> res = new ArrayList<>();
            for (Map<String, Object> k : tilstand.modtaget) res.add(Tilstand.kopi(k));
            return res;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void autoconfig(HttpExchange x) throws IOException {
        String kode = parameter(x.getRequestURI().getRawQuery(), "key").trim();
        Map<String, Object> svar = Tilstand.m("status", 0L);
        synchronized (tilstand) {
            for (Map<String, Object> l : tilstand.logins) {
                if (kode.equalsIgnoreCase(Tilstand.txt(l.get("configcode")))) {
                    svar = Tilstand.m("status", 1L, "apikey", l.get("apikey"), "contract", l.get("contract"),
                            "username", l.get("username"), "password", l.get("password"), "url", commandUrl());
                }
            }
        }
        svar(x, svar);
    }

    /** Brugerens webside, GET /m/?contractno&username&password, som appens notifikation åbner */
    private void brugerside(HttpExchange x) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        String side = "Ukendt bruger";
        synchronized (tilstand) {
            for (Map<String, Object> l : tilstand.logins) {
                if (Tilstand.txt(l.get("contract")).equals(parameter(q, "contractno")) && Tilstand.txt(l.get("username")).equals(parameter(q, "username"))
                        && Tilstand.txt(l.get("password")).equals(parameter(q, "password"))) {
                    side = "Bruger " + l.get("username") + ", kontrakt " + l.get("contract");
                }
            }
        }
        byte[] b = ("<html><body><p>" + side + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    /**
     * Svarer på en forespørgsel. Også et afvist svar (status 0, fejlen i msg) har date og time:
     * tabelsynkroniseringen læser dem, før den ser på msg.
     */
    @SuppressWarnings("unchecked")
    private void kommandoer(HttpExchange x) throws IOException {
        LocalDateTime nu = LocalDateTime.now(); // vandmærket tages før kommandoerne udføres
        Map<String, Object> svar = Tilstand.m("status", 0L, "msg", "Forkert login", "date", nu.format(Tilstand.DATO),
                "time", nu.format(Tilstand.TID));
        try {
            String json;
            if ("GET".equals(x.getRequestMethod())) {
                json = parameter(x.getRequestURI().getRawQuery(), "json");
            } else {
                String krop = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!krop.startsWith("json=")) throw new IllegalArgumentException("json= mangler");
                krop = krop.substring(5);
                // uploads sender JSON'en rå, kommandoer URL-kodet ("{" bliver "%7B")
                json = krop.startsWith("{") ? krop : URLDecoder.decode(krop, StandardCharsets.UTF_8);
            }
            Map<String, Object> forespørgsel = (Map<String, Object>) Json.læs(json);
            synchronized (tilstand) {
                Map<String, Object> login = login(forespørgsel);
                if (login != null) {
                    List<Object> resultater = new ArrayList<>();
                    for (Object o : (List<Object>) forespørgsel.get("commands")) {
                        Map<String, Object> k = (Map<String, Object>) o;
                        tilstand.modtaget.add(k);
                        Map<String, Object> r;
                        try {
                            r = kommandoer.udfør(login, k);
                        } catch (RuntimeException e) {
                            r = Kommandoer.fejl(e.toString());
                        }
                        resultater.add(r);
                    }
                    svar.put("status", 1L);
                    svar.put("msg", "OK");
                    svar.put("results", resultater);
                }
            }
        } catch (RuntimeException e) {
            svar.put("msg", e.toString());
        }
        svar(x, svar);
    }

    /** Login'et hvis contract, apikey, username og password passer, ellers null */
    private Map<String, Object> login(Map<String, Object> f) {
        for (Map<String, Object> l : tilstand.logins) {
            boolean passer = true;
            for (String n : new String[]{"contract", "apikey", "username", "password"}) {
                passer &= Tilstand.txt(l.get(n)).equals(Tilstand.txt(f.get(n)));
            }
            if (passer) return l;
        }
        return null;
    }

    private static String parameter(String query, String navn) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(navn + "=")) return URLDecoder.decode(p.substring(navn.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void svar(HttpExchange x, Map<String, Object> svar) throws IOException {
        byte[] b = (Json.skriv(svar) + "\n").getBytes(StandardCharsets.US_ASCII);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=us-ascii");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    /** Kører serveren for sig selv: [port [datafil]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Server s = start(new File(args.length > 1 ? args[1] : DATAFIL), port);
        System.out.println("autoconfigURL: " + s.autoconfigUrl());
        for (Map<String, Object> l : s.tilstand.logins) {
            System.out.println("konfigurationskode " + l.get("configcode") + " (" + l.get("username") + ")");
        }
    }
}
