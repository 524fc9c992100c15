package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.services.SvrPCarRegistration;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    // 上传修改车辆道路运输证相关资料信息
    public IPage wayLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改车辆道路运输证相关资料信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        String backUrl = getRequest().getParameter("backUrl");
        // A rejected back URL is dropped here. The header then falls back to the modify link, and
        // the save button falls back to FrmPCarRegistration.modify.
        if (!isNavigableUrl(backUrl))
            backUrl = null;
        String backUrlName = getRequest().getParameter("backUrlName");

        // The caller's back link is used only when both the URL and its caption are given.
        if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(backUrl, backUrlName);
        } else {
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                    "车辆内容");
        }
        header.setPageTitle("车辆道路运输证资料");

        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);

        // 车辆基本信息查询
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum));
        // A failed call and an empty result get different messages. Only a found car reaches the
        // page body.
        if (carSvr.isFail())
            return page.setMessage(carSvr.message());
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到车牌号为 %s 的车辆信息", carNum));
        }
        DataRow carRow = carSvr.dataOut().current();

        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.道路运输证,
                ImageConfig.FrmAuthList_RoadTransport_obverse());

        // 查询图片信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo,
                        "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", PAccessorysEntity.ObjType.道路运输证))
                .dataOut();

        while (accessorySet.fetch()) {
            // A row with status_ 0 becomes the current image. recNo() counts from 1 and the index
            // counts from 0, so the first row gives index 0. If several rows have status 0 the
            // last one wins; if none do, the index is never set.
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"),
                    accessorySet.getString("images_path_"));
        }

        idCard.setEnableSetMainImage(true);
        // Child companies of a group get the upload view as read-only.
        idCard.setReadonly(isChild);

        // The keys "1" to "6" are the values stored in trans_lic_years_, and the text is the label
        // shown for each.
        Map<String, String> map = new HashMap<>();
        map.put("1", "一年");
        map.put("2", "两年");
        map.put("3", "三年");
        map.put("4", "四年");
        map.put("5", "五年");
        map.put("6", "六年");

        idCard.setDataRow(carRow);
        new StringField(idCard, "车牌号", "car_num_").setReadonly(true);
        new DoubleField(idCard, "车长(米)", "car_length_");
        new DoubleField(idCard, "车高(米)", "car_height_");
        new DoubleField(idCard, "车宽(米)", "car_width_");
        new StringField(idCard, "核发机关", "certificate_organ_");
        new StringField(idCard, "道路运输证号", "license_no_");
        new DateField(idCard, "发证日期", "certificate_date_");
        new OptionField(idCard, "证件有效年限", "trans_lic_years_").copyValues(map);

        // The plugin, if one is present, can add or change fields after the built-in ones are in
        // place.
        plugins.ifPresent(item -> item.modify_wayLicense(idCard));
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        // Enum positions are sent as numbers, so reordering the ObjType or Type constants changes
        // what the OCR page receives.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        // With no corpNoWant in the request, the upload goes to the current company.
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");

        // 保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        // carNo and the target URL pass through jsString before they are placed in the quoted
        // onclick arguments.
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo),
                        jsString(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl)))
                .setCssClass("filesButton disabled");
        return page;
    }

    // 修改车辆其他相关资料
    public IPage otherLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改车辆其他资料信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                "车辆内容");
        header.setPageTitle("车辆其他信息");

        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        // 车辆基本信息查询
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (carSvr.isFail())
            return page.setMessage(carSvr.message());
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到车牌号为 %s 的车辆信息", carNum));
        }

        DataRow carRow = carSvr.dataOut().current();

        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.人车合影,
                ImageConfig.FrmAuthList_RoadTransport_reverse());

        // 查询图片信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", PAccessorysEntity.ObjType.人车合影))
                .dataOut();

        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);

        // car_num_ is also sent as a hidden field, so it is posted with the form.
        form.addHidden("car_num_", carNum);

        new CodeNameField(idCard, "车队", "fleet_num_").setDialog("showFleetDialog");
        new OptionField(idCard, "车辆状态", "status_")
                .copyValues(PCarRegistrationEntity.CarStatus.values());
        new OptionField(idCard, "经营类型", "affiliated_type_")
                .copyValues(PCarRegistrationEntity.AffiliatedType.values());
        new OptionField(idCard, "装载状态", "load_status_")
                .copyValues(PCarRegistrationEntity.LoadStatus.values());
        new OptionField(idCard, "购置信息", "acquisition_status_")
                .copyValues(PCarRegistrationEntity.AcquisitionStatus.values());
        new OptionField(idCard, "成本类型", "cost_type_")
                .copyValues(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true);

        plugins.ifPresent(item -> item.modify_otherLicense(idCard));
        new StringField(idCard, "备注", "remark_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.人车合影.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        // Here read-only is set after the fields are added, while wayLicense sets it before adding
        // them.
        idCard.setReadonly(isChild);

        // 保存按钮

        plugins.ifPresent(item -> item.modify_license(this, form, url, carNo, isChild));
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo),
                "FrmPCarRegistration.modify")).setCssClass("filesButton disabled");

        return page;
    }

    // 集团子公司车辆购置信息修改
    public IPage acquisitionInformation() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // Changing either select marks its row as edited with role='edit'. On a phone the row is
        // an li, otherwise a tr.
        page.addScriptCode((html) -> {
            html.print("let dom = isPhone() ? 'li' : 'tr';\n" +
                    "$(\"select[name='affiliated_type_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n" +
                    "$(\"select[name='acquisition_status_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n");
        });
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("修改子公司车辆购置信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                "车辆内容");
        header.setPageTitle("车辆购置信息");

        // The group's short name is put into carRow only for display in the read-only header form.
        String shortName = OurInfoList.getShortName(getCorpNo());
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum)).dataOut();
        if (carSet.eof())
            return page.setMessage("为查询到当前车辆信息");
        DataRow carRow = carSet.current();
        carRow.setValue("group_name_", shortName);

        UIFormVertical createForm = page.createForm();
        createForm.setRecord(carRow);
        new StringField(createForm, "集团公司", "group_name_").setReadonly(true);
        new StringField(createForm, "车牌号", "car_num_").setReadonly(true);
        // Operation type is shown in the header only when not running the net version.
        if (!UIEnclosureDom.isNetVersion) {
            new OptionField(createForm, "经营类型", "affiliated_type_")
                    .copyValues(PCarRegistrationEntity.AffiliatedType.values()).setReadonly(true);
        }
        new OptionField(createForm, "购置状态", "acquisition_status_")
                .copyValues(PCarRegistrationEntity.AcquisitionStatus.values()).setReadonly(true);

        UIForm form = new UIForm(page.getContent());
        form.setId("form1").setRole("modify");

        try {
            ServiceSign svr = FplServices.SvrPCarRegistration.searchCarAffiliatedType.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataGrid grid = page.createGrid(form, svr.dataOut());
            AbstractField corpNoField = new StringField(grid, "所属公司", "corp_no_");
            StringField corpNameField = new StringField(grid, "子公司", "corp_name_", 3);
            new StringField(grid, "车牌号", "car_num_", 3);
            // Option values are enum positions, compared as text with the stored affiliated_type_.
            // Reordering AffiliatedType changes which option a stored value selects.
            AbstractField affiliatedTypeField = new OptionField(grid, "经营类型", "affiliated_type_", 3).createText((e, h) -> {
                h.println("<select id='affiliated_type_' name='affiliated_type_'>");
                for (PCarRegistrationEntity.AffiliatedType affiliatedType : PCarRegistrationEntity.AffiliatedType.values()) {
                    h.println("<option value='%s'", affiliatedType.ordinal());
                    if (String.valueOf(affiliatedType.ordinal()).equals(e.getString("affiliated_type_"))) {
                        h.println(" selected");
                    }
                    h.println(">%s</option>", affiliatedType.name());
                }
                h.println("</select>");
            });
            AbstractField acquisitionStatusField = new OptionField(grid, "购置状态", "acquisition_status_", 3).createText((e, h) -> {
                h.println("<select id='affiliated_type_' name='acquisition_status_'>");
                // The same rule applies here: acquisition_status_ holds the position of an
                // AcquisitionStatus constant.
                for (PCarRegistrationEntity.AcquisitionStatus acquisitionStatus : PCarRegistrationEntity.AcquisitionStatus.values()) {
                    h.println("<option value='%s'", acquisitionStatus.ordinal());
                    if (String.valueOf(acquisitionStatus.ordinal()).equals(e.getString("acquisition_status_"))) {
                        h.println(" selected");
                    }
                    h.println(">%s</option>", acquisitionStatus.name());
                }
                h.println("</select>");
            });
            UIFooter footer = page.getFooter();
            // On a phone, corp_no_ is emitted as a hidden input, and each field is laid out on its
            // own line. The phone save function is also a different one.
            if (getClient().isPhone()) {
                corpNoField.createText((e, h) -> h.println(
                        "<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", e.getString("corp_no_"))).setName("");
                grid.addLine().addItem(corpNoField).setTable(true);
                grid.addLine().addItem(corpNameField).setTable(true);
                grid.addLine().addItem(affiliatedTypeField).setTable(true);
                grid.addLine().addItem(acquisitionStatusField).setTable(true);
                footer.addButton("保存", "javascript:saveTran_phone('FrmPCarRegistration.saveData', this);");
            } else
                footer.addButton("保存", "javascript:saveTran('FrmPCarRegistration.saveData', this);");

            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }

    }

    /**
     * Decides whether a return link may be used. A null URL passes, and so does any URL with no
     * colon before its first '/', '?' or '#', so relative page links are kept. Example:
     * "FrmX.modify?t=10:30" has its colon after '?', so it is relative and passes. If a scheme is
     * present, only http or https is accepted: "javascript:..." has the scheme "javascript" and
     * returns false.
     */
    private static boolean isNavigableUrl(String url) {
        if (url == null)
            return true;
        int end = url.length();
        for (char c : new char[] { '/', '?', '#' }) {
            int i = url.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        int colon = url.indexOf(':');
        if (colon < 0 || colon >= end)
            return true;
        String scheme = url.substring(0, colon);
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static String jsString(String value) {
        if (value == null)
            return String.valueOf(value);
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c < 0x80 && Character.isLetterOrDigit(c)) || "._-/?=,:#%".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public Object saveData() throws IOException {
        // The buffer uses the acquisitionInformation page's key for this user, and
        // try-with-resources closes it after the save.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.acquisitionInformation")) {
            String val = getRequest().getParameter("data");
            DataSet dataSet = new DataSet();
            // The data parameter is a JSON-encoded DataSet of the rows posted from the grid.
            dataSet.setJson(val);
            ServiceSign svr = FplServices.SvrPCarRegistration.modifyAffiliatedType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            // The reply always carries a message: a fixed success text, or the service's own error
            // message.
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk()
                    ? "保存成功"
                    : svr.message());
        }

    }

}
