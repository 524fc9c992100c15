// Stand-in for the framework's statistics item: "name <strong>value</strong> unit" in a toolbar box.
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.math.BigDecimal;

public class StrongItem extends UIComponent {
    private String name = "";
    private double value;
    private String unit = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    /** The caption; raw HTML. */
    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(double value) {
        this.value = value;
        return this;
    }

    public StrongItem setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        html.print("<span class=\"strongItem\">%s <strong>%s</strong>%s</span>", name, text, unit == null ? "" : unit);
    }
}
