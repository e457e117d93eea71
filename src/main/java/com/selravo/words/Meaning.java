/*
 * Produces a short meaning string for a word. load reads the asset mean.tsv once into a static
 * map, and of prefers that map. When there is no entry, or load has not run yet, parse condenses a
 * raw definition into part-of-speech tags plus the first one or two senses, at most 26 characters.
 */
package com.selravo.words;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class Meaning {

    private static final String[] POS = {
        "n.", "v.", "adj.", "adv.", "prep.", "conj.", "pron.", "num.", "art.", "int."
    };

    /**
     * Stays null until load runs, then is always non-null, even if it is empty because the asset
     * failed. That makes load a one-time call with no retry.
     */
    private static HashMap<String, String> curated;

    public static void load(Context ctx) {
        if (curated != null || ctx == null) return;
        HashMap<String, String> map = new HashMap<String, String>();
        BufferedReader r = null;
        try {
            InputStream in = ctx.getAssets().open("mean.tsv");
            r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Skips lines with no tab, an empty word before the tab, or nothing after it.
                if (tab <= 0 || tab + 1 >= line.length()) continue;
                String w = line.substring(0, tab).trim().toLowerCase();
                String m = line.substring(tab + 1).trim();
                if (w.length() > 0 && m.length() > 0) {
                    // When a word appears twice, the later line wins.
                    map.put(w, m);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignored) { }
        }
        // A read error part way through keeps whatever lines were read before it.
        curated = map;
    }

    public static String of(String word, String def) {
        if (curated != null && word != null) {
            // The key is trimmed and lowercased the same way load stores it, so "Apple " finds
            // "apple".
            String m = curated.get(word.trim().toLowerCase());
            if (m != null && m.length() > 0) return m;
        }
        return parse(def);
    }

    static String parse(String def) {
        if (def == null) return "";
        String s = def.trim();
        if (s.length() == 0) return "";

        String pos = "";
        int i = 0;
        int n = s.length();
        // Consumes leading tags such as "vt. & n. ". "vt" maps to "v.", the " & " is skipped, and
        // "n" maps to "n.", so pos becomes "v./n." and i points at the sense text.
        while (i < n) {
            int j = i;
            while (j < n && Character.isLetter(s.charAt(j))) j++;
            // Stops at a non-letter, at the end of the string, or at letters not followed by a
            // period, so a plain word in the body is not taken as a tag.
            if (j == i || j >= n || s.charAt(j) != '.') break;
            String p = normPos(s.substring(i, j));
            // An unrecognised abbreviation ends the scan with i still at its start, leaving it in
            // the body.
            if (p == null) break;
            if (pos.length() > 0) pos = pos + "/";
            pos = pos + p;
            i = j + 1;
            while (i < n && (s.charAt(i) == '/' || s.charAt(i) == '&'
                    || Character.isWhitespace(s.charAt(i)))) i++;
        }

        String body = pos.length() > 0 ? s.substring(Math.min(i, n)) : s;
        // Senses are split on either the full-width or the ASCII semicolon.
        String[] segs = body.split("[；;]");
        StringBuilder mean = new StringBuilder();
        String first = "";
        int si = 0;
        // Takes the first sense that is still non-empty after brackets are removed, keeping only
        // its text before the first comma.
        while (si < segs.length && mean.length() == 0) {
            String seg = segs[si++].trim();
            if (seg.length() == 0) continue;
            seg = trimBracket(seg);
            if (seg.length() == 0) continue;
            String part = firstPart(seg);
            if (part.length() == 0) continue;
            mean.append(part);
            first = part;
        }
        // With no usable sense, returns the trimmed raw definition cut to 24 characters, tags
        // included.
        if (mean.length() == 0) return cut(s, 24);

        // Adds at most one more sense. It skips senses similar to the first and senses over 8
        // characters, and it gives up entirely if the joined text would exceed 24 characters.
        while (si < segs.length) {
            String seg = trimBracket(segs[si++].trim());
            if (seg.length() == 0) continue;
            String part = firstPart(seg);
            if (part.length() == 0) continue;
            if (similar(part, first)) continue;
            if (part.length() > 8) continue;
            String add = mean.toString() + "；" + part;
            if (add.length() > 24) break;
            mean.setLength(0);
            mean.append(add);
            break;
        }

        String out = mean.toString();
        if (pos.length() > 0) out = pos + " " + out;
        // The final cut to 26 leaves room for the tag prefix on top of the 24-character meaning.
        return cut(out, 26);
    }

    /**
     * Only the leading letters decide the tag, so "vt" and "vi" both give "v.", and any n-word
     * but "num" gives "n.". The order of the checks matters.
     */
    private static String normPos(String s) {
        String t = s.toLowerCase();
        if (t.startsWith("num")) return "num.";
        if (t.startsWith("n")) return "n.";
        if (t.startsWith("v")) return "v.";
        if (t.equals("a") || t.startsWith("adj")) return "adj.";
        if (t.equals("ad") || t.startsWith("adv")) return "adv.";
        if (t.startsWith("prep")) return "prep.";
        if (t.startsWith("conj")) return "conj.";
        if (t.startsWith("pron")) return "pron.";
        if (t.startsWith("art")) return "art.";
        if (t.startsWith("int")) return "int.";
        return null;
    }

    private static String trimBracket(String s) {
        // First deletes whole bracketed groups, where ASCII and full-width brackets may be mixed,
        // for example "(口)说" → "说". It then strips any stray bracket characters, including square
        // ones, without removing what they enclose.
        s = s.replaceAll("[\\(（][^\\)）]*[\\)）]", "");
        s = s.replaceAll("[\\(\\)（）\\[\\]]", "");
        return s.trim();
    }

    private static String firstPart(String s) {
        // Splits on the ASCII or the full-width comma and returns the first non-empty piece, or ""
        // if there is none.
        String[] parts = s.split("[，,]");
        for (String p : parts) {
            String t = p.trim();
            if (t.length() > 0) return t;
        }
        return "";
    }

    /**
     * Counts how many characters of a occur anywhere in b, with repeats counted. For "测试" and
     * "试验", min is 2 and common is 1, so they are similar. Longer strings need containment or
     * enough overlap relative to both lengths.
     */
    private static boolean similar(String a, String b) {
        if (a.equals(b)) return true;
        int la = a.length();
        int lb = b.length();
        int min = Math.min(la, lb);
        if (min == 0) return false;
        int common = 0;
        for (int i = 0; i < la; i++) {
            if (b.indexOf(a.charAt(i)) >= 0) common++;
        }
        if (min <= 3) return common >= 1;
        if (min <= 4) return common >= 2;
        if (a.contains(b) || b.contains(a)) return true;
        return common * 2 >= la + lb;
    }

    /**
     * Truncates by UTF-16 char count.
     */
    private static String cut(String s, int max) {
        if (s.length() <= max) return s;
        return s.substring(0, max);
    }
}
