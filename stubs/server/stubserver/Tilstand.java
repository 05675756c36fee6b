/*
 * Part of the stand-in for the app's backend server (which can't be had): the server's state, held
 * in memory. It is loaded at start from a plain data file (data.json beside this file): the logins
 * with their configuration codes and features, the settings, and one list of rows per table. The
 * eight tables that the app synchronises (customers, todos, products, productuse, persons,
 * relations, tools, users) have the columns of the app's db/*.java enums, but for a task's
 * ispersonal, which is given per user as it is sent; every row carries its changedate/changetime,
 * which the ByLastChange commands compare with the app's watermark.
 * Dates in the data file may be written {idag}, {idag+N} or {idag-N}: today, N days on or back.
 * The command handlers are in Kommandoer.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tilstand {

    /**
     * Kolonnerne i de otte synkroniserede tabeller, som i appens db/*.java ("class" er Tools.classTool),
     * undtagen todos.ispersonal, som tilBruger sætter
     */
    static final Map<String, List<String>> SYNKTABELLER = new LinkedHashMap<>();
    static {
        SYNKTABELLER.put("customers", Arrays.asList(("id customernumber name description ourreference theirreference vat"
                + " address address2 zip city country phone fax www email trade isprospect isblocked isdeleted latitude"
                + " longitude createdate createtime changedate changetime ourreferencetext theirreferencetext typeid"
                + " typetext publicid team icons alertradius secondary_text").split(" ")));
        SYNKTABELLER.put("todos", Arrays.asList(("id workareaid priority ispublic userid startdate estimate isprivate"
                + " isaccepted latitude longitude deadline description stateid isclosed customerid title workareatext"
                + " customertext statetext timeusage usertext isdeleted closedate temperature createdate"
                + " createtime changedate changetime subtodos qfonclose canclose icons number team address address2 zip"
                + " city country checkpoints alertradius requisition parenttodo secondary_text").split(" ")));
        SYNKTABELLER.put("products", Arrays.asList("id group price title subgroup productnumber barcode".split(" ")));
        SYNKTABELLER.put("productuse", Arrays.asList(
                "id isdeleted todoid count productnumber linetext unitprice note changedate locked".split(" ")));
        SYNKTABELLER.put("persons", Arrays.asList(("id createdate createtime changedate changetime firstname lastname"
                + " www email city fax address country phone mobile address2 zip").split(" ")));
        SYNKTABELLER.put("relations", Arrays.asList(("id createdate createtime changedate changetime customertext"
                + " since until personid customerid title persontext").split(" ")));
        SYNKTABELLER.put("tools", Arrays.asList(("id name secondary_text userid usertext carrier_userid carrier_usertext"
                + " containedin containedintext is_installed installed_placetext is_carrier number code class group make"
                + " model serialnumber nextservice isdeleted longitude latitude createdate createtime changedate"
                + " changetime qfonsetdown").split(" ")));
        SYNKTABELLER.put("users", Arrays.asList(("id initials allowsms isadministrator changedate mobilepin createtime"
                + " mobile changetime email password createdate isactive fullname").split(" ")));
    }

    /** Kolonner med tal (appen kalder parseInt på nogle af dem, og flag er 0/1) */
    static final Set<String> TAL = new HashSet<>(Arrays.asList(("id workareaid priority ispublic userid estimate"
            + " isprivate isaccepted latitude longitude stateid isclosed customerid timeusage isdeleted"
            + " qfonclose canclose alertradius parenttodo isprospect isblocked typeid price todoid unitprice locked"
            + " personid carrier_userid containedin is_installed is_carrier qfonsetdown allowsms isadministrator"
            + " isactive").split(" ")));
    /** Kolonner med en liste af heltal */
    static final Set<String> LISTER = new HashSet<>(Arrays.asList("subtodos", "icons", "checkpoints"));
    /** Standardværdier der ikke er 0 eller "" */
    static final Map<String, Object> STANDARD = new LinkedHashMap<>();
    static {
        STANDARD.put("canclose", 1L);
        STANDARD.put("alertradius", 100L);
    }

    static final DateTimeFormatter DATO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TID = DateTimeFormatter.ofPattern("HH:mm:ss");

    final Map<String, List<Map<String, Object>>> tabeller = new LinkedHashMap<>();
    final List<Map<String, Object>> logins = new ArrayList<>();
    final Map<String, Object> gpsconfig;
    /** Højst så mange rækker pr. tabel i ét ByLastChange-svar; resten hentes med resumekey */
    final int sidestørrelse;
    /** Alle modtagne kommandoer i rækkefølge */
    final List<Map<String, Object>> modtaget = new ArrayList<>();

    @SuppressWarnings("unchecked")
    Tilstand(File datafil) throws IOException {
        String tekst = new String(Files.readAllBytes(datafil.toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) indsætDatoer(Json.læs(tekst));
        for (Object l : (List<Object>) data.remove("logins")) logins.add((Map<String, Object>) l);
        gpsconfig = (Map<String, Object>) data.remove("gpsconfig");
        sidestørrelse = (int) tal(data.remove("pagesize"));
        for (Map.Entry<String, Object> e : data.entrySet()) {
            List<Map<String, Object>> rækker = tabel(e.getKey());
            for (Object r : (List<Object>) e.getValue()) {
                Map<String, Object> række = (Map<String, Object>) r;
                rækker.add(række);
                if (SYNKTABELLER.containsKey(e.getKey())) {
                    udfyldStandard(e.getKey(), række);
                    stempl(række, true);
                }
            }
        }
        // de afledte tekster (kundenavn, statustekst, ...) når alle tabeller er læst
        for (String t : SYNKTABELLER.keySet()) for (Map<String, Object> r : tabel(t)) udled(t, r);
    }

    /** Erstatter "{idag}", "{idag+N}" og "{idag-N}" i datafilens tekster med datoer regnet fra i dag */
    @SuppressWarnings("unchecked")
    private static Object indsætDatoer(Object v) {
        if (v instanceof String) {
            Matcher m = Pattern.compile("\\{idag([+-]\\d+)?\\}").matcher((String) v);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                long dage = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
                m.appendReplacement(sb, LocalDate.now().plusDays(dage).format(DATO));
            }
            return m.appendTail(sb).toString();
        }
        if (v instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) e.setValue(indsætDatoer(e.getValue()));
        if (v instanceof List) ((List<Object>) v).replaceAll(Tilstand::indsætDatoer);
        return v;
    }

    // ---------------------------------------------------------------- hjælpere

    List<Map<String, Object>> tabel(String navn) {
        return tabeller.computeIfAbsent(navn, k -> new ArrayList<>());
    }

    Map<String, Object> find(String tabel, Object id) {
        String s = txt(id);
        for (Map<String, Object> r : tabel(tabel)) if (txt(r.get("id")).equals(s)) return r;
        return null;
    }

    /** Teksten i række r's felt, "" hvis rækken eller feltet mangler */
    static String felt(Map<String, Object> r, String navn) {
        return r == null ? "" : txt(r.get(navn));
    }

    /** Tilføjer en ny række med næste ledige id; rækker i de synkroniserede tabeller får alle kolonner */
    Map<String, Object> ny(String tabel, Map<String, Object> felter) {
        long id = 0;
        for (Map<String, Object> r : tabel(tabel)) id = Math.max(id, tal(r.get("id")));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id + 1);
        for (Map.Entry<String, Object> e : felter.entrySet()) if (!e.getKey().equals("id")) r.put(e.getKey(), e.getValue());
        tabel(tabel).add(r);
        if (SYNKTABELLER.containsKey(tabel)) {
            udfyldStandard(tabel, r);
            stempl(r, true);
            udled(tabel, r);
        }
        return r;
    }

    /** Skriver felterne ind i rækken og stempler den som ændret nu */
    void ændr(String tabel, Map<String, Object> r, Map<String, Object> felter) {
        for (Map.Entry<String, Object> e : felter.entrySet()) if (!e.getKey().equals("id")) r.put(e.getKey(), e.getValue());
        normaliser(r);
        stempl(r, false);
        udled(tabel, r);
    }

    private void udfyldStandard(String tabel, Map<String, Object> r) {
        for (String k : SYNKTABELLER.get(tabel)) {
            if (r.containsKey(k)) continue;
            if (LISTER.contains(k)) r.put(k, new ArrayList<>());
            else if (STANDARD.containsKey(k)) r.put(k, STANDARD.get(k));
            else r.put(k, TAL.contains(k) ? (Object) 0L : "");
        }
        if (tabel.equals("todos") && felt(r, "number").isEmpty()) r.put("number", txt(r.get("id")));
        normaliser(r);
    }

    /** Flag som 0/1, tal som tal (tom tekst bliver 0), lister af heltal som lister */
    static void normaliser(Map<String, Object> r) {
        for (Map.Entry<String, Object> e : r.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) e.setValue((Boolean) v ? 1L : 0L);
            else if (TAL.contains(e.getKey()) && !(v instanceof Number)) {
                String s = txt(v).trim();
                e.setValue(s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s.matches("-?\\d*\\.\\d+") ? (Object) dbl(s) : 0L);
            } else if (LISTER.contains(e.getKey()) && !(v instanceof List)) {
                e.setValue(heltal(v));
            }
        }
    }

    /** Heltallene i en liste eller en tekst som "[1,2]" eller "1,2" */
    static List<Object> heltal(Object v) {
        List<Object> res = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) if (txt(o).matches("\\d+")) res.add(Long.parseLong(txt(o)));
        } else if (v != null) {
            for (String s : txt(v).replaceAll("[\\[\\]\" ]", "").split(",")) if (s.matches("\\d+")) res.add(Long.parseLong(s));
        }
        return res;
    }

    private static void stempl(Map<String, Object> r, boolean oprettet) {
        String dato = idag(), tid = nu();
        if (oprettet && felt(r, "createdate").isEmpty() && r.containsKey("createdate")) {
            r.put("createdate", dato);
            r.put("createtime", tid);
        }
        r.put("changedate", dato);
        r.put("changetime", tid);
    }

    /** Genberegner de tekster fra andre tabeller, som appens skærme viser (kundenavn, statustekst, ...) */
    void udled(String tabel, Map<String, Object> r) {
        switch (tabel) {
            case "customers":
                r.put("typetext", felt(find("types", r.get("typeid")), "title"));
                r.put("secondary_text", (felt(r, "address") + ", " + felt(r, "zip") + " " + felt(r, "city")).replaceAll("^[ ,]+|[ ,]+$", ""));
                break;
            case "todos":
                Map<String, Object> kunde = find("customers", r.get("customerid"));
                r.put("customertext", felt(kunde, "name"));
                r.put("statetext", felt(find("states", r.get("stateid")), "title"));
                r.put("usertext", felt(find("users", r.get("userid")), "fullname"));
                r.put("secondary_text", (felt(kunde, "name") + ", " + felt(r, "statetext")).replaceAll("^[ ,]+|[ ,]+$", ""));
                break;
            case "tools":
                r.put("carrier_usertext", felt(find("users", r.get("carrier_userid")), "fullname"));
                r.put("containedintext", felt(find("tools", r.get("containedin")), "name"));
                break;
            default:
        }
    }

    // ---------------------------------------------------------------- tabelsynkronisering

    /**
     * Svaret til bruger på en ByLastChange-kommando: tabellens rækker ændret siden changedate/changetime
     * (for productuse kun changedate), sorteret efter id; er der flere end en side, kommer resumekey
     * (det sidste id) med, og appen sender kommandoen igen med den.
     */
    Map<String, Object> synk(String tabel, Map<String, Object> k, long bruger) {
        boolean kunDato = !k.containsKey("changetime");
        String fra = txt(k.get("changedate")) + (kunDato ? "" : " " + txt(k.get("changetime")));
        long efter = tal(k.get("resumekey"));
        List<Map<String, Object>> ændrede = new ArrayList<>();
        for (Map<String, Object> r : tabel(tabel)) {
            String stempel = felt(r, "changedate") + (kunDato ? "" : " " + felt(r, "changetime"));
            if (stempel.compareTo(fra) >= 0 && tal(r.get("id")) > efter) ændrede.add(r);
        }
        ændrede.sort(Comparator.comparingLong(r -> tal(r.get("id"))));
        List<Map<String, Object>> side = new ArrayList<>();
        for (Map<String, Object> r : ændrede.subList(0, Math.min(sidestørrelse, ændrede.size()))) side.add(tilBruger(tabel, r, bruger));
        Map<String, Object> svar = new LinkedHashMap<>();
        svar.put("status", "1");
        svar.put(tabel, side);
        if (side.size() < ændrede.size()) {
            svar.put("resumekey", txt(side.get(side.size() - 1).get("id")));
            svar.put("entriesleft", (long) (ændrede.size() - side.size()));
        }
        return svar;
    }

    /** Rækken som bruger får den: en opgave er personlig (ispersonal), når den er brugerens egen */
    static Map<String, Object> tilBruger(String tabel, Map<String, Object> r, long bruger) {
        Map<String, Object> res = kopi(r);
        if (tabel.equals("todos")) res.put("ispersonal", tal(r.get("userid")) == bruger ? 1L : 0L);
        return res;
    }

    // ---------------------------------------------------------------- små værktøjer

    static String txt(Object v) {
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    /** v som heltal (et flag true/false som 1/0), 0 hvis det ikke er et tal */
    static long tal(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        try {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(txt(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double dbl(Object v) {
        try {
            return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(txt(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> kopi(Map<String, Object> r) {
        return new LinkedHashMap<>(r);
    }

    /** Et objekt af par: m("a", 1, "b", 2) */
    static Map<String, Object> m(Object... par) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (int n = 0; n < par.length; n += 2) res.put((String) par[n], par[n + 1]);
        return res;
    }

    static String idag() {
        return LocalDate.now().format(DATO);
    }

    static String nu() {
        return LocalDateTime.now().format(TID);
    }
}
