// Stand-in for the framework's operation column: a link per record built by createUrl.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.function.BiConsumer;

public class OperaField extends AbstractField {
    private String value = "内容";
    private BiConsumer<DataRow, UrlRecord> urlFunction;

    /** The value-returning form of createUrl's callback (the returned value is not used). */
    public interface UrlValueFunction extends BiConsumer<DataRow, UrlRecord> {
        Object apply(DataRow row, UrlRecord url);

        @Override
        default void accept(DataRow row, UrlRecord url) {
            apply(row, url);
        }
    }

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        setAlign("center");
    }

    /** The link text; may be changed per record from inside createUrl. */
    public String getValue() {
        return value;
    }

    public OperaField setValue(String value) {
        this.value = value;
        return this;
    }

    /** Called per record with a fresh UrlRecord to fill. */
    public OperaField createUrl(BiConsumer<DataRow, UrlRecord> urlFunction) {
        this.urlFunction = urlFunction;
        return this;
    }

    public OperaField createUrl(UrlValueFunction urlFunction) {
        this.urlFunction = urlFunction;
        return this;
    }

    @Override
    public OperaField setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public OperaField setShortName(String shortName) {
        super.setShortName(shortName);
        return this;
    }

    @Override
    public OperaField setWidth(int width) {
        super.setWidth(width);
        return this;
    }

    @Override
    public OperaField setAlign(String align) {
        super.setAlign(align);
        return this;
    }

    /** {@code <a href target onclick>value</a>}; the href is the url's href override, else its url. */
    @Override
    protected String cellText(DataRow row) {
        UrlRecord url = new UrlRecord();
        if (urlFunction != null)
            urlFunction.accept(row, url);
        StringBuilder sb = new StringBuilder("<a");
        String link = url.getLink();
        sb.append(" href=\"").append(HtmlText.escape(link.isEmpty() ? "javascript:void(0)" : link)).append("\"");
        if (url.getTarget() != null)
            sb.append(" target=\"").append(HtmlText.escape(url.getTarget())).append("\"");
        if (url.getOnclick() != null)
            sb.append(" onclick=\"").append(HtmlText.escape(url.getOnclick())).append("\"");
        sb.append(">").append(value).append("</a>");
        return sb.toString();
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print(cellText(row));
    }
}
