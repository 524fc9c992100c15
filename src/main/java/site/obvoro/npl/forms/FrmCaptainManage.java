/*
 * Serves the pages for managing fleet captains (车队长). These pages list captains with search
 * filters, add a captain, show a detail page with cards that link to sub-pages for the ID card,
 * bank card, supplier and other data, and manage bindings to owners, bound drivers and authorized
 * users. Pages pass the current captain code and one-shot "msg" texts to each other through
 * per-user MemoryBuffer entries named after the form and function. For example, detail, append,
 * updateRelation and otherInformation all use the "FrmCaptainManage.detail" buffer. Reads and
 * writes go through FplServices local calls, and a failed call becomes a page message or a
 * redirect carrying that message. A group check report compares captain data across corp accounts
 * and can hand selected rows to an optional sync plugin, and an Excel import creates
 * settlement-type captains one row at a time through the IimportExcel hooks.
 */
package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CaptainResourceAuthEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIInfoTopic;
import site.obvoro.npl.entity.CaptainBaseHeadInEntity;
import site.obvoro.npl.entity.CaptainOwnerRelationEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.services.SvrCarCaptain;

/**
 * 车队长管理
 */
@Permission("logistics.data.basics.payee")
@Webform(module = "FrmCarManager", name = "车队长管理", group = MenuGroupEnum.日常操作)
@Description("新增车队长,修改车队长信息")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-08")
public class FrmCaptainManage extends CustomForm implements IimportExcel {
    /**
     * Used only by importExecute, to log a failure when a captain code cannot be generated.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmCaptainManage.class);

    /**
     * Builds the list page. A user in the captain role is redirected to their own detail page.
     * Everyone else gets a search form, a call to SvrCarCaptain.search and the results, shown as
     * stacked cards on a phone or as a grid on a desktop. A "msg" left in this form's buffer by
     * another page is shown once and then cleared.
     */
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("车队长管理");
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看车队长信息, 以及增加与修改车队长资料");

        GroupToken groupToken = new GroupToken(this);

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        // The group check report link is offered only when the current account is a group corp;
        // the import link is offered to every user who reaches this point.
        if (groupToken.isGroupCorp()) {
            urlSection.addUrl().setName("集团车队长检查报表").setSite("FrmCaptainManage.groupCaptainCheck");
        }
        urlSection.addUrl().setName("结算型车队长资料导入").setSite("FrmCaptainManage.importExcel");


        // The buffer key is the simple class name, "FrmCaptainManage". It holds the saved search
        // values, the "msg" shown at the end of this method, and the "url"/"urlName" pair written
        // by the grid's operation links.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCaptainManage.class.getSimpleName())) {
            RolePassport.RoleEnum role = RolePassport.getRole(this);
            // The captain's own user code goes in as captainUserCode, the parameter detail reads
            // to pick the record.
            if (RolePassport.RoleEnum.车队长 == role) {
                return new RedirectPage(this, "FrmCaptainManage.detail").put("captainUserCode", getUserCode());
            }

            // 查询
            VuiForm search = new VuiForm(page.getContent());
            // Binding the form to the buffer is what carries the entered filters from one visit to
            // the next.
            search.buffer(buff);
            search.strict(false);
            DataRow headIn = new DataRow();
            // Every search starts with a record cap of 500. The service receives it inside the
            // same row that readAll later fills with the request values.
            headIn.setValue("MaxRecord_", 500);
            search.dataRow(headIn);
            int display;
            // The optional filters are hidden by default on a phone and shown on demand on a
            // desktop. Each device gets its own template id built from the class name, e.g.
            // "FrmCaptainManage_execute_search_pc" on a desktop.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("姓名", "captain_name_")).display(display);
            search.addBlock(formStyle.getString("联系方式", "captain_phone_")).display(display);

            // The empty key stands for "no filter". The other keys are the enum ordinals written
            // as strings, so the first RegisterStatus constant is offered under "0", the second
            // under "1", and so on. The LinkedHashMap keeps that order in the drop-down.
            LinkedHashMap<String, String> registerStatus = new LinkedHashMap<>();
            registerStatus.put("", "请选择");
            for (CarCaptainInfoEntity.RegisterStatus item : CarCaptainInfoEntity.RegisterStatus.values()) {
                registerStatus.put("" + item.ordinal(), item.name());
            }
            search.addBlock(formStyle.getString("认证状态", "register_status_").toMap(registerStatus)).display(display);

            LinkedHashMap<String, String> captainType = new LinkedHashMap<>();
            captainType.put("", "请选择");
            captainType.put("0", "否");
            captainType.put("1", "是");
            // captain_type_ is filtered as "0" (否) or "1" (是), matching the way the grid and the
            // detail page print 0 as 否 and any other value as 是.
            search.addBlock(formStyle.getString("仅用于结算", "captain_type_").toMap(captainType)).display(display);
            // Only owner-role users get the binding-status filter, and it offers just 已绑定 and 待绑定.
            // A HashMap does not fix the order in which the two options appear.
            if (RolePassport.RoleEnum.货主 == role) {
                Map<String, String> statusMap = new HashMap<>();
                statusMap.put("" + CaptainOwnerRelationEntity.Status.已绑定.ordinal(), CaptainOwnerRelationEntity.Status.已绑定.name());
                statusMap.put("" + CaptainOwnerRelationEntity.Status.待绑定.ordinal(), CaptainOwnerRelationEntity.Status.待绑定.name());
                search.addBlock(formStyle.getString("当前状态", "status_").toMap(statusMap)).display(display);
            }
            search.loadConfig(this);
            // Saved config is loaded before the request is read, and the resulting dataRow, with
            // MaxRecord_ and any filters, is exactly what the search service receives.
            search.readAll(getRequest(), "submit");
            ServiceSign call = FplServices.SvrCarCaptain.search.callLocal(this, search.dataRow());
            if (call.isFail()) {
                return page.setMessage(call.dataOut().message());
            }
            // The add button is withheld in a child corp when business-center mode is on, and it
            // also needs the current corp to pass the OurInfoList permit check.
            Boolean enableButton = true;
            if (EnableBusiCenterMode.isOn(this) && groupToken.isChildCorp())
                enableButton = false;

            if (enableButton && OurInfoList.build().isPermit(this.getCorpNo())) {
                page.getFooter().addButton("增加", "FrmCaptainManage.append");
            }

            if (this.getClient().isPhone()) {
                // On a phone the scroll-position history is attached to the 'main' element; the
                // desktop branch attaches it to 'content' instead.
                page.addScriptCode(html -> {
                    html.println("initScrollBarHistory('main');");
                });
                DataSet dataOut = call.dataOut();
                // 初始化第一个块，必须要传入dataSet
                VuiChunk chunk = new VuiChunk(page.getContent());
                // The chunk iterates over dataOut, so each slot, including the lambdas below that
                // read dataOut directly, sees the row currently being rendered.
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("车队长名称", "captain_name_"));
                // The supplier runs once per rendered row, so the detail link carries that row's
                // captain_user_code_.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCaptainManage.detail");
                    url.putParam("captainUserCode", dataOut.getString("captain_user_code_"));
                    return url.getUrl();
                }));

                // 设置block2第一个槽
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                // register_status_ is stored as an ordinal and shown through the enum list, so a
                // stored 0 prints the name of the first RegisterStatus constant.
                block2.slot0(blockStyle.getNumber("认证状态", "register_status_")
                        .toList(CarCaptainInfoEntity.RegisterStatus.values()));

                // 设置block2第二个槽
                block2.slot1(blockStyle.getRowString2("联系方式", "captain_phone_"));

                // 设置第三个块
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The list is indexed by captain_type_: 0 shows 否 and 1 shows 是.
                List<String> captainTypeList = new ArrayList<String>();
                captainTypeList.add("否");
                captainTypeList.add("是");
                block3.slot0(blockStyle.getRowNumber("仅用于结算", "captain_type_").toList(captainTypeList));
            } else {
                // 添加滚动条
                page.addScriptCode(html -> {
                    html.println("initScrollBarHistory('content');");
                });
                DataGrid grid = page.createGrid(page.getContent(), call.dataOut());

                new ItField(grid);
                StringField col1 = new StringField(grid, "车队长名称", "captain_name_", 6);
                col1.setShortName("");

                new StringField(grid, "联系方式", "captain_phone_", 8);
                // Each cell is rendered from the row's enum value; 未认证 is printed in grey, and
                // every other status is printed in the normal colour.
                AbstractField registerStatusField = new StringField(grid, "认证状态", "register_status_", 8).createText((ds, html) -> {
                    CarCaptainInfoEntity.RegisterStatus status = ds.getEnum("register_status_", CarCaptainInfoEntity.RegisterStatus.class);
                    html.println("<span%s>%s</span>", CarCaptainInfoEntity.RegisterStatus.未认证 == status ? " style='color:#999;'" : "", status.name());
                });
                registerStatusField.setAlign("center").setWidth(4);

                // A captain_type_ of 0 prints a grey 否, and any other value prints 是.
                new StringField(grid, "仅用于结算", "captain_type_", 4).setAlign("center").createText((ds, html) -> {
                    Integer typeValue = ds.getInt("captain_type_");
                    html.println("<span%s>%s</span>", typeValue == 0 ? " style='color:#999;'" : "", typeValue == 0 ? "否" : "是");
                });

                new DateField(grid, "创建时间", "create_time_");

                OperaField opera = new OperaField(grid, "操作", 3);
                opera = opera.setValue("内容");
                opera.setShortName("");
                // The link calls saveOperaLinkTo with the detail URL and the row's record number,
                // e.g. recNo 3 for the third row, presumably so the list can return to that row.
                // Rendering any row also stores "FrmCaptainManage"/"车队长管理" as the return url and
                // name in the buffer.
                opera.createUrl((ds, url) -> {
                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmCaptainManage.detail");
                    build.putParam("captainUserCode", ds.getString("captain_user_code_"));
                    url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
                    buff.setValue("url", "FrmCaptainManage");
                    buff.setValue("urlName", "车队长管理");
                });
            }
            // Messages left by other pages, such as a failed save, are shown once here and then
            // emptied so a refresh does not show them again.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 新增车队长
    public IPage append() throws Exception {
        UICustomPage page = new UICustomPage(this);
        // 联动省市
        page.addScriptFile("js/BankProvinceCity.js");
        // initTabModel sets up the page tabs, and changeProvince from BankProvinceCity.js fills
        // the city list for whatever province bank_area1_ holds.
        page.addScriptCode(html -> {
            html.println("initTabModel();\n" +
                    "changeProvince($('#bank_area1_').val());");
        });
        UIHeader header = page.getHeader();
        header.setPageTitle("新增车队长");
        header.addLeftMenu("FrmCaptainManage", "车队长管理");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("可以增加用于管理或者结算的车队长");

        try (MemoryBuffer append = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.append")) {
            try (MemoryBuffer detail = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.detail")) {
                UIFormVertical form = page.createForm();
                form.setCssClass("modify");

                AbstractField name =new StringField(form, "姓名", "captain_name_").setShowStar(true);

                AbstractField phone =new StringField(form, "联系方式", "captain_phone_").setShowStar(true);

                OptionField captainField = new OptionField(form, "仅用于结算", "captain_type_");
                captainField.put("0", "否");
                captainField.put("1", "是");

                // 是否开票申请
                form.current().setValue("is_invoice_apply_", true);
                // A non-empty result is taken as a submitted form. On a first visit the method
                // skips the save block and only renders the form.
                String readAll = form.readAll();

                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

                // 保存
                if (!Utils.isEmpty(readAll)) {
                    // The checks run in order (name, phone, type, phone format), and the first one
                    // that fails returns the page with its message, so nothing is saved.
                    if ("".equals(name.getString())) {
                        page.setMessage("姓名不允许为空！");
                        return page;
                    }
                    if ("".equals(phone.getString())) {
                        page.setMessage("联系方式不允许为空！");
                        return page;
                    }
                    if ("".equals(captainField.getString())) {
                        page.setMessage("车队长类型不允许为空！");
                        return page;
                    }
                    // The number must be exactly 11 digits starting with 1. "13800000000" passes,
                    // while "1380000000" (10 digits) or "+8613800000000" is rejected.
                    if (!phone.getString().matches("1\\d{10}")) {
                        page.setMessage("手机号格式有误！");
                        return page;
                    }
                    // An unreadable type becomes -1. The duplicate message then names 普通车队长 only
                    // when the type equals that enum's ordinal; any other value, -1 included, is
                    // worded as 结算型车队长.
                    int capType = captainField.getInt(-1);
                    //判断当前账套中是否存在该车队长
                    DataSet existSet = FplServices.SvrCarCaptainBase.search
                            .callLocal(this, form.current()).getDataOutElseThrow();
                    if (!existSet.eof()) {
                        page.setMessage(String.format("新增失败!当前账套已存在姓名为 %s ,手机号为 %s 的%s",
                                name.getString(), phone.getString(),
                                CarCaptainInfoEntity.CaptainType.普通车队长.ordinal() == capType ? "普通车队长" : "结算型车队长"));
                        return page;
                    }

                    // 生成车队长编号
                    String captainUserCode = SvrCarCaptain.createCaptainUserCode(this);
                    form.current().setValue("captain_user_code_", captainUserCode);
                    ServiceSign appendSvr = FplServices.SvrCarCaptain.append.callLocal(this, form.current());
                    if (appendSvr.isFail()) {
                        return page.setMessage(appendSvr.message());
                    }
                    // The redirect carries the new code, a return URL to the list and the
                    // captain's name. The code is also written to the detail buffer, which is
                    // where detail looks for it through page.getValue.
                    String returnUrl = UrlRecord.builder("FrmCaptainManage").build().getUrl();
                    detail.setValue("captainUserCode", captainUserCode);
                    String url = UrlRecord.builder("FrmCaptainManage.detail")
                            .put("captainUserCode", captainUserCode)
                            .put("url", returnUrl)
                            .put("name", name.getString()).build().getUrl();
                    return new RedirectPage(this, url);
                }
                // Reached only when the form was not submitted; a message left in this page's
                // buffer is shown once and then cleared.
                String msg = append.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    append.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Loads the captain's attachment rows and the captain record, then wraps both in a
     * UIEnclosureDom for the upload pages. If the attachment search fails, it sets the message on
     * the page and returns null. If the captain lookup fails or finds no row, it throws
     * DataQueryException instead. idLicense and bankLicense test for null and catch the exception.
     */
    public UIEnclosureDom initEnclosure(Vine012Upload page, String captainUserCode) throws DataQueryException {
        // Attaches the image viewer to the content area, reading full-size URLs from
        // data-original, and sets window.complete to true for the page scripts.
        page.addScriptCode(html -> {
            html.println("window.viewer = $('content').viewer({");
            html.println("  url: 'data-original',");
            html.println("});");
            html.println("window.complete = %s;", true);
        });
        // 查询附件内容
        DataSet dataOut = new DataSet();
        DataRow captainRow = new DataRow();
        DataRow searchRow = new DataRow();
        searchRow.setValue("obj_code_", captainUserCode);
        // The search is limited to attachments whose object code is this captain and whose owner
        // type is 车队长.
        searchRow.setValue("type_", PAccessorysEntity.Type.车队长);
        ServiceSign searchSvr = FplServices.SvrEnclosure.searchNew.callLocal(this, searchRow);
        if (searchSvr.isFail()) {
            page.setMessage(searchSvr.dataOut().message());
            return null;
        }
        dataOut = searchSvr.dataOut();

        captainRow = new DataRow();
        ServiceSign captainSvr = FplServices.SvrCarCaptain.download
                .callLocal(this, DataRow.of("captain_user_code_", captainUserCode));
        if (captainSvr.isFail()) {
            throw new DataQueryException(captainSvr.message());
        }
        if (captainSvr.dataOut().eof()) {
            throw new DataQueryException("车队长不存在");
        }
        captainRow = captainSvr.dataOut().current();

        // 初始化附件内容
        UIEnclosureDom enclosureDom = new UIEnclosureDom(page, dataOut, captainRow, captainUserCode, this.getCorpNo(), new GroupToken(this).isChildCorp());
        return enclosureDom;
    }

    /**
     * 身份证
     */
    public IPage idLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmCaptainEnclosure.js");
        UIHeader header = page.getHeader();
        String captainUserCode = this.getRequest().getParameter("captainUserCode");

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        header.addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), "内容");

        header.setPageTitle("车队长身份证资料");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看修改车队长身份证资料");

        try {
            UIEnclosureDom dom = initEnclosure(page, captainUserCode);
            if (dom == null) {
                return page;
            }

            // The captain's bank card number and bank province and city are copied from the loaded
            // row into hidden inputs, so the form carries them alongside the ID card fields.
            form.addHidden("bank_card_", dom.getDataRow().getString("bank_card_"));
            form.addHidden("bank_area1_", dom.getDataRow().getString("bank_area1_"));
            form.addHidden("bank_area2_", dom.getDataRow().getString("bank_area2_"));

            new UIDiv(form).setText("身份证").setCssClass("titleDiv");
            UIDiv contentDiv1 = new UIDiv(form).setCssClass("contentBodyDiv");


            // Each buildDom call adds one upload block: a caption, the attachment object type, the
            // 车队长 owner type, and the name of the upload handler used for that block.
            dom.buildDom(contentDiv1, "身份证正面", PAccessorysEntity.ObjType.身份证, PAccessorysEntity.Type.车队长, "uploadCaptainIDCardFront");
            dom.getInput("captain_name_");

            dom.buildDom(contentDiv1, "身份证反面", PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.Type.车队长, "uploadCaptainIDCardReverse");

            new UIDiv(contentDiv1).setCssClass("submitErrorTips");

            UIDiv div2 = new UIDiv(contentDiv1).setText("保存");
            div2.setCssClass("submitDataBtn disabledSubmit");
            // The save button starts out with the disabledSubmit class. Its onclick passes
            // batchSaveNew the 身份证 ordinal, the captain code passed through escapeJs because it
            // sits inside a backtick-quoted script argument, and the page to return to.
            div2.setCssProperty("onclick", String.format("batchSaveNew(this, `%s`, `%s`, `%s`);", PAccessorysEntity.ObjType.身份证.ordinal(), escapeJs(captainUserCode), "FrmCaptainManage.detail"));

            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
    }

    /**
     * 银行卡资料
     */
    public IPage bankLicense() {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmCaptainEnclosure.js");
        UIHeader header = page.getHeader();
        String captainUserCode = this.getRequest().getParameter("captainUserCode");

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        header.addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), "内容");

        header.setPageTitle("车队长银行卡资料");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看修改车队长银行卡资料");

        try {
            UIEnclosureDom dom = initEnclosure(page, captainUserCode);
            if (dom == null) {
                return page;
            }

            form.addHidden("identity_card_", dom.getDataRow().getString("identity_card_"));
            form.addHidden("captain_name_", dom.getDataRow().getString("captain_name_"));
            form.addHidden("bank_area1_", dom.getDataRow().getString("bank_area1_"));
            form.addHidden("bank_area2_", dom.getDataRow().getString("bank_area2_"));
            new UIDiv(form).setText("银行卡").setCssClass("titleDiv");
            UIDiv contentDiv1 = new UIDiv(form).setCssClass("contentBodyDiv");

            dom.buildDom(contentDiv1, "银行卡", PAccessorysEntity.ObjType.银行卡, PAccessorysEntity.Type.车队长, "uploadCaptainBankCardFront");

            UIDiv div2 = new UIDiv(contentDiv1).setText("保存");
            div2.setCssClass("submitDataBtn disabledSubmit");
            // The 银行卡 ordinal tells batchSaveNew which attachment type is being saved; the code is
            // escaped for the same reason as on the ID card page.
            div2.setCssProperty("onclick", String.format("batchSaveNew(this, `%s`, `%s`, `%s`);", PAccessorysEntity.ObjType.银行卡.ordinal(), escapeJs(captainUserCode), "FrmCaptainManage.detail"));
            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }
    }

    /**
     * 车队长供应商资料
     */
    public IPage supInfo() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmCaptainDriver.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.supInfo");) {
            // The detail buffer is opened outside the try-with-resources and closed in the finally
            // block below, so it is released on every return inside.
            MemoryBuffer detailBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.detail");
            try {
                // The captain code is read through page.getValue with this page's own buffer; an
                // empty value stops the page before any service call.
                String captainUserCode = page.getValue(buff, "captainUserCode");
                if (Utils.isEmpty(captainUserCode)) {
                    return page.setMessage("车队长账号不允许为空");
                }
                page.getHeader()
                        .addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), "内容");
                UIHeader header = page.getHeader();
                header.setPageTitle("车队长供应商资料");
                UIToolbar toolbar = page.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.setCaption("操作说明");
                section.addLine("查看修改车队长供应商资料");
                ServiceSign captainSvr = FplServices.SvrCarCaptain.download
                        .callLocal(this, DataRow.of("captain_user_code_", captainUserCode));
                if (captainSvr.isFail()) {
                    return page.setMessage(String.format("查询车队长数据失败 %s", captainSvr.message()));
                }
                UIFormVertical form = page.createForm();
                form.setId("append");
                form.setAction("FrmCaptainManage.supInfo");
                form.setCssClass("modify");
                // The downloaded captain row becomes the form record, and the code is added under
                // "captainUserCode" so the hidden field posts it back on save.
                DataRow current = captainSvr.dataOut().current();
                current.setValue("captainUserCode", captainUserCode);
                form.setRecord(current);
                new StringField(form, "车队长账号", "captainUserCode").setReadonly(true).setHidden(true);
                new OptionField(form, "收款类型", "payment_type_").copyValues(CarCaptainInfoEntity.PaymentType.values());
                new StringField(form, "供应商代码", "sup_code_").setReadonly(true).setDialog("showSupDialogs");
                new StringField(form, "简称", "ShortName_").setReadonly(true);
                new StringField(form, "全称", "Name_").setReadonly(true);
                new StringField(form, "联系人", "Contact_").setReadonly(true);
                new StringField(form, "联系人手机号", "Mobile_").setReadonly(true);
                new StringField(form, "详细地址", "Address_").setReadonly(true);
                // The leading empty option gives a row without a supplier a blank type rather than
                // the first enum name.
                new OptionField(form, "供应商类型", "SupType_").put("", "").copyValues(SupInfoEntity.SupType.values())
                        .setReadonly(true);
                UIFooter footer = page.getFooter();
                form.readAll();
                // In a child corp the form is shown read-only in effect, because no save button is
                // added.
                if (!new GroupToken(this).isChildCorp()) {
                    footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                }
                // A non-empty "opera" parameter marks a save. On failure the message goes into
                // this page's buffer and the page reloads itself. On success "保存成功" goes into the
                // detail buffer, and the redirect to detail uses the code held in this page's
                // buffer.
                String submit = getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    ServiceSign modify = FplServices.SvrCarCaptain.saveCaptainCertificate.callLocal(this, form.current());
                    if (modify.isFail()) {
                        buff.setValue("msg", modify.message());
                        return new RedirectPage(this, "FrmCaptainManage.supInfo").put("captainUserCode", captainUserCode);
                    } else {
                        detailBuff.setValue("msg", "保存成功");
                        return new RedirectPage(this, "FrmCaptainManage.detail").put("captainUserCode", buff.getString("captainUserCode"));
                    }
                } else {
                    // Runs only on a plain view; it shows the message from a failed save once and
                    // then clears it.
                    String msg = buff.getString("msg");
                    if (!Utils.isEmpty(msg)) {
                        page.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            } finally {
                detailBuff.close();
            }
            return page;
        }
    }

    /**
     * Captain detail page. It loads the captain row and the captain's attachments, then renders a
     * summary header and four cards (captain, bank, supplier, other), each linking to its edit
     * page. Ordinary captains also get a link to their bound drivers. The captain code comes
     * through the detail buffer, which several other pages fill before redirecting here.
     */
    public IPage detail() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        RolePassport.RoleEnum role = RolePassport.getRole(this);

        page.addScriptFile("js/modifyDocument-7.js");
        // 联动省市
        page.addScriptFile("js/BankProvinceCity.js");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        // Besides the tab and province setup, this attaches the image viewer to the table cards,
        // limited to images with the "preview" class, so placeholder images cannot be enlarged.
        page.addScriptCode(html -> {
            html.println("initTabModel();\n" +
                    "changeProvince($('#bank_area1_').val());\n" +
                    "$('.tableCard').viewer({\n" +
                    "    filter: function(image) {\n" +
                    "        return $(image).hasClass(\"preview\");\n" +
                    "    }\n" +
                    "});\n");
        });
        UIHeader header = page.getHeader();
        header.setPageTitle("内容");
        if (RolePassport.RoleEnum.车队长 == role) {
            header.addLeftMenu("FrmCarManager", "运力管理");
        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看车队长详情,可以对该车队长资料进行修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.detail")) {
            // This buffer uses the key that searchDriverBind reads, so storing the captain code
            // here is how the driver list knows whose drivers to show.
            try (MemoryBuffer bindBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOwnerManage.searchCaptainBind")) {
                String captainUserCode = page.getValue(buff, "captainUserCode");
                if (Utils.isEmpty(captainUserCode)) {
                    return page.setMessage("车队长账号不能为空");
                }

                // 右上角操作列表
                UISheetUrl urlSection = new UISheetUrl(toolbar);

                ServiceSign call = FplServices.SvrCarCaptain.download.callLocal(this, DataRow.of("captain_user_code_", captainUserCode));
                if (call.isFail()) {
                    return page.setMessage(call.message());
                }
                // An empty result is reported as "missing or no permission", so both cases produce
                // the same message.
                if (call.dataOut().eof()) {
                    return page.setMessage(String.format("账号：%s 车队长信息不存在或您没权限查看", captainUserCode));
                }
                // 内容
                DataRow current = call.dataOut().current();
                // 新增【已授权用户列表】
                urlSection.addUrl().setSite("FrmCaptainManage.searchCaptainResourceAuth").putParam("captain_user_code_", captainUserCode).setName("已授权用户列表");

                // Attachments are searched by captain code within the current corp; their rows
                // supply the card images further down.
                DataRow searchRow = new DataRow();
                searchRow.setValue("corp_no_want_", getCorpNo());
                searchRow.setValue("obj_code_", captainUserCode);
                ServiceSign searchSvr = FplServices.SvrEnclosure.search.callLocal(this, searchRow);
                if (searchSvr.isFail()) {
                    return page.setMessage(searchSvr.dataOut().message());
                }

                DataSet dataOut = searchSvr.dataOut();
                // The bound-driver link, and the captain code it relies on, are provided only for
                // 普通车队长 rows.
                if (current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                    bindBuff.setValue("captainUserCode", captainUserCode);
                    urlSection.addUrl().setSite("FrmCaptainManage.searchDriverBind").setName("已绑定司机列表");
                }
                page.addScriptCode(html -> {
                    // A preview image that fails to load is swapped for the 404 image and loses
                    // its "preview" class, which also takes it out of the viewer.
                    html.println("$('.preview').error(function() {$(this).attr('src', '%s');$(this).removeClass('preview');});", ImageConfig.Image_404());
                });
                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");
                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                infoTopic.setTitle(current.getString("captain_name_"));
                infoTopic.isAuth(true);
                // register_status_ is used as an index into the enum values, so a stored 0 prints
                // the first RegisterStatus name. The authenticated mark is shown only for 已认证.
                infoTopic.setAuth(CarCaptainInfoEntity.RegisterStatus.已认证.ordinal() == current.getInt("register_status_"), CarCaptainInfoEntity.RegisterStatus.values()[current.getInt("register_status_")].name());
                infoTopic.addLine("车队长号码", current.getString("captain_phone_"));
                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
                UIDiv textInfoList = new UIDiv(infoList);
                UIInfoTableCard card1 = new UIInfoTableCard(textInfoList);
                card1.setTitle("车队长资料");
                card1.setImage(ImageConfig.FrmAuthList_IDCardObverse_noData());
                card1.addLine("姓名", current.getString("captain_name_"));
                card1.addLine("联系方式", current.getString("captain_phone_"));
                card1.addLine("身份证号", current.getString("identity_card_"));
                card1.addLine("身份证地址", current.getString("identity_address_"), false);
                card1.addLine("认证状态", CarCaptainInfoEntity.RegisterStatus.values()[current.getInt("register_status_")].name(), false);
                card1.getUrl().setSite("FrmCaptainManage.idLicense").setName("内容").putParam("captainUserCode", captainUserCode);

                UIInfoTableCard card21 = new UIInfoTableCard(textInfoList);
                card21.setTitle("银行卡资料");
                card21.setImage(ImageConfig.FrmAuthList_Other_Obverse_noData());
                card21.addLine("银行名称", current.getString("bank_name_"));
                card21.addLine("预留号码", current.getString("bank_phone_"));
                card21.addLine("银行卡号", current.getString("bank_card_"));
                card21.addLine("银行所属省", current.getString("bank_area1_"), false);
                card21.addLine("银行所属市", current.getString("bank_area2_"), false);
                card21.getUrl().setSite("FrmCaptainManage.bankLicense").setName("内容").putParam("captainUserCode", captainUserCode);

                // locate moves the cursor to the first attachment row of that type, and only then
                // is its path_ used as the card image with preview turned on. Without a match, the
                // card keeps its placeholder image.
                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.身份证.ordinal())) {
                    card1.setImage(dataOut.getString("path_")).setPreview(true);
                }

                if (dataOut.locate("obj_type_", PAccessorysEntity.ObjType.银行卡.ordinal())) {
                    card21.setImage(dataOut.getString("path_")).setPreview(true);
                }

                UIInfoTableCard card31 = new UIInfoTableCard(textInfoList);
                card31.setTitle("供应商资料");
                card31.addLine("收款类型", CarCaptainInfoEntity.PaymentType.values()[current.getInt("payment_type_")].name());
                card31.addLine("供应商全称", current.getString("Name_"));
                card31.addLine("联系人", current.getString("Contact_"));
                card31.addLine("手机号", current.getString("Mobile_"));
                // The supplier type is printed only when a supplier code is set. Otherwise the
                // cell stays blank instead of showing the name of the first enum constant.
                card31.addLine("供应商类型", Utils.isEmpty(current.getString("sup_code_")) ? "" : SupInfoEntity.SupType.values()[current.getInt("SupType_")].name());
                card31.getUrl().setSite("FrmCaptainManage.supInfo").setName("内容").putParam("captainUserCode", captainUserCode);

                List<String> captainTypeList = new ArrayList<String>();

                UIInfoTableCard card41 = new UIInfoTableCard(textInfoList);
                card41.setTitle("其他资料");
                if (current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                    card41.addLine("绑定车队", current.getString("fleet_num_name_"));
                }
                captainTypeList.add("否");
                captainTypeList.add("是");
                // captain_type_ indexes the two-item list, so 0 shows 否 and 1 shows 是.
                card41.addLine("仅用于结算", captainTypeList.get(current.getInt("captain_type_")));
                card41.getUrl().setSite("FrmCaptainManage.otherInformation").setName("内容").putParam("captainUserCode", captainUserCode);

                // Save results from supInfo, otherInformation, append and updateRelation arrive
                // here as "msg" and are shown once.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * 当前车队长的已授权用户列表
     */
    public IPage searchCaptainResourceAuth() {
        UICustomPage page = new UICustomPage(this);
        String captainUserCode = getRequest().getParameter("captain_user_code_");

        page.getHeader().addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), "车队长详情");
        UIHeader header = page.getHeader();
        header.setPageTitle("已授权用户列表");
        header.addLeftMenu("FrmCaptainManage.detail", "内容");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看已授权用户列表");

        // The code is taken from the "captain_user_code_" request parameter, the name the detail
        // page's link uses; without it the page stops with a message.
        if (Utils.isEmpty(captainUserCode)) {
            return page.setMessage("车队长账号不得为空");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmCaptainManage.class.getSimpleName() + ".searchCaptainResourceAuth");) {
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            ServiceSign listSvr = FplServices.SvrCaptainResourceAuth.list.callLocal(this, DataRow.of("captain_user_code_", captainUserCode, "status_", CaptainResourceAuthEntity.CaptainResourceStatus.已授权.ordinal()));
            // The isFail overload hands the failure text to page.setMessage, so the early return
            // already carries the message.
            if (listSvr.isFail(page::setMessage)) {
                return page;
            }

            DataSet listSet = listSvr.dataOut();
            // The cursor is reset before the fetch loop, which walks every row and writes Name_
            // and Mobile_ into it for the display below.
            listSet.first();
            UserList userList = UserList.build();

            while (listSet.fetch()) {
                String userCode = listSet.getString("user_code_");
                String userName = UserList.getName(userCode);
                // A user missing from the cache gets an empty mobile number instead of failing the
                // page.
                String mobile = userList.get(userCode).map(UserInfoEntity::getMobile_).orElse("");
                listSet.setValue("Name_", userName).setValue("Mobile_", mobile);
            }
            UIForm gridForm = new UIForm(page.getContent());
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(gridForm);
                chunk.dataSet(listSet);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(blockStyle.getIt());
                headBlock.slot1(blockStyle.getRowString2("用户姓名", "Name_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // slot0
                block3.slot0(blockStyle.getRowString2("手机号", "Mobile_"));
                block3.slot1(blockStyle.getRowString2("用户代码", "user_code_"));
                new VuiBlock2101(chunk).slot0(blockStyle.getRowString2("更新时间", "update_date_"));
                new VuiBlock2101(chunk).slot0(blockStyle.getRowString2("创建时间", "create_date_"));
            } else {
                VuiGrid grid = new VuiGrid(gridForm);
                // The desktop grid's template id is built from the class name; loadConfig then
                // applies the saved column config for that id.
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(listSet);
                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                grid.addBlock(defaultStyle.getIt());
                grid.addBlock(defaultStyle.getString("用户代码", "user_code_", 8));
                grid.addBlock(defaultStyle.getString("用户姓名", "Name_", 8));
                grid.addBlock(defaultStyle.getString("手机号", "Mobile_", 8));
                grid.addBlock(defaultStyle.getDatetime("更新时间", "update_date_"));
                grid.addBlock(defaultStyle.getDatetime("创建时间", "create_date_"));
                // 加载块
                grid.loadConfig(this);

            }
        }
        return page;
    }

    /**
     * Sets the owner–captain relation to the requested status, with the current user as the owner.
     * The outcome is written into the detail buffer as "msg", and the page redirects to detail. A
     * status equal to the 已绑定 ordinal is reported as 绑定成功, and any other successful status as
     * 解绑成功.
     */
    public IPage updateRelation() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.detail")) {
            String captainUserCode = page.getValue(buff, "captainUserCode");
            String status = page.getValue(buff, "status");
            ServiceSign svr = FplServices.SvrCarCaptain.updateRelationStatus
                    .callLocal(this,
                            DataRow.of(
                                    "captain_user_code_",
                                    captainUserCode,
                                    "owner_user_code_",
                                    this.getUserCode(),
                                    "status_",
                                    status));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else if (status.equals(String.valueOf(CaptainOwnerRelationEntity.Status.已绑定.ordinal()))) {
                buff.setValue("msg", "绑定成功");
            } else {
                buff.setValue("msg", "解绑成功");
            }
            return new RedirectPage(this, "FrmCaptainManage.detail").put("captainUserCode", captainUserCode);
        }
    }

    /**
     * 车队长绑定的司机
     *
     */
    public IPage searchDriverBind() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看已绑定司机列表");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("已绑定司机列表");
        header.addLeftMenu("FrmCaptainManage.detail", "内容");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmOwnerManage.searchCaptainBind");) {
            UIFormHorizontal search = jspPage.createSearch(buff);

            new StringField(search, "司机姓名", "name_");
            // The record cap defaults to "500" before readAll, so the field shows 500 until the
            // user types another value. The grid page size below is also 500.
            search.current().setValue("MaxRecord_", "500");
            new StringField(search, "载入笔数", "MaxRecord_").setPlaceholder("请输入载入笔数");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            String captainUserCode = jspPage.getValue(buff, "captainUserCode");
            // The captain code is added to the search row after readAll, so the service receives
            // both the filters and the code.
            ServiceSign svr = FplServices.SvrCarCaptain.searchDriverBind.callLocal(this, search.current().setValue("captain_user_code_", captainUserCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            grid.getPages().setPageSize(500);

            new ItField(grid);
            StringField col2 = new StringField(grid, "司机姓名", "name_", 4);
            StringField col3 = new StringField(grid, "手机号码", "phone_num_", 4);
            RadioField col8 = new RadioField(grid, "司机类型", "type_", 4).add(DriverInfoEntity.Type.values());
            col8.setAlign("center");

            DateField col5 = new DateField(grid, "提交时间", "post_time_", 6);
            StringField col6 = new StringField(grid, "备注", "remark_", 4);

            OperaField opera = new OperaField(grid, "操作", 6);
            opera.setShortName("认证资料");
            opera.setValue("内容");
            // Each row links to FrmCorpDriver.modify with the driver number, the trimmed phone and
            // the driver's corp, and records FrmCorpDriver/司机资料管理 as the return target in the
            // buffer.
            opera.createUrl((ds, url) -> {
                url.setSite("FrmCorpDriver.modify");
                url.putParam("driverNo", ds.getString("driver_no_")).putParam("phoneNum", ds.getString("phone_num_").trim()).putParam("driverCorp", ds.getString("corp_no_"));
                buff.setValue("url", "FrmCorpDriver");
                buff.setValue("urlName", "司机资料管理");
            });

            // 检测备注行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "检测备注", "detection_notes_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On a phone, each main column is placed on its own line of the record. On a desktop,
            // the notes line is shown only when detection_notes_ is not empty.
            if (this.getClient().isPhone()) {
                // 采用jspgrid换行显示
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_"))));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // A back button is added only for the "kanban" device type.
            if ("kanban".equals(this.getClient().getDevice())) {
                jspPage.getFooter().addButton("返回", "javascript:history.go(-1)");
            }
            return jspPage;
        }
    }

    /**
     * 货主车队长绑定审批
     *
     */
    public IPage ownerConfirmApply() throws WorkingException, ServiceExecuteException {
        RolePassport.RoleEnum role = RolePassport.getRole(this);
        if (RolePassport.RoleEnum.车队长 == role) {
            throw new WorkingException("您没有权限执行此操作");
        }
        // 车队长名称
        String captainName = this.getRequest().getParameter("captainName");
        String captainUserCode = this.getRequest().getParameter("captainUserCode");
        String opera = this.getRequest().getParameter("opera");
        DataSet dataIn = new DataSet();
        // The captain code goes in the body row, and the new status goes in the head.
        dataIn.append().setValue("captain_user_code_", captainUserCode);
        // "pass" sets 已绑定 and "reject" sets 未绑定. Any other opera value leaves status_ unset in the
        // head before the call.
        if ("pass".equals(opera)) {
            dataIn.head().setValue("status_", CaptainOwnerRelationEntity.Status.已绑定.ordinal());
        }
        if ("reject".equals(opera)) {
            dataIn.head().setValue("status_", CaptainOwnerRelationEntity.Status.未绑定.ordinal());
        }
        FplServices.SvrCarCaptain.updateApplySatus.callLocal(this, dataIn).getDataOutElseThrow();
        // A phone returns to the message thread with this captain, passing the captain code and
        // name; a desktop returns to the message list.
        if (this.getClient().isPhone()) {
            // 移动端
            return new RedirectPage(this, UrlRecord.builder("FrmMyMessage.details")
                    .put("fromUser", captainUserCode)
                    .put("name", captainName)
                    .build().getUrl());
        } else {
            return new RedirectPage(this, "FrmMyMessage");
        }
    }

    /**
     * 当前车队长已绑定的客户列表和状态
     */
    public IPage selectOwner() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("绑定客户");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("为车队长绑定客户");

        // The buffer is created outside a try-with-resources and closed in the finally block,
        // which covers every return in the method.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.selectOwner");
        try {
            page.getHeader().addLeftMenu(page.getValue(buff, "returnUrl"), "上级页面");
            UIFormHorizontal search = page.createSearch(buff);
            new StringField(search, "客户手机号", "owner_phone_").setPlaceholder("请输入客户手机号");
            new StringField(search, "客户名称", "SearchText_").setPlaceholder("客户全称/简称/联系人");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The captain code is added to the search row after readAll, so the owner search
            // returns each owner's status with respect to this captain.
            String captainUserCode = page.getValue(buff, "captainUserCode");
            search.current().setValue("captain_user_code_", captainUserCode);
            ServiceSign svr = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(this, search.current());
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // 默认状态排序
            dataOut.setSort("status_");

            if (this.getClient().isPhone()) {
                // 初始化第一个块，必须要传入dataSet
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                // 设置行样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 通用方法
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 设置第一个块，单栏样式
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getRowString2("客户简称", "ShortName_"));
                block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    // The link asks for the opposite state. A bound owner gets a 解绑 link that
                    // requests 待绑定, and any other status gets a 绑定 link that requests 已绑定.
                    boolean isBind = dataOut.getEnum("status_", CaptainOwnerRelationEntity.Status.class) == CaptainOwnerRelationEntity.Status.已绑定;
                    String status1 = String.valueOf(isBind ? CaptainOwnerRelationEntity.Status.待绑定.ordinal() : CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                    String text = isBind ? "解绑" : "绑定";
                    String url = UrlRecord.builder("FrmCaptainManage.selectOwner")
                            .put("ownerUserCode", dataOut.getString("owner_user_code_"))
                            .put("status", status1)
                            .build().getUrl();
                    return String.format("<a href='%s'>%s</a>", url, text);
                }));

                // 设置第二个块
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("客户全称", "Name_"));

                // 设置第三个块
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("联系人", "Contact_"));
                block2.slot1(chunkStyle.getString2("联系方式", "Mobile_"));
                block2.slot2(chunkStyle2.getCustomString("绑定状态", "status_", () -> {
                    // Any status other than 已绑定 is printed in red. The text is the enum constant
                    // whose ordinal equals status_.
                    if (CaptainOwnerRelationEntity.Status.已绑定.ordinal() != dataOut.getInt("status_")) {
                        return String.format("<span style='color:red;'>%s</span>", CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    }
                    return String.format("<span>%s</span>", CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                }));

            } else {
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.dataSet(dataOut);
                grid.templateId(this.getClass().getSimpleName() + "_selectOwner_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt()).display(0);
                grid.addBlock(gridStyle.getString("客户全称", "Name_", 8));
                grid.addBlock(gridStyle.getString("客户简称", "ShortName_", 6));
                grid.addBlock(gridStyle.getString("联系人", "Contact_", 5));
                grid.addBlock(gridStyle.getString("联系方式", "Mobile_", 5));
                grid.addBlock(gridStyleCommon.getCustomString("绑定状态", "status_", () -> {
                    if (CaptainOwnerRelationEntity.Status.已绑定.ordinal() != dataOut.getInt("status_")) {
                        return String.format("<span style='color:red;'>%s</span>", CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                    }
                    return String.format("<span>%s</span>", CaptainOwnerRelationEntity.Status.values()[dataOut.getInt("status_")]);
                }, 5));
                grid.addBlock(gridStyleCommon.getCustomString("操作", "opera", () -> {
                    boolean isBind = dataOut.getEnum("status_", CaptainOwnerRelationEntity.Status.class) == CaptainOwnerRelationEntity.Status.已绑定;
                    String status1 = String.valueOf(isBind ? CaptainOwnerRelationEntity.Status.待绑定.ordinal() : CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                    String text = isBind ? "解绑" : "绑定";
                    String url = UrlRecord.builder("FrmCaptainManage.selectOwner")
                            .put("ownerUserCode", dataOut.getString("owner_user_code_"))
                            .put("status", status1)
                            .build().getUrl();
                    return String.format("<a href='%s'>%s</a>", url, text);
                }, 2)).display(0);
                grid.loadConfig(this);
            }

            section.addLine(String.format("当前车队长：%s", UserList.getName(captainUserCode)));

            // The bind step runs after the list is built. On failure the page shows the service
            // message; on success "保存成功" is buffered and shown once after the redirect.
            String ownerUserCode = this.getRequest().getParameter("ownerUserCode");
            if (!Utils.isEmpty(ownerUserCode)) {
                String status = this.getRequest().getParameter("status");
                ServiceSign bindSvr = FplServices.SvrOwnerInfo.ownerBindCaptain
                        .callLocal(this, DataRow.of("owner_user_code_", ownerUserCode, "captain_user_code_", captainUserCode, "status_", status));
                if (bindSvr.isFail(page::setMessage)) {
                    return page;
                }

                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, UrlRecord.builder("FrmCaptainManage.selectOwner")
                        .put("captainUserCode", captainUserCode).build().getUrl());
            } else {
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } finally {
            buff.close();
        }
        return page;
    }

    /**
     * 集团车队长检查报表
     */
    public IPage groupCaptainCheck() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmNewSearch.css");
        page.getHeader().setPageTitle("集团车队长检查报表");
        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("1. 查询数据不一致的车队长信息");
        section.addLine("2. 查询集团存在但是子公司不存在车队长信息");
        section.addLine("3. 查询子公司存在但是集团不存在车队长信息");

        // The same key names the buffer in syncToOrderCorp, so messages written there are shown
        // here after its redirect.
        final String key = "FrmCaptainManage.groupCaptainCheck";

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            page.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("0", "数据不一致");
            tabMaps.put("1", "集团存在但是子公司不存在车队长");
            tabMaps.put("2", "子公司存在但是集团不存在车队长");

            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.buffer(buff);
            search.strict(false);
            search.dataRow(new DataRow());
            search.action(key);
            // The tab map's keys "0", "1" and "2" are the values that the switch below selects on.
            search.addBlock(new SsrFormStyleExtends().getTabs("tabs")).toMap(tabMaps);

            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(key + "_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(key + "_search_pc");
            }
            search.addBlock(formStyle.getString("查询条件", "search_text_")).display(display);
            // The 载入笔数 block is given display mode 2, a literal used instead of the ViewDisplay
            // ordinal that the other blocks use.
            search.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(2);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // An empty tab value falls back to "0", so a first visit opens the 数据不一致 tab.
            search.dataRow().setValue("tabs", Utils.isEmpty(page.getValue(buff, "tabs")) ? "0" : page.getValue(buff, "tabs"));

            ServiceSign sign;
            int tabs = search.dataRow().getInt("tabs");
            // Tab 1 calls searchSubAbsences, tab 2 calls searchGroupAbsences, and any other value,
            // 0 included, calls searchDifferences.
            switch (tabs) {
                case 1:
                    sign = FplServices.SvrCarCaptain.searchSubAbsences.callLocal(this, search.dataRow());
                    break;
                case 2:
                    sign = FplServices.SvrCarCaptain.searchGroupAbsences.callLocal(this, search.dataRow());
                    break;
                default:
                    sign = FplServices.SvrCarCaptain.searchDifferences.callLocal(this, search.dataRow());
                    break;
            }
            ServiceSign svr = sign;
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form21 = new UIForm(page.getContent());
            form21.setId("form2");
            DataGrid grid = page.createGrid(form21, dataOut);

            AbstractField fdSelect = (new CustomField(grid, "选择", 3)).setAlign("center").setShortName("");
            // Each checkbox value joins corp number, name and phone with backticks, e.g.
            // "C1`王五`13800000000". syncToOrderCorp splits it back into three parts.
            fdSelect.createText((dataSet, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        dataSet.getString("corp_no_"),
                        dataSet.getString("captain_name_"),
                        dataSet.getString("captain_phone_"));
            });

            new ItField(grid);
            new StringField(grid, "帐套名称", "corp_name_", 6).setAlign("center");
            StringField col2 = new StringField(grid, "车队长名称", "captain_name_", 6);
            col2.setAlign("center");
            // On tab 1, rows from a corp other than the current one show a red "缺少该车队长" instead of
            // the name.
            if (tabs == 1) {
                col2.createText((ds, html) -> {
                    if (!this.getCorpNo().equals(ds.getString("corp_no_"))) {
                        html.print("<span class='redColor'>%s</span>", "缺少该车队长");
                    } else {
                        html.print("<span>%s</span>", ds.getString("captain_name_"));
                    }
                });
            }
            new StringField(grid, "车队长手机号", "captain_phone_", 8).setAlign("center");
            Map<String, String> columnRow = new LinkedHashMap<>();
            columnRow.put("identity_card_", "身份证号");
            columnRow.put("identity_address_", "身份证地址");
            columnRow.put("valid_start_", "身份证有效期起");
            columnRow.put("valid_end_", "身份证有效期止");
            columnRow.put("bank_card_", "银行卡号");
            columnRow.put("bank_cnaps_", "支行行号");
            columnRow.put("bank_area1_", "银行所属省");
            columnRow.put("bank_area2_", "银行所属市");
            columnRow.put("bank_name_", "银行名称");
            columnRow.put("bank_gateways_", "开户行");
            columnRow.put("bank_phone_", "绑定手机");
            columnRow.put("sup_name_", "供应商");
            // Only on tab 0 are these columns checked against diff_fields_. The test is a plain
            // substring match on the field name, and a differing field with an empty value prints
            // "(检测)缺少该值" in red.
            for (Map.Entry<String, String> entry : columnRow.entrySet()) {
                String fieldName = entry.getKey();
                StringField customField = new StringField(grid, entry.getValue(), fieldName, 8);
                customField.setAlign("center");
                if (tabs == 0) {
                    customField.createText((ds, html) -> {
                        String diffFields = ds.getString("diff_fields_");
                        if (diffFields.contains(fieldName)) {
                            html.print("<span class='redColor'>%s</span>",
                                    Utils.isEmpty(ds.getString(fieldName)) ? "(检测)缺少该值" : ds.getString(fieldName));
                        } else {
                            html.print("<span>%s</span>", ds.getString(fieldName));
                        }
                    });
                }

            }

            // The enum and flag columns print nothing when the value is absent. Otherwise they
            // print the name, in red when diff_fields_ contains the field, on every tab.
            new StringField(grid, "车队长状态", "captain_status_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("captain_status_")) {
                    String value = ds.getEnum("captain_status_", CarCaptainInfoEntity.CaptainStatus.class).name();
                    if (ds.getString("diff_fields_").contains("captain_status_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });

            new StringField(grid, "认证状态", "register_status_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("register_status_")) {
                    String value = ds.getEnum("register_status_", CarCaptainInfoEntity.RegisterStatus.class).name();
                    if (ds.getString("diff_fields_").contains("register_status_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });

            new StringField(grid, "车队长类型", "captain_type_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("captain_type_")) {
                    String value = ds.getEnum("captain_type_", CarCaptainInfoEntity.CaptainType.class).name();
                    if (ds.getString("diff_fields_").contains("captain_type_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });

            new StringField(grid, "收款方式", "payment_method_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("payment_method_")) {
                    String value = ds.getEnum("payment_method_", CarCaptainInfoEntity.PaymentMethod.class).name();
                    if (ds.getString("diff_fields_").contains("payment_method_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });

            new StringField(grid, "是否允许车队长运单申请开票", "is_invoice_apply_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("is_invoice_apply_")) {
                    String value = ds.getBoolean("is_invoice_apply_") ? "是" : "否";
                    if (ds.getString("diff_fields_").contains("is_invoice_apply_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });

            new StringField(grid, "收款类型", "payment_type_", 5).setAlign("center").createText((ds, html) -> {
                if (ds.hasValue("payment_type_")) {
                    String value = ds.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class).name();
                    if (ds.getString("diff_fields_").contains("payment_type_")) {
                        html.print("<span class='redColor'>%s</span>", value);
                    } else {
                        html.print("<span>%s</span>", value);
                    }
                }
            });
            // Adds one column for each attachment type in CaptainBaseHeadInEntity.enclosureList,
            // headed by the type name plus "附件" and showing 存在 or 不存在 from a boolean field.
            for (PAccessorysEntity.ObjType item : CaptainBaseHeadInEntity.enclosureList) {
                String enclosureField = item.getobjTypeName();
                (new StringField(grid, item.name().concat("附件"), enclosureField, 5)).createText((ds, html) -> {
                    if (ds.hasValue(enclosureField)) {
                        if (ds.getString("diff_fields_").contains(enclosureField)) {
                            html.print("<span class='redColor'>%s</span>", ds.getBoolean(enclosureField) ? "存在" : "不存在");
                        } else {
                            html.print("<span>%s</span>", ds.getBoolean(enclosureField) ? "存在" : "不存在");
                        }
                    }
                });
            }

            // The sync buttons appear only when the user code equals the corp number followed by
            // "SS", or the corp number is "222024". The buttons submit form2 with opera '0' for a
            // full sync or '1' for attachments only.
            if (this.getCorpNo().concat("SS").equals(this.getUserCode()) || "222024".equals(this.getCorpNo())) {
                UIFooter footer = page.getFooter();
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption("全选");
                footer.addButton("同步到其他帐套", "javascript:submitForm('form2','0','FrmCaptainManage.syncToOrderCorp')");
                footer.addButton("仅同步附件到其他帐套", "javascript:submitForm('form2','1','FrmCaptainManage.syncToOrderCorp')");
            }

            // The export link carries the id and export key of the service call that just ran, so
            // the export matches the tab and filters shown.
            UISheetExportUrl exportSection = new UISheetExportUrl(page.getToolBar());
            exportSection.addUrl()
                    .setName("报表数据导出")
                    .setSite("FrmCaptainManage.exportExcel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // Shows once the message syncToOrderCorp leaves in the shared buffer, then clears it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * 导出excel
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCaptainManage", "FrmCaptainManage.exportExcel");
    }

    /**
     * 同步到其他帐套
     */
    public IPage syncToOrderCorp() {
        Optional<FrmCaptainManage_syncToOrderCorpImpl> pluginsOne = PluginsFactory.getPluginsOne(this, FrmCaptainManage_syncToOrderCorpImpl.class);
        final String key = "FrmCaptainManage.groupCaptainCheck";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            // 帐套编号，车队长名称，车队长号码
            String[] items = this.getRequest().getParameterValues("items");
            // With no ticked checkbox, the request has no "items" values, so both null and an
            // empty array are rejected.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择需要同步的记录！");
                return new RedirectPage(this, key);
            }

            // "opera" carries the sync type set by the footer buttons: '0' for a full sync, '1'
            // for attachments only.
            String opera = this.getRequest().getParameter("opera");
            if (Utils.isEmpty(opera)) {
                buff.setValue("msg", "同步的类型不允许为空！");
                return new RedirectPage(this, key);
            }

            List<Map<String, String>> list = new ArrayList<>();
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                // A value such as "C1`王五`13800000000" splits into corp, name and phone. Fewer than
                // three parts aborts the whole request before anything is synced.
                String[] split = item.split("`");
                if (split.length < 3) {
                    buff.setValue("msg", "表单传值有误！");
                    return new RedirectPage(this, key);
                }
                list.add(Map.of("corp_no_", split[0], "captain_name_", split[1], "captain_phone_", split[2]));
                String concat = split[1].concat("-").concat(split[2]);
                // Counts the selections per name-phone pair. If two ticked rows from different
                // corps share "王五-13800000000", the count reaches 2 and the request is refused.
                map.put(concat, map.get(concat) == null ? 1L : map.get(concat) + 1);
            }
            for (Map.Entry<String, Long> item : map.entrySet()) {
                if (item.getValue() > 1) {
                    buff.setValue("msg", String.format("不可重复勾选 %s ！", item.getKey()));
                    return new RedirectPage(this, key);
                }
            }
            // When no plugin is registered, nothing is synced and the page redirects without a
            // message.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToOrderCorp_sync(this, list, opera);
            }
            return new RedirectPage(this, key);
        }
    }

    /**
     * 车队长其他资料
     *
     */
    public IPage otherInformation() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCaptainManage.detail")) {
            String captainUserCode = page.getValue(buff, "captainUserCode");
            if (Utils.isEmpty(captainUserCode)) {
                return page.setMessage("车队长账号不允许为空");
            }
            page.getHeader().addLeftMenu(String.format("FrmCaptainManage.detail?captainUserCode=%s", captainUserCode), "内容");
            UIHeader header = page.getHeader();
            header.setPageTitle("车队长供应商资料");
            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("操作说明");
            section.addLine("查看修改车队长其他资料");
            ServiceSign captainSvr = FplServices.SvrCarCaptain.download.callLocal(this, DataRow.of("captain_user_code_", captainUserCode));
            if (captainSvr.isFail()) {
                return page.setMessage(String.format("查询车队长数据失败 %s", captainSvr.message()));
            }
            UIFormVertical form = page.createForm();
            form.setId("append");
            form.setAction("FrmCaptainManage.otherInformation");
            form.setCssClass("modify");
            DataRow current = captainSvr.dataOut().current();
            // The fleet code and name are copied into dept_code_ and dept_code__name, the fields
            // the code-name selector displays. On save they are copied back to fleet_num_code_ and
            // fleet_name_.
            current.setValue("dept_code_", current.getString("fleet_num_code_"))
                    .setValue("dept_code__name", current.getString("fleet_num_name_"));

            form.setRecord(current);

            if (current.getInt("captain_type_") == CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()) {
                CodeNameField fdFleetNum = new CodeNameField(form, "所属车队", "dept_code_");
                fdFleetNum.setPlaceholder("请点击获取车队");
                fdFleetNum.setDialog("showFleetDialog");
            }

            OptionField captainField = new OptionField(form, "仅用于结算", "captain_type_");
            captainField.put("0", "否");
            captainField.put("1", "是");

            // As in append, a non-empty readAll result is treated as a submitted form, and only
            // then does the save run.
            String readAll = form.readAll();

            // Child corps get no save button, matching supInfo.
            if (!new GroupToken(this).isChildCorp()) {
                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            }

            // 保存
            if (!Utils.isEmpty(readAll)) {
                DataRow row1 = form.current();
                row1.setValue("fleet_name_", row1.getString("dept_code__name"))
                        .setValue("fleet_num_code_", row1.getString("dept_code_"));
                ServiceSign saveSvr = FplServices.SvrCarCaptain.saveCaptainCertificate.callLocal(this, row1);

                if (saveSvr.isFail()) {
                    return page.setMessage(saveSvr.message());
                }

                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmCaptainManage.detail")
                        .put("captainUserCode", captainUserCode);
            }
        }
        return page;
    }

    private static String escapeJs(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * @param funcId 功能代码
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Import page for settlement-type captains. Each addColumn pairs a key with a sheet header,
     * and the keys ("name", "idnum", "phone" and so on) are the names importExecute reads from
     * rowData.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("name", "车队长姓名");
        page.addColumn("idnum", "身份证");
        page.addColumn("bankName", "银行");
        page.addColumn("bankNo", "银行卡号");
        page.addColumn("phone", "手机号");
        page.addColumn("idAddr", "身份证地址");
        page.addColumn("beginIndate", "身份证有效期起");
        page.addColumn("endIndate", "身份证有效期止");
        page.addColumn("depositBank", "开户行");
        return page.show();
    }

    /**
     * No preparation is needed before an import starts.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Imports one sheet row. The row needs an ID card number. It reuses the user found by phone
     * under corp "220701", or generates a new captain code. A row whose ID card already exists in
     * the current corp is rejected. Otherwise the row is inserted as a verified, effective
     * settlement captain, and the payee captain sync is called.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow rowData) {
        if (Utils.isEmpty(rowData.getString("idnum"))) {
            return new ImportResult(false, 0, "结算型车队长身份证号为空").fail();
        }
        // The phone is trimmed before the lookup. The remote call runs under a CenterToken built
        // from the handle.
        ServiceSign svr = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone.callRemote(new CenterToken(handle),
                new DataRow().setValue("CorpNo_", "220701").setValue("Mobile_", (rowData.getString("phone")).trim()));
        try {
            // 存在这个用户就获取这个账号信息，如不存在则创新车队长新账号
            rowData.setValue("userCode", svr.isOk() && !svr.dataOut().eof() ? svr.dataOut().getString("Code_") : SvrCarCaptain.createCaptainUserCode(handle));
        } catch (WorkingException e) {
            log.error("创建车队长编号错误: {}", e.getMessage(), e);
            return new ImportResult(false, 0, "创建车队长编号错误:" + e.getMessage()).fail();
        }
        // The duplicate check is scoped to the current corp and the trimmed ID card number.
        EntityOne<CarCaptainInfoEntity> entity = EntityOne.open(handle, CarCaptainInfoEntity.class, where -> {
            where.eq("corp_no_", handle.getCorpNo()).eq("identity_card_", rowData.getString("idnum").trim());
        });
        if (entity.isPresent())
            return new ImportResult(false, 0, "结算型车队长身份证号已存在 " + rowData.getString("idnum").trim()).fail();

        // 新增结算型车队长
        entity.orElseInsert(x -> {
            x.setCorp_no_(handle.getCorpNo());
            x.setCaptain_user_code_(rowData.getString("userCode"));
            x.setCaptain_name_(rowData.getString("name").trim());
            x.setCaptain_phone_(rowData.getString("phone").trim());
            x.setIdentity_card_(rowData.getString("idnum").trim());
            x.setIdentity_address_(rowData.getString("idAddr").trim());
            x.setValid_start_(rowData.getDatetime("beginIndate"));
            x.setValid_end_(rowData.getDatetime("endIndate"));
            x.setBank_card_(rowData.getString("bankNo").trim());
            x.setBank_name_(rowData.getString("bankName").trim());
            x.setBank_gateways_(rowData.getString("depositBank").trim());
            // The bank phone is filled with the captain's phone, since the sheet has no separate
            // column for it.
            x.setBank_phone_(rowData.getString("phone").trim());
            x.setRegister_status_(CarCaptainInfoEntity.RegisterStatus.已认证.ordinal());
            x.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
            x.setRegister_time_(new Datetime());
            x.setPayment_method_(CarCaptainInfoEntity.PaymentMethod.系统转账.ordinal());
            x.setCaptain_type_(CarCaptainInfoEntity.CaptainType.结算型车队长.ordinal());
            x.setRemark_("来源：结算型车队长Excel导入");
        });

        // 同步收款车队长
        FplServices.SvrCarCaptain.syncPayeeCaptain.callLocal(handle, DataRow.of("captain_user_code_", rowData.getString("userCode")));
        // The new record's UID_ is reported as the import result id.
        return new ImportResult(true, entity.get().getUID_().intValue(), "导入成功");
    }

    /**
     * No work is done after an import finishes.
     */
    @Override
    public void importAfter(IHandle iHandle, DataSet error, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }

    /**
     * Plugin hook called by syncToOrderCorp. It receives one map per ticked row with corp_no_,
     * captain_name_ and captain_phone_, plus the opera value ('0' or '1' from the report buttons)
     * as the type.
     */
    public interface FrmCaptainManage_syncToOrderCorpImpl extends PluginsImpl {
        void syncToOrderCorp_sync(IHandle iHandle, List<Map<String, String>> list, String type);
    }
}
