// Stand-in for the framework's date-time value: immutable, "yyyy-MM-dd HH:mm:ss" text, and an "empty" value for missing dates.
package cn.cerc.db.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A missing value (null or "" text, SQL NULL) gives an EMPTY Datetime: isEmpty() is true, toString() and
 * format() give "", inc/toDayStart/toDayEnd give empty again, and comparisons treat it as the earliest value
 * 0001-01-01 00:00:00. The earliest value that can be held is 0001-01-01 00:00:00: earlier epoch millis
 * (such as -62135625943000L, which is that moment at the +08:05:43 local-mean-time offset) are raised to it.
 */
public class Datetime implements Comparable<Datetime> {
    private static final LocalDateTime EARLIEST = LocalDateTime.of(1, 1, 1, 0, 0, 0);
    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern PARSE = Pattern.compile(
            "(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d+)?)?)?");
    private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

    public enum DateType {
        Year, Month, Day;
    }

    /** null when empty. */
    protected final LocalDateTime value;

    /** The current time (to the second). */
    public Datetime() {
        this.value = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    /** Parses "yyyy-MM-dd[ HH:mm[:ss]]" (also '/' or '.' separators, "yyyyMMdd"); null or "" gives empty. */
    public Datetime(String text) {
        this.value = parse(text);
    }

    public Datetime(long epochMillis) {
        LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
        this.value = ldt.isBefore(EARLIEST) ? EARLIEST : ldt.truncatedTo(ChronoUnit.SECONDS);
    }

    protected Datetime(LocalDateTime value) {
        this.value = value;
    }

    static LocalDateTime parse(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        if (s.isEmpty() || s.startsWith("0000-00-00"))
            return null;
        Matcher m = PARSE.matcher(s);
        if (m.matches()) {
            int h = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            int mi = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
            int sec = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
            try {
                return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), h, mi, sec);
            } catch (java.time.DateTimeException e) {
                throw new IllegalArgumentException("日期格式不正确: " + text);
            }
        }
        m = COMPACT.matcher(s);
        if (m.matches()) {
            try {
                return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3))).atStartOfDay();
            } catch (java.time.DateTimeException e) {
                throw new IllegalArgumentException("日期格式不正确: " + text);
            }
        }
        throw new IllegalArgumentException("日期格式不正确: " + text);
    }

    public boolean isEmpty() {
        return value == null;
    }

    protected LocalDateTime orEarliest() {
        return value == null ? EARLIEST : value;
    }

    /** Epoch milliseconds in the system time zone. */
    public long getTimestamp() {
        return orEarliest().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A new value moved by n units; this value is not changed. */
    public Datetime inc(DateType unit, int n) {
        if (value == null)
            return new Datetime((LocalDateTime) null);
        return switch (unit) {
            case Year -> new Datetime(value.plusYears(n));
            case Month -> new Datetime(value.plusMonths(n));
            case Day -> new Datetime(value.plusDays(n));
        };
    }

    /** Same day at 00:00:00. */
    public Datetime toDayStart() {
        return new Datetime(value == null ? null : value.toLocalDate().atStartOfDay());
    }

    /** Same day at 23:59:59. */
    public Datetime toDayEnd() {
        return new Datetime(value == null ? null : value.toLocalDate().atTime(LocalTime.of(23, 59, 59)));
    }

    /** Whole units from start to this value (negative when start is later). */
    public int subtract(DateType unit, Datetime start) {
        LocalDateTime from = start == null ? EARLIEST : start.orEarliest();
        LocalDateTime to = orEarliest();
        return (int) switch (unit) {
            case Year -> ChronoUnit.YEARS.between(from, to);
            case Month -> ChronoUnit.MONTHS.between(from, to);
            case Day -> ChronoUnit.DAYS.between(from, to);
        };
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Datetime other) {
        return orEarliest().compareTo(other == null ? EARLIEST : other.orEarliest());
    }

    /** Pattern letters as in DateTimeFormatter/SimpleDateFormat ("yyyyMMdd", "yyyy年MM月dd日"); "" when empty. */
    public String format(String pattern) {
        if (value == null)
            return "";
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** "yyyy-MM-dd HH:mm:ss"; "" when empty. */
    @Override
    public String toString() {
        return value == null ? "" : value.format(TEXT);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Datetime other))
            return false;
        return java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
