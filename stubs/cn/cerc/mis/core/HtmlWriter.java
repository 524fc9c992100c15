// Stand-in for the framework's HTML text builder.
package cn.cerc.mis.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public HtmlWriter print(String text) {
        builder.append(text);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        builder.append(String.format(format, args));
        return this;
    }

    public HtmlWriter println(String text) {
        builder.append(text).append("\n");
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        builder.append(String.format(format, args)).append("\n");
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
