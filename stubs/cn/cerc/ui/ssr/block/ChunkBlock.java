// Stand-in for the framework's card cell block: a caption and one field of the current record, in a VuiBlock slot.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ChunkBlock {
    private final String title;
    private final String field;
    private boolean row;
    private Supplier<String> url;
    private Supplier<String> text;
    private List<String> labels;

    public ChunkBlock(String title, String field) {
        this.title = title == null ? "" : title;
        this.field = field;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    /** A row block takes the whole width of its card line. */
    public ChunkBlock row(boolean row) {
        this.row = row;
        return this;
    }

    /** Makes the value a link to the supplied address (read per record). */
    public ChunkBlock url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    /** The value's HTML comes from this supplier (raw), called per record. */
    public ChunkBlock text(Supplier<String> text) {
        this.text = text;
        return this;
    }

    /** Shows the constant name for the stored ordinal. */
    public ChunkBlock toList(Enum<?>[] values) {
        labels = new ArrayList<>();
        for (Enum<?> item : values)
            labels.add(item.name());
        return this;
    }

    /** Shows labels.get(value) for the stored number. */
    public ChunkBlock toList(List<String> labels) {
        this.labels = new ArrayList<>(labels);
        return this;
    }

    /** The value HTML for the data set's current record. */
    protected String value(DataSet dataSet) {
        if (text != null)
            return text.get();
        String value = field == null || field.isEmpty() ? "" : dataSet.current().getString(field);
        if (labels != null) {
            try {
                int index = Integer.parseInt(value.trim());
                if (index >= 0 && index < labels.size())
                    value = labels.get(index);
            } catch (NumberFormatException e) {
                // not a number: shown as stored
            }
        }
        return HtmlText.escape(value);
    }

    public void output(HtmlWriter html, DataSet dataSet) {
        html.print("<div class=\"%s\" role=\"%s\">", row ? "chunkCell chunkRow" : "chunkCell",
                HtmlText.escape(field == null ? "" : field));
        String value = value(dataSet);
        if (url != null && value.isEmpty()) {
            // no value: the caption itself is the link
            html.print("<a href=\"%s\">%s</a></div>", HtmlText.escape(url.get()), title);
            return;
        }
        if (!title.isEmpty())
            html.print("<span class=\"chunkTitle\">%s</span>", title);
        if (url != null)
            value = String.format("<a href=\"%s\">%s</a>", HtmlText.escape(url.get()), value);
        html.print("<span class=\"chunkValue\">%s</span></div>", value);
    }
}
