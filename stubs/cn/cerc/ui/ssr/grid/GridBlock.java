// Stand-in for the framework's grid column block: a titled column showing one field of each record of a VuiGrid.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class GridBlock {
    private final String title;
    private final String field;
    private final int width;
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();
    private Supplier<String> text;
    private int display;

    public GridBlock(String title, String field, int width) {
        this.title = title == null ? "" : title;
        this.field = field;
        this.width = width;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    public int width() {
        return width;
    }

    /** A ViewDisplay ordinal; 2 (默认隐藏) leaves the column out. */
    public GridBlock display(int display) {
        this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    /** Makes the cell a link to the supplied address (read per record). */
    public GridBlock url(Supplier<String> url) {
        return onCallback("url", url);
    }

    /** Registers a per-record callback by key ("url" = the cell's link). */
    public GridBlock onCallback(String key, Supplier<String> callback) {
        callbacks.put(key, callback);
        return this;
    }

    /** The cell's HTML comes from this supplier (raw), called per record. */
    public GridBlock text(Supplier<String> text) {
        this.text = text;
        return this;
    }

    /** The cell HTML for the data set's current record. */
    protected String value(DataSet dataSet) {
        if (text != null)
            return text.get();
        return HtmlText.escape(dataSet.current().getString(field));
    }

    public void outputHead(HtmlWriter html, int widthSum) {
        html.print("<th");
        if (widthSum > 0 && width > 0)
            html.print(" width=\"%d%%\"", width * 100 / widthSum);
        html.print(">%s</th>", title);
    }

    public void outputCell(HtmlWriter html, DataSet dataSet) {
        String value = value(dataSet);
        Supplier<String> url = callbacks.get("url");
        if (url != null)
            value = String.format("<a href=\"%s\">%s</a>", HtmlText.escape(url.get()), value);
        html.print("<td role=\"%s\"><span>%s</span></td>", HtmlText.escape(field), value);
    }
}
