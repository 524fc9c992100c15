package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期文本处理
 */
public class StringDateUtils {
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D*?(\\d{1,2})\\D*?(\\d{1,2})");

    /**
     * Reads a date typed by a user or read by OCR, such as "2020.01.01", "2020-1-1", "20200101" or
     * "2020年01月01日", and returns it as a Datetime; null when the text holds no date.
     */
    public static Datetime filterDatetime(DataRow row, String field) {
        String text = row.getString(field).replaceAll("\\s+", "");
        Matcher m = DATE.matcher(text);
        if (!m.find()) {
            return null;
        }
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        return new Datetime(String.format("%s-%02d-%02d", m.group(1), month, day));
    }
}
