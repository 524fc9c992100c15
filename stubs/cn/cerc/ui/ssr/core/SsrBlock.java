// Stand-in for the framework's record template block: writes one record (used by DataGrid.setBlock on phones).
package cn.cerc.ui.ssr.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;

public class SsrBlock {
    private final Class<?> owner;
    private final String templateId;
    private boolean strict = true;

    public SsrBlock(Class<?> owner, String templateId) {
        this.owner = owner;
        this.templateId = templateId;
    }

    /** Non-strict blocks leave out empty values instead of writing blank items. */
    public SsrBlock strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** Writes the record's fields (computed ones of its data set included) as label/value items, in field order. */
    public void output(HtmlWriter html, DataRow row) {
        html.print("<div class=\"ssrBlock\" data-template=\"%s\">",
                HtmlText.escape(owner.getSimpleName() + "." + templateId));
        FieldDefs defs = row.dataSet() != null ? row.dataSet().fields() : row.fields();
        for (FieldMeta meta : defs) {
            String value = row.getString(meta.code());
            if (!strict && value.isEmpty())
                continue;
            html.print("<div role=\"%s\"><em>%s：</em><span>%s</span></div>", HtmlText.escape(meta.code()),
                    HtmlText.escape(meta.code()), HtmlText.escape(value));
        }
        html.print("</div>");
    }
}
