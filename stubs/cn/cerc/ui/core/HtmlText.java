// Stand-in for the framework's HTML text helper: escapes values written into pages.
package cn.cerc.ui.core;

public final class HtmlText {

    private HtmlText() {
    }

    /** Escapes text for element content and quoted attribute values; null gives "". */
    public static String escape(Object value) {
        if (value == null)
            return "";
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }
}
