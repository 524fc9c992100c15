// Stand-in for the framework's date-only value ("yyyy-MM-dd").
package cn.cerc.db.core;

import java.time.LocalDateTime;

public class FastDate extends Datetime {

    /** Today. */
    public FastDate() {
        super(LocalDateTime.now().toLocalDate().atStartOfDay());
    }

    /** Parses a date (a time part is dropped); throws IllegalArgumentException on a bad format. */
    public FastDate(String text) {
        super(dateOf(Datetime.parse(text)));
    }

    private FastDate(LocalDateTime value) {
        super(value);
    }

    private static LocalDateTime dateOf(LocalDateTime v) {
        return v == null ? null : v.toLocalDate().atStartOfDay();
    }

    /** "yyyy-MM-dd". */
    public String getDate() {
        return toString();
    }

    /** First day of this month. */
    public FastDate toMonthBof() {
        return new FastDate(value == null ? null : value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    /** "yyyy-MM-dd"; "" when empty. */
    @Override
    public String toString() {
        return value == null ? "" : format("yyyy-MM-dd");
    }
}
