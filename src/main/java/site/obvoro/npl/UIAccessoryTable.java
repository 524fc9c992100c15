/*
 * Renders a list of attachment records, as a card chunk on phones or as a data grid elsewhere,
 * built once in the constructor through initGrid. Each row shows the attachment type and a file
 * name that links to its path unless the file is an image. It also shows an icon or image
 * thumbnail chosen by IconRecord, a readable size from formatFileSize, and an edit or view link
 * whose parameters come from the row. The first UICustomPage found above this component receives
 * an image viewer script bound to the grid and chunk containers. Text placed into HTML goes
 * through escapeHtml.
 */
package site.obvoro.npl;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import java.text.DecimalFormat;

import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.npl.entity.PAccessorysEntity;

@LastModified(name = "王明", date = "2023-11-15")
public class UIAccessoryTable extends UIComponent {
    /**
     * The phone-layout lambdas read this dataSet's current record directly rather than a passed
     * row.
     */
    private final DataSet dataSet;
    /**
     * When true, each row links to the edit page from getUrl with the row's keys; when false, it
     * links to FrmEnclosure.viewEnclosure.
     */
    private boolean hasOpera;
    /**
     * Added as the url parameter only when non-empty; stays null with the first two constructors.
     */
    private String returnUrl; // 在子页面返回父页面的地址

    /**
     * Defaults to view-only links and no return address.
     */
    public UIAccessoryTable(UIComponent owner, DataSet dataSet) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = false;
        initGrid();
    }

    public UIAccessoryTable(UIComponent owner, DataSet dataSet, boolean hasOpera) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = hasOpera;
        initGrid();
    }

    public UIAccessoryTable(UIComponent owner, DataSet dataSet, boolean hasOpera, String returnUrl) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = hasOpera;
        this.returnUrl = returnUrl;
        initGrid();
    }


    /**
     * Called last in each constructor. The layout is fixed here by isPhone, and the registered
     * lambdas later read hasOpera and returnUrl.
     */
    private void initGrid() {
        // 图片查看器初始化
        var owner = getOwner();
        // Walks up the owner chain to the nearest UICustomPage; without one, no viewer script or
        // styles are added.
        while (owner != null) {
            if (owner instanceof UICustomPage page) {
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");
                page.addScriptCode(html -> {
                    // The selector targets the accessory_grid id set on the grid below and the
                    // chunkBox role container used by the phone layout.
                    html.println("$(\"#accessory_grid table tbody,div[role='chunkBox']\").viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");
                    html.println("  scalable: false,");
                    html.println("  fullscreen: false,");
                    html.println("  title: false,");
                    html.println("});");
                    // Non-image icons carry imgGridClass; a click on the element two levels above
                    // one of them stops bubbling further up.
                    html.println("$('.imgGridClass').parent().parent().click(function(event) {");
                    html.println("  event.stopPropagation();");
                    html.println("});");
                });
                // Stops at the first page found, so the scripts are registered only once.
                break;
            }
            owner = owner.getOwner();
        }

        // Phones get stacked blocks per record; other devices get a DataGrid with the same
        // columns.
        if (isPhone()) {
            var chunk = new VuiChunk(this);
            chunk.dataSet(dataSet);

            var chunkStyle = chunk.defaultStyle();
            var chunkStyle2 = new SsrChunkStyleCommon();
            var block = new VuiBlock310101(chunk);

            block.slot0(chunkStyle.getIt());

            block.slot1(chunkStyle2.getCustomRowString("附件类型", "obj_type_", () -> {
                // The stored obj_type_ value is turned into a PAccessorysEntity.ObjType and shown
                // by its constant name.
                var objType = dataSet.getEnum("obj_type_", PAccessorysEntity.ObjType.class);
                return objType.name();
            }));

            block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                if (hasOpera) {
                    var url = new UrlRecord();
                    // The edit link carries obj_code_, type_, obj_type_ and corp_no_ from the
                    // current record as objCode, type, objType and corpNoWant.
                    url.setSite(getUrl()).putParam("objCode", dataSet.getString("obj_code_"))
                            .putParam("type", dataSet.getString("type_")).putParam("objType", dataSet.getString("obj_type_"))
                            .putParam("corpNoWant", dataSet.getString("corp_no_"));
                    if (!Utils.isEmpty(getReturnUrl())) {
                        url.putParam("url", getReturnUrl());
                    }
                    // The built URL is escaped before it goes into the href attribute.
                    return String.format("<a href=\"%s\">编辑</a>", escapeHtml(url.getUrl()));

                } else {
                    var url = new UrlRecord();
                    url.setSite("FrmEnclosure.viewEnclosure").putParam("objCode", dataSet.getString("obj_code_"))
                            .putParam("corpNoWant", dataSet.getString("corp_no_"));
                    if (!Utils.isEmpty(getReturnUrl())) {
                        url.putParam("url", getReturnUrl());
                    }
                    return String.format("<a href=\"%s\">详情</a>", escapeHtml(url.getUrl()));
                }
            }));

            var block2 = new VuiBlock1101(chunk);
            block2.slot0(chunkStyle2.getCustomRowString("文件名称", "name_", () -> {
                var path = dataSet.getString("path_");
                var iconRecord = IconRecord.getIconRecord(dataSet.getString("suffix_"));
                // Image files show the name as plain text; other files link the name to path_.
                if (iconRecord.isImage()) {
                    return String.format("<span>%s</span>", escapeHtml(dataSet.getString("name_")));
                } else {
                    return String.format("<a href=\"%s\">%s</a>", escapeHtml(path),
                            escapeHtml(dataSet.getString("name_")));
                }
            }));


            var block1 = new VuiBlock2101(chunk);
            block1.slot0(chunkStyle2.getCustomRowString("文件类型", "file_type_", () -> {
                var ossPath = dataSet.getString("path_");
                var iconRecord = IconRecord.getIconRecord(dataSet.getString("suffix_"));
                // An image uses its own path_ as the img src; anything else shows the suffix icon
                // and is tagged imgGridClass.
                var imgGridClass = iconRecord.isImage() ? "" : "imgGridClass";
                var iconString = "<img style='max-height:1.25rem; width:auto;' src=\"%s\" class=\"%s\">";
                return String.format(iconString, escapeHtml(iconRecord.isImage() ? ossPath : iconRecord.icon()),
                        imgGridClass);
            }));

            // The size column reads the site_ field as a byte count.
            block1.slot1(chunkStyle2.getCustomRowString("大小", "site_", () -> {
                return formatFileSize(dataSet.getLong("site_"));
            }));
        } else {

            var grid = new DataGrid(this);
            grid.setDataSet(dataSet).setId("accessory_grid");
            new ItField(grid);

            // One column combines type and file name; for example, an ObjType named X with file
            // a.pdf shows X（a.pdf）.
            var fileName = new OperaField(grid, "附件类型（文件名称）", 12);
            fileName.setShortName("附件类型");
            fileName.createUrl((data, url) -> {
                PAccessorysEntity.ObjType objType = data.getEnum("obj_type_", PAccessorysEntity.ObjType.class);
                var path = data.getString("path_");
                // setValue runs inside the per-row URL callback, so the column text is recomputed
                // for each row.
                fileName.setValue(objType.name() + "（" + data.getString("name_") + "）");
                var iconRecord = IconRecord.getIconRecord(data.getString("suffix_"));
                // Images get an onclick of # instead of a link; other files open path_, with path_
                // also used as the target.
                if (iconRecord.isImage())
                    url.setOnclick("#");
                else
                    url.setSite(path).setTarget(path);
            });
            fileName.setAlign("left");

            var fileType = new StringField(grid, "文件类型", "file_type_", 6);
            fileType.createText((data, html) -> {
                var ossPath = data.getString("path_");
                var iconRecord = IconRecord.getIconRecord(data.getString("suffix_"));
                var imgGridClass = iconRecord.isImage() ? "" : "imgGridClass";
                var iconString = "<img style='max-height:1.25rem;' src=\"%s\" class=\"%s\">";
                html.print(iconString, escapeHtml(iconRecord.isImage() ? ossPath : iconRecord.icon()), imgGridClass);
            });

            var size = new StringField(grid, "大小", "site_", 4);
            size.createText((data, html) -> {
                html.print(formatFileSize(data.getLong("site_")));
            });

            // Unlike the phone layout, the view label here is 内容, and both links also set a
            // target.
            var opera = new OperaField(grid, "操作", 2);
            opera.setShortName("");
            opera.createUrl((ds, url) -> {
                if (hasOpera) {
                    opera.setValue("编辑");
                    url.setSite(getUrl()).putParam("objCode", ds.getString("obj_code_"))
                            .putParam("type", ds.getString("type_")).putParam("objType", ds.getString("obj_type_"))
                            .putParam("corpNoWant", ds.getString("corp_no_")).setTarget(getUrl());
                    if (!Utils.isEmpty(getReturnUrl())) {
                        url.putParam("url", getReturnUrl());
                    }
                } else {
                    opera.setValue("内容");
                    url.setSite("FrmEnclosure.viewEnclosure").putParam("objCode", ds.getString("obj_code_"))
                            .putParam("corpNoWant", ds.getString("corp_no_")).setTarget("FrmEnclosure.viewEnclosure");
                    if (!Utils.isEmpty(getReturnUrl())) {
                        url.putParam("url", getReturnUrl());
                    }
                }
            });
        }
    }

    /**
     * Null becomes an empty string. & is replaced first so the entities added later are not
     * escaped again; for example <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Divides by 1024, 1048576 or 1073741824 according to range and formats with two decimals. For
     * example, 1536 gives 1.50KB, 500 gives 500.00B, and 1048575 rounds up to 1024.00KB because it
     * is still below the MB bound.
     */
    public static String formatFileSize(long fileS) {// 转换文件大小
        var df = new DecimalFormat("#.00");
        var fileSizeString = "";
        var wrongSize = "0B";
        // Zero returns 0B without decimals, unlike other values below 1024.
        if (fileS == 0) {
            return wrongSize;
        }
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * Site for the edit link; the method is public and non-final, so a subclass can point edits
     * elsewhere.
     */
    public String getUrl() {
        return "FrmEnclosure";
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
