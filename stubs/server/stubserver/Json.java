/*
 * Part of the stand-in for the app's backend server (which can't be had): a tiny JSON reader and
 * writer, so the server needs nothing beyond the JDK. Objects become LinkedHashMap (key order
 * kept), arrays ArrayList, numbers Long or Double, plus String, Boolean and null. The writer puts
 * everything on one line in plain ASCII, any other character as a backslash-u escape (the app
 * reads some replies as ISO-8859-1).
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading is one pass: læs makes a parser over the text, værdi moves the cursor i forward through
 * nested values by calling itself, and læs then refuses anything but whitespace after the value.
 * skriv walks the same types back out recursively.
 */
public class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Læser én JSON-værdi; kaster IllegalArgumentException ved fejl */
    public static Object læs(String tekst) {
        Json j = new Json(tekst);
        Object v = j.værdi();
        j.blanke();
        if (j.i != j.s.length()) throw j.fejl("tekst efter værdien");
        return v;
    }

    private IllegalArgumentException fejl(String hvad) {
        return new IllegalArgumentException("JSON: " + hvad + " ved position " + i);
    }

    private void blanke() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object værdi() {
        blanke();
        if (i >= s.length()) throw fejl("uventet slut");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            blanke();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                blanke();
                if (s.charAt(i) != '"') throw fejl("navn forventet");
                String navn = streng();
                blanke();
                if (s.charAt(i++) != ':') throw fejl("':' forventet");
                m.put(navn, værdi());
                blanke();
                char næste = s.charAt(i++);
                if (næste == '}') return m;
                if (næste != ',') throw fejl("',' eller '}' forventet");
            }
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            blanke();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(værdi());
                blanke();
                char næste = s.charAt(i++);
                if (næste == ']') return l;
                if (næste != ',') throw fejl("',' eller ']' forventet");
            }
        }
        if (c == '"') return streng();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String tal = s.substring(start, i);
        if (tal.isEmpty()) throw fejl("ukendt tegn '" + c + "'");
        // Only an optional minus and digits become a Long, so "12" gives Long 12 while "1.0" or
        // "1e3" give a Double; a digit run too long for a long makes parseLong throw
        // NumberFormatException, itself an IllegalArgumentException.
        if (tal.matches("-?\\d+")) return Long.parseLong(tal);
        return Double.parseDouble(tal);
    }

    private String streng() {
        i++; // det indledende "
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                default: sb.append(e); // " \ /
            }
        }
    }

    /** Skriver v som én linje ASCII-JSON */
    public static String skriv(Object v) {
        StringBuilder sb = new StringBuilder();
        skriv(v, sb);
        return sb.toString();
    }

    private static void skriv(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean første = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!første) sb.append(',');
                første = false;
                skrivStreng(String.valueOf(e.getKey()), sb);
                sb.append(':');
                skriv(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean første = true;
            for (Object o : (List<?>) v) {
                if (!første) sb.append(',');
                første = false;
                skriv(o, sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            skrivStreng(v.toString(), sb);
        }
    }

    private static void skrivStreng(String t, StringBuilder sb) {
        sb.append('"');
        for (int n = 0; n < t.length(); n++) {
            char c = t.charAt(n);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
