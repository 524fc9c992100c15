/*
 * Renders the attachment (photo) sections of a certificate upload page: for each document kind it
 * emits an upload area with the stored image, its action buttons and a small form of fields bound
 * to a record. buildDom or buildDomCustom is called once per document kind with a container div.
 * Each asks EnclosureObj for the field list, the placeholder image and the layout flags, then
 * getDomLine turns every EnclosureColumn into a labelled input or select. Field lists come from
 * the static EnclosureColumn.columns table, optionally extended by a UIEnclosureDom_Impl plugin
 * found for the page's form; in replace mode the plugin supplies them entirely. Every control
 * created is kept by field name in inputs or selects so callers can adjust it after building, and
 * each section queues its own script calls on the page.
 */
package site.obvoro.npl;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIP;
import cn.cerc.ui.vcl.UISelect;
import cn.cerc.ui.vcl.UISpan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.options.corp.DefaultAcquisitionStatus;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity.ObjType;
import site.obvoro.npl.entity.PAccessorysEntity.Type;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.xiaoya.XiaoYaArea;

@LastModified(name = "王小明", date = "2023-12-21")
public class UIEnclosureDom {

    /**
     * Global switch read while the standard field lists are built: when true, the driver "type_"
     * column and the vehicle "affiliated_type_" column are left out. Being static, it applies to
     * every instance at once.
     */
    public static boolean isNetVersion = false;

    /**
     * Page that receives script files and snippets; its form serves as the handle for value
     * functions and for the plugin lookup.
     */
    private Vine012Upload page;
    /**
     * objCode and corpNoWant are written into the form's attributes and into every imgClick and
     * deleteImg call, so the client script knows which object and corporation an upload belongs
     * to.
     */
    private String objCode;
    private String corpNoWant;
    /**
     * Stored attachments; buildDom looks up the row whose obj_type_ equals the document kind's
     * ordinal to get the image path and UID.
     */
    private DataSet enclosureData;
    /**
     * Record whose fields fill the rendered inputs and selects.
     */
    private DataRow dataRow;
    /**
     * When true, no click handlers and no replace, download or delete buttons are emitted, and
     * every field is rendered read-only.
     */
    private boolean readOnly;

    // 是否为替换样式
    private boolean isReplace = false;
    // 每个字段在Dom中生成的Input控件对象
    private Map<String, UIInput> inputs = new HashMap<>();
    // 每个字段在Dom中生成的Select控件对象
    private Map<String, UISelect> selects = new HashMap<>();

    /**
     * Uses the corporation of the page's form as corpNoWant, so page must already carry a form.
     */
    public UIEnclosureDom(Vine012Upload page, DataSet enclosureData, DataRow dataRow,
                          String objCode, boolean readOnly) {
        this(page, enclosureData, dataRow, objCode, page.getForm().getCorpNo(), readOnly);
    }

    public UIEnclosureDom(Vine012Upload page, DataSet enclosureData, DataRow dataRow,
                          String objCode, String corpNoWant, boolean readOnly) {
        this.page = page;
        this.enclosureData = enclosureData;
        this.dataRow = dataRow;
        this.objCode = objCode;
        this.corpNoWant = corpNoWant;
        this.readOnly = readOnly;
    }

    /**
     * Same as the six-argument constructor but also sets isReplace; with it true, buildDom takes
     * its column list only from the plugin's replace hook, and the list is built without the
     * readOnly flag.
     */
    public UIEnclosureDom(Vine012Upload page, DataSet enclosureData, DataRow dataRow,
                          String objCode, String corpNoWant, boolean readOnly, boolean isReplace) {
        this.page = page;
        this.enclosureData = enclosureData;
        this.dataRow = dataRow;
        this.objCode = objCode;
        this.corpNoWant = corpNoWant;
        this.readOnly = readOnly;
        this.isReplace = isReplace;
    }

    /**
     * Returns the input rendered for this field by the latest getDomLine that used it. Returns
     * null when the field was not rendered, was rendered as a select, or no section has been built
     * yet.
     */
    public UIInput getInput(String field) {
        return this.inputs.get(field);
    }

    /**
     * Counterpart of getInput for columns that carry an option map.
     */
    public UISelect getSelect(String field) {
        return this.selects.get(field);
    }

    /**
     * Passes an empty string as the callback.
     */
    public void buildDom(UIDiv contentDiv, String typeName, ObjType objType, Type type) {
        buildDom(contentDiv, typeName, objType, type, "");
    }

    /**
     * Builds one document section inside contentDiv. The stored image is looked up first, then the
     * scripts are queued. The field form is attached before the upload area for most kinds but
     * after it for kinds in EnclosureObj.reverseList, so on screen back-side fields follow their
     * picture. callback is inserted as raw script text, not as a quoted string, into the
     * setImgData and imgClick calls.
     */
    public void buildDom(UIDiv contentDiv, String typeName, ObjType objType, Type type, String callback) {

        String imgSrc = "";
        String UID = "";
        // locate positions enclosureData on the row whose obj_type_ equals this ordinal, and the
        // getString calls then read that row. With no match both values stay empty, so no image is
        // shown and the delete call carries an empty UID.
        if (enclosureData.locate("obj_type_", objType.ordinal())) {
            imgSrc = enclosureData.getString("path_");
            UID = enclosureData.getString("UID_");
        }

        // Each call queues one more snippet, so building several sections emits one
        // initObjTypeInputTest per section.
        page.addScriptCode(html -> html.print("initObjTypeInputTest(`%s`);", objType.ordinal()));

        // Only non-driver bank-card sections get the province picker. Each province with a
        // non-empty key becomes a span whose value attribute is the key and whose text is the
        // name. The div has no owner; it is serialised to HTML and passed to initSelectSiteDiv
        // inside a template literal.
        if (objType == ObjType.银行卡 && type != Type.司机) {
            page.addScriptFile("js/selectSiteEnclosure.js");
            UIDiv selectSiteDiv = new UIDiv().setCssClass("selectSiteDiv");
            Map<String, String> provincesOption = XiaoYaArea.getProvincesOption();
            for (String key : provincesOption.keySet()) {
                String value = provincesOption.get(key);
                if (!Utils.isEmpty(key)) {
                    new UISpan(selectSiteDiv).setText(value).setCssProperty("value", key);
                }
            }
            page.addScriptCode(html -> html.println("initSelectSiteDiv(`%s`);", selectSiteDiv.toString()));
        }

        page.addScriptCode(html -> html.println("setImgData('%s','%s',%s);", objType.ordinal(), type.ordinal(), callback));
        EnclosureObj enclosureObj;
        // Normal mode builds the standard columns and lets a plugin append more. Replace mode uses
        // only what the plugin's replace hook adds, so with no plugin the list is empty and the
        // form holds only the hidden object_id input.
        if (!isReplace) {
            enclosureObj = new EnclosureObj(objType, type, readOnly, page);
        } else {
            enclosureObj = new EnclosureObj(objType, type, page);
        }
        // Appends singleImage to the container's existing classes for one-picture document kinds;
        // for other kinds an empty string is joined on instead.
        contentDiv.setCssClass(String.join(" ", contentDiv.getCssClass(), enclosureObj.isSingle() ? "singleImage" : ""));

        // Created without an owner so it can be attached either before or after the upload area,
        // depending on isReverse.
        UIDiv contentItemForm = new UIDiv(null);
        contentItemForm.setCssClass("contentItemForm").setCssProperty("role", objType.ordinal()).setCssProperty("objCode", objCode)
                .setCssProperty("corpNoWant", corpNoWant);

        if (!enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, this.dataRow, column, objType, type, readOnly, callback);
            }
        }

        // Hidden input with id object_id_<ordinal>. It goes into the form whether that form is
        // already attached or will be attached further down.
        new UIInput(contentItemForm).setInputType("hidden").setId(String.format("object_id_%s", objType.ordinal()));

        UIDiv uploadDiv = new UIDiv(contentDiv).setCssClass("uploadDiv");

        // 上方文字标题
        new UIP(uploadDiv).setText(typeName);

        // 上传组件
        UIDiv dis = new UIDiv(uploadDiv).setCssClass("dis");
        // File field named type_<ordinal>, e.g. type_3 for the kind with ordinal 3, so uploads can
        // be told apart per section.
        new UploadField(dis, "", "type_" + objType.ordinal());

        // 显示图片和控件按钮
        UIA imagesDiv = new UIA(uploadDiv);
        // The kind's placeholder picture fills the clickable area as a stretched background; a
        // stored image, if any, is placed on top as a child img carrying its UID.
        imagesDiv.setCssStyle("background:url(" + enclosureObj.getImageUrl() + ");background-size:100% 100%;");
        imagesDiv.setId("imagesDiv");
        if (!Utils.isEmpty(imgSrc)) {
            new UIImage(imagesDiv).setSrc(imgSrc).setCssProperty("data-uid", UID);
        }
        // In edit mode both the picture and a replace button call imgClick. The picture passes
        // itself (this) as the second argument and the button passes an empty string; after that
        // both pass objCode, corpNoWant, the type ordinal and callback.
        if (!readOnly) {
            // 点击图片的事件
            imagesDiv.setOnclick(String.format("imgClick(\"%s\",this,\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), objCode,
                    corpNoWant, type.ordinal(), callback));
            // 底部控件按钮
            UISpan span = new UISpan(uploadDiv);
            span.setCssClass("uploadBtnBox");
            UISpan spanUpload = new UISpan(span).setText("点击替换")
                    .setOnclick(String.format("imgClick(\"%s\",\"%s\",\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), "", objCode, corpNoWant,
                            type.ordinal(), callback));
            spanUpload.setCssClass("upload_" + objType.ordinal());

            // Cargo-owner sections keep the picture click, but the replace button's class is set
            // to hidden.
            if (type == Type.货主) {
                spanUpload.setCssClass("hidden");
            }

            // noBefore marks the picture area once an image is stored; the read-only branch below
            // sets it unconditionally.
            if (!Utils.isEmpty(UID)) {
                imagesDiv.setCssClass("noBefore");
            }

            // 下载
            UIA download = new UIA(span).setText("下载").setHref(imgSrc);
            // The download link points straight at the stored path, so with no image its href is
            // empty.
            download.setCssProperty("onclick", "downloadImage();");
            /// 删除
            UIP delete = new UIP(span).setText("删除");
            delete.setCssClass("delete" + objType.ordinal());
            // deleteImg receives the ordinal, the stored UID, objCode and corpNoWant, plus the
            // clicked element.
            delete.setCssProperty("onclick",
                    String.format("deleteImg(\"%s\",\"%s\",\"%s\",\"%s\",this);", objType.ordinal(), UID, objCode, corpNoWant));

            // openClick is applied to download and delete only when an image exists. The delete
            // class is restated in the same call so deleteN stays on the element.
            if (!Utils.isEmpty(UID)) {
                download.setCssClass("openClick");
                delete.setCssClass("openClick delete" + objType.ordinal());
            }

        } else {
            imagesDiv.setCssClass("noBefore");
        }

        // Reverse kinds attach the form here, after the upload area, and fill it the same way as
        // the non-reverse branch.
        if (enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, this.dataRow, column, objType, type, readOnly, callback);
            }
        }
    }

    /**
     * Variant where the caller supplies the column list: no plugin lookup, no province picker and
     * no picture buttons. The picture area is always marked noBefore and has no click handler,
     * even when readOnly is false, while readOnly still decides whether the fields are editable.
     */
    public void buildDomCustom(UIDiv contentDiv, String typeName, ObjType objType, Type type, String callback,
                               List<EnclosureColumn> enclosureColumns) {

        String imgSrc = "";
        String UID = "";

        if (enclosureData.locate("obj_type_", objType.ordinal())) {
            imgSrc = enclosureData.getString("path_");
            UID = enclosureData.getString("UID_");
        }

        page.addScriptCode(html -> html.print("initObjTypeInputTest(`%s`);", objType.ordinal()));

        page.addScriptCode(html -> html.println("setImgData('%s','%s',%s);", objType.ordinal(), type.ordinal(), callback));

        // The supplied list is kept by reference, so anything the caller changes in it before the
        // rows are rendered shows up in the form.
        EnclosureObj enclosureObj = new EnclosureObj(objType, type, readOnly, enclosureColumns);
        contentDiv.setCssClass(String.join(" ", contentDiv.getCssClass(), enclosureObj.isSingle() ? "singleImage" : ""));

        UIDiv contentItemForm = new UIDiv(null);
        contentItemForm.setCssClass("contentItemForm").setCssProperty("role", objType.ordinal()).setCssProperty("objCode", objCode)
                .setCssProperty("corpNoWant", corpNoWant);

        if (!enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, this.dataRow, column, objType, type, readOnly, callback);
            }
        }

        new UIInput(contentItemForm).setInputType("hidden").setId(String.format("object_id_%s", objType.ordinal()));

        UIDiv uploadDiv = new UIDiv(contentDiv).setCssClass("uploadDiv");

        // 上方文字标题
        new UIP(uploadDiv).setText(typeName);

        // 上传组件
        UIDiv dis = new UIDiv(uploadDiv).setCssClass("dis");
        new UploadField(dis, "", "type_" + objType.ordinal());

        // 显示图片和控件按钮
        UIA imagesDiv = new UIA(uploadDiv);
        imagesDiv.setCssStyle("background:url(" + enclosureObj.getImageUrl() + ");background-size:100% 100%;");
        imagesDiv.setId("imagesDiv");
        if (!Utils.isEmpty(imgSrc)) {
            new UIImage(imagesDiv).setSrc(imgSrc).setCssProperty("data-uid", UID);
        }
        imagesDiv.setCssClass("noBefore");

        if (enclosureObj.isReverse()) {
            contentDiv.addComponent(contentItemForm);
            List<EnclosureColumn> columns = enclosureObj.getColumns();
            for (EnclosureColumn column : columns) {
                getDomLine(contentItemForm, this.dataRow, column, objType, type, readOnly, callback);
            }
        }
    }

    /**
     * Renders one labelled row. A column with an option map becomes a select whose selected key is
     * read straight from dataRow, so a value function on that column is not used. Any other column
     * becomes an input whose value comes from column.getValue, with the page form as handle. The
     * field name serves both as element id and as key in selects or inputs, so a second column
     * with the same field (car_num_ appears for 行驶证 and 道路运输证) replaces the earlier map entry when
     * one instance builds both sections.
     */
    private void getDomLine(UIDiv contentItemForm, DataRow dataRow, EnclosureColumn column, ObjType objType, Type type,
                            boolean readOnly, String callback) {
        UIDiv itemDiv = new UIDiv(contentItemForm).setCssClass("contentItemDiv");
        new UISpan(itemDiv).setText(column.getName()).setCssClass(column.isRequired() ? "isRequired" : "");
        UIDiv rightDiv = new UIDiv(itemDiv).setCssClass("contentRightDiv");

        // A row is locked when the whole section or the column is read-only. For example,
        // car_energy_type__name is readonly, so in edit mode it still gets its dialog icon but can
        // only be filled through that dialog.
        boolean readonly2 = readOnly || column.isReadony();
        if (column.map != null) {
            UISelect select = new UISelect(rightDiv);
            select.setCssProperty("data-name", column.name);
            select.setOptions(column.map);
            select.setName(column.getField()).setSelected(dataRow.getString(column.getField())).setReadonly(readonly2)
                    .setId(column.getField());
            selects.put(column.getField(), select);
        } else {
            UIInput input = new UIInput(rightDiv).setValue(column.getValue(page.getForm(), dataRow));
            input.setCssProperty("data-name", column.name);
            input.setId(column.getField());
            // The scan and dialog icons depend only on the section's readOnly, not on the column's
            // own flag. Scanning takes precedence, so a column that is both scanable and has a
            // dialog shows only the scan icon, which fires the same imgClick call as the replace
            // button.
            if (column.isScanable() && !readOnly) {
                input.setCssClass("isScanableInput");
                new UIDiv(rightDiv).setCssClass("isScanableImage")
                        .setCssStyle("background-image: url(" + ImageConfig.FrmAuthList_uploading_small() + ");")
                        .setCssProperty("onclick", String.format("imgClick(\"%s\",\"%s\",\"%s\",\"%s\", \"%s\", %s);", objType.ordinal(), "",
                                objCode, corpNoWant, type.ordinal(), callback));
            } else if (!Utils.isEmpty(column.getDialog()) && !readOnly) {
                input.setCssClass("dialogInput");
                new UIDiv(rightDiv).setCssStyle("background-image: url(" + ImageConfig.SEARCH_ICON() + ");")
                        .setCssProperty("onclick", column.getDialog()).setCssClass("dialogImage");
            }
            input.setReadonly(readonly2);
            inputs.put(column.getField(), input);
        }

        // Hidden rows are still rendered and registered, so a dialog given both ids, such as
        // showCarTypeDialog with car_type_ and car_type__name, can fill the hidden code and the
        // visible name together.
        if (column.isHidden()) {
            itemDiv.setCssClass("hidden");
        }
    }

    /**
     * Plugin contract looked up per form through PluginsFactory.getPluginsOne; implementations
     * edit the passed list in place. enclosureObj_columns runs after the standard columns are
     * added, so it can append to or alter them; enclosureObj_replaceColumns receives an empty list
     * in replace mode.
     */
    public interface UIEnclosureDom_Impl extends PluginsImpl {
        // 追加字段
        void enclosureObj_columns(List<EnclosureColumn> columns, ObjType objType, Type type);

        // 替换样式的字段
        void enclosureObj_replaceColumns(List<EnclosureColumn> columns, ObjType objType, Type type);

    }

    /**
     * Per-section layout settings: the column list, the placeholder image, whether the form
     * follows the picture (reverse) and whether the single-picture style applies. The last two are
     * derived from the static lists at construction; the setters can override any value
     * afterwards.
     */
    public static class EnclosureObj {
        // 字段表单放在图片之后
        public final static List<ObjType> reverseList = List.of(ObjType.身份证反面, ObjType.驾驶证副页面, ObjType.行驶证反面,
                ObjType.法人身份证反面, ObjType.指定收款人身份证反面);
        // 使用单图样式
        public final static List<ObjType> singleList = List.of(ObjType.从业资格证, ObjType.道路运输证, ObjType.人车合影, ObjType.招投标文件, ObjType.托管协议,
                ObjType.营业执照, ObjType.银行开户许可证, ObjType.银行卡, ObjType.指定收款人银行卡);

        private ObjType objType;
        private String imageUrl;
        private List<EnclosureColumn> columns;
        private boolean reverse; // 该对象需要放到容器的底部
        private boolean single; // 该对象使用单图样式

        /**
         * Builds the standard column list for the kind and role; kinds without a case in
         * EnclosureColumn.columns give an empty list.
         */
        public EnclosureObj(ObjType objType, Type type, boolean readonly) {
            this.columns = new LinkedList<>();
            EnclosureColumn.columns(columns, objType, type, readonly);
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        /**
         * Adds the standard columns first and then runs the plugin hook on the same list, so the
         * plugin sees them and can extend them.
         */
        public EnclosureObj(ObjType objType, Type type, boolean readonly, Vine012Upload page) {
            this(objType, type, readonly);
            EnclosureColumn.columns(this.columns, objType, type, page.getForm());
        }

        /**
         * Replace mode: starts from an empty list that only the plugin's replace hook fills.
         */
        public EnclosureObj(ObjType objType, Type type, Vine012Upload page) {
            this.columns = new LinkedList<>();
            EnclosureColumn.replaceColumns(columns, objType, type, page.getForm());
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        public EnclosureObj(ObjType objType, Type type, boolean readonly, List<EnclosureColumn> columns) {
            this.columns = columns;
            this.reverse = isReverse(objType);
            this.single = isSingle(objType);
            this.imageUrl = getImageByObjType(objType);
            this.objType = objType;
        }

        /**
         * Both lookups are plain contains checks on the fixed lists declared above.
         */
        public static boolean isReverse(ObjType objType) {
            return reverseList.contains(objType);
        }

        public static boolean isSingle(ObjType objType) {
            return singleList.contains(objType);
        }

        /**
         * Maps each kind to its placeholder image. The legal-person ID sides reuse the personal ID
         * images, 人车合影 uses the road-transport reverse image, and the four grouped kinds share the
         * generic image that the default case also returns for every other kind.
         */
        public static String getImageByObjType(ObjType objType) {
            String imageUrl;
            switch (objType) {
                case 身份证:
                    imageUrl = ImageConfig.FrmAuthList_IDCardObverse();
                    break;
                case 身份证反面:
                    imageUrl = ImageConfig.FrmAuthList_IDCardReverse();
                    break;
                case 驾驶证:
                    imageUrl = ImageConfig.FrmAuthList_driving_obverse();
                    break;
                case 驾驶证副页面:
                    imageUrl = ImageConfig.FrmAuthList_driving_reverse();
                    break;
                case 从业资格证:
                    imageUrl = ImageConfig.FrmAuthList_driverWorking();
                    break;
                case 行驶证:
                    imageUrl = ImageConfig.FrmAuthList_Vehicle_obverse();
                    break;
                case 行驶证反面:
                    imageUrl = ImageConfig.FrmAuthList_Vehicle_reverse();
                    break;
                case 道路运输证:
                    imageUrl = ImageConfig.FrmAuthList_RoadTransport_obverse();
                    break;
                case 人车合影:
                    imageUrl = ImageConfig.FrmAuthList_RoadTransport_reverse();
                    break;
                case 招投标文件:
                case 托管协议:
                case 营业执照:
                case 银行开户许可证:
                    imageUrl = ImageConfig.FrmAuthList_Other_Obverse();
                    break;
                case 法人身份证:
                    imageUrl = ImageConfig.FrmAuthList_IDCardObverse();
                    break;
                case 法人身份证反面:
                    imageUrl = ImageConfig.FrmAuthList_IDCardReverse();
                    break;
                default:
                    imageUrl = ImageConfig.FrmAuthList_Other_Obverse();
            }
            return imageUrl;
        }

        public ObjType getObjType() {
            return objType;
        }

        /**
         * Setters return this for chaining; changing objType afterwards does not recompute
         * imageUrl, reverse or single.
         */
        public EnclosureObj setObjType(ObjType objType) {
            this.objType = objType;
            return this;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public EnclosureObj setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public List<EnclosureColumn> getColumns() {
            return columns;
        }

        public EnclosureObj setColumns(List<EnclosureColumn> columns) {
            this.columns = columns;
            return this;
        }

        public boolean isReverse() {
            return reverse;
        }

        public EnclosureObj setReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public boolean isSingle() {
            return single;
        }

        public EnclosureObj setSingle(boolean single) {
            this.single = single;
            return this;
        }
    }

    /**
     * One form field: the record field it binds to, its label, its UI flags, an optional option
     * map that turns it into a select, and an optional value function that replaces reading the
     * field directly.
     */
    public static class EnclosureColumn {
        private String field;
        private String name;
        private boolean scanable; // 支持拍摄扫描能力
        private boolean required; // 是否为必填，前端增加必填标识
        private String dialog; // 点击弹出的框
        private boolean hidden; // 是否隐藏
        private boolean readonly; // 是否只可读
        private Map<String, String> map; // 字段的枚举内容
        /**
         * Receives the page form as handle plus the record; when null, getValue falls back to the
         * field's raw string.
         */
        private BiFunction<IHandle, DataRow, String> valueFunc;

        /**
         * The two-argument form leaves the column optional; the other flags start false, and map,
         * dialog and valueFunc start null.
         */
        public EnclosureColumn(String code, String name) {
            this.field = code;
            this.name = name;
            this.required = false;
        }

        public EnclosureColumn(String code, String name, boolean major) {
            this.field = code;
            this.name = name;
            this.required = major;
        }

        /**
         * Standard column table keyed by document kind and, for some kinds, by role. Columns are
         * appended in display order, and kinds without a case add nothing. readonly only matters
         * for 人车合影, where it decides whether the fleet dialog is attached.
         */
        public static void columns(List<EnclosureColumn> columns, ObjType objType, Type type, boolean readonly) {
            switch (objType) {
                // Captain ID fields use captain_ names and are all optional; drivers must give
                // name and phone; every other role must give name and ID number.
                case 身份证 -> {
                    if (type == Type.车队长) {
                        columns.add(new EnclosureColumn("captain_name_", "真实姓名", false));
                        columns.add(new EnclosureColumn("captain_phone_", "联系方式", false));
                        columns.add(new EnclosureColumn("identity_card_", "身份证号", false).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", "身份证地址"));
                    } else if (type == Type.司机) {
                        columns.add(new EnclosureColumn("name_", "真实姓名", true));
                        columns.add(new EnclosureColumn("phone_num_", "手机号", true));
                        columns.add(new EnclosureColumn("identity_card_", "身份证号", false).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", "身份证地址"));
                    } else {
                        columns.add(new EnclosureColumn("name_", "真实姓名", true));
                        columns.add(new EnclosureColumn("identity_card_", "身份证号", true).setScanable());
                        columns.add(new EnclosureColumn("identity_address_", "身份证地址"));
                    }
                }
                // The driver back side adds the status and, unless isNetVersion, the driver type
                // as enum selects. Roles other than captain and driver get formatted dates and an
                // end date that can read as long-term, instead of date dialogs.
                case 身份证反面 -> {
                    if (type == Type.车队长) {
                        columns.add(new EnclosureColumn("valid_start_", "有效期起").setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"valid_start_"})));
                        columns.add(new EnclosureColumn("valid_end_", "有效期止").setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"valid_end_"})));
                    } else if (type == Type.司机) {
                        columns.add(new EnclosureColumn("start_time_", "有效期起").setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"start_time_"})));
                        columns.add(new EnclosureColumn("end_time_", "有效期止").setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"end_time_"})));
                        columns.add(new EnclosureColumn("identity_issuing_authority_", "发证机关"));
                        columns.add(new EnclosureColumn("status_", "认证状态").setGetEnum(DriverStatus.values()));
                        if (!isNetVersion) {
                            columns.add(new EnclosureColumn("type_", "类型").setGetEnum(DriverInfoEntity.Type.values()));
                        }
                    } else {
                        columns.add(new EnclosureColumn("start_time_", "有效期起", false).setGetFastDate());
                        columns.add(new EnclosureColumn("end_time_", "有效期止", false).setGetLongTerm("start_time_"));
                        columns.add(new EnclosureColumn("identity_issuing_authority_", "发证机关"));
                    }
                }
                case 驾驶证 -> {
                    columns.add(new EnclosureColumn("patente_name_", "真实姓名", false).setScanable());
                    columns.add(new EnclosureColumn("patente_no_", "驾驶证号", false));
                    columns.add(new EnclosureColumn("license_type_", "准驾车型", false));
                    columns.add(new EnclosureColumn("license_start_time_", "有效期起").setDialog(
                            DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_start_time_"})));
                    columns.add(new EnclosureColumn("license_end_time_", "有效期止").setDialog(
                            DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_end_time_"})));
                    columns.add(new EnclosureColumn("license_first_time_", "初次领证日期").setDialog(
                            DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"license_first_time_"})));
                    columns.add(new EnclosureColumn("license_address_", "发证机关"));
                }
                case 驾驶证副页面 -> columns.add(new EnclosureColumn("archives_no_", "档案编号"));

                case 从业资格证 -> {
                    columns.add(new EnclosureColumn("business_qualification_no_", "从业资格证号", false).setScanable());
                    columns.add(new EnclosureColumn("qualification_start_date_", "开始日期").setDialog(DialogConfig.getDialog(
                            DialogConfig.showDateDialog(), new String[]{"qualification_start_date_"})));
                    columns.add(new EnclosureColumn("qualification_end_date_", "结束日期").setDialog(DialogConfig.getDialog(
                            DialogConfig.showDateDialog(), new String[]{"qualification_end_date_"})));
                    columns.add(new EnclosureColumn("qualification_issuing_authority_", "发证机关"));
                }
                case 行驶证 -> {
                    columns.add(new EnclosureColumn("car_num_", "车牌号", true).setScanable());
                    // Colour options come from a prepared code map; car_energy_type_ is kept
                    // hidden here and set through the energy-type dialog on the reverse side.
                    columns.add(new EnclosureColumn("color_code_", "车牌颜色").setMap(BaseCarInfoEntity.ColorCode.getCodeMap()));
                    columns.add(new EnclosureColumn("car_energy_type_", "车牌颜色").setHidden(true));
                    columns.add(new EnclosureColumn("nature_of_use_", "使用性质").setGetEnum(PCarRegistrationEntity.CarNatureOfUse.values()));
                    columns.add(new EnclosureColumn("vehicle_fabric_", "车辆结构", true).setGetEnum(BaseCarInfoEntity.VehicleFabric.values()));
                    columns.add(new EnclosureColumn("car_type_", "车辆类型").setHidden(true));
                    // Shows the car type's name. The local car-type download service is called
                    // with the code only when car_type_ has a value, and name_ is read from its
                    // current output row. An empty code, a failed call or an empty result all give
                    // an empty string.
                    columns.add(new EnclosureColumn("car_type__name", "车辆类型").setValueFunc((handle, dataRow) -> {
                        String name = "";
                        if (dataRow.hasValue("car_type_")) {
                            ServiceSign carTypeSvr = FplServices.SvrCarType.downloadCarType.callLocal(handle, DataRow.of("code_", dataRow.getString("car_type_")));
                            if (carTypeSvr.isOk() && !carTypeSvr.dataOut().eof()) {
                                name = carTypeSvr.dataOut().getString("name_");
                            }
                        }
                        return name;
                    }).setDialog("showCarTypeDialog(\"car_type_,car_type__name\")"));
                    columns.add(new EnclosureColumn("plate_name_", "所有人"));
                    columns.add(new EnclosureColumn("car_id_code_", "车辆识别代码"));
                    columns.add(new EnclosureColumn("registration_date_", "注册日期")
                            .setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"registration_date_"})));
                    columns.add(new EnclosureColumn("date_of_issue_", "发证日期")
                            .setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"date_of_issue_"})));
                    columns.add(new EnclosureColumn("engine_no_", "发动机号码"));
                    columns.add(new EnclosureColumn("issuing_authority_", "发证机关"));
                    columns.add(new EnclosureColumn("car_brand_", "车辆品牌"));
                }
                case 行驶证反面 -> {
                    columns.add(new EnclosureColumn("mandatory_scrap_date_", "强制报废期止")
                            .setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"mandatory_scrap_date_"})));
                    columns.add(new EnclosureColumn("chip_no_", "证芯编号"));
                    columns.add(new EnclosureColumn("preparation_quality_", "装备质量"));
                    columns.add(new EnclosureColumn("approved_load_", "核定载重(吨)"));
                    columns.add(new EnclosureColumn("total_mass_", "总质量(吨)"));
                    // The category dialog receives the target ids and the energy-type category
                    // code as text; the column is readonly, so it can only be set through that
                    // dialog.
                    columns.add(new EnclosureColumn("car_energy_type__name", "车辆能源类型").setDialog(
                                    DialogConfig.getDialog(DialogConfig.showCategoryDialog(),
                                            new String[]{"car_energy_type_,car_energy_type__name",
                                                    String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode())}))
                            .setReadonly(true));
                    columns.add(new EnclosureColumn("car_color_", "车辆颜色"));
                }
                case 道路运输证 -> {
                    columns.add(new EnclosureColumn("car_num_", "车牌号").setScanable());
                    columns.add(new EnclosureColumn("car_length_", "车长（米）"));
                    columns.add(new EnclosureColumn("car_height_", "车高（米）"));
                    columns.add(new EnclosureColumn("car_width_", "车宽（米）"));
                    columns.add(new EnclosureColumn("certificate_organ_", "核发机关"));
                    columns.add(new EnclosureColumn("license_no_", "道路运输证号"));
                    columns.add(new EnclosureColumn("certificate_date_", "发证日期")
                            .setDialog(DialogConfig.getDialog(DialogConfig.showDateDialog(), new String[]{"certificate_date_"}))
                            .setGetFastDate());
                    // Keys "1" to "6" are the values stored in trans_lic_years_; the labels read
                    // one to six years.
                    Map<String, String> map = new HashMap<>();
                    map.put("1", "一年");
                    map.put("2", "两年");
                    map.put("3", "三年");
                    map.put("4", "四年");
                    map.put("5", "五年");
                    map.put("6", "六年");
                    columns.add(new EnclosureColumn("trans_lic_years_", "证件有效年限").setMap(map));
                }
                // The fleet code is hidden and the name column is readonly, so the fleet can only
                // be changed through showFleetDialog, which is attached only when readonly is
                // false.
                case 人车合影 -> {
                    columns.add(new EnclosureColumn("fleet_num_", "车队").setHidden(true));
                    EnclosureColumn fleetNumColumn = new EnclosureColumn("fleet_num__name", "车队").setReadonly(true);
                    if (!readonly)
                        fleetNumColumn.setDialog("showFleetDialog(\"fleet_num_,fleet_num__name\")");
                    columns.add(fleetNumColumn);
                    columns.add(new EnclosureColumn("status_", "车辆状态").setGetEnum(BaseCarInfoEntity.CarStatus.values()));
                    if (!isNetVersion) {
                        columns.add(new EnclosureColumn("affiliated_type_", "经营类型").setGetEnum(PCarRegistrationEntity.AffiliatedType.values()));
                    }
                    columns.add(new EnclosureColumn("load_status_", "装载状态").setGetEnum(PCarRegistrationEntity.LoadStatus.values()));
                    columns.add(new EnclosureColumn("acquisition_status_", "购置信息").setGetEnum(DefaultAcquisitionStatus.AcquisitionStatus.values()));
                    columns.add(new EnclosureColumn("cost_type_", "成本类型").setGetEnum(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true));
                    columns.add(new EnclosureColumn("remark_", "备注"));
                }
                // Drivers get card number, phone and bank branch. Other roles get bank name, card
                // number, a phone that falls back to captain_phone_ when bank_phone_ has no value,
                // the branch only for captains, and required province and city fields.
                case 银行卡 -> {
                    if (type == Type.司机) {
                        columns.add(new EnclosureColumn("bank_card_", "银行卡号").setScanable());
                        columns.add(new EnclosureColumn("bank_phone_num_", "预留号码"));
                        columns.add(new EnclosureColumn("bank_gateways_", "开户行"));
                    } else {
                        columns.add(new EnclosureColumn("bank_name_", "银行名称").setScanable());
                        columns.add(new EnclosureColumn("bank_card_", "银行卡号"));
                        columns.add(new EnclosureColumn("bank_phone_", "预留号码")
                                .setValueFunc(dataRow -> dataRow.hasValue("bank_phone_") ? dataRow.getString("bank_phone_") : dataRow.getString("captain_phone_")));
                        if (type == Type.车队长) {
                            columns.add(new EnclosureColumn("bank_gateways_", "开户行"));
                        }
                        columns.add(new EnclosureColumn("bank_area1_", "所属省份", true));
                        columns.add(new EnclosureColumn("bank_area2_", "所属城市", true));
                    }
                }
                // The designated-payee sections use plain text fields, with scanning only on the
                // ID number and card number.
                case 指定收款人身份证 -> {
                    columns.add(new EnclosureColumn("designated_bank_name_", "真实姓名"));
                    columns.add(new EnclosureColumn("designated_identity_card_", "身份证号").setScanable());
                    columns.add(new EnclosureColumn("designated_identity_address_", "身份证地址"));
                }
                case 指定收款人身份证反面 -> {
                    columns.add(new EnclosureColumn("designated_identity_valid_start_", "有效期起"));
                    columns.add(new EnclosureColumn("designated_identity_valid_end_", "有效期止"));
                    columns.add(new EnclosureColumn("designated_identity_issuing_authority_", "发证机关"));
                }
                case 指定收款人银行卡 -> {
                    columns.add(new EnclosureColumn("designated_bank_card_", "银行卡号").setScanable());
                    columns.add(new EnclosureColumn("designated_bank_phone_num_", "预留号码"));
                    columns.add(new EnclosureColumn("designated_bank_gateways_", "开户行"));
                }
            }
        }

        // 由插件追加字段
        public static void columns(List<EnclosureColumn> columns, ObjType objType, Type type, IForm form) {
            // getPluginsOne yields at most one plugin for the form; when none is found the list is
            // left unchanged.
            Optional<UIEnclosureDom_Impl> plugins = PluginsFactory.getPluginsOne(form, UIEnclosureDom_Impl.class);
            plugins.ifPresent(item -> item.enclosureObj_columns(columns, objType, type));
        }

        // 替换样式的字段 以插件为准
        public static void replaceColumns(List<EnclosureColumn> columns, ObjType objType, Type type, IForm form) {
            // Same lookup; in replace mode this is the only source of columns.
            Optional<UIEnclosureDom_Impl> plugins = PluginsFactory.getPluginsOne(form, UIEnclosureDom_Impl.class);
            plugins.ifPresent(item -> item.enclosureObj_replaceColumns(columns, objType, type));
        }

        /**
         * Fluent form used by the column table; the boolean setScanable further down returns
         * nothing.
         */
        public EnclosureColumn setScanable() {
            this.scanable = true;
            return this;
        }

        /**
         * E.g. for the non-driver bank_phone_ column, a row with no bank_phone_ but captain_phone_
         * holding a number returns that number.
         */
        public String getValue(IHandle handle, DataRow row) {
            if (valueFunc == null) {
                return row.getString(this.getField());
            } else {
                return valueFunc.apply(handle, row);
            }
        }

        /**
         * Turns an enum's constants into options keyed by ordinal text and labelled with the
         * constant name, in declaration order. An enum with constants A and B gives {"0"→"A",
         * "1"→"B"}, so the stored field value must be that ordinal. Repeated calls add to the
         * existing map, including one set through setMap.
         */
        public EnclosureColumn setGetEnum(Enum<?>[] enums) {
            if (this.map == null) {
                this.map = new LinkedHashMap<>();
            }
            for (Enum<?> item : enums)
                this.map.put("" + item.ordinal(), item.name());
            return this;
        }

        /**
         * Replaces any existing map by reference.
         */
        public EnclosureColumn setMap(Map<String, String> map) {
            this.map = map;
            return this;
        }

        public EnclosureColumn setGetFastDate() {
            // Shows the field read as a date. The lambda reads field when it is evaluated, so a
            // later setField changes which field is read.
            this.setValueFunc(row -> row.getFastDate(field).toString());
            return this;
        }

        /**
         * 时间区间段 长期
         *
         * @param startField 起始时间字段
         * @return 返回
         */
        public EnclosureColumn setGetLongTerm(String startField) {
            // The end date is computed by DriverInfoEntity.getLongTerm from startField, fixed now,
            // and this column's field, read at evaluation.
            this.setValueFunc(row -> DriverInfoEntity.getLongTerm(row.getFastDate(startField), row.getFastDate(field)));
            return this;
        }

        public EnclosureColumn setValueFunc(BiFunction<IHandle, DataRow, String> func) {
            this.valueFunc = func;
            return this;
        }

        /**
         * Adapts a record-only function; the handle is ignored.
         */
        public EnclosureColumn setValueFunc(Function<DataRow, String> func) {
            this.valueFunc = (handle, row) -> func.apply(row);
            return this;
        }

        public String getField() {
            return field;
        }

        /**
         * Changing the field does not touch controls that were already rendered or their map
         * entries.
         */
        public void setField(String field) {
            this.field = field;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isScanable() {
            return scanable;
        }

        public void setScanable(boolean scanable) {
            this.scanable = scanable;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isHidden() {
            return hidden;
        }

        public EnclosureColumn setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * Getter name kept as isReadony; getDomLine reads it to lock individual rows.
         */
        public boolean isReadony() {
            return readonly;
        }

        public EnclosureColumn setReadonly(boolean readonly) {
            this.readonly = readonly;
            return this;
        }

        public String getDialog() {
            return dialog;
        }

        public EnclosureColumn setDialog(String dialog) {
            this.dialog = dialog;
            return this;
        }

        public BiFunction<IHandle, DataRow, String> getValueFunc() {
            return valueFunc;
        }
    }

    public Vine012Upload getPage() {
        return page;
    }

    /**
     * A new page affects only sections built afterwards.
     */
    public void setPage(Vine012Upload page) {
        this.page = page;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCorpNoWant() {
        return corpNoWant;
    }

    public void setCorpNoWant(String corpNoWant) {
        this.corpNoWant = corpNoWant;
    }

    public DataSet getEnclosureData() {
        return enclosureData;
    }

    public void setEnclosureData(DataSet enclosureData) {
        this.enclosureData = enclosureData;
    }

    public DataRow getDataRow() {
        return dataRow;
    }

    public void setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns the live map that getDomLine fills. setInputs swaps it, so later rows and getInput
     * calls use the new map; selects has no such setter.
     */
    public Map<String, UIInput> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, UIInput> inputs) {
        this.inputs = inputs;
    }

}
