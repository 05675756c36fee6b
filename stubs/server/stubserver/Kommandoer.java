/*
 * Part of the stand-in for the app's backend server (which can't be had): the command handlers.
 * Each command the app sends is answered from the state in Tilstand, and each command that
 * creates, changes, closes, plans, moves, checks in or out, answers, uploads or logs something
 * changes that state, so later replies and the ByLastChange sync show it. A handler returns the
 * command's element of "results", with the fields the app reads; a refused command gets
 * {"status":0,"message":...}.
 */
package stubserver;

import static stubserver.Tilstand.dbl;
import static stubserver.Tilstand.felt;
import static stubserver.Tilstand.heltal;
import static stubserver.Tilstand.idag;
import static stubserver.Tilstand.kopi;
import static stubserver.Tilstand.m;
import static stubserver.Tilstand.nu;
import static stubserver.Tilstand.tal;
import static stubserver.Tilstand.txt;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one decoded command by its name against the shared Tilstand t, for the user id taken from
 * the login map. Handlers look rows up with find, add them with ny, change them with ændr and read
 * or prune whole tables through tabel, so every later command and sync sees the same data. Replies
 * are built with m, and rows handed out go through kopi or udsnit.
 */
class Kommandoer {

    /** Udstyr inden for så mange meter regnes som i nærheden (GetNearbyTools) */
    static final double NÆR_METER = 1000;

    private final Tilstand t;

    Kommandoer(Tilstand t) {
        this.t = t;
    }

    /** Udfører én kommando for den bruger, som login hører til, og giver dens svar */
    Map<String, Object> udfør(Map<String, Object> login, Map<String, Object> k) {
        long bruger = tal(login.get("userid"));
        String kommando = txt(k.get("command"));
        switch (kommando) {
            // indstillinger, som appen husker
            case "GetMobileAppSettings": return m("functions", login.get("functions"));
            case "GetGPSConfig": return kopi(t.gpsconfig);
            case "GetWorkareas": return m("workareas", alle("workareas"));
            case "GetTodoTemplates": return m("templates", udsnit(t.tabel("templates"), "id title"));
            case "GetTodoStates": return m("states", alle("states"));
            case "GetCheckpoints": return m("checkpoints", alle("checkpoints"));
            case "GetInternalRegistrations": return m("internals", alle("internals"));
            case "GetCustomerTypes": return m("types", alle("types"));
            case "GetCustomAppLinks": return m("links", alle("links"));
            case "GetImageTags": return m("imagetags", alle("imagetags"));
            case "GetQuestionFormsAsHTML": return m("forms", alle("forms"));
            case "GetIcons": return m("icons", alle("icons"));
            case "GetPlanDestinations": return m("destinations", alle("destinations"));
            // tabelsynkronisering
            case "GetCustomersByLastChange": return t.synk("customers", k, bruger);
            case "GetTodosByLastChange": return t.synk("todos", k, bruger);
            case "GetProductsByLastChange": return t.synk("products", k, bruger);
            case "GetProductUseByLastChange": return t.synk("productuse", k, bruger);
            case "GetPersonsByLastChange": return t.synk("persons", k, bruger);
            case "GetRelationsByLastChange": return t.synk("relations", k, bruger);
            case "GetToolsByLastChange": return t.synk("tools", k, bruger);
            case "GetUsersByLastChange": return t.synk("users", k, bruger);
            // kunder og opgaver
            case "CreateUpdateCustomerByID": opretOpdaterKunde(obj(k.get("customer")));
                return m();
            case "CreateUpdateTodo": return opretOpdaterOpgave(bruger, obj(k.get("todo")));
            case "CreateTodoFromTemplate": return opretFraSkabelon(bruger, k);
            case "CloseTodoByID": return lukOpgave(bruger, k);
            case "PlanTodo": return planlæg(bruger, k);
            case "GetProductionByUserAndDate": return produktionsplan(bruger, k);
            // vareforbrug
            case "AddProductUse": return tilføjVareforbrug(k);
            case "DeleteProductUseByID": return sletVareforbrug(k);
            // noter og dokumenter
            case "GetNotes": return noter(k);
            case "PostNote": return postNote(bruger, obj(k.get("note")));
            case "GetPersonalDocuments": return dokumenter("personal", bruger);
            case "GetDocumentsByCustomerID": return dokumenter("customer", k.get("customerid"));
            case "GetDocumentsByTodoID": return dokumenter("todo", k.get("todoid"));
            case "GetDocumentByID": return dokument(k);
            case "AddPhotoToTodo": return upload(bruger, k, "jpg", "imagedata", "foto-");
            case "AddAudioToTodo": return upload(bruger, k, txt(k.get("format")), "audiodata", "lyd-");
            case "Log": return log(bruger, k);
            // timeseddel
            case "GetRegistrationsByDate": return registreringer(bruger, txt(k.get("date")));
            // tilføjRegistrering gives null only when the user has closed that date, which becomes
            // the refusal here.
            case "AddRegistration": return tilføjRegistrering(bruger, obj(k.get("registrationentry"))) == null
                    ? fejl("Dagen er lukket") : m();
            case "DeleteRegistrationByID": return sletRegistrering(bruger, k);
            case "CloseRegistrationsByDate": return lukDag(bruger, txt(k.get("date")));
            // opkald
            case "GetMyPendingCalls": return opkald(bruger);
            case "CreateCall": return opretOpkald(bruger, obj(k.get("call")));
            case "EndCall": return afslutOpkald(bruger, k);
            // spørgeskemaer
            case "GetPendingQuestionRequests": return spørgeskemaanmodninger();
            case "AnswerQuestionRequest": return besvarAnmodning(bruger, k);
            case "AnswerQuestionFree": gemSvar(bruger, kommando, k.get("answer"), txt(k.get("deliveron")), k.get("deliverid"));
                return m();
            // udstyr
            case "GetMyTools": return udstyr(bruger, null);
            // User 0 with the request as position lists tools carried by nobody within NÆR_METER;
            // GetMyTools passes null, so distance is not checked there.
            case "GetNearbyTools": return udstyr(0, k);
            case "PickupTool": return samlOp(bruger, k);
            case "SetDownTool": return sætNed(bruger, k);
            case "UseTool": return brugUdstyr(bruger, k);
            case "InstallTool": return installér(bruger, k);
            // check ind og ud, position og QR-koder
            case "CheckIn": return checkInd(bruger, k) == null ? fejl("Ukendt sted " + txt(k.get("objecttype")) + " " + txt(k.get("objectid"))) : m();
            case "GetCheckIn": return visCheckin(aktivCheckin(bruger));
            case "CheckOut": return checkUd(bruger, k);
            case "RegisterRawGPSLocation": t.ny("gpsfixes", m("userid", bruger, "latitude", k.get("latitude"),
                    "longitude", k.get("longitude"), "accuracy", k.get("accuracy"), "date", k.get("date"), "time", k.get("time")));
                return m();
            case "ProcessQRCode": return qrKode(bruger, k);
            default: return fejl("Ukendt kommando " + kommando);
        }
    }

    // ---------------------------------------------------------------- kunder og opgaver

    /** Opretter kunden (id 0) eller ændrer den; appen får den ved næste synkronisering */
    private void opretOpdaterKunde(Map<String, Object> felter) {
        Map<String, Object> r = t.find("customers", felter.get("id"));
        // An id of 0 or an id not in the table creates a row; customernumber then repeats the new
        // id as text, so id 12 gives "12".
        if (tal(felter.get("id")) == 0 || r == null) {
            r = t.ny("customers", felter);
            r.put("customernumber", txt(r.get("id")));
        } else {
            t.ændr("customers", r, felter);
            // opgaverne viser kundens navn
            for (Map<String, Object> o : t.tabel("todos")) if (tal(o.get("customerid")) == tal(r.get("id"))) t.ændr("todos", o, m());
        }
    }

    private Map<String, Object> opretOpdaterOpgave(long bruger, Map<String, Object> felter) {
        Map<String, Object> r = t.find("todos", felter.get("id"));
        if (tal(felter.get("id")) == 0 || r == null) {
            Map<String, Object> ny = m("userid", bruger, "stateid", førsteStatus());
            // en ny opgave ligger hos kunden, medmindre appen sender en position
            Map<String, Object> kunde = t.find("customers", felter.get("customerid"));
            if (kunde != null) for (String k : new String[]{"address", "address2", "zip", "city", "country", "latitude", "longitude"}) ny.put(k, kunde.get(k));
            // Fields the app sends are put last, so they override the address and position copied
            // from the customer.
            ny.putAll(felter);
            r = t.ny("todos", ny);
        } else {
            t.ændr("todos", r, felter);
            if (felter.containsKey("stateid")) sætLukket(r);
        }
        // appen gemmer svarets felter som de er; lister som synkroniseringen gemmer dem: "1,2,3"
        Map<String, Object> svar = Tilstand.tilBruger("todos", r, bruger);
        for (String k : Tilstand.LISTER) svar.put(k, String.join(",", heltal(svar.get(k)).stream().map(Tilstand::txt).toArray(String[]::new)));
        return m("todo", svar);
    }

    private Map<String, Object> opretFraSkabelon(long bruger, Map<String, Object> k) {
        Map<String, Object> skabelon = t.find("templates", k.get("templateid"));
        if (skabelon == null) return fejl("Ukendt skabelon " + txt(k.get("templateid")));
        Map<String, Object> felter = kopi(skabelon);
        felter.remove("id");
        if (!txt(k.get("title")).isEmpty()) felter.put("title", k.get("title"));
        felter.put("customerid", k.get("customerid"));
        return opretOpdaterOpgave(bruger, felter);
    }

    /** isclosed efter om opgavens status er en lukkestatus */
    private void sætLukket(Map<String, Object> opgave) {
        boolean lukket = tal(felt(t.find("states", opgave.get("stateid")), "isclosestate")) == 1;
        t.ændr("todos", opgave, m("isclosed", lukket ? 1L : 0L));
    }

    /** Den første status, der ikke er en lukkestatus: en ny opgaves */
    private long førsteStatus() {
        // Returns 0 when there are no states or every state is a close state.
        for (Map<String, Object> s : t.tabel("states")) if (tal(s.get("isclosestate")) == 0) return tal(s.get("id"));
        return 0;
    }

    /** Lukker opgaven med den valgte lukkestatus og gemmer lukkeskemaets svar */
    private Map<String, Object> lukOpgave(long bruger, Map<String, Object> k) {
        Map<String, Object> r = t.find("todos", k.get("todoid"));
        if (r == null) return fejl("Ukendt opgave " + txt(k.get("todoid")));
        t.ændr("todos", r, m("stateid", k.get("stateid")));
        sætLukket(r);
        if (k.containsKey("answer")) gemSvar(bruger, "CloseTodoByID", k.get("answer"), "Todo", r.get("id"));
        return m();
    }

    private Map<String, Object> planlæg(long bruger, Map<String, Object> k) {
        Map<String, Object> opgave = t.find("todos", k.get("todoid"));
        if (opgave == null) return fejl("Ukendt opgave " + txt(k.get("todoid")));
        // en opgave har én plan; en ny plan erstatter den gamle
        t.tabel("plans").removeIf(p -> tal(p.get("todoid")) == tal(opgave.get("id")));
        t.ny("plans", m("userid", bruger, "todoid", opgave.get("id"), "date", txt(k.get("date")), "time", txt(k.get("time")),
                "destination", tal(k.get("destination")), "duration", tal(k.get("duration"))));
        t.ændr("todos", opgave, m("startdate", txt(k.get("date"))));
        return m();
    }

    private Map<String, Object> produktionsplan(long bruger, Map<String, Object> k) {
        String fra = txt(k.get("fromdate")), til = txt(k.get("todate"));
        List<Map<String, Object>> planer = new ArrayList<>();
        for (Map<String, Object> p : t.tabel("plans")) {
            String dato = txt(p.get("date"));
            // Dates are compared as text, inclusive at both ends, which orders correctly for
            // fixed-width year-month-day text.
            if (tal(p.get("userid")) == bruger && dato.compareTo(fra) >= 0 && dato.compareTo(til) <= 0) planer.add(p);
        }
        planer.sort(Comparator.comparing(p -> txt(p.get("date")) + txt(p.get("time"))));
        List<Object> res = new ArrayList<>();
        for (Map<String, Object> p : planer) {
            Map<String, Object> opgave = t.find("todos", p.get("todoid"));
            String sted = felt(t.find("destinations", p.get("destination")), "destination");
            res.add(m("date", p.get("date"), "todoid", p.get("todoid"), "todotext", felt(opgave, "title"),
                    "visited", tal(felt(opgave, "isclosed")), "durationinminutes", p.get("duration"),
                    "secondary_text", (txt(p.get("time")) + " " + sted + ", " + felt(opgave, "customertext")).replaceAll("^[ ,]+|[ ,]+$", "")));
        }
        return m("prodplanentries", res);
    }

    // ---------------------------------------------------------------- vareforbrug

    private Map<String, Object> tilføjVareforbrug(Map<String, Object> k) {
        if (t.find("todos", k.get("todoid")) == null) return fejl("Ukendt opgave " + txt(k.get("todoid")));
        t.ny("productuse", obj(k.get("productuse")));
        return m();
    }

    private Map<String, Object> sletVareforbrug(Map<String, Object> k) {
        Map<String, Object> r = t.find("productuse", k.get("productuseid"));
        if (r == null) return fejl("Ukendt vareforbrug " + txt(k.get("productuseid")));
        t.ændr("productuse", r, m("isdeleted", 1L));
        return m();
    }

    // ---------------------------------------------------------------- noter og dokumenter

    /** "todo"/"Todo" og "customer"/"Customer" som appen skriver dem i noter og check-in */
    private static String objekttype(Object v) {
        String s = txt(v).toLowerCase();
        return s.startsWith("todo") ? "Todo" : s.startsWith("customer") ? "Customer" : txt(v);
    }

    private Map<String, Object> noter(Map<String, Object> k) {
        List<Object> res = new ArrayList<>();
        for (Map<String, Object> n : t.tabel("notes")) {
            if (n.get("objecttype").equals(objekttype(k.get("objecttype"))) && tal(n.get("objectid")) == tal(k.get("objectid"))) res.add(kopi(n));
        }
        return m("notes", res);
    }

    private Map<String, Object> postNote(long bruger, Map<String, Object> n) {
        Map<String, Object> r = t.ny("notes", m("objecttype", objekttype(n.get("objecttype")), "objectid", tal(n.get("objectid")),
                "userid", bruger, "usertext", felt(t.find("users", bruger), "fullname"),
                "date", txt(n.get("date")), "time", txt(n.get("time")), "text", txt(n.get("text"))));
        return m("note", kopi(r));
    }

    /** Dokumenterne på et objekt (personlige dokumenter: på brugeren), uden selve filen */
    private Map<String, Object> dokumenter(String objekttype, Object objectid) {
        List<Map<String, Object>> rækker = new ArrayList<>();
        for (Map<String, Object> d : t.tabel("documents")) {
            if (d.get("objecttype").equals(objekttype) && tal(d.get("objectid")) == tal(objectid)) rækker.add(d);
        }
        return m("documents", udsnit(rækker, "id type title createdate createtime size filename"));
    }

    private Map<String, Object> dokument(Map<String, Object> k) {
        Map<String, Object> d = t.find("documents", k.get("documentid"));
        return d == null ? fejl("Ukendt dokument " + txt(k.get("documentid"))) : m("data", d.get("data"));
    }

    /** Et foto eller en lydfil til en opgave bliver et dokument på opgaven */
    private Map<String, Object> upload(long bruger, Map<String, Object> k, String type, String datafelt, String navn) {
        if (t.find("todos", k.get("todoid")) == null) return fejl("Ukendt opgave " + txt(k.get("todoid")));
        String data = txt(k.get(datafelt));
        // The MIME decoder accepts base64 with line breaks; the size is the decoded byte count.
        int størrelse = Base64.getMimeDecoder().decode(data).length;
        // size i kilobytes, som appen læser den, rundet op
        Map<String, Object> d = t.ny("documents", m("objecttype", "todo", "objectid", tal(k.get("todoid")), "userid", bruger,
                "type", type, "title", txt(k.get("title")), "createdate", idag(), "createtime", nu(),
                "size", (størrelse + 999) / 1000L, "tags", heltal(k.get("tags")), "data", data));
        // The name uses the id ny just assigned, so a photo stored as id 7 is "foto-7.jpg".
        d.put("filename", navn + d.get("id") + "." + type);
        return m();
    }

    private Map<String, Object> log(long bruger, Map<String, Object> k) {
        // appen skriver &, = og ? som %26, %3D og %3F i logteksten
        String tekst = txt(k.get("text")).replace("%26", "&").replace("%3D", "=").replace("%3F", "?");
        t.ny("logs", m("userid", bruger, "text", tekst, "date", idag(), "time", nu()));
        return m();
    }

    // ---------------------------------------------------------------- timeseddel

    private boolean lukket(long bruger, String dato) {
        for (Map<String, Object> d : t.tabel("closeddays")) if (tal(d.get("userid")) == bruger && dato.equals(d.get("date"))) return true;
        return false;
    }

    private Map<String, Object> registreringer(long bruger, String dato) {
        List<Map<String, Object>> rækker = new ArrayList<>();
        for (Map<String, Object> r : t.tabel("registrations")) if (tal(r.get("userid")) == bruger && dato.equals(r.get("date"))) rækker.add(r);
        // Ties on start time fall back to the id, so equal times keep creation order.
        rækker.sort(Comparator.comparing((Map<String, Object> r) -> txt(r.get("starttime"))).thenComparingLong(r -> tal(r.get("id"))));
        return m("isopen", lukket(bruger, dato) ? 0L : 1L, "registrationentries",
                udsnit(rækker, "id date registrationtext minutes note todoid customerid starttime workareaid star1 star2 star3 star4"));
    }

    /** Gemmer en registrering; null hvis dagen er lukket */
    private Map<String, Object> tilføjRegistrering(long bruger, Map<String, Object> e) {
        String dato = txt(e.get("date"));
        if (lukket(bruger, dato)) return null;
        Map<String, Object> opgave = t.find("todos", e.get("todoid")), kunde = t.find("customers", e.get("customerid"));
        String tekst = opgave != null ? felt(opgave, "title") : kunde != null ? felt(kunde, "name")
                : felt(t.find("internals", e.get("internalid")), "title");
        String start = txt(e.get("starttime"));
        // "08:30" becomes "08:30:00", matching start times that already carry seconds.
        if (start.matches("\\d\\d:\\d\\d")) start += ":00";
        long minutter = tal(e.get("minutes"));
        Map<String, Object> r = t.ny("registrations", m("userid", bruger, "date", dato, "registrationtext", tekst,
                "minutes", minutter, "note", txt(e.get("note")), "todoid", tal(e.get("todoid")),
                "customerid", tal(e.get("customerid")), "internalid", tal(e.get("internalid")), "starttime", start,
                "workareaid", tal(e.get("workareaid")), "star1", tal(e.get("star1")), "star2", tal(e.get("star2")),
                "star3", tal(e.get("star3")), "star4", tal(e.get("star4")),
                "latitude", dbl(e.get("latitude")), "longitude", dbl(e.get("longitude"))));
        if (opgave != null) t.ændr("todos", opgave, m("timeusage", tal(opgave.get("timeusage")) + minutter));
        return r;
    }

    private Map<String, Object> sletRegistrering(long bruger, Map<String, Object> k) {
        Map<String, Object> r = t.find("registrations", k.get("registrationentryid"));
        if (r == null || tal(r.get("userid")) != bruger) return fejl("Ukendt registrering " + txt(k.get("registrationentryid")));
        if (lukket(bruger, txt(r.get("date")))) return fejl("Dagen er lukket");
        t.tabel("registrations").remove(r);
        Map<String, Object> opgave = t.find("todos", r.get("todoid"));
        if (opgave != null) t.ændr("todos", opgave, m("timeusage", tal(opgave.get("timeusage")) - tal(r.get("minutes"))));
        return m();
    }

    private Map<String, Object> lukDag(long bruger, String dato) {
        // Closing an already closed day adds no second row.
        if (!lukket(bruger, dato)) t.ny("closeddays", m("userid", bruger, "date", dato));
        return m();
    }

    // ---------------------------------------------------------------- opkald

    private Map<String, Object> opkald(long bruger) {
        List<Map<String, Object>> rækker = new ArrayList<>();
        for (Map<String, Object> c : t.tabel("calls")) if (tal(c.get("userid")) == bruger && tal(c.get("ended")) == 0) rækker.add(c);
        rækker.sort(Comparator.comparing(c -> txt(c.get("calldate")) + txt(c.get("calltime"))));
        List<Object> res = new ArrayList<>();
        for (Map<String, Object> c : rækker) {
            Map<String, Object> r = udsnit(c, "id calldate calltime calltext mainnumber directnumber mobilenumber note qfonend customerid personid");
            r.put("customertext", felt(t.find("customers", c.get("customerid")), "name"));
            r.put("persontext", personnavn(t.find("persons", c.get("personid"))));
            res.add(r);
        }
        return m("calls", res);
    }

    /** Personens for- og efternavn */
    private static String personnavn(Map<String, Object> person) {
        return (felt(person, "firstname") + " " + felt(person, "lastname")).trim();
    }

    private Map<String, Object> opretOpkald(long bruger, Map<String, Object> c) {
        Map<String, Object> kunde = t.find("customers", c.get("customerid")), person = t.find("persons", c.get("personid"));
        String persontekst = personnavn(person);
        t.ny("calls", m("userid", bruger, "calldate", txt(c.get("calldate")),
                "calltime", txt(c.get("calltime")), "calltext", (felt(kunde, "name") + " - " + persontekst).replaceAll("^[ -]+|[ -]+$", ""),
                "mainnumber", felt(kunde, "phone"), "directnumber", felt(person, "phone"), "mobilenumber", felt(person, "mobile"),
                "note", txt(c.get("note")), "qfonend", tal(c.get("qfonend")), "customerid", tal(c.get("customerid")),
                "personid", tal(c.get("personid")), "ended", 0L));
        return m();
    }

    private Map<String, Object> afslutOpkald(long bruger, Map<String, Object> k) {
        Map<String, Object> c = t.find("calls", k.get("callid"));
        if (c == null || tal(c.get("userid")) != bruger) return fejl("Ukendt opkald " + txt(k.get("callid")));
        c.put("ended", 1L);
        c.put("duration", k.get("duration"));
        c.put("endnote", txt(k.get("note")));
        if (k.containsKey("answer")) gemSvar(bruger, "EndCall", k.get("answer"), "Call", c.get("id"));
        return m();
    }

    // ---------------------------------------------------------------- spørgeskemaer

    private Map<String, Object> spørgeskemaanmodninger() {
        List<Map<String, Object>> rækker = new ArrayList<>();
        for (Map<String, Object> q : t.tabel("questionrequests")) if (tal(q.get("answered")) == 0) rækker.add(q);
        return m("questionrequests", udsnit(rækker, "id qfid objectid objecttype"));
    }

    private Map<String, Object> besvarAnmodning(long bruger, Map<String, Object> k) {
        Map<String, Object> q = t.find("questionrequests", k.get("questionrequestid"));
        if (q == null || tal(q.get("answered")) == 1) return fejl("Ukendt eller besvaret anmodning " + txt(k.get("questionrequestid")));
        q.put("answered", 1L);
        // gemSvar returns the stored answer row, so the request id is attached to that row.
        gemSvar(bruger, "AnswerQuestionRequest", k.get("answer"), txt(q.get("objecttype")), q.get("objectid")).put("questionrequestid", q.get("id"));
        return m();
    }

    private Map<String, Object> gemSvar(long bruger, String kommando, Object svar, String objekttype, Object objektid) {
        Map<String, Object> a = obj(svar);
        return t.ny("answers", m("userid", bruger, "command", kommando, "qfid", txt(a.get("qfid")), "answers", obj(a.get("answers")),
                "objecttype", objekttype, "objectid", txt(objektid), "date", idag(), "time", nu()));
    }

    // ---------------------------------------------------------------- udstyr

    /** Det udstyr bruger bærer på, eller (bruger 0, k med position) det der ikke bæres og ligger i nærheden */
    private Map<String, Object> udstyr(long bruger, Map<String, Object> k) {
        List<Map<String, Object>> rækker = new ArrayList<>();
        for (Map<String, Object> u : t.tabel("tools")) {
            if (tal(u.get("isdeleted")) == 0 && tal(u.get("carrier_userid")) == bruger && (k == null || afstand(u, k) <= NÆR_METER)) rækker.add(u);
        }
        return m("tools", udsnit(rækker, "id name model make secondary_text class group containedin containedintext is_installed"
                + " installed_placetext qfonsetdown"));
    }

    /** Meter mellem to punkter med latitude/longitude */
    private static double afstand(Map<String, Object> a, Map<String, Object> b) {
        double b1 = Math.toRadians(dbl(a.get("latitude"))), b2 = Math.toRadians(dbl(b.get("latitude")));
        double db = b2 - b1, dl = Math.toRadians(dbl(b.get("longitude")) - dbl(a.get("longitude")));
        double h = Math.sin(db / 2) * Math.sin(db / 2) + Math.cos(b1) * Math.cos(b2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // Haversine distance on a sphere of radius 6371000 m; one degree of latitude is about 111
        // km.
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private Map<String, Object> værktøj(Map<String, Object> k) {
        Map<String, Object> u = t.find("tools", k.get("toolid"));
        // null for an unknown or deleted tool; each caller turns that into its own refusal.
        return u == null || tal(u.get("isdeleted")) != 0 ? null : u;
    }

    private void udstyrshændelse(long bruger, Map<String, Object> k) {
        t.ny("toolevents", m("userid", bruger, "command", k.get("command"), "toolid", tal(k.get("toolid")),
                "latitude", k.get("latitude"), "longitude", k.get("longitude"), "date", idag(), "time", nu()));
    }

    private Map<String, Object> samlOp(long bruger, Map<String, Object> k) {
        Map<String, Object> u = værktøj(k);
        // An empty message with "0" lets qrKode substitute its own text. A tool the user already
        // carries may be picked up again.
        if (u == null) return m("message", "", "waspickedup", "0");
        long bærer = tal(u.get("carrier_userid"));
        if (bærer != 0 && bærer != bruger) return m("message", felt(u, "name") + " b\u00e6res af " + felt(u, "carrier_usertext"), "waspickedup", "0");
        t.ændr("tools", u, m("carrier_userid", bruger, "is_installed", 0L, "installed_placetext", "", "containedin", 0L,
                "latitude", k.get("latitude"), "longitude", k.get("longitude")));
        udstyrshændelse(bruger, k);
        return m("message", "Du b\u00e6rer nu " + felt(u, "name"), "waspickedup", "1");
    }

    private Map<String, Object> sætNed(long bruger, Map<String, Object> k) {
        Map<String, Object> u = værktøj(k);
        if (u == null || tal(u.get("carrier_userid")) != bruger) return fejl("Du b\u00e6rer ikke udstyret " + txt(k.get("toolid")));
        t.ændr("tools", u, m("carrier_userid", 0L, "latitude", k.get("latitude"), "longitude", k.get("longitude")));
        udstyrshændelse(bruger, k);
        return m();
    }

    private Map<String, Object> brugUdstyr(long bruger, Map<String, Object> k) {
        if (værktøj(k) == null) return fejl("Ukendt udstyr " + txt(k.get("toolid")));
        udstyrshændelse(bruger, k);
        return m();
    }

    private Map<String, Object> installér(long bruger, Map<String, Object> k) {
        Map<String, Object> u = værktøj(k);
        if (u == null) return fejl("Ukendt udstyr " + txt(k.get("toolid")));
        Map<String, Object> c = aktivCheckin(bruger);
        // The place text is the active check-in's readable text, otherwise "latitude, longitude".
        String sted = c != null ? felt(c, "readable") : txt(k.get("latitude")) + ", " + txt(k.get("longitude"));
        t.ændr("tools", u, m("carrier_userid", 0L, "is_installed", 1L, "installed_placetext", sted,
                "latitude", k.get("latitude"), "longitude", k.get("longitude")));
        udstyrshændelse(bruger, k);
        return m();
    }

    // ---------------------------------------------------------------- check ind og ud

    private Map<String, Object> aktivCheckin(long bruger) {
        // checkInd removes a user's older check-in before adding one, so the first match is the
        // only one.
        for (Map<String, Object> c : t.tabel("checkins")) if (tal(c.get("userid")) == bruger) return c;
        return null;
    }

    /** Svaret på GetCheckIn: tomt, når brugeren ikke er checket ind */
    private static Map<String, Object> visCheckin(Map<String, Object> c) {
        return c == null ? m() : udsnit(c, "readable objecttype objectid");
    }

    /** Checker brugeren ind på kunden eller opgaven i k; giver check-in'en, eller null for et ukendt sted */
    private Map<String, Object> checkInd(long bruger, Map<String, Object> k) {
        String type = objekttype(k.get("objecttype"));
        Map<String, Object> o = t.find(type.equals("Todo") ? "todos" : "customers", k.get("objectid"));
        // An unknown type searches customers first, but null is returned for it either way.
        if (o == null || !(type.equals("Todo") || type.equals("Customer"))) return null;
        String læsbar = type.equals("Customer") ? felt(o, "name")
                : felt(o, "title") + (felt(o, "customertext").isEmpty() ? "" : " hos " + felt(o, "customertext"));
        // en ny check-in afløser en gammel
        t.tabel("checkins").removeIf(c -> tal(c.get("userid")) == bruger);
        return t.ny("checkins", m("userid", bruger, "objecttype", type, "objectid", o.get("id"), "readable", læsbar,
                "latitude", k.get("latitude"), "longitude", k.get("longitude"), "date", k.get("date"), "time", k.get("time")));
    }

    /**
     * Slutter check-in med de afkrydsede tjekpunkter; med en registrationentry (note, workareaid, stjerner)
     * registreres tiden fra check-in til nu på stedet
     */
    private Map<String, Object> checkUd(long bruger, Map<String, Object> k) {
        Map<String, Object> c = aktivCheckin(bruger);
        if (c == null) return fejl("Ikke checket ind");
        // The check-in is removed before the registration is tried, so checkout ends it even when
        // a closed day refuses the registration and registrationid becomes 0.
        t.tabel("checkins").remove(c);
        Map<String, Object> reg = null, e = kopi(obj(k.get("registrationentry")));
        if (!e.isEmpty()) {
            // LocalDate.parse and LocalTime.parse need ISO text such as yyyy-MM-dd and HH:mm.
            LocalDateTime ind = LocalDateTime.of(LocalDate.parse(txt(c.get("date"))), LocalTime.parse(txt(c.get("time"))));
            e.put("date", c.get("date"));
            e.put("starttime", c.get("time"));
            // Minutes round up with a floor of 1: 61 seconds give (61 + 59) / 60 = 2, 0 seconds
            // give 1.
            e.put("minutes", Math.max(1, (Duration.between(ind, LocalDateTime.now()).getSeconds() + 59) / 60));
            e.put(c.get("objecttype").equals("Todo") ? "todoid" : "customerid", c.get("objectid"));
            e.put("latitude", c.get("latitude"));
            e.put("longitude", c.get("longitude"));
            reg = tilføjRegistrering(bruger, e);
        }
        Map<String, Object> ud = kopi(c);
        ud.remove("id");
        ud.put("outdate", idag());
        ud.put("outtime", nu());
        ud.put("checkpoints", heltal(k.get("checkpoints")));
        ud.put("registrationid", reg == null ? 0L : reg.get("id"));
        t.ny("checkouts", ud);
        return m();
    }

    /**
     * QR-koder af formen ...?code=pickup%3Atools%3A17 samler udstyr op, ...?code=checkin%3Acustomer%3A3
     * (eller todo) checker ind; andre koder registreres blot. Svaret er teksten, appen viser.
     */
    private Map<String, Object> qrKode(long bruger, Map<String, Object> k) {
        String qr = txt(k.get("qr"));
        Matcher kode = Pattern.compile("code=([^&]*)").matcher(qr);
        // "code=pickup%3Atools%3A17" decodes to "pickup:tools:17" and splits into three parts;
        // without a code parameter the array is empty and the last branch applies.
        String[] dele = kode.find() ? URLDecoder.decode(kode.group(1), StandardCharsets.UTF_8).split(":") : new String[0];
        String svar;
        if (dele.length == 3 && dele[0].equals("pickup") && dele[1].startsWith("tool")) {
            svar = txt(samlOp(bruger, m("command", "PickupTool", "toolid", dele[2], "latitude", k.get("latitude"), "longitude", k.get("longitude"))).get("message"));
            if (svar.isEmpty()) svar = "Ukendt udstyr " + dele[2];
        } else if (dele.length == 3 && dele[0].equals("checkin")) {
            Map<String, Object> c = checkInd(bruger, m("objecttype", dele[1], "objectid", dele[2], "latitude", k.get("latitude"),
                    "longitude", k.get("longitude"), "date", k.get("date"), "time", k.get("time")));
            svar = c != null ? "Checket ind: " + c.get("readable") : "Ukendt sted " + dele[1] + " " + dele[2];
        } else {
            svar = "QR-koden er registreret: " + qr;
        }
        // Every scan is stored with the reply text, whichever branch ran.
        t.ny("qrscans", m("userid", bruger, "qr", qr, "date", k.get("date"), "time", k.get("time"),
                "latitude", k.get("latitude"), "longitude", k.get("longitude"), "response", svar));
        return m("response", svar);
    }

    // ---------------------------------------------------------------- hjælpere

    /** Kopier af alle tabellens rækker */
    private List<Object> alle(String tabel) {
        List<Object> res = new ArrayList<>();
        for (Map<String, Object> r : t.tabel(tabel)) res.add(kopi(r));
        return res;
    }

    /** Rækken med kun de navngivne felter, som appen læser (de felter rækken har) */
    private static Map<String, Object> udsnit(Map<String, Object> r, String felter) {
        Map<String, Object> res = m();
        // Fields missing from the row are left out, not set to null.
        for (String f : felter.split(" ")) if (r.containsKey(f)) res.put(f, r.get(f));
        return res;
    }

    private static List<Object> udsnit(List<Map<String, Object>> rækker, String felter) {
        List<Object> res = new ArrayList<>();
        for (Map<String, Object> r : rækker) res.add(udsnit(r, felter));
        return res;
    }

    static Map<String, Object> fejl(String besked) {
        return m("status", 0L, "message", besked);
    }

    /** v som objekt: et objekt, JSON-tekst for et objekt, ellers tomt */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        // Text starting with "{" is parsed; a parse failure gives an empty map, as does any other
        // value.
        if (v instanceof String && ((String) v).trim().startsWith("{")) {
            try {
                return (Map<String, Object>) Json.læs((String) v);
            } catch (RuntimeException e) {
                return m();
            }
        }
        return m();
    }
}
