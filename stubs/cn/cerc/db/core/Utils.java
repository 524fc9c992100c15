// Stand-in for the framework's static text/number helpers.
package cn.cerc.db.core;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** An optionally signed number with an optional decimal part, e.g. "12", "-3", "13.5". */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    /** Null-safe trim (null gives ""). */
    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    /** len random digits. */
    public static String getNumRandom(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    /** len random upper-case letters and digits. */
    public static String getStrRandom(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        return sb.toString();
    }

    /** Substring with a 1-based start: copy("100100011005", 9, 4) = "1005"; out-of-range parts are cut off. */
    public static String copy(String text, int start, int len) {
        if (text == null || len <= 0)
            return "";
        int from = Math.max(start - 1, 0);
        if (from >= text.length())
            return "";
        return text.substring(from, Math.min(from + len, text.length()));
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return Double.parseDouble(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A new random GUID text (36 characters). */
    public static String newGuid() {
        return UUID.randomUUID().toString();
    }
}
