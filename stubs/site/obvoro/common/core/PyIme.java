// Stand-in for the platform's pinyin helper: first letters of the pinyin of common Chinese characters.
package site.obvoro.common.core;

import java.nio.charset.Charset;

public class PyIme {
    private static final Charset GB = Charset.forName("GBK");

    // First GB2312 code of each initial within the level-1 characters (sorted by pinyin).
    private static final int[] STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
            0xD4D1};
    private static final char[] LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();
    private static final int END = 0xD7F9;

    /**
     * Upper-case pinyin initials: "张三-13800000000" gives "ZS-13800000000". ASCII characters are kept
     * (letters upper-cased); characters outside the level-1 GB2312 set are left out.
     */
    public static String GetShortCode(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch < 128) {
                sb.append(Character.toUpperCase(ch));
                continue;
            }
            byte[] bytes = String.valueOf(ch).getBytes(GB);
            if (bytes.length != 2)
                continue;
            int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
            if (code < STARTS[0] || code > END)
                continue;
            int i = STARTS.length - 1;
            while (code < STARTS[i])
                i--;
            sb.append(LETTERS[i]);
        }
        return sb.toString();
    }
}
